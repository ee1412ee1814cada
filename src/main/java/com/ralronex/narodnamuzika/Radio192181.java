/*
 * Runs one radio station's track list screen: it builds or loads the playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService. onCreate builds the playlist
 * from resource arrays, or asks Radio192181_PlaylistManager to load or expand it and waits for its
 * broadcasts. onStart binds the audio service and registers the broadcast receivers, and onStop
 * undoes both; between those calls the service connection and the receivers keep the list, title,
 * clock and play/pause buttons in step with the service. Row context menus and the options menu
 * lead to sharing, track-info dialogs, cache downloads and setting a track as a system sound after
 * permission checks.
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
 * Implements the click listener for the transport buttons and the PlaylistAdapter row callbacks,
 * so the adapter created in refreshTrackList reports taps to onTrackSelected and builds row menus
 * through onCreateTrackContextMenu.
 */
public class Radio192181 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	// Persistent instance state tags
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	/**
	 * The keys below are written in onSaveInstanceState and read back in onCreate; a key renamed
	 * in only one place silently restores false, null or 0 instead of the saved value.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";     // Item we're getting info for
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	/**
	 * Holds the last text passed to setTrackTitleText, so a recreated activity can redraw the
	 * title line before the service reconnects.
	 */
	private static final String STATUS_TEXT = "StatusText";

	// Maximum age of a stored playlist before it is reloaded (one day)
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * -1 means the station index has not been looked up yet; onCreate fills it from
     * StationInfo.getIndex, and both share paths fall back to the station name looked up with it.
     */
    int stationId = -1;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * True from the moment the info dialog is shown until its OK button or cancel clears it;
	 * onPrepareDialog fills the dialog views only while it is true, and onSaveInstanceState
	 * records the scroll position only then.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;    // Displayed in track info dialog
	String trackInfoAlbum;    // Displayed in track info dialog
	String trackInfoArtist;    // Displayed in track info dialog
	String trackInfoYear;    // Displayed in track info dialog
	String trackInfoShoutcast;    // Displayed in track info dialog
	String trackInfoDescription;    // Displayed in track info dialog
	int trackInfoScrollY;    // Vertical scroll position of description in track info dialog
	/**
	 * Set before the progress dialog is shown and read by onPrepareDialog to start the query; it
	 * is saved in the bundle, so onCreate knows a query was under way and asks for the stored
	 * playlist with a maximum age of zero.
	 */
	AudioItem pendingTrackInfoItem;    // Item we're currently getting info for
	/**
	 * 1, 2 and 3 select ringtone, notification and alarm in saveTrackWithPermission and double as
	 * permission request codes; -1 means no action is waiting. Every path that finishes or refuses
	 * the action resets both fields to -1.
	 */
	private int pendingPermissionType = -1;  // One of the permission request types here
	private int pendingItemId = -1;        // ID parameter of pending request
	/**
	 * The running info query; onDestroy and the progress dialog's cancel listener cancel it, and
	 * each completion path sets it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the StreamInfoTask error callback and read by isDifferentHtml; a stream whose
	 * address equals it gets no new query, and its info dialog is filled from TrackResult.empty()
	 * instead.
	 */
	volatile String lastBadHtml;

	// Dialogs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids for the managed dialogs: showDialog triggers onCreateDialog once and onPrepareDialog on
	 * every show, and removeDialog discards the instance so the next show builds it again.
	 */
	private static final int PREPARING_TRACK_INFO_DIALOG = 3;

	/**
	 * Result of Playlist.isExpandable on the track arrays. When true, the playlist comes from
	 * Radio192181_PlaylistManager through load and expand requests, is saved in onStop and
	 * refreshed in onRestart; when false, onCreate builds it directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started once the service connects or the track list is
	 * refreshed, and then the flag is cleared; onCreate resets it to false.
	 */
	private boolean pendingTrackStart;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
	 */
	private boolean retainedInstance;
	private MenuItem refreshMenuItem;   // Menu item used to show wait indicator
	private boolean progressWhenReady;   // Keep showing the wait indicator if menu not ready (for screen rotation)
	private boolean needRefreshAction;   // Whether the options menu keeps the refresh action

    /**
     * The activity's copy of the list; onServiceConnected may replace it with the service's
     * playlist object when the two match, and PlaylistManagerReceiver replaces it with whatever
     * the manager loaded or expanded.
     */
    private Playlist playlist;
    private CacheListener playlistPanel;

	// Views
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
	/**
	 * Inflated once in onCreateDialog for the info dialog and reused by onPrepareDialog to fill
	 * fields and by onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;

	// Settings
	private PlayerMode bufferMode = PlayerMode.STREAM;

	// Status bar messages
	private Toast toast = null;

	// This section manages the audio service
	private AudioService audioService;
	  
    private int toolbarColor;          // Color from toolbar image in content view
    /**
     * Starting values only; applyControlColors in onCreate overwrites toolbarThemeColor when the
     * theme resolves a toolbar_theme attribute, and it always sets accentColor from
     * toolbarThemeColor.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    // Keep local status text in case audio service is destroyed before we want to stop showing status
	private String statusText;
	
    /**
     * serviceStarting is set as soon as bindService is called, so a second onStart or playTrackAt
     * does not bind again before onServiceConnected sets serviceBound; onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
     
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    
	/**
	 * Flipped on each blink timer tick; the next tick uses it to choose between showing and hiding
	 * the elapsed time.
	 */
	private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity; track-info callbacks post
     * through it so dialog work runs on that thread.
     */
    private final Handler uiHandler = new Handler();

	/**
	 * Display rotation read in onCreate from the default display; it stays -1 if no display is
	 * returned.
	 */
	private int lastRotation = -1;

	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop so a cache pass does not keep running after the screen is
	 * hidden.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsAccess;
	 * onActivityResult matches on it to resume the waiting action.
	 */
	private static final int GRANT_WRITE_PERMISSION_REQUEST_CODE = 50;

	// Color initialization after estimating a color for toolbar background based on snapshot
	private static final int TOOLBAR_THEME_COLOR_ARG_USE_DEFAULTS = -1;

	// Service connection
	private ServiceConnection audioConnection = new ServiceConnection() {   
        // Takes the service from the binder's reference, refreshes the controls, then reconciles
        // the activity's playlist with the one the service already holds.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {  
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            isStatusDisplayEnabled();
            updatePlaybackUi();
 
			// onStop stopped the blink timer, so a service found paused on this playlist restarts
			// it here to make the elapsed time blink again.
			if ((audioService != null)  &&  isPlayingThisPlaylist()
					&&  (audioService.getState() == AudioService.PlaybackState.Paused))  {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			  
			// A non-empty service playlist that matches ours is adopted, so position and state
			// come from the service; an empty or missing one is replaced with ours. A service
			// playing some other list is left untouched.
			if ((playlist != null)  &&  (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null)  &&  (servicePlaylist.size() != 0)) {

					// Don't overwrite our playlist with the service's unless both hold the same items
					if (playlist.matches(servicePlaylist)) {
						// From here on the activity holds the object returned by the service, so
						// shuffle and repeat changes made through the playlist field act on that
						// object.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						
						// The adapter still held the previous list object, so it is given the new
						// one to redraw against it.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							// Force view to update (adapter's copy of playlist was just replaced)
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}  else  {

					// Start service with the active playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}

				isCachingEnabled();
				
				// Starts the first track now that a service exists to play it, and clears the flag
				// so a later reconnect does not start it again.
				if (pendingTrackStart) {
					playTrackAt(0);
					pendingTrackStart = false;
				}
			}  
        }
        
        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {   
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is told which status file to use as soon as it connects, before
            // any download or status call reaches it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            
            // Notify service which file to use for caching status storage
            cacheService.openFile("Radio192181_cache.dat");
            isCachingEnabled();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	// Clearing the flag lets later code see the cache service is gone; playlistPanel is
        	// dropped along with it.
        	cacheServiceBound = false;
            playlistPanel = null;
            isCachingEnabled();
        }
    };

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so the time blinks
	 * while playback is paused. The Preparing, Stopped and Playing broadcasts stop it and force
	 * the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Timer expired
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}  else  {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second and shows it; it reposts itself only while the
	 * service reports playing, so a pause ends the loop without any call to cancel it. A position
	 * of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() { 
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
			    	
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}  else  {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
			    	
					// The seek bar, when present, carries the next poll; otherwise the
					// elapsed-time view does, which is what updatePlaybackUi and onStop remove
					// callbacks from.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}  else  {
					isStatusDisplayEnabled();
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}  else  {
						setCurrentTimeText("0:00");
					}
	
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Fixed feature switches of this build
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isStatusDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Because this returns false, every setAutoPlay(isCachingEnabled()) call in this class passes
	 * false.
	 */
	private static boolean isCachingEnabled() {
		return false;
	}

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
	 * Receives the answers to the LOAD, EXPAND and SAVE requests sent to
	 * Radio192181_PlaylistManager; the playlist itself is taken from the manager's static
	 * getPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	  	@Override
	  	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update UI and save updated playlist
				boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// A loaded playlist always starts with repeat off, while shuffle keeps the current
				// mode from the old playlist, the service, or SEQUENTIAL, in that order.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist temp = Radio192181_PlaylistManager.getPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's position and state into the new list and hands it to
					// the service when the two match.
					syncWithServicePlaylist(playlist);
					
					refreshTrackList();
					// Writes the freshly loaded list back through the manager, so the stored copy
					// matches what is shown.
					savePlaylist();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekBarEnabled();
					isStatusDisplayEnabled();
					updatePlaybackUi();
					if ((audioService != null)  &&  isPlayingThisPlaylist()
							&&  (audioService.getState() == AudioService.PlaybackState.Paused))  {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					isCachingEnabled();
				}
			} else if ("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the list is rebuilt from resources; that request
				// also saves the result and shows the refresh spinner.
				refreshPlaylistFromResources();
			} else if ("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    // Update UI with the expanded playlist
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist temp = Radio192181_PlaylistManager.getPlaylist();
				if (temp != null) {
				    playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshTrackList();
					
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				
				// The spinner is hidden even when the manager returned no playlist, so a failed
				// expand does not leave it spinning.
				hideRefreshSpinner();
			} else if ("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.ERROR".equals(action)) {
			    // The status extra carries a PlaylistStatus name; valueOf throws
			    // IllegalArgumentException on a name the enum lacks. Only ERROR_EXPANDING stops
			    // the spinner; other errors leave the UI as it is.
			    final String STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
                String status = intent.getStringExtra(STATUS);
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	// Copy the service's position and state into a newly loaded playlist and hand it to the service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list; when the service holds no
		// playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds our current playlist object, no index is remapped
				// and only the playback state is copied.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only while its item is the track the
					// service is actually on; otherwise the service's current item is searched for
					// in the new list, first by equality and then by uri. For example, if the
					// service sits at index 4 but its current item appears in the new list only at
					// index 7, index 7 is used.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Try to find the service's current track in our new playlist
						AudioItem servicePlaylistCurrentItem = audioService.getCurrentItem();
						if (servicePlaylistCurrentItem != null) {
							index = newPlaylist.indexOf(servicePlaylistCurrentItem);
							if (index == -1) {
								// Couldn't find current item using equality; try using path or URI
								index = newPlaylist.indexOfUri(servicePlaylistCurrentItem.uri);
							}
						}  else  {
							index = -1;
						}
					}
					// A search that found nothing leaves index at -1, which fails isValidIndex, so
					// the new list keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied whenever the service has a playlist, including the case
				// where it is already our object.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached whenever a service and a new list exist, so the service always ends up
			// holding the list that was passed in.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
  
	/**
	 * Reads the default play mode, binds the audio service once, and registers the three
	 * receivers, each guarded by its null check so a repeated onStart cannot register one twice;
	 * onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		bufferMode = PodcastPreferences.getDefaultPlayMode(this);

		// serviceStarting stops a second bind while the first connection is still pending.
		if (!serviceBound  &&  !serviceStarting) {
			serviceStarting = true;
			// The intent carries the START action and the player type extra; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
    	// Watch for audio playback events
        if (audioServiceReceiver == null) {
	        // The service reports state, now-playing text, position, track changes and errors
	        // through these actions, all handled by AudioServiceReceiver.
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

	    // Watch for ringtone set events
	    if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
		    	registerReceiver(ringtoneReceiver, filter);
		    }
	    }

    	// Watch for playlist manager events
	    if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, filter);
		    }
	    }

		updatePlaybackUi();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * the cache pass, unbinds, unregisters every receiver and stops the clock updates, so nothing
	 * touches the views while the screen is hidden.
	 */
	@Override
	protected void onStop() {
        super.onStop();
      
		// Save the active playlist to storage
		if (playlistExpandable  &&  !Radio192181_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
	    	unbindService(audioConnection);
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
		if (currentTimeView != null) {
		    // Both possible carriers of the progress poll are cleared, because progressUpdater
		    // posts itself on whichever view exists.
		    currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
		    seekBar.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null) {
		    blinkTimer.stop();
		}

		// Dropping the cached title view makes the next updatePlaybackUi look it up again and
		// reload the title from the service, since that method sets the title only while the field
		// is null.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears progressWhenReady, so a spinner that was never shown is not brought back
		// when the menu is next created.
		hideRefreshSpinner();
	}

	/**
	 * The service connection was already released in onStop; here only the info query is cancelled
	 * and the references are dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Builds the share text for one item: its title plus any album, artist and year in
	 * parentheses, followed by the uri when the item shows it, all wrapped in the listening_to
	 * string. For example, title "Song", album "A", artist "B" and no year give "Song (A, B)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result;
		if (item != null) {
			result = item.title;
			if (result != null  &&  result.length() > 0) {
				// Append metadata to name
			    String album = item.album;
			    String artist = item.artist;
			    String year = item.year;
			    boolean hasAlbum = (album != null)  &&  (album.length() > 0);
			    boolean hasArtist = (artist != null)  &&  (artist.length() > 0);
			    boolean hasYear = (year != null)  &&  (year.length() > 0);
			    if (hasAlbum  ||  hasArtist  ||  hasYear) {
			    	// Album comes first when present, then artist, then year, joined by ", ";
			    	// missing parts are skipped without leaving empty separators.
			    	String appendix = result + " (";
			    	if (hasAlbum) {
			    		appendix += album;
			    		if (hasArtist) {
			    			appendix += ", " + artist;
			    		}
			    		if (hasYear) {
			    			appendix += ", " + year;
			    		}
			    	}  else  if (hasArtist) {
			    		appendix += artist;
			    		if (hasYear) {
			    			appendix += ", " + year;
			    		}
			    	}  else  if (hasYear) {
			    		appendix += year;
			    	}
			    	result = appendix + ")";
			    }
			    
			    // Append the shareable address to name
			    if (item.showsUri()) {
			    	if (result.length() > 0) {
			    		result += " ";
			    	}
			    	// Only reached with a non-empty title, so the uri is always separated from the
			    	// title by a space.
			    	result += item.uri;
			    }
			}  else  {
				// Without a title the uri alone is used, or an empty string when the uri is also
				// missing.
				String url = item.uri;
				if (url != null  &&  url.length() > 0) {
					result = item.uri;
				}  else  {
					result = "";
				}
			}
		}  else  {
			result = "";
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * The pending fields are recorded first because a permission answer arrives later through
	 * onRequestPermissionsResult or the rationale dialog, which read them to finish the action.
	 */
	private void saveTrackWithPermission(final int id, final int rowId) {
  		// Request write permission if necessary and indicate which action is pending
		pendingPermissionType = id;
		pendingItemId = rowId;

		// Only the missing-permission branch defers the action; with permission already granted
		// the sound is set at once and the pending fields are cleared.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
		  		Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    
		  	// Should we show an explanation?
		  	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			  		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
					message,
			        new DialogInterface.OnClickListener() {
			            @Override
			            public final void onClick(DialogInterface dialog, int which) {
			                // The positive button requests the permission, using the pending type
			                // as request code; any other button clears the pending action.
			                switch (which) {
			                case DialogInterface.BUTTON_POSITIVE:
			                	// Yes
							    ActivityCompat.requestPermissions(Radio192181.this,
							    	      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							    	      pendingPermissionType);
			                    break;

			                case DialogInterface.BUTTON_NEGATIVE:
			                default:
			                    // No
			                	pendingPermissionType = -1;
			                	pendingItemId = -1;
			                    break;
			                }
			            }
			        },
			        new DialogInterface.OnCancelListener() {
			        	@Override
			        	public final void onCancel(DialogInterface dialog) {
		                	pendingPermissionType = -1;
		                	pendingItemId = -1;
			        	}
			        }
			    );
			} else {
			    // No explanation needed, we can request the permission.
			    // onRequestPermissionsResult() performs the pending operation.
			    ActivityCompat.requestPermissions(this,
			      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			      id);
			}
		}  else  {
			// We have permission to save files; perform the save now.
			switch (id) {
			// The action id picks the RingtoneManager type; an id outside 1 to 3 does nothing but
			// still clears the pending fields.
			case 1:
				setTrackAsSound(rowId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(rowId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(rowId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Clear pending variables; the action is complete.
        	pendingPermissionType = -1;
        	pendingItemId = -1;
		}
	}

  	/**
  	 * Request codes 1 to 3 are the action ids used by saveTrackWithPermission; an empty grant
  	 * array means the request was cancelled, and the sound is then not set.
  	 */
  	@Override
  	public void onRequestPermissionsResult(
  			int requestCode,
        	String permissions[],
        	int[] grantResults) {
		// The item row comes from pendingItemId, stored before the request was made.
		switch (requestCode) {
		case 1:
		    if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
		    }
		    break;
			
		case 2:
		    if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
		    }
			break;
			
		case 3:
		    // If request is cancelled, the result arrays are empty.
		    if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
		    }
			break;

		default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Clear pending variables; the action is complete.
		pendingPermissionType = -1;
		// The pending fields are cleared after every result, including codes passed on to the
		// superclass.
		pendingItemId = -1;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; a
	 * back-press or outside tap reaches the cancel listener instead.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the manager service to load the stored playlist file, passing the largest age it may
	 * have; the outcome arrives only as the broadcasts handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(long playlistAgeMillis) {
	    final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192181.PlaylistManager.action.LOAD";
	    Intent intent = new Intent(ACTION_LOAD, null, this, Radio192181_PlaylistManager.class);
		final String FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	    intent.putExtra(FILENAME, "Radio192181_playlist.json");
		final String MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	    intent.putExtra(MAX_AGE_MILLISECS, playlistAgeMillis);
        startService(intent);
	}
  
	/**
	 * Order matters: views must exist before saved state can set the title, and saved state must
	 * be read before choosing how to obtain the playlist, since an open or pending info dialog
	 * changes the requested maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setToolbarTitle(R.string.Radio192181_activity_title);

		// Convert music controls from a viewstub to a visible view
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID the inflated root keeps the id given in radio_controls instead of taking
			// the stub's id.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Initialize views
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
        
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, so it can skip re-measuring on each
		// adapter update.
		recyclerView.setHasFixedSize(true);
		
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // The station index is looked up once per instance and reused by the share fallbacks.
	    if (stationId == -1) {
	    	stationId = StationInfo.getIndex(this);
	    }

	    boolean gettingInfo = false;
	    // Restores the info-dialog fields, title text and menu flags; a restored pending item
	    // means a track-info query was under way when the activity was destroyed.
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
	    	pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
	    	if (pendingTrackInfoItem != null) {
	    		gettingInfo = true;
	    	}

	    	trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
	    	trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
	    	trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
	    	trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
	    	trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
	    	trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
	    	trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
	    	
	    	// Update status text
	    	statusText = savedInstanceState.getString(STATUS_TEXT);
	    	// Shows the saved title right away; the service later replaces it once it connects.
	    	if (statusText != null) {
	            setTrackTitleText(statusText);
	    	}
	    	
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
	    }

		// Nothing in onCreate asks for an automatic start, so any value carried over is discarded.
		pendingTrackStart = false;

	    // When the manager is not already loading, the playlist source is chosen here; when a load
	    // is under way, the activity waits for its broadcast and only restores the spinner if an
	    // expand is running.
	    if (!Radio192181_PlaylistManager.isLoading(this)) {
	    	// Create the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192181_track_types, R.array.Radio192181_track_files);
			if (playlistExpandable) {
		    	needRefreshAction = true;

				// One day normally; 0 when the info dialog was open or its query pending, so the
				// request does not accept any stored copy by age.
				long delayMillis = (!showingTrackInfo  &&  !gettingInfo) ? PLAYLIST_MAX_AGE_MILLIS : 0L;
				loadPlaylistIfStale(delayMillis);
			}  else  {
				// Non-expandable lists are built synchronously from the four resource arrays and
				// shown at once, without going through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192181/radio_playlist_687175_236164_192181";

				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio192181_track_files, R.array.Radio192181_track_titles,
						R.array.Radio192181_track_descriptions, R.array.Radio192181_track_types);

				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
		        tracks.className = getClass().getName();

		        playlist = tracks.build();
		        refreshTrackList();
			}
	    }  else  {
	    	// With saved state the expandable and refresh flags already came from the bundle, so
	    	// they are recomputed only on a fresh start.
	    	if (savedInstanceState == null) {
		    	playlistExpandable = Playlist.isExpandable(this, R.array.Radio192181_track_types, R.array.Radio192181_track_files);
		    	needRefreshAction = playlistExpandable;
	    	}

	    	if (Radio192181_PlaylistManager.isExpanding(this)) {
	    		showRefreshSpinner();
	    	}
	    }

	    // Allow volume up/down keys to affect "music" stream no matter what has focus
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //update ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);

		// Record window orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case lastRotation keeps its -1.
        if (display != null) {
        	lastRotation = display.getRotation();
        }

		// Apply default theme colors
		applyControlColors(TOOLBAR_THEME_COLOR_ARG_USE_DEFAULTS);
	}

    /**
     * Looks up the elapsed-time view on first use and caches it; if the layout has no such view,
     * calls do nothing.
     */
    private void setCurrentTimeText(String formattedTime) {
        View view;
        if (currentTimeView == null) {
    		view = findViewById(R.id.time_current);
    		currentTimeView = (TextView)view;
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the Stopped check
     * in AudioServiceReceiver see the latest text.
     */
    private void setTrackTitleText(String trackTitle) {
        View view;
    	statusText = trackTitle;
        if (trackTitleView == null) {
    		view = findViewById(R.id.track_title);
    		trackTitleView = (TextView)view;
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(trackTitle);
        }
    }

	/**
	 * Play hands the whole playlist to the service and starts at its current index; previous and
	 * next go through the service only when it plays this playlist, otherwise they just move the
	 * local position and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		// Ignore clicks without view
	    if (view == null) {
	    	return;
	    }

	    int id = view.getId();
		switch (id) {
		// A null playlist sends index 0; pause and stop below do nothing while no service is
		// bound.
		case R.id.play:
			if (audioService != null) {
			    audioService.setPlaylist(playlist);
			    audioService.playerType = 3;
				// The action string and class both come from the service object, so the command
				// reaches the bound service through startService.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

				startService(intent);
	    	
				getAnalyticsEventName();
			    getActivityTitleForAnalytics();
			}
			break;
			
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}  else  {
				if (playlist != null) {
					playlist.previous();

					// Repopulate UI
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}  else  {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.next:
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}  else  {
				if (playlist != null) {
					// Advance to next item in playlist
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Repopulate UI
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}  else  {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		// Toggles between SHUFFLE and SEQUENTIAL and shows a toast naming the new mode.
		case R.id.indicator_shuffle:
			// Toggle shuffle between shuffle and sequential
			Playlist.ShuffleMode playlistMode = getPlaylistMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}  else  {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		// A missing playlist or a null repeat mode counts as OFF, so the first tap selects
		// ONE_TRACK; taps then cycle to ALL_TRACKS and back to OFF.
		case R.id.indicator_repeat:
			// Cycle between repeat modes
			Playlist.RepeatMode playlistRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (playlistRepeatMode) {
			case OFF:
				// Repeat once
				String oneSong = getString(R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, oneSong);
				break;

			case ONE_TRACK:
				// Repeat all
				String allSongs = getString(R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allSongs);
				break;

			case ALL_TRACKS:
				// No repeat
				String repeatOff = getString(R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, repeatOff);
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The item id is the playlist position given to menu.add when the menu was built, and the
	 * group id picks the action. An id of -1 or an unknown group goes to the superclass; every
	 * known group reports the item as handled even when its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Setting a system sound takes two grants: write-settings access is checked
					// first, then saveTrackWithPermission handles storage permission.
					if (canWriteSettings()) {
						saveTrackWithPermission(1, itemId);
					}  else  {
						requestWriteSettingsAccess(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveTrackWithPermission(2, itemId);
					}  else  {
						requestWriteSettingsAccess(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveTrackWithPermission(3, itemId);
					}  else  {
						requestWriteSettingsAccess(3, itemId);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					Intent sendIntent;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							String nowPlaying = buildNowPlayingText(trackItem);
							// If the built text is empty, the station name is shared instead.
							String text = (nowPlaying.length() == 0)
									? getString(R.string.listening_to, StationInfo.getName(this, stationId)) : nowPlaying;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}  else  {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
					}  else  {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						sendIntent = null;
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Only the item is recorded and the progress dialog shown; onPrepareDialog starts the
			// actual query.
			case 6:
				// Show track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						trackItem.kind.isStream();
						pendingTrackInfoItem = trackItem;
						showDialog(PREPARING_TRACK_INFO_DIALOG);
					}
				}
				break;

			// Streams and items that are not downloadable are skipped. A bound cache service is
			// called directly; otherwise an intent with AUTOPLAY true starts the cache service.
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null  &&  trackItem.isDownloadable()  &&  !trackItem.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(trackItem.uri, false, true);
						}  else  {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Same as the previous group but with autoplay off, so the file is only stored.
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null  &&  trackItem.isDownloadable()  &&  !trackItem.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(trackItem.uri, false, false);
						}  else  {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null  &&  cacheService != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both start the selected row through playTrackAt.
			case 14:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Acts only on the row that is the current track of the playlist the service is
			// playing; autoplay is turned off first.
			case 16:
				// Pause the current track
				if (audioService != null  &&  playlist != null
						&&  playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrent(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop the current track
				if (audioService != null  &&  playlist != null
						&&  playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrent(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Rewinds a track: the current track of the playing list is also reset in the service,
			// while any other row only has its stored cache progress set to 0. The list redraws
			// only when something changed.
			case 18:
				if (audioService != null  &&  playlist != null) {
					boolean changed;
					if (playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrent(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}  else  if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}  else  {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// A bound cache service deletes the file directly; otherwise a DELETE intent starts
			// the service to do it.
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(trackItem.uri);
						}  else  {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}  else  {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Stores the first fully visible row (0 when none is) so refreshTrackList can scroll back to
	 * it, plus the playback state name and current index when a playlist exists.
	 */
	private void savePlaybackPosition() {
		// Save current playlist scroll position and player state
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					String PLAYLIST_INDEX = "listIndex";
					e.putInt(PLAYLIST_INDEX, index);

					final String PLAYER_STATE = "playerState";
					final String CURRENT_TRACK = "currentTrack";

					if (playlist != null) {
						e.putString(PLAYER_STATE, playlist.playbackState.name());
						e.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					e.commit();
				}
			}
		}
	}

	/**
	 * False when either side is missing; otherwise decided by Playlist.matches on the service's
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean thisPlaylist = (audioService != null)  &&  (playlist != null)  &&  playlist.matches(audioService.getPlaylist());
		return thisPlaylist;
	}

	/**
	 * Before API 23 there is no runtime check, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canAccess = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canAccess = Settings.System.canWrite(this);
		}
		return canAccess;
	}

	/**
	 * Records the pending action and asks the user before opening the system screen for
	 * write-settings access.
	 */
	private void requestWriteSettingsAccess(int id, int rowId) {
		pendingPermissionType = id;
        pendingItemId = rowId;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
			message,
		    new DialogInterface.OnClickListener() {
		        @Override
		        public final void onClick(DialogInterface dialog, int which) {
		            switch (which) {
		            case DialogInterface.BUTTON_POSITIVE:
		            	// Yes
					    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    // The settings screen is opened for this app's own package.
					    Uri uri = Uri.parse("package:com.ralronex.narodnamuzika");
					    intent.setData(uri);

						// onActivityResult() performs the pending operation once access is granted
						startActivityForResult(intent, GRANT_WRITE_PERMISSION_REQUEST_CODE);
		                break;

		            case DialogInterface.BUTTON_NEGATIVE:
		            default:
		                // No
		            	pendingPermissionType = -1;
		            	pendingItemId = -1;
		                break;
		            }
		        }
		    },
		    new DialogInterface.OnCancelListener() {
		    	@Override
		    	public final void onCancel(DialogInterface dialog) {
	            	pendingPermissionType = -1;
	            	pendingItemId = -1;
		    	}
		    }
		);
	}

	/**
	 * The result code is ignored; the outcome is read from canWriteSettings, and with access
	 * granted the waiting action continues into the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GRANT_WRITE_PERMISSION_REQUEST_CODE) {
			// Both pending fields must still be set, because a cancelled dialog or a finished
			// action resets them to -1.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1  &&  pendingItemId != -1) {
					saveTrackWithPermission(pendingPermissionType, pendingItemId);
				}
			}  else  {
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only expandable playlists react to a restart: an EXPANDED status rebuilds from resources, a
	 * SAVED status reloads the stored file if it is over a day old, and any other status is left
	 * alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192181_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Look for new resources and save
				refreshPlaylistFromResources();
			}  else  if (status == PlaylistStatus.SAVED) {
				// Reload the playlist if it is stale
				loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Each pause records the list scroll and player state, so they survive even if the
		// activity is then destroyed.
		savePlaybackPosition();
		retainedInstance = false;
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
	   retainedInstance = true;
	   return super.onRetainCustomNonConfigurationInstance();
	}
    
    // Save status
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Besides the superclass state, the bundle keeps the info-dialog contents, the pending
    	// query item and the menu flags that onCreate reads back.
    	super.onSaveInstanceState(outState);
    	
    	if (pendingTrackInfoItem != null) {
    		outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
    	}
		// Saved so a recreated activity keeps skipping the stream query that failed last.
		outState.putString(LAST_BAD_7HTML, lastBadHtml);

    	outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is showing; otherwise no
    	// key is written and onCreate falls back to 0.
    	if (showingTrackInfo  &&  (trackInfoView != null)) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	// Implement AndromoActivity routines
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192181_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
	    String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
	    return parentClassNames;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Init menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The share item is forced into the toolbar with its icon; the refresh item survives only
    	// when needRefreshAction is set, and its reference lets the spinner methods expand it.
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (item != null) {
    				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
    				item.setIcon(R.drawable.ic_share_black_24dp);
    			}
			}
		}  else  {
			menu.removeItem(R.id.share);
		}
		
		// A spinner requested before the menu existed, such as during onCreate while an expand was
		// running, is shown now through progressWhenReady.
		if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);

    		// Adjust indicator state to restore progress indicator after orientation change
    		if (progressWhenReady) {
    			showRefreshSpinner();
    		}
		}  else  {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean result = super.onPrepareOptionsMenu(menu);

    	return result;
    }

	// Respond to the action bar and menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for cases that do not set it, so those items also reach
		// super.onOptionsItemSelected.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			{
				String currentTrack = "";
				// The service's now-playing text is preferred unless it is empty or the no_track
				// string, and the item's uri is appended when the item shows it.
				if ((audioService != null) && audioService.hasTrack()) {
				   	String trackTitle = audioService.getNowPlayingText();
			    	if ((trackTitle != null)  &&  (trackTitle.length() > 0)  &&  !trackTitle.equals(getString(R.string.no_track))) {
			    		currentTrack = getString(R.string.listening_to, trackTitle);
			    	}

					AudioItem info = audioService.getCurrentItem();
					if (info != null) {
						if (info.showsUri()) {
							if (currentTrack.length() > 0) {
			    				currentTrack += " ";
			    			}
							
			    			currentTrack += info.uri;
						}
					}
				}  else  if ((playlist != null)  &&  (playlist.getCurrentIndex() != -1)) {
					// Without a service track, the playlist's current item is described instead.
					currentTrack = buildNowPlayingText(playlist.getCurrentItem());
				}
			    
		    	// Falls back to the station name when neither source produced text.
		    	if (currentTrack.length() == 0) {
	        		currentTrack = getString(R.string.listening_to, StationInfo.getName(this, stationId));
		    	}

		        Intent sendIntent = new Intent();
		        sendIntent.setAction(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
		        sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
		        startActivity(sendIntent);
		        
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
   
    	// The scroll position is saved first, so the rebuilt list can scroll back to the same row.
    	case R.id.refresh:
    		{
				// Save current playlist scroll position and player state
				savePlaybackPosition();
				
    			refreshPlaylistFromResources();
    			
    			getAnalyticsEventName();
			    getActivityTitleForAnalytics();
			    
			 	handled = true;
    		}
    		break;
   
    	// These shuffle entries pass a null message, so the mode changes without a toast.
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
 
    	// This screen has no current-track jump, so the item only shows a toast.
    	case R.id.goto_current_track:
			// Toast that playlist doesn't have a current track
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    handled = true;
    		break;

    	default:
    		break;
    	}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets the mode on both the local and the service playlist, which may be the same object, then
	 * stores the mode name in the shared audio preferences file.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		// A service without a playlist only gets the stored preference.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// Record playlist mode
		String AUDIO_PREFERENCES_FILENAME = "com.ralronex.narodnamuzika.AudioActivity";
		// The preference file name is shared with the other audio settings, so the choice persists
		// across screens.
		SharedPreferences p = getSharedPreferences(AUDIO_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				final String PLAYLIST_MODE = "PLAYLIST_MODE";
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Menu callers pass null and stay silent; the indicator buttons pass text and get a toast.
		if ((message != null)  &&  (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service gets the new mode through its own setter, then the local playlist and the stored
	 * preference are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Record repeat mode
		String AUDIO_PREFERENCES_FILENAME = "com.ralronex.narodnamuzika.AudioActivity";
		SharedPreferences p = getSharedPreferences(AUDIO_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				final String REPEAT_MODE = "REPEAT_MODE";
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null)  &&  (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The sentinel argument means the text color comes from the toolbar_theme attribute; any other
	 * value is used as given. The accent color starts equal to it and may be replaced from the
	 * same theme, then the play, pause and stop icons and both text views are tinted.
	 */
	private void applyControlColors(int color) {
    	// Load theme color for controls
        if (color == TOOLBAR_THEME_COLOR_ARG_USE_DEFAULTS) {
    		int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (themeAttr != 0) {
    			toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
    		}
        }  else  {
        	toolbarThemeColor = color;
        }

        // Default accent color to theme color
        accentColor = toolbarThemeColor;

        // Update accent color from theme if specified
		int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), toolbarThemeColor);
		}

		// Update button colors
		ImageView play = (ImageView)findViewById(R.id.play);
    	if (play != null) {
        	// SRC_IN replaces the icon's pixels with the color while keeping its alpha shape.
        	play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    	}

		ImageView pause = (ImageView)findViewById(R.id.pause);
    	if (pause != null) {
        	pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    	}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarThemeColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarThemeColor);
		}

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * A primary color of -1 leaves the control panel background unchanged, but the controls are
     * still recolored with the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
    	if (primaryColor != -1) {
	    	toolbarColor = primaryColor;
	
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControls != null) {
	        	musicControls.setBackgroundColor(toolbarColor);
	        }
    	}
    	// A theme color equal to the sentinel makes applyControlColors fall back to the theme's
    	// own text color.
    	applyControlColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Each entry's group id is the action and its item id is the row position, which is how
     * onContextItemSelected finds the track; nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    	if ((playlist != null)  &&  playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
            	menu.setHeaderTitle(item.title);
            	// The info entry is added only when the row has an item; its group id 6 matches
            	// the info case in onContextItemSelected.
            	final int TRACK_CONTEXT_MENU = 6;
		    	menu.add(TRACK_CONTEXT_MENU, position, 0, R.string.audio_context_menu_track_info);
            }  else  {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

        	// The ringtone entry also needs a phone radio, matching the check in setTrackAsSound.
        	if (ringtoneMenuEnabled  &&  isTelephonyAvailable()) {
    			final int RINGTONE_CONTEXT_MENU = 1;
    			menu.add(RINGTONE_CONTEXT_MENU, position, 0, R.string.audio_context_menu_ringtone);
        	}
        	
        	if (notificationMenuEnabled) {
		    	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }

    	    if (alarmMenuEnabled) {
		    	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    	    }

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
    	}
    }

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
   	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);

			getAnalyticsEventName();
		    getActivityTitleForAnalytics();
		}
    }

	// Play a track
    private void playTrackAt(int position) {
		// The current index is moved even when no service is bound, so the selection survives
		// until playback starts.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so a position the adapter does not hold starts nothing.
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null  &&  audioService != null) {
			// Play the selected item
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);
	    	
			// Clearing the cached title view makes updatePlaybackUi reload the title from the
			// service.
			trackTitleView = null;

			// This branch runs when audioService survived an onStop, which unbinds but keeps the
			// reference; the same intent is used to bind again, and onServiceConnected then
			// refreshes the UI.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}  else  {
				updatePlaybackUi();
			}
		}
    }

	/**
	 * Maps a RingtoneManager type to its label for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		String typeName;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

    /**
     * Setting a sound needs mounted external storage and a valid row; live streams are refused,
     * and a ringtone is refused without telephony. SetRingtoneService does the saving, and its
     * result comes back as the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
    	String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
		        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
		    		if (item.kind.isStream()) {
			    		String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
			    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				    }
		    		else if (!isTelephonyAvailable()  &&  (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
		    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    		}
		    		else 
		    		{
			  		    // The item, the playlist's folder and the sound type travel as extras, so
			  		    // the service needs nothing else from the activity.
			  		    Intent intent = new Intent(this, SetRingtoneService.class);
	
			  		    // Use the service to perform the actual saving
			            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
			            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			  		    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			  		    startService(intent);
		    		}
		        }  else  {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
		        }
			}  else  {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}  else  {
	    	String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
		    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
    }

	// True if the given stream address differs from the last one that returned bad status html
	private boolean isDifferentHtml(String url) {
		// A null address returns false, so such a stream is never queried and its dialog is filled
		// from TrackResult.empty().
		return (url != null)  &&  !url.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty uri, and an existing file at the path the
	 * service maps that uri to.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return (cacheService != null)  &&  (uri != null)  &&  (uri.length() > 0)
				&&  new File(cacheService.getPath(uri)).exists();
	}

    /**
     * Clears the query state at once, then posts the dialog switch through uiHandler so it runs on
     * the handler's thread even when a task callback calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() { 
				@Override
				public final void run() {
					removeDialog(PREPARING_TRACK_INFO_DIALOG);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
	
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog because onPrepareDialog fills the
					// views only while it is true.
					showDialog(TRACK_INFO_DIALOG);

					isDifferentHtml(item.uri);
				}
			});
		}
    }

	private void setTrackInfo(AudioItem item, TrackResult result) {
		// TrackResult.empty() means there is no fresh stream data; the dialog then shows only the
		// title and description.
		if ((result != null)  &&  (result != TrackResult.empty())) {
			// The platform line separator joins the parts of the title and status text.
			String NEWLINE = System.getProperty("line.separator");

            // A non-empty song title goes below the item title after a blank line; for example
            // "Station" and "Song" give "Station", an empty line, then "Song".
            if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + NEWLINE + NEWLINE + result.getSongTitle();
            }  else  {
            	trackInfoTitle = item.title;
            }
			
			// A non-zero status reads as online; the listener counts and bitrate follow, one per
			// line.
			String onoff = (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = onoff
            		+ NEWLINE
            		+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
            		+ NEWLINE
            		+ getString(R.string.metadata_peak_listeners, result.peakListeners)
            		+ NEWLINE
            		+ getString(R.string.metadata_max_listeners, result.maxListeners)
            		+ NEWLINE
            		+ getString(R.string.metadata_bitrate, result.bitrate);
		}  else  {
			trackInfoTitle = item.title;
            trackInfoShoutcast = "";
		}
		
		// Stream queries supply no artist, album or year, so those dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the stored fields into the views;
	 * for the progress dialog it starts the query for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Each section below, whether artist, album, year, stream status or description, shows
			// its heading, divider and text only when its field is non-empty, so missing data
			// leaves no empty rows.
			if (showingTrackInfo  &&  (trackInfoView != null)) {
		
				// Fill dialog views while showing
	    		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if (titleText != null) {
					if ((trackInfoTitle != null)  &&  (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					}  else  {
						titleText.setText(getString(R.string.track_has_no_title));
					}
	    		}
	    		
	    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		if ((trackInfoArtist != null)  &&  (trackInfoArtist.length() > 0)) {
	    			if (artistHeading != null) {
	    				artistHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (artistLine != null) {
	    				artistLine.setVisibility(View.VISIBLE);
	    			}
	    			if (artistText != null) {
	    				artistText.setText(trackInfoArtist);
	    				artistText.setVisibility(View.VISIBLE);
	    			}
	    		}  else  {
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
	    		if ((trackInfoAlbum != null)  &&  (trackInfoAlbum.length() > 0)) {
	    			if (albumHeading != null) {
	    				albumHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (albumLine != null) {
	    				albumLine.setVisibility(View.VISIBLE);
	    			}
	    			if (albumText != null) {
	    				albumText.setText(trackInfoAlbum);
	    				albumText.setVisibility(View.VISIBLE);
	    			}
	    		}  else  {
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
	    		if ((trackInfoYear != null)  &&  (trackInfoYear.length() > 0)) {
	    			if (yearHeading != null) {
	    				yearHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (yearLine != null) {
	    				yearLine.setVisibility(View.VISIBLE);
	    			}
	    			if (yearText != null) {
	    				yearText.setText(trackInfoYear);
	    				yearText.setVisibility(View.VISIBLE);
	    			}
	    		}  else  {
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
	    		if ((trackInfoShoutcast != null)  &&  (trackInfoShoutcast.length() > 0)) {
	    			if (shoutcastHeading != null) {
	    				shoutcastHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastLine != null) {
	    				shoutcastLine.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastText != null) {
	    				shoutcastText.setText(trackInfoShoutcast);
	    				shoutcastText.setVisibility(View.VISIBLE);
	    			}
	    		}  else  {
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
	    		if ((trackInfoDescription != null)  &&  (trackInfoDescription.length() > 0)) {
	    			if (descriptionHeading != null) {
	    				descriptionHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (descriptionLine != null) {
	    				descriptionLine.setVisibility(View.VISIBLE);
	    			}
	    			if (descriptionText != null) {
	    				descriptionText.setText(trackInfoDescription);
	    				descriptionText.setVisibility(View.VISIBLE);
	    				
	    				// Scroll to position description saved in instance record
	    				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    				// The scroll is posted because the description text has not been laid out
	    				// yet, and scrolling earlier would be clamped to the old height.
	    				if (scrollView != null) {
	    					scrollView.post(new Runnable() { 
	    						@Override
	    						public final void run() { 
	    							scrollView.scrollTo(0, trackInfoScrollY);
	    						}
	    					});
	    				}
	    			}
	    		}  else  {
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
			break;
			
		case PREPARING_TRACK_INFO_DIALOG:
			// Start query task for track
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Streams are queried with StreamInfoTask unless their address matches the last
				// bad result; local files and remote files go through a TrackInfoListener instead.
				if (item.kind.isStream()) {
					if (isDifferentHtml(item.uri)) {
						pendingTrackInfoItem = item;
					    // A result goes to showTrackInfo; an error removes the progress dialog and
					    // shows a toast.
					    StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String msg, int errorCode) {
								// Only these two error codes store the message as bad HTML; every
								// error removes the progress dialog and shows a toast in its place.
								switch (errorCode) {
								// Only these two codes store the message, so later queries for the
								// same address are skipped.
								case StreamInfoTask.ERROR_HTTP:
								case StreamInfoTask.ERROR_NO_STATUS:
									lastBadHtml = msg;
									break;
								default:
									break;
								}
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(PREPARING_TRACK_INFO_DIALOG);
											Toast.makeText(Radio192181.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};

						// The task is kept so cancelling the progress dialog can stop it.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}  else  {
						// Show same info we already have
						showTrackInfo(item, TrackResult.empty());
					}
				}  else  {
					pendingTrackInfoItem = item;
				    // The file's tags fill artist, album and year, and the dialog is shown
				    // directly from this callback.
				    TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(PREPARING_TRACK_INFO_DIALOG);
							// The file's tags fill artist, album and year; without them the
							// fields are cleared.
							trackInfoTitle = item.title;
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}  else  {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};

					// Assets are read through an AssetFileDescriptor; a failure to open one shows
					// the dialog with only the title and description.
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);

						trackInfoTask = task;
						
						try {
							final String fileName = item.uri;
							String audioFolder = (playlist != null ? playlist.folder : null);

					        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
					        // null or empty folder uses the uri alone.
					        String filePath = ((audioFolder != null)  &&  !"".equals(audioFolder)) ? (audioFolder + "/" + fileName) : fileName;

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							
							// Clearing the state before posting means a cancel in the meantime
							// finds no task to stop.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() { 
									@Override
									public final void run() {
										// Show that the track has no track info
										showTrackInfo(item, null);
									}
								});
							}
						}
					}  else  {
						// Items that are not local assets are queried by their uri with
						// RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(listener);

						trackInfoTask = task;
						
						task.execute(new String[]{item.uri});
					}
				}
			}  else  {
				// With no item to query, the progress dialog is removed at once through the
				// handler.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() { 
						@Override
						public final void run() {
							removeDialog(PREPARING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Builds each managed dialog once; the info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it on later shows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Inflated without a parent because the alert dialog supplies the container.
			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);

		    result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dlg, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	@Override
		    	public final void onCancel(DialogInterface dlg) {
					showingTrackInfo = false;
	    	    }
		    }).create();
			break;
		
		// An indeterminate spinner shown while the info query runs.
		case PREPARING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);

			result = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		    
		    	@Override
		    	public final void onCancel(DialogInterface dlg) {
					// Cancelling stops a running query and discards the dialog; with no task it is
					// simply dismissed by the cancel itself.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(PREPARING_TRACK_INFO_DIALOG);
					}
	    	    }
		    });
			break;
		
		default:
			result = super.onCreateDialog(id);
			break;
		}
		
		return result;
	}

	/**
	 * Reuses a single Toast, so quick successive mode changes replace the shown text instead of
	 * queueing several toasts.
	 */
	private void showToast(String message) {
		if ((message != null)  &&  (message.length() > 0)) {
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
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE marks a device without
	 * a phone radio.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null)  ||  (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Player transitions are reported via broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another playlist's playback never changes these controls.
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
		    
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
	    	        String newState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
	    	        intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
	    	        
	    	        // The state extra is a PlaybackState name; valueOf throws on a missing or
	    	        // unknown name.
	    	        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);

					switch (state) {
					// Preparing shows the new title and the pause button, stops the blink and
					// resets the clock to 0:00.
					case Preparing:
						if (audioService != null) {
	    					setTrackTitleText(audioService.getNowPlayingText());
						}

			    		updatePlayPauseButtons(true);

			    		if (blinkTimer != null  &&  currentTimeView != null) {
			    			blinkTimer.stop();
			    			currentTimeView.setVisibility(View.VISIBLE);
			    		}

						if (seekBar != null) {
					    	seekBar.setProgress(0);
						}

			    		setCurrentTimeText("0:00");
						break;
					
					// Stopped resets the clock and shows play; the title is cleared unless it
					// already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
	    	        		seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
					    	seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
			    		updatePlayPauseButtons(false);
			    		
			    		if (blinkTimer != null  &&  currentTimeView != null) {
			    			blinkTimer.stop();
			    			currentTimeView.setVisibility(View.VISIBLE);
			    		}

			    		if ((statusText != null)  &&  !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					// Playing refreshes the UI, which restarts the once-per-second position poll,
					// and stops the blink.
					case Playing:
						isSeekBarEnabled();
						isStatusDisplayEnabled();
			    		updatePlaybackUi();
			    		updatePlayPauseButtons(true);
			    		
			    		if (blinkTimer != null  &&  currentTimeView != null) {
			    			blinkTimer.stop();
			    			currentTimeView.setVisibility(View.VISIBLE);
			    		}
			    		break;
					
					// Paused shows the play button and starts the blinking clock.
					case Paused:
						updatePlayPauseButtons(false);
			    		if (blinkTimer != null) {
			    			blinkTimer.start();
			    		}
			    		break;

					default:
						break;
					}
			    	
		    		// Every state change redraws the rows, so per-row state indicators follow the
		    		// player.
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
    	        }  else  if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
        	        // Moves the seek bar when it exists; otherwise only the elapsed-time text is
        	        // updated.
        	        if (seekBar != null) {
            	        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
				    	seekBar.setProgress(position);
			    		setCurrentTimeText(TimeFormatter.format(position));
        	        }  else  {
        	        	isStatusDisplayEnabled();
            	        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
			    		setCurrentTimeText(TimeFormatter.format(position));
        	        }
    	        }  else  if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    	        	isNowPlayingTextEnabled();
    	            String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string; while the service is stopped, a
					// non-empty text is blanked unless the title already shows no_track.
					if ((nowPlayingText != null)  &&  (nowPlayingText.length() != 0)) {
						if ((audioService != null)  &&  (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null)  &&  !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}  else  {
						nowPlayingText = getString(R.string.no_track);
					}
	            	setTrackTitleText(nowPlayingText);
    	        }  else  if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
    	        }  else  if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
    	            // A service error replaces the title line with the error message.
    	            String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
    	        }
			}
		}
	}

	/**
	 * Does nothing unless the bound service plays this playlist. Without a track only the clock is
	 * reset; with one it sets the clock and restarts the progress poll, and finally the play/pause
	 * buttons follow the service.
	 */
	private void updatePlaybackUi() {
        if ((audioService != null)  &&  isPlayingThisPlaylist()) {

			// Update service status indication according to what service is doing right now             	
            if (!audioService.hasTrack()) {
				setCurrentTimeText("0:00");
            }  else  {
				// The title is loaded only while no title view is cached, which is the case after
				// onStop and playTrackAt clear it.
				if (trackTitleView == null) {
	    			setTrackTitleText(audioService.getNowPlayingText());
                }

	    		int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}  else  {
					setCurrentTimeText("0:00");
				}
	    		
	    		if (audioService.isPlaying()) {
	    			if (currentTimeView != null) {
	    				// Removing before posting keeps at most one progress poll queued on this
	    				// view.
	    				currentTimeView.removeCallbacks(progressUpdater);
	    				currentTimeView.postDelayed(progressUpdater, 1000L);
	    			}
	    		}
			}

	    	// Show the playback controls state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
 	
	// Update the play/pause button states
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is under way on this playlist; exactly one of
		// the two buttons is visible.
		boolean playing = isPlaying  &&  isPlayingThisPlaylist();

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

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * just give it the current playlist. It then scrolls to the row saved by savePlaybackPosition.
     */
    private void refreshTrackList() {
	    // Update views after loading the playlist
		if (recyclerView != null) {
			// A null playlist is passed through to the adapter unchanged.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192181));
			}  else  {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// The stored row defaults to 0 when nothing was saved.
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				final String PLAYLIST_INDEX = "listIndex";
				int index = p.getInt(PLAYLIST_INDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A waiting start plays track 0 only when the service is stopped, or paused on a
			// different playlist, and the flag is cleared either way.
			if (pendingTrackStart  &&  (playlist != null)  &&  (audioService != null)) {
				boolean thisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !thisPlaylist)) {
				    playTrackAt(0);
				}
				pendingTrackStart = false;
			}
		}
    }

    /**
     * Takes the mode from the local playlist, else from the service, else SEQUENTIAL; a present
     * source with a null mode returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.shuffleMode;
        	}  else  if (audioService != null) {
        		mode = audioService.getShuffleMode();
        	}  else  {
        		mode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
        return mode;
    }

    /**
     * The manager receives the playlist through its static setter before the SAVE intent is sent,
     * and writes it to the named file.
     */
    private void savePlaylist() {
	    // Store the list of audio and playlist metadata
	    final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192181.PlaylistManager.action.SAVE";
	    Intent intent = new Intent(ACTION_SAVE, null, this, Radio192181_PlaylistManager.class);
		final String FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
		intent.putExtra(FILENAME, "Radio192181_playlist.json");
        Radio192181_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Builds a template playlist with the path, modes and class name, hands it to the manager, and
	 * sends the resource ids so the manager can expand the tracks and save the result; the spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void refreshPlaylistFromResources() {
	    final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192181.PlaylistManager.action.EXPAND";
	    Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio192181_PlaylistManager.class);
	    
	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192181/radio_playlist_687175_236164_192181";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
    	// The template must be set before startService, since the manager reads it when handling
    	// the intent.
    	Radio192181_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192181_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192181_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192181_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192181_track_types);
		final String FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
		intent.putExtra(FILENAME, "Radio192181_playlist.json");
		final String SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		// Saving after the expand is what lets onRestart later find a SAVED status and reload by
		// age.
		intent.putExtra(SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // Show progress indicator
        showRefreshSpinner();
	}

	/**
	 * Collapsing the refresh action view stops the spinner; progressWhenReady is cleared even when
	 * the menu does not exist yet.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Before the menu exists, the request is only remembered, and onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		progressWhenReady = false;
		}  else  {
			progressWhenReady = true;
		}
	}
	
	/**
	 * Returns "radio_event", the lower-cased activity type followed by "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Brings the cache states of the playlist's items in line with the player and the stored files
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute dereference it
		 * without checks.
		 */
		Radio192181 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Without a playlist and a bound cache service there is nothing to compare, and the
			// result is false.
			if (activity.playlist != null  &&  activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, items are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count  &&  !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded flag is cleared when storage is unavailable or the
								// cached file no longer exists.
								if (cacheItem.downloaded  &&  !(storageAvailable  &&  activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are requested only when auto-download is allowed
								// and the item is a downloadable non-stream.
								if (downloadAllowed  &&  state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()  &&  !item.kind.isStream()) {
										activity.cacheService.requestDownload(item.uri, false, false);
									}
								}  else  if ((state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING)
										&&  (!playingThisPlaylist  ||  !isCurrent)) {
									// A row still marked playing or streaming is reset to stopped
									// unless it is the current item of the playlist the service is
									// playing.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state is then set from the service: streaming,
							// playing or paused.
							if (playingThisPlaylist  &&  isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}  else  {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}  else  if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}  else  {
					// Without a service only the downloaded flags are checked against the files on
					// storage.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count  &&  !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)  &&  activity.cacheService.getItem(uri).downloaded
									&&  !(storageAvailable  &&  activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}  else  {
				changed = false;
			}
			// The boxed flag tells onPostExecute whether any row changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// The list is redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) o;
			if (!isCancelled()  &&  changed  &&  activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
