/*
 * Runs a radio playlist screen. It binds to AudioService for playback and keeps the title, elapsed
 * time, seek bar and play/pause buttons in step with the service's broadcasts. A playlist is
 * either built at once from resource arrays, or loaded, expanded and saved by the
 * Radio192208_PlaylistManager service, whose broadcasts hand the finished list back through a
 * static slot. The `playlist` field and the `audioService` reference are the shared state, and
 * isPlayingCurrentPlaylist gates every UI update. onStart binds and registers the receivers,
 * onStop undoes both. Track info dialogs, ringtone permissions and cache checks run as side paths
 * from the list's context menu.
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener; refreshPlaylistView passes `this` for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Radio192208 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackContextMenuListener
{
	// Menu ids

	protected static final int MENU_RINGTONE_ID = 1;
	/**
	 * The ringtone, notification and alarm ids (1, 2, 3) are context-menu group ids, and they also
	 * serve as permission request codes: setRingtoneWithPermission receives the group id and
	 * switches on the REQUEST_WRITE_EXTERNAL_STORAGE_* constants, so both sets of values must stay
	 * equal.
	 */
	protected static final int MENU_NOTIFICATION_ID = 2;
	protected static final int MENU_ALARM_ID = 3;
	protected static final int MENU_SHARE_ID = 4;
	protected static final int MENU_TRACK_INFO_ID = 6;

	/**
	 * Further group ids for download, playback and delete actions; onContextItemSelected switches
	 * on the group id and reads the track index from the item id.
	 */
	private static final int MENU_DOWNLOAD_ID = 11;
	private static final int MENU_DOWNLOAD_NO_AUTOPLAY_ID = 12;
	private static final int MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int TRACK_MENU_PLAY_NOW_ID = 14;
	private static final int TRACK_MENU_PLAY_ID = 15;
	private static final int TRACK_MENU_PAUSE_ID = 16;
	private static final int TRACK_MENU_STOP_ID = 17;
	private static final int TRACK_MENU_RESET_ID = 18;
	private static final int MENU_DELETE_ID = 19;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The progress dialog is shown first, and its onPrepareDialog starts the fetch; when the
	 * result arrives the progress dialog is removed and DIALOG_TRACK_INFO is shown.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Player type passed to the AudioService
	private static final int PLAYER_TYPE_AUDIO = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission
	 * and checked again in onActivityResult.
	 */
	protected static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These equal MENU_RINGTONE_ID, MENU_NOTIFICATION_ID and MENU_ALARM_ID. For example, group 2
	 * from the notification entry becomes request code 2, and onRequestPermissionsResult maps 2 to
	 * RingtoneManager.TYPE_NOTIFICATION.
	 */
	protected static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	protected static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	protected static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	// Custom ParentClassHelper for this class
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	// Currently selected station index
	int stationId = -1;

	// Holds information about a permission request that is waiting to be fulfilled
	private int pendingPermissionRequest = -1;

	// Holds information about a ringtone setting request that is waiting to be fulfilled
	private int pendingTrackIndex = -1;

	// The streaming mode
	private PlayerMode streamMode = PlayerMode.STREAM;

	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy; nearly every playback
	 * action checks it for null first and does nothing without it.
	 */
	private AudioService audioService;
	/**
	 * Filled only by cacheServiceConnection; when it is null, the download and delete actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;  // receives broadcasts from the playlist manager
	/**
	 * The local playlist. It is built in onCreate, replaced by the manager's list on the LOADED or
	 * EXPANDED broadcasts, or swapped for the service's own instance on connect when the two
	 * match; the adapter is pointed at whichever object is current.
	 */
	private Playlist playlist;

	private CacheListener audioCacheHelper;

	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors once a toolbar theme or a swatch color is
	 * available.
	 */
	private int baseTextColor = -536870913;
	private int themedTextColor = -536870913;
	/**
	 * bindRequested stops onStart from calling bindService a second time while a bind is pending;
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheServiceBound;

	// Menu item flags
	private boolean ringtoneMenuEnabled = false;
	/**
	 * Ringtone, notification and alarm entries start disabled; both the context menu and the
	 * selection handler check these flags.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped by the blink runnable on each tick, so successive ticks alternate the time view
	 * between visible and invisible.
	 */
	private boolean blinkVisible = false;  // Current blink phase
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int controlsBackgroundColor;

	// Handler, and timer, to flash currentTimeText
	private final Handler handler = new Handler();
	/**
	 * The timer invokes this runnable; startBlinking and stopBlinking control it, and onStop stops
	 * it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// <-- called by blinkTimer
		@Override
		public final void run()
		{
			// With no time view, neither the visibility nor the phase changes.
			if(currentTimeView != null)
			{
				if(blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the position from the service and shows it on the seek bar and the time view. It
	 * reposts itself after 1000 ms only while the service is playing, so the chain ends by itself
	 * on pause or stop. The seek bar carries the repost when present; otherwise the time view
	 * does.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// A position of -1 from the service shows as "0:00".
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						// Execute this Runnable again in 1 second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					// This branch is taken after onStop has cleared seekBar, so only the time text
					// is kept current.
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1)
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					else
						setCurrentTimeText("0:00");
					if(audioService.isPlaying())
					{
						// Execute this Runnable again in 1 second
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Called once bindService completes; it hands the local playlist to the service or adopts the
	 * service's playlist, then refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The service instance is reached through the binder's serviceReference; the checks
			// below allow the result to be null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			// onStop stopped the blink timer, so a service that is still paused on this playlist
			// starts the blinking again here.
			if(audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// An empty or missing service playlist is replaced by the local one without autoplay.
			// A matching one is adopted so the activity, the adapter and the service share one
			// object. A different, non-empty service playlist is left untouched.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_AUDIO;
					audioService.setAutoPlay(false);
				}
				else
				{
					if(playlist.matches(servicePlaylist))
					{
						// Adopt the playlist the service is using
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoPlay(false);
						PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
						if(pa != null)
						{
							pa.setPlaylist(servicePlaylist);
						}
					}
				}
				// A deferred autoplay waits until both the playlist and the service exist;
				// clearing the flag keeps refreshPlaylistView from starting it a second time.
				if(pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Keeps the cache service reference once bound and opens its data file for this activity.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			// Each radio activity uses its own cache file name.
			audioCacheService.openFile("Radio192208_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			audioCacheHelper = null;
		}
	};

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Cancelled and cleared in onStop; its loop checks isCancelled between items.
	 */
	private CacheSyncTask cacheCheckTask;

	// Last bad7 HTML source; see hasNewHtml()
	volatile String lastErrorHtml;

	// True iff a track info dialog was showing when screen rotation occurred
	boolean showingTrackInfo;

	// Track info currently displayed
	String trackInfoTitle;
	/**
	 * The track info fields are written to the bundle in onSaveInstanceState and read back in
	 * onCreate, so onPrepareDialog can refill the dialog after a rotation.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The currently displayed view that contains track info
	private View trackInfoView;

	// Y value we're scrolling to
	int trackInfoScrollY;

	// AudioItem whose track info we're trying to download
	AudioItem pendingTrackInfoItem;

	// The asynchronous task that retrieves track info
	// Must be accessible from onDestroy
	TrackInfoTask trackInfoTask;

	// Progress spinner customization
	private MenuItem refreshMenuItem;
	/**
	 * True when the spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows it then, and the value is saved under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshProgressActive;

	// The RecyclerView that shows our track list
	protected RecyclerView recyclerView;
	// The LayoutManager associated with recyclerView
	protected LinearLayoutManager layoutManager;

	// True if the activity has an "Expand" option and should save/load results
	private boolean playlistExpandable;

	// True if the activity has a progressbar associated with the Refresh action and therefore should display it
	private boolean needRefreshAction;

	// True to play the first track once the playlist and the service are ready
	private boolean pendingAutoPlay;

	// Set in onRetainCustomNonConfigurationInstance(), cleared in onPause()
	private boolean retainingInstance;

	// Last status text shown as the track title
	private String statusText;

	/**
	 * Cancels the track info task so its listener cannot post into a destroyed activity, and drops
	 * the service reference. Unbinding is done earlier, in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Inflates the options menu and then keeps or removes the share and refresh actions according
	 * to the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is shown in the toolbar when there is room and given the share icon;
		// otherwise it is removed from the menu.
		if(shareActionEnabled)
		{
			// Get the Share menu item
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					// Set the icon
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. Its reference lets
		// show/hideRefreshSpinner expand or collapse its action view, and a spinner deferred
		// before the menu existed is shown now.
		if(needRefreshAction)
		{
			// Get reference to Refresh menu item so we can spin it
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshProgressActive)
				showRefreshSpinner();
		}
		else
		{
			// Clear reference to unneeded action
			refreshMenuItem = null;
			// Hide Refresh action
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Handles the toolbar actions. The share, stop, refresh, repeat and go-to-current actions
	 * report themselves as handled; every other item is also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.share:
			{
				String trackTitle = "";

				// Share text precedence: the service's now-playing text wrapped in listening_to,
				// unless it is empty or equals no_track, plus the item URI when the item shows it;
				// otherwise the local current item through buildNowPlayingText. For example, now
				// playing "T" on an item with URI U gives listening_to("T") + " " + U.
				if(audioService != null && audioService.hasTrack())
				{
					String currentTitle = audioService.getNowPlayingText();
					if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
						trackTitle = getString(R.string.listening_to, currentTitle);

					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null && item2.showsUri())
					{
						if(trackTitle.length() > 0)
							trackTitle = trackTitle + " ";
						trackTitle = trackTitle + item2.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Get NowPlayingText from currently selected item
					trackTitle = buildNowPlayingText(playlist.getCurrentItem());
				}

				// With nothing else available, the text names the station at stationId.
				if(trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.listening_to, StationInfo.getName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

				startActivity(intent);
				handled = true;
				break;
			}

			// Stop goes to the service as an action intent rather than a direct call.
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			// Refresh saves the scroll position first, then asks the manager to rebuild the
			// playlist; the PLAYLIST_EXPANDED broadcast delivers the result and hides the spinner.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle cases leave handled false, so super.onOptionsItemSelected also sees
			// these items.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat modes change only when a playlist exists; otherwise the item falls
			// through to the superclass.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This action always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the controls and the list, restores saved state, then either builds the playlist at
	 * once or asks the manager for it. The order matters: recyclerView and layoutManager must
	 * exist before refreshPlaylistView runs, and the saved flags are read before the manager check
	 * can overwrite them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set Toolbar title
		setToolbarTitle(R.string.Radio192208_activity_title);

		// Inflate the control panel
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The control panel is a ViewStub replaced by the radio_controls layout; if inflation
		// yields no view, the stub is hidden.
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if(controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already held, and each click goes to onClick.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		// Assign button click handlers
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

		// Set up recycler
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that item changes do not alter its own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Determine current station number
		if(stationId == -1)
			stationId = StationInfo.getIndex(this);
		// Records whether a track info fetch was in progress when the state was saved; that
		// decides the maximum playlist age passed to loadPlaylist.
		boolean pendingInfo = false;
		// The keys read here mirror those written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			// Restore info about pending track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			// Recover item whose info we were downloading
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
				pendingInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the last status text as the track title, which also stores it back in
			// statusText.
			if(statusText != null)
				setTrackTitle(statusText);

			// These flags may be overwritten just below when the manager is idle.
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay is never carried over from a previous instance.
		pendingAutoPlay = false;

		// While the manager is loading, a request from an earlier instance is still running and
		// its broadcast will deliver the playlist, so nothing new is started.
		if(!Radio192208_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192208_track_types, R.array.Radio192208_track_files);
			// Do initial load or build as needed
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is pending
				loadPlaylist(!showingTrackInfo && !pendingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Non-expandable lists are built at once from the resource arrays. At this point
				// playlist is null and the service is usually not bound yet, because binding
				// starts in onStart, so getPlaylistMode usually yields SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192208/radio_playlist_687175_236164_192208";

				// Expand the playlist from the track resources
				Playlist.PlaylistExpander trackExpander = expander.withResources(this,
					R.array.Radio192208_track_files,
					R.array.Radio192208_track_titles,
					R.array.Radio192208_track_descriptions,
					R.array.Radio192208_track_types);

				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// The shuffle mode comes from getPlaylistMode; repeat is always OFF, and className
				// marks which activity owns the list.
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.className = this.getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Probably screen-rotation.  Don't do anything, let the in-progress operation finish.
			if(savedInstanceState == null)
			{
				// Without a saved state, nothing restored the flags, so they are recomputed from
				// the resource arrays.
				boolean flag = Playlist.isExpandable(this, R.array.Radio192208_track_types, R.array.Radio192208_track_files);
				playlistExpandable = flag;
				needRefreshAction = flag;
			}
			// If expanding, show the refresh progress
			if(Radio192208_PlaylistManager.isExpanding(this))
			{
				// The options menu does not exist yet, so this only sets refreshProgressActive,
				// and onCreateOptionsMenu shows the spinner later.
				showRefreshSpinner();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Init ads
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save most recent rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null; lastRotation then stays -1.
		if(display != null)
			lastRotation = display.getRotation();

		// -1 means no explicit color, so applyThemeColors resolves one from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Called before the menu is shown.
	 * @param menu Contains items that will be shown
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates the two managed dialogs. The info dialog's fields are filled in onPrepareDialog, not
	 * here, because a dialog re-created after rotation needs them set again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// trackInfoView is replaced with each new dialog; onPrepareDialog and
				// onSaveInstanceState read fields and scroll position through it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
					setTitle(R.string.audio_context_menu_track_info).
					setView(
						trackInfoView
					).
					setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Clearing showingTrackInfo on OK or cancel keeps a later rotation
								// from reopening the dialog.
								showingTrackInfo = false;
							}
						}
					).
					setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					).
					create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;

				String gettingTrackInfo = getString(R.string.getting_track_info);
				pd.setMessage(gettingTrackInfo);
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog aborts the running fetch and forgets the
						// pending item; removeDialog drops the managed instance so the next
						// showDialog creates a fresh one.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

	/**
	 * Starting the fetch here ties it to each showing of the progress dialog, including the
	 * re-show after a rotation, when pendingTrackInfoItem comes from the saved bundle.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				final AudioItem item = pendingTrackInfoItem;
				if(item != null)
				{
					// Streams are queried for their stream info; files get their tags read from
					// the asset or the remote URI.
					if(item.kind.isStream())
					{
						// hasNewHtml compares the item URI with lastErrorHtml. When they are
						// equal, or the URI is null, no task runs and the dialog shows only the
						// item's own title and description through TrackResult.empty().
						if(hasNewHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener()
							{
								@Override
								public void onResult(TrackResult result)
								{
									showStreamInfo(item, result);
								}

								@Override
								public void onError(String error, int code)
								{
									// only these error codes keep the error text
									switch(code)
									{
										case StreamInfoTask.ERROR_HTTP:
										case StreamInfoTask.ERROR_NO_STATUS:
											// The kept error text is compared by hasNewHtml on
											// later requests and saved in the bundle under
											// "LastBad7Html".
											lastErrorHtml = error;
											break;
										default:
											break;
									}
									// Closes dialog 3 and reports that track info could not be fetched
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											// The listener may run off the main thread; handler
											// was created while the activity was constructed, on
											// the main thread, so the dialog and toast calls
											// happen there.
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											Toast.makeText(Radio192208.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(streamListener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else
						{
							showStreamInfo(item, TrackResult.empty());
						}
					}
					else
					{
						// One listener serves both the asset and the remote tag readers. It clears
						// the task fields at once, then posts the dialog update to the main
						// thread; a null info shows empty artist, album and year.
						pendingTrackInfoItem = item;
						TrackInfoListener tagListener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								// Clearing these before posting means a rotation after this point
								// does not restart the fetch.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											trackInfoTitle = item.title;
											trackInfoAlbum = info != null ? info.album : "";
											trackInfoArtist = info != null ? info.artist : "";
											trackInfoYear = info != null ? info.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						// Local assets are read through an AssetFileDescriptor; remote items by
						// URI.
						if(item.isLocalAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(tagListener);
							trackInfoTask = assetTask;
							try
							{
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder prefixes the asset name: folder "music" and
								// URI "a.mp3" give "music/a.mp3", while a null or empty folder
								// leaves "a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch(IOException e)
							{
								// When the asset cannot be opened, the dialog still opens with the
								// title and description the item itself carries.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											// Show what the item itself knows
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							// Remote items are read by URI through the same tag listener.
							RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else if(handler != null)
				{
					// With no pending item, for example after a restore without one, the progress
					// dialog is simply closed.
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
				break;
			}
			case DIALOG_TRACK_INFO:
				// The fields are refilled only while showingTrackInfo is set, which holds from a
				// finished fetch until OK or cancel.
				if(showingTrackInfo && trackInfoView != null)
				{
					// When rotating a dialog, the instance is recreated and all
					// values on it are reset.  So we have to reset them now.

					TextView tv1 = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(tv1 != null)
					{
						// A null or empty title shows the track_has_no_title text instead.
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
							tv1.setText(trackInfoTitle);
						else
							tv1.setText(getString(R.string.track_has_no_title));
					}

					// Handle display of Artist label/text pair
					View v1 = trackInfoView.findViewById(R.id.artist_heading);
					View v2 = trackInfoView.findViewById(R.id.artist_line);
					TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// The artist, album, year, shoutcast and description groups all follow the
					// same rule: a null or empty value hides heading, divider line and text
					// together; otherwise all three are shown.
					if(trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						// No Artist
						if(v1 != null)
							v1.setVisibility(View.GONE);
						if(v2 != null)
							v2.setVisibility(View.GONE);
						if(tv != null)
							tv.setVisibility(View.GONE);
					}
					else
					{
						// Display Artist
						if(v1 != null)
							v1.setVisibility(View.VISIBLE);
						if(v2 != null)
							v2.setVisibility(View.VISIBLE);
						if(tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}

					// Handle display of Album label/text pair
					v1 = trackInfoView.findViewById(R.id.album_heading);
					v2 = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						// No Album
						if(v1 != null)
							v1.setVisibility(View.GONE);
						if(v2 != null)
							v2.setVisibility(View.GONE);
						if(tv != null)
							tv.setVisibility(View.GONE);
					}
					else
					{
						// Display Album
						if(v1 != null)
							v1.setVisibility(View.VISIBLE);
						if(v2 != null)
							v2.setVisibility(View.VISIBLE);
						if(tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}

					// Handle display of Year label/text pair
					v1 = trackInfoView.findViewById(R.id.year_heading);
					v2 = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						// No Year
						if(v1 != null)
							v1.setVisibility(View.GONE);
						if(v2 != null)
							v2.setVisibility(View.GONE);
						if(tv != null)
							tv.setVisibility(View.GONE);
					}
					else
					{
						// Display Year
						if(v1 != null)
							v1.setVisibility(View.VISIBLE);
						if(v2 != null)
							v2.setVisibility(View.VISIBLE);
						if(tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}

					// Handle display of Shoutcast label/text pair
					v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
					v2 = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						// No Shoutcast
						if(v1 != null)
							v1.setVisibility(View.GONE);
						if(v2 != null)
							v2.setVisibility(View.GONE);
						if(tv != null)
							tv.setVisibility(View.GONE);
					}
					else
					{
						// Display Shoutcast
						if(v1 != null)
							v1.setVisibility(View.VISIBLE);
						if(v2 != null)
							v2.setVisibility(View.VISIBLE);
						if(tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}

					// Handle display of Description label/text pair
					v1 = trackInfoView.findViewById(R.id.description_heading);
					v2 = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						// No Description
						if(v1 != null)
							v1.setVisibility(View.GONE);
						if(v2 != null)
							v2.setVisibility(View.GONE);
						if(tv != null)
							tv.setVisibility(View.GONE);
					}
					else
					{
						// Display Description
						if(v1 != null)
							v1.setVisibility(View.VISIBLE);
						if(v2 != null)
							v2.setVisibility(View.VISIBLE);
						if(tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Can't scroll until text view's height is known
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posting defers the scroll until after layout. trackInfoScrollY
								// is 0 for a fresh dialog and the saved offset after a rotation;
								// the offset is restored only when a description is shown.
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
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Completes the storage-permission step of setting a ringtone. Because the request codes equal
	 * the ringtone menu ids, each code maps straight to a RingtoneManager type; a denial or an
	 * empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, even for codes passed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, checks the manager's status on return: an EXPANDED status starts a
	 * new expansion, a SAVED one reloads the saved file, and any other status leaves the list as
	 * it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// If this Activity hosts an expandable playlist
		if(playlistExpandable)
		{
			AdManager.resume();

			// Check on the playlist manager and reload or expand its results as needed
			PlaylistStatus status = Radio192208_PlaylistManager.getStatus(this);

			// Re-expanding shows the refresh spinner until the PLAYLIST_EXPANDED broadcast
			// arrives.
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				// Load the saved playlist, accepting it up to a day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the scroll position and current track synchronously, while the activity can still be
	 * stopped or killed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Cleared here and set again by onRetainCustomNonConfigurationInstance, so it is true only
		// during a configuration change.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change before delegating.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate reads back: the pending track info item, the dialog fields and
	 * scroll offset, the spinner and expandability flags, and the last status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if(pendingTrackInfoItem != null)
		{
			// Save the item whose info we are downloading
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		bundle.putString("LastBad7Html", lastErrorHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open; otherwise the key is
		// absent and onCreate reads the default 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			// Save current scroll position, so we can rebuild dialog later
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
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

		// Save the progressbar state
		bundle.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Keep track of the last status we displayed
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Reloads the preferred play mode, binds to the service once, registers the three receivers,
	 * and refreshes the controls. After a stop and start of the same instance, audioService is
	 * still set, so the controls update before the new bind completes.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the playback service
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The START action and the PLAYER_TYPE extra tell the service which player to use;
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for Audio state change broadcasts
		if(audioServiceReceiver == null)
		{
			// Each receiver is registered only while its field is null; onStop unregisters it and
			// nulls the field, so registrations stay paired.
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// Register for SetRingtone broadcasts
		if(setRingtoneReceiver == null)
		{
			// Results of SetRingtoneService, started by setRingtone.
			IntentFilter filter2 = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter2);
		}

		// Register for playlist manager broadcasts
		if(playlistManagerReceiver == null)
		{
			// Broadcasts answering loadPlaylist, savePlaylist and expandPlaylist.
			IntentFilter filter2 = new IntentFilter("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter2.addAction("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter2.addAction("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter2.addAction("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter2.addAction("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter2);
		}

		updatePlayerUi();
	}

	/**
	 * Undoes onStart in reverse: it saves the playlist, cancels the cache check, unbinds,
	 * unregisters, and stops the time updates and blinking.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// If the hosted playlist is expandable
		if(playlistExpandable)
		{
			// Request saving the playlist unless the manager is already saving it
			if(!Radio192208_PlaylistManager.isSaving(this))
			{
				// Skipped while a save is already in progress.
				savePlaylist();
			}
		}

		// Stop the cache check task
		if(cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Unbind from the audio service
		if(serviceBound)
		{
			// Unbinding happens only after a completed connection; resetting bindRequested lets
			// the next onStart bind again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister for state change broadcasts
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister for SetRingtone broadcasts
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister for playlist manager broadcasts
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if(currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if(seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}

		// Reset control instance vars
		trackTitleView = null;
		// updatePlayerUi rewrites the title only while trackTitleView is null, so clearing it
		// makes the next update show the service's now-playing text; seekBar is looked up again by
		// resetProgress.
		seekBar = null;

		// Hide the refresh progress spinner
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// A background of -1 means no swatch color, and the control panel keeps its current
		// background.
		if(bgColor != -1)
		{
			controlsBackgroundColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(controlsBackgroundColor);
		}
		// The swatch text color, which may also be -1, decides the tint of the controls.
		applyThemeColors(textColor);
	}

	// Sets the activity's main layout
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192208_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean parentReachable;
		// parentHelper is static and shared by all instances of this activity.
		parentReachable = parentHelper.isReachable(this, "material");
		return parentReachable;
	}

	// Return the set of parent classes as stored in a declared resource
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Name of the analytics event for this activity type
	private static String getEventName()
	{
		// "Radio" lower-cased gives "radio", so the result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Makes the visible audio track title from an AudioItem
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText;

		// Builds the text from the item. Title "T" with artist "A" and year "Y" but no album gives
		// "T (A, Y)", and " U" is appended when the item shows its URI U. Without a title the URI
		// alone is used, without brackets; with neither, the text is empty. The result always
		// passes through the listening_to template, even when the text is empty.
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				// Set Now Playing text to be of the format "title (artist, album, year)"
				nowPlayingText = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean ha = artist != null && artist.length() > 0;
				boolean la = album != null && album.length() > 0;
				boolean lb = year != null && year.length() > 0;

				if(ha || la || lb)
				{
					nowPlayingText += " (";

					// At least one of these values exist.  Join them with comma-space separators.
					if(ha)
					{
						nowPlayingText = nowPlayingText + artist;
						if(la)
						{
							nowPlayingText += ", " + album;
						}
						if(lb)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if(la)
					{
						nowPlayingText = nowPlayingText + album;
						if(lb)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if(lb)
					{
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText += ")";
				}

				// The URI is appended only in the titled case; the untitled case already is the
				// URI.
				if(item.showsUri())
				{
					if(nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if(url != null && url.length() > 0)
					nowPlayingText = item.uri;
				else
					nowPlayingText = "";
			}
		}
		else
		{
			nowPlayingText = "";
		}
		// The template is applied to empty text too, so callers get the template's own wording
		// rather than an empty string.
		String template = getString(R.string.listening_to, nowPlayingText);
		return template;
	}

	@Override
	public void onClick(View view)
	{
		// Dispatches by view id to play, pause, stop, previous, next, shuffle and repeat.
		if(view == null)
			return;

		int id = view.getId();

		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// The service gets the local playlist before the play intent, so it plays this
				// list even if it held another; TRACK_INDEX is the playlist's current index, or 0
				// without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_AUDIO;

				// Play current track
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// When the service plays this playlist, it steps the track itself; otherwise only the
			// local current index moves and the list is redrawn, without starting playback.
			if(isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				// The service is not playing this playlist, so step the local one
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.next)
		{
			// Same rule as previous: service-side when the lists match, local otherwise, using the
			// MANUAL advance reason.
			if(isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				// The service is not playing this playlist, so step the local one
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Change shuffle mode
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
			// playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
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

	@Override
	public final void onTrackSelected(int trackIndex)
	{
		// Negative indices are ignored.
		if(trackIndex >= 0)
		{
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		AudioItem audioItem;
		// Builds the menu for one row: the group id names the action and the item id carries the
		// track index that onContextItemSelected reads back. An invalid index adds no entries.
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(MENU_TRACK_INFO_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The phone ringtone entry also needs telephony; notification and alarm sounds do not.
			if(ringtoneMenuEnabled && hasTelephony())
				contextMenu.add(MENU_RINGTONE_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled)
				contextMenu.add(MENU_NOTIFICATION_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				contextMenu.add(MENU_ALARM_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled)
				contextMenu.add(MENU_SHARE_ID, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean consumed = false;
		// The item id is the track index stored when the menu was built; -1 skips all handling.
		int index = menuItem.getItemId();
		if(index != -1)
		{
			AudioItem audioItem;
			int trackIndex;
			switch(menuItem.getGroupId())
			{
				// Ringtone
				case MENU_RINGTONE_ID:
					// Ringtone setting is two steps: the write-settings permission first, through
					// the system screen, then the storage permission. The menu id doubles as the
					// request code for the second step. The item counts as consumed even when the
					// entry is disabled.
					if(ringtoneMenuEnabled)
					{
						trackIndex = index;
						if(canWriteSettings())
						{
							setRingtoneWithPermission(MENU_RINGTONE_ID, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(MENU_RINGTONE_ID, trackIndex);
						}
					}
					consumed = true;
					break;

				case MENU_NOTIFICATION_ID:
					if(notificationMenuEnabled)
					{
						trackIndex = index;
						if(canWriteSettings())
						{
							setRingtoneWithPermission(MENU_NOTIFICATION_ID, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(MENU_NOTIFICATION_ID, trackIndex);
						}
					}
					consumed = true;
					break;

				case MENU_ALARM_ID:
					if(alarmMenuEnabled)
					{
						trackIndex = index;
						if(canWriteSettings())
						{
							setRingtoneWithPermission(MENU_ALARM_ID, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(MENU_ALARM_ID, trackIndex);
						}
					}
					consumed = true;
					break;

				case MENU_SHARE_ID:
					// The share text follows buildNowPlayingText for the chosen row, not for the
					// playing track.
					if(shareMenuEnabled)
					{
						Intent intent = null;
						if(playlist != null)
						{
							audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								// Get NowPlayingText from the selected item
								String s = buildNowPlayingText(audioItem);
								// Falls back to naming the station when the built text is empty.
								if(s.length() == 0)
									s = getString(R.string.listening_to, StationInfo.getName(this, stationId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, s);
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
						if(intent != null)
							startActivity(intent);
					}
					consumed = true;
					break;

				case MENU_TRACK_INFO_ID:
					// Stores the item and shows the progress dialog; onPrepareDialog of that
					// dialog starts the actual fetch.
					if(playlist != null)
					{
						audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							audioItem.kind.isStream();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					consumed = true;
					break;

				// Audio Cache actions
				case MENU_DOWNLOAD_ID:
					if(playlist != null)
					{
						audioItem = playlist.getItem(index);
						// Only download non-streaming items
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream())
						{
							// The bound cache service is called directly; otherwise an intent with
							// FROM_URI and AUTOPLAY true asks AudioCacheService to download.
							// Streams and items that are not downloadable are skipped.
							if(audioCacheService != null)
							{
								audioCacheService.requestDownload(audioItem.uri, false, true);
							}
							else
							{
								// The application context is used, so the intent does not refer to
								// this activity.
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					consumed = true;
					break;

				case MENU_DOWNLOAD_NO_AUTOPLAY_ID:
					if(playlist != null)
					{
						audioItem = playlist.getItem(index);
						// Only download non-streaming items
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.requestDownload(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					consumed = true;
					break;

				case MENU_CANCEL_DOWNLOAD_ID:
					// Cancelling needs the bound cache service; without it the request is dropped.
					if(playlist != null && audioCacheService != null)
					{
						audioItem = playlist.getItem(index);
						if(audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					consumed = true;
					break;

				case TRACK_MENU_PLAY_NOW_ID:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					consumed = true;
					break;

				case TRACK_MENU_PLAY_ID:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					consumed = true;
					break;

				case TRACK_MENU_PAUSE_ID:
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; other rows are ignored.
					if(audioService != null && playlist != null)
					{
						boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						if(isSamePlaylist && playlist.isCurrent(index))
						{
							audioService.playerType = PLAYER_TYPE_AUDIO;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					consumed = true;
					break;

				case TRACK_MENU_STOP_ID:
					if(audioService != null && playlist != null)
					{
						boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						if(isSamePlaylist && playlist.isCurrent(index))
						{
							audioService.playerType = PLAYER_TYPE_AUDIO;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					consumed = true;
					break;

				case TRACK_MENU_RESET_ID:
					if(audioService != null && playlist != null)
					{
						boolean changed;
						boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						// For the current track on the service, playback is reset and the cached
						// progress set to 0. For any other row, only the cached progress is
						// cleared, which needs the bound cache service. The list is redrawn only
						// if something changed.
						if(isSamePlaylist && playlist.isCurrent(index))
						{
							audioService.playerType = PLAYER_TYPE_AUDIO;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if(audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						if(changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					consumed = true;
					break;

				case MENU_DELETE_ID:
					if(playlist != null)
					{
						audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					consumed = true;
					break;
			}
		}

		// Groups not handled above go to the superclass.
		if(!consumed)
		{
			consumed = super.onContextItemSelected(menuItem);
		}
		return consumed;
	}

	// Updates the list of tracks
	private void refreshPlaylistView()
	{
		if(recyclerView != null)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter is created on the first call with this activity's row layout; later
			// calls only point it at the new playlist.
			if(adapter == null)
			{
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192208);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter pa = (PlaylistAdapter)adapter;
				if(pa != null)
					pa.setPlaylist(playlist);
			}

			// Load the last saved scroll position, if any
			SharedPreferences viewState = getPreferences(Context.MODE_PRIVATE);
			// The position comes from this activity's private preferences, where savePlaylistState
			// stores "listIndex"; with none saved, the list scrolls to 0.
			if(viewState != null)
			{
				int adapterPosition = viewState.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(adapterPosition);
			}

			if(pendingAutoPlay)
			{
				if(playlist != null && audioService != null)
				{
					boolean matches = playlist.matches(audioService.getPlaylist());
					// A service that is stopped, or one paused on another playlist, is taken over
					// from the first track. A service paused on this playlist keeps its place.
					boolean wouldResume =
						audioService.isStopped() ||
						(audioService.isPaused() && !matches);
					if(wouldResume)
					{
						playTrack(0);
					}
					// Cleared even when nothing was played, so autoplay runs at most once. It
					// stays set while the playlist or service is missing, which leaves it to
					// onServiceConnected.
					pendingAutoPlay = false;
				}
			}
		}
	}

	// Returns the shuffle mode to use for the playlist
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		if(playlistMode == null)
		{
			// Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL.
			if(playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else
			{
				if(audioService != null)
				{
					playlistMode = audioService.getShuffleMode();
				}
				else
				{
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	// Synchronously writes the scroll position and playlist state to the preferences
	protected void savePlaylistState()
	{
		if(layoutManager != null)
		{
			// Save scroll position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// 0.
			if(listIndex == -1)
				listIndex = 0;

			SharedPreferences viewState = getPreferences(Context.MODE_PRIVATE);
			if(viewState != null)
			{
				SharedPreferences.Editor editor = viewState.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Save state of current playlist
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	// Changes the shuffle mode, stores it in the preferences and announces it
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// Both the local and the service playlist get the mode; after adoption on connect they may
		// be the same object.
		if(playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		// The mode is stored as its enum name under PLAYLIST_MODE in the shared "AudioActivity"
		// preferences.
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Toolbar callers pass null, so only the indicator taps show a toast.
		if(message != null && message.length() > 0)
			showToast(message);
	}

	// Changes the repeat mode, stores it in the preferences and announces it
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service is told through setRepeatMode, the local list through its field; the mode
		// name is stored under REPEAT_MODE.
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	// Shows a message, reusing one Toast
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// One Toast is created lazily and reused, so repeated taps update its text rather than
			// creating another Toast each time.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Asks the playlist manager to expand the playlist from the track resources and save it
	private void expandPlaylist()
	{
		// Asks the manager to rebuild the playlist from the resource arrays and save it to
		// "Radio192208_playlist.json"; the result returns as PLAYLIST_EXPANDED, and a failure as
		// ERROR with the ERROR_EXPANDING status.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Radio192208_PlaylistManager.class);

		// This expander carries only the list settings and no tracks; the track arrays travel as
		// resource ids in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192208/radio_playlist_687175_236164_192208";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = this.getClass().getName();

		// Stash it in the manager
		Radio192208_PlaylistManager.setCurrentPlaylist(expander.build());

		// The playlist is stashed before startService, and the resource ids, file name and
		// SAVE_AFTER_EXPANDING flag go with the intent.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192208_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192208_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192208_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192208_track_types);

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192208_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The spinner stays until the expanded or error broadcast calls hideRefreshSpinner.
		startService(intent);

		// Show the refresh action's progressbar
		showRefreshSpinner();
	}

	// Asks the playlist manager to load the saved playlist if it is not older than the given age
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.action.LOAD", null,
				this,
				Radio192208_PlaylistManager.class);

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192208_playlist.json");
		// The age limit is passed as milliseconds; onCreate and onRestart pass
		// DateUtils.DAY_IN_MILLIS, 86,400,000.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	// Asks the playlist manager to save the current playlist
	private void savePlaylist()
	{
		// Stashes the current playlist in the manager, then asks it to write
		// "Radio192208_playlist.json"; called from onStop and after a playlist is loaded.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.action.SAVE", null,
				this,
				Radio192208_PlaylistManager.class);

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192208_playlist.json");

		// Stash it in the manager
		Radio192208_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Sets a ringtone once external storage may be written, asking for the permission if needed
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
		// ringtoneType here is a menu group id (1 to 3), which is also the storage request code;
		// both pending values survive until the permission result or the dialog clears them.
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Without storage permission, an explanation dialog comes first if the system advises one;
		// otherwise the permission is requested at once. Either path ends in
		// onRequestPermissionsResult.
		if(ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionRequest still holds ringtoneType, so the
								// request code maps back to the right sound type.
								ActivityCompat.requestPermissions(Radio192208.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User declined, so clear our flags
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				// The result comes back in onRequestPermissionsResult with ringtoneType as the
				// code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else
		{
			// Permission is already available, set the ringtone
			switch(ringtoneType)
			{
				// With permission already held, the group id maps directly: for example,
				// MENU_ALARM_ID is 3, which matches REQUEST_WRITE_EXTERNAL_STORAGE_ALARM and gives
				// TYPE_ALARM.
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtone(int trackIndex, int ringtoneType)
	{
		AudioItem audioItem;
		String externalStorageState;

		externalStorageState = Environment.getExternalStorageState();
		// Requires mounted external storage, a playlist, a valid index and a non-stream item. Each
		// failed check shows a toast; the stream and storage messages name the sound type.
		if(Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if(playlist != null)
			{
				if(playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				else
					audioItem = null;
				if(audioItem != null)
				{
					if(!audioItem.kind.isStream())
					{
						// A phone ringtone needs telephony; notification and alarm sounds are
						// allowed without it.
						if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type, and reports back through broadcasts that
							// SetRingtoneReceiver listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
					else
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException. Every caller shown passes one of the three.
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex)
	{
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Stores the pending action, then explains before opening the system screen that grants
		// write-settings access.
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" URI opens the settings page for this app's own package.
						intent.setData(Uri.parse("package:" + "com.ralronex.narodnamuzika"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// User declined, so clear our flags
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveWhichButtonListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener that tells them apart by `which`; dismissing with back
		// or an outside tap goes to the cancel listener instead.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveWhichButtonListener)
				.setNegativeButton(android.R.string.cancel, positiveWhichButtonListener)
				.setOnCancelListener(cancelListener)
				.create();

		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS:
				// resultCode is not used; canWriteSettings is checked again because the user may
				// leave the screen without granting.
				if(canWriteSettings())
				{
					// Granted
					if(pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					{
						// Resumes at the storage-permission step with the stored values, which may
						// prompt once more.
						setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		// Other request codes are passed to the superclass as well.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Starts playing the given track of the playlist
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
		{
			// The local current index moves even when the service is missing and nothing plays.
			playlist.setCurrentIndex(trackIndex);
		}

		int selectedTrackIndex = trackIndex;

		// Get a reference to the item the user selected
		AudioItem audioItem = null;
		// The item is read through the adapter, so playback needs refreshPlaylistView to have
		// created the adapter.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter != null)
		{
			audioItem = ((PlaylistAdapter)adapter).getItem(selectedTrackIndex);
		}

		if(audioItem != null)
		{
			// Hands the playlist to the service and sends the play action with the chosen index;
			// clearing trackTitleView makes updatePlayerUi write the new title.
			if(audioService != null)
			{
				// Put the playlist into the AudioService
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_AUDIO;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", selectedTrackIndex);
				startService(intent);

				trackTitleView = null;  // start fresh
				// Without a connection it binds with the same play intent, and onServiceConnected
				// updates the controls; otherwise they are updated now.
				if(!serviceBound)
				{
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	// Returns true if the app may write system settings, which setting a ringtone needs
	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings check, so access is assumed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Updates the player UI from the service state
	private void updatePlayerUi()
	{
		// Does nothing unless the service is playing this playlist, so another list's playback
		// never shows in these controls.
		if(audioService != null && isPlayingCurrentPlaylist())
		{
			if(audioService.hasTrack())
			{
				// The title is rewritten only after trackTitleView has been cleared, by onStop or
				// playTrack.
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				String timeString;
				if(currentPosition != -1)
					timeString = TimeFormatter.format(currentPosition);
				else
					timeString = "0:00";
				setCurrentTimeText(timeString);

				if(audioService.isPlaying() && currentTimeView != null)
				{
					// Removing first keeps only one update chain running; two chains would each
					// repost every second.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void setTrackTitle(String s)
	{
		// Save last status displayed
		statusText = s;

		// statusText keeps the last title for saving and for the no_track comparisons in
		// AudioServiceReceiver.
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void setCurrentTimeText(String s)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(s);
	}

	// Shows either the play or the pause button
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of play and pause is visible. Playing counts only for this playlist, so when
		// the service plays another list, play stays visible.
		boolean isPlayingLocal = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(isPlayingLocal)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isPlayingLocal)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Returns true if the service playlist is the same as the local playlist
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlayingCurrentPlaylist;
		// False when the service or the playlist is null; otherwise it is the result of
		// Playlist.matches.
		isPlayingCurrentPlaylist = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
		return isPlayingCurrentPlaylist;
	}

	// True if this device has Telephony capabilities
	private boolean hasTelephony()
	{
		boolean hasTelephony;
		// Used to hide the ringtone menu entry and to refuse phone ringtones; PHONE_TYPE_NONE
		// means the device has no voice radio.
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager == null)
		{
			// Assume telephony when the manager is unavailable
			hasTelephony = true;
		}
		else
		{
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	// Called with the stream info of an item; shows it in the track info dialog
	private void showStreamInfo(final AudioItem item, final TrackResult result)
	{
		// Clears the task fields before posting, so a rotation from here on does not restart the
		// fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(handler != null)
		{
			// Runs on the main thread: it closes the progress dialog, fills the fields and opens
			// the info dialog at the top.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setStreamTrackInfo(item, result);

					// Pop the dialog up with its new info
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Fills the track info fields from an item and its stream info
	private void setStreamTrackInfo(AudioItem item, TrackResult result)
	{
		// TrackResult.empty() is compared by identity, so only the exact empty result takes the
		// title-only branch.
		if(result != null && result != TrackResult.empty())
		{
			String newline = System.getProperty("line.separator");

			// A song title is placed below the station title after two line separators.
			if(result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			else
				trackInfoTitle = item.title;

			String onlineText;
			// Any nonzero status counts as online.
			if(result.status != 0)
				onlineText = getString(R.string.metadata_status_online);
			else
				onlineText = getString(R.string.metadata_status_offline);

			// Five lines: online state, current and unique listeners, peak, maximum, and bitrate,
			// each from a string resource.
			trackInfoShoutcast = onlineText + newline
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Streams show no artist, album or year; the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Brings the given playlist in line with the one the service is playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Aligns newPlaylist with the playlist the service holds, then gives the service
		// newPlaylist. Callers assign the `playlist` field to newPlaylist first, so the identity
		// check asks whether the service already holds this exact object.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.isSameObject(playlist))
				{
					// A non-matching service list ends the method early; the service keeps its
					// other playlist.
					if(!servicePlaylist.matches(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is kept when its item is the service's current
					// item; otherwise the current item is searched in the new list, first by item
					// and then by URI. Example: service index 3 points at a different track, and
					// the current item is found at 5 in the new list, so the new list's index
					// becomes 5.
					if(index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied whenever the service holds any playlist, so the
				// list view shows the service's state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service had no playlist, which hands it the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_AUDIO;
		}
	}

	// Starts blinking the current time
	private void startBlinking()
	{
		if(blinkTimer != null)
			blinkTimer.start();
	}

	// Stops blinking the current time and leaves it visible
	private void stopBlinking()
	{
		// Stopping can leave the view in its invisible phase, so it is made visible explicitly;
		// nothing happens while the time view is null.
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Resets the seek bar and the current time
	private void resetProgress()
	{
		// Looks the seek bar up again after onStop cleared it.
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	// Helper method to prevent displaying duplicate dialogs
	private boolean hasNewHtml(String html)
	{
		boolean hasNewHtml;
		// A null value never counts as new; only a non-null value different from lastErrorHtml
		// does.
		hasNewHtml = html != null && !html.equals(lastErrorHtml);
		return hasNewHtml;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private void applyThemeColors(int _textColor)
	{
		int textColor = _textColor;
		// -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0,
		// baseTextColor keeps its previous value.
		if(textColor == -1)
		{
			// No color passed-in; determine by theme
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				baseTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			baseTextColor = textColor;
		}

		themedTextColor = baseTextColor;
		// themedTextColor is the theme's accent, defaulting to baseTextColor.
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0)
		{
			themedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), baseTextColor);
		}

		ImageView play = (ImageView)this.findViewById(R.id.play);
		if(play != null)
		{
			// SRC_IN tints the play, pause and stop icons with baseTextColor; the title and time
			// texts get the same color.
			play.setColorFilter(baseTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)this.findViewById(R.id.pause);

		if(pause != null)
		{
			pause.setColorFilter(baseTextColor, PorterDuff.Mode.SRC_IN);
		}

		// And adjust text color for controls accordingly
		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(baseTextColor);
		}

		TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);

		if(timeCurrent != null)
		{
			timeCurrent.setTextColor(baseTextColor);
		}

		ImageView iv = (ImageView)this.findViewById(R.id.stop);
		if(iv != null)
		{
			iv.setColorFilter(baseTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results and installs them as the local playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced: the service counts as on this
				// list when it holds none, or when its list matches the old local one.
				boolean isPlayingCurrentPlaylist = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while `playlist` is still the old list, so its shuffle mode carries over to
				// the loaded one; repeat is reset to OFF.
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio192208_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					// Immediately update the list view
					refreshPlaylistView();
					// The loaded list, now holding the current shuffle and repeat settings, is
					// saved back through the manager.
					savePlaylist();

					// Make sure the AudioService is playing from the current playlist
					if(isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_AUDIO;
					}

					updatePlayerUi();

					if(audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Loading failed; expand the playlist instead
				expandPlaylist();
			}
			else if("com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as for a loaded list, without saving again; the expand request
				// already asked the manager to save.
				boolean isPlayingCurrentPlaylist = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio192208_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					// Immediately update the list view
					refreshPlaylistView();

					// Make sure the AudioService is playing from the current playlist
					if(isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_AUDIO;
					}
				}

				// The spinner is hidden even when no expanded list was available.
				hideRefreshSpinner();
			}
			else if(!"com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant for valueOf; only
				// ERROR_EXPANDING acts, by hiding the spinner.
				String statusCheck = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if(statusCheck != null)
				{
					switch(PlaylistStatus.valueOf(statusCheck))
					{
						case ERROR_EXPANDING:
							// Stop the refresh action's progressbar
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the controls and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Updates the UI to show the current state of the AudioService
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist.
			boolean isSamePlaylist = isPlayingCurrentPlaylist();
			if(isSamePlaylist)
			{
				if("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
					// Get the current status
					String statusStr = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

					// Enum.valueOf requires the STATE extra to name a PlaybackState constant.
					switch(AudioService.PlaybackState.valueOf(statusStr))
					{
						// Preparing shows the new title and the pause button, stops blinking and
						// zeroes the progress.
						case Preparing:
							if(audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						// On stop the title is blanked, unless it already shows the no_track text.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							if(statusText != null)
							{
								boolean matchesNoTrack = statusText.equals(getString(R.string.no_track));
								if(!matchesNoTrack)
									setTrackTitle("");
							}
							break;

						// updatePlayerUi restarts the once-per-second position updates.
						case Playing:
							updatePlayerUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						// Paused shows play and blinks the time; progressUpdater stops reposting
						// by itself because isPlaying is false.
						case Paused:
							updatePlayPauseButtons(false);
							// Blink the current time while paused
							startBlinking();
							break;

						default:
							break;
					}

					// Update the playlist to show the playing/paused icon
					RecyclerView.Adapter oAdapter = recyclerView.getAdapter();
					// Redraws every row so the playing or paused icon moves with the state.
					if(oAdapter != null)
					{
						oAdapter.notifyDataSetChanged();
					}
				}
				else if("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// A missing SEEK_POSITION extra reads as 0 and shows "0:00".
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. When the service is stopped, new text is blanked
					// unless the title already shows no_track.
					if(nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if(statusText != null)
							{
								boolean matchesNoTrack = statusText.equals(getString(R.string.no_track));
								if(!matchesNoTrack)
									nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if(!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
				{
					// A service error replaces the title with its message; the TRACK_CHANGED
					// action is ignored.
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// Hides the progress spinner
	private void hideRefreshSpinner()
	{
		// Also clears the deferred flag, so a menu created later does not show the spinner.
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgressActive = false;
	}

	// Shows the progress spinner, or remembers to show it once the menu exists
	private void showRefreshSpinner()
	{
		// The spinner is the refresh item's expanded action view; until that item exists, only the
		// flag is set.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		}
		else
		{
			refreshProgressActive = true;
		}
	}

	/**
	 * Cross-checks every playlist entry against the cache service and the audio service in the
	 * background, and redraws the list when an entry changed. It reads playlist and services
	 * through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Radio192208 activity;

		@Override
		protected final Boolean doInBackground(Object[] unused)
		{
			// Reads the playlist and the cache service once; without either, it returns false.
			Playlist myPlaylist = activity.playlist;
			AudioCacheService myAudioCacheService = activity.audioCacheService;

			// If we have tracks to compare
			if(myPlaylist != null && myAudioCacheService != null)
			{
				boolean changed = false;

				// These values come from CacheSettings and hold for the whole pass.
				boolean isCleanupEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

				AudioService myAudioService = activity.audioService;
				// If we have a service to cross-query for playback states
				if(myAudioService != null)
				{
					boolean isSamePlaylist;
					Playlist servicePlaylist = myAudioService.getPlaylist();
					// The service's current item counts only when it plays this playlist;
					// otherwise AudioItem.empty() is compared.
					isSamePlaylist = myPlaylist.matches(servicePlaylist);

					AudioItem servicePlaylistItem;
					if(isSamePlaylist)
					{
						servicePlaylistItem = myAudioService.getCurrentItem();
					}
					else
					{
						servicePlaylistItem = AudioItem.empty();
					}

					int count = myPlaylist.size();
					int i = 0;
					AudioItem audioItem;
					String url;
					CacheItem cacheItem;
					CacheItem.CacheState cacheItemState;
					boolean cachedFileExists;
					boolean isPlayList;
					boolean isPlaying;

					// isCancelled is checked before each item, so onStop's cancel ends the loop
					// early.
					while(i < count && !isCancelled())
					{
						audioItem = myPlaylist.getItem(i);
						if(audioItem != null)
						{
							url = audioItem.uri;
							isPlayList = AudioItem.sameTrack(audioItem, servicePlaylistItem);

							if(myAudioCacheService.hasItem(url))
							{
								cacheItem = myAudioCacheService.getItem(url);
								if(cacheItem.downloaded)
								{
									// A downloaded entry counts as present only when
									// isCacheEnabled is true and its file exists. With the setting
									// off, every downloaded entry is reset to not downloaded.
									cachedFileExists = isCleanupEnabled && myAudioCacheService != null &&
										url != null && url.length() > 0 &&
										new File(myAudioCacheService.getPath(url)).exists();
									if(!cachedFileExists)
									{
										// Force the item to rollback to "not downloaded"
										myAudioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}

								cacheItemState = cacheItem.state;
								// Queued entries are requested when auto-download is on and the
								// item is downloadable and not a stream; PLAYING and STREAMING
								// entries that are not the service's current item are set to
								// STOPPED.
								if(isAutoDownload &&
									cacheItemState == CacheItem.CacheState.QUEUED)
								{
									if(audioItem.isDownloadable() && !audioItem.kind.isStream())
									{
										myAudioCacheService.requestDownload(audioItem.uri, false, false);
									}
								}
								else if(cacheItemState == CacheItem.CacheState.PLAYING ||
									cacheItemState == CacheItem.CacheState.STREAMING)
								{
									if(!isSamePlaylist || !isPlayList)
									{
										myAudioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Make the state of the service's current item reflect the service
							if(isSamePlaylist && isPlayList)
							{
								// The service's current item is set to STREAMING or PLAYING while
								// playing, to PAUSED when paused, and left as it is otherwise.
								isPlaying = myAudioService.isPlaying();
								if(isPlaying)
								{
									if(myAudioService.isStreaming())
									{
										myAudioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										myAudioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(myAudioService.isPaused())
								{
									myAudioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
						i++;
					}
				}
				else
				{
					// Without a service only the downloaded files can be checked
					int count = myPlaylist.size();
					// Without a service, the pass only resets downloaded entries whose file check
					// fails.
					int i = 0;
					AudioItem audioItem;
					String url;
					boolean cachedFileExists;

					while(i < count && !isCancelled())
					{
						audioItem = myPlaylist.getItem(i);
						if(audioItem != null)
						{
							url = audioItem.uri;
							if(myAudioCacheService.hasItem(url) && myAudioCacheService.getItem(url).downloaded)
							{
								cachedFileExists = isCleanupEnabled && myAudioCacheService != null &&
									url != null && url.length() > 0 &&
									new File(myAudioCacheService.getPath(url)).exists();
								if(!cachedFileExists)
								{
									// Force the item to rollback to "not downloaded"
									myAudioCacheService.setDownloaded(url, false);
									changed = true;
								}
							}
						}
						i++;
					}
				}
				// True only when some entry was written, which is what triggers the redraw.
				return Boolean.valueOf(changed);
			}
			else
			{
				return Boolean.valueOf(false);
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		// <-- Invoked on UI thread.
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// onPostExecute runs on the main thread; a cancelled task or a pass with no change
			// leaves the list as it is.
			if(!isCancelled() && result && activity.recyclerView != null)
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
