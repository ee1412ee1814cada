/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while Radio192086_PlaylistManager loads, expands and saves that playlist in the background and
 * reports back by broadcast. onStart binds the audio service and registers three receivers, and
 * onStop saves an expandable playlist, unbinds and unregisters them, so the receivers only react
 * between those two calls. The activity and the service each hold a Playlist; when
 * Playlist.matches says they describe the same list, the activity works on the service's instance
 * and sends commands to the service as Intents. Track info, sound setting, sharing and cache
 * actions start from a per-track context menu whose group id picks the action and whose item id
 * carries the track index. Track info runs a background task behind progress dialog 3 and then
 * fills dialog 2 from fields that are saved across recreation.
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's track click and
 * context menu listener; refreshPlaylistView passes this instance to PlaylistAdapter for those
 * roles.
 */
public class Radio192086 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	//==========================================================
	// Static Variables
	//==========================================================

	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();


	//==========================================================
	// Instance Variables
	//==========================================================

	int defaultColor = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;

	private ImageButton playButton, pauseButton, stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	private View trackInfoView;

	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing and saved
	 * under "StatusText" so a recreated activity shows the same title.
	 */
	private String statusText;

	private Playlist playlist;
	private CacheListener playlistAdapterRef;
	/**
	 * True when the resource arrays describe a playlist that must be expanded; the list then goes
	 * through the playlist manager (load, expand, save) instead of being built directly from the
	 * arrays.
	 */
	private boolean playlistExpandable;

	private AudioService audioService;
	/**
	 * serviceStarted marks that bindService was already called, so onStart does not bind again
	 * while the connection callback is still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * These flags gate the sound and share entries of the track context menu and the matching
	 * handlers; none of them is reassigned in this class.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * When the refresh menu item does not exist yet, startRefreshAnimation sets this flag instead,
	 * and onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean refreshAnimating;	// whether or not to animate the refresh action
	private boolean refreshVisible;	// whether or not the refresh action is displayed on the menu
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private Radio192086.CacheSyncTask cacheSyncTask;

	/**
	 * True while dialog 2 is on screen; it is saved so the dialog content is rebuilt after
	 * recreation, and it keeps onCreate from sending the one-day age limit when loading.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose track info is being fetched; onPrepareDialog for dialog 3 reads it, and when it
	 * is found in saved state onCreate knows a fetch was in progress.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Written from a task error callback, which is why it is volatile; hasChangedHtml compares an
	 * item's uri with it, and an equal value makes dialog 3 show an empty result instead of
	 * starting another StreamInfoTask.
	 */
	volatile String lastBadHtml;
	private boolean needsRefreshOnResume;
	private boolean retainingInstance;	// set while the instance is being retained across a configuration change

	/**
	 * Set in onCreate from the default display's rotation; stays -1 when no display is returned.
	 */
	private int lastRotationValue = -1;	// undefined value
	/**
	 * Flipped on every blink tick; when true the next tick makes the time visible, otherwise
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState records it,
	 * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for fresh
	 * results.
	 */
	int trackInfoScrollY;


	/**
	 * Created with the activity on the main thread, so its posts run there; task callbacks use it
	 * to remove dialogs, show toasts and open dialog 2.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Pending sound request: type 1, 2 or 3 stands for ringtone, notification or alarm and doubles
	 * as the permission request code, and the track is the playlist index; -1 in either means no
	 * request, and both are cleared together when the request ends.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;

	private PlayerMode streamType = PlayerMode.STREAM;

	/**
	 * One toast reused by showToast, so a new message replaces the text of the current one instead
	 * of queuing another toast.
	 */
	private Toast errorToast = null;

	/**
	 * Starting values only; applyThemeColors in onCreate replaces them from the toolbar theme when
	 * it resolves, or from the color passed by onToolbarSwatchReady.
	 */
	private int primaryColor1 = -536870913;
	private int secondaryColor1 = -536870913;

	/**
	 * Receives the AudioService instance from its binder and reconciles the service's playlist
	 * with the activity's before refreshing the now playing controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();

			// onStop stops the blink timer, so if this list is paused when the service reconnects
			// the blinking time display is resumed here.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				// A service with no playlist or an empty one is given the activity's playlist,
				// with autoplay switched off.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(currentPlaylist))
				{
					// the same playlist is loaded in the activity and the service,
					// so we need to keep track of the most recent instance
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}

				// A pending first-track play is honoured once here, then the flag is cleared so a
				// later reconnect does not restart playback.
				if (needsRefreshOnResume)
				{
					playTrackAt(0);
					needsRefreshOnResume = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Opens the cache database file "Radio192086_cache.dat" as soon as the cache service connects;
	 * a disconnect also drops the adapter reference.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.openFile("Radio192086_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			playlistAdapterRef = null;
		}
	};

	/**
	 * Toggles the current time between visible and invisible on each tick; the Paused state starts
	 * it, and Stopped, Preparing, Playing and onStop stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself 1000 ms later while the service
	 * reports playing, so it stops by itself once playback ends; it posts on the seek bar when one
	 * exists, otherwise on the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int position;

				if (seekBar != null)
				{
					position = audioService.getPosition();

					// A position of -1 means the service has none, and the time text falls back to
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					position = audioService.getPosition();

					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	//==========================================================
	// Superclass Overrides
	//==========================================================

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192086_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses for the system write settings
	 * screen; if settings are now writable the saved pending type and track continue into
	 * requestSoundPermission, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingRequestTrack != -1) {
						requestSoundPermission(pendingRequestType, pendingRequestTrack);
					}
				} else {
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the controls, restores saved dialog and menu state, then either asks the playlist
	 * manager to load an expandable playlist or builds one from resource arrays, unless the
	 * manager is already loading or expanding; finally it sets volume keys, ads, rotation and
	 * theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192086_activity_title);

		// The stub is replaced by radio_controls; with NO_ID the inflated root keeps the id from
		// its own layout, and if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedStub = stub.inflate();
			if (inflatedStub == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already known, and gets this activity as click
		// listener when found.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once from StationInfo and later used to look up the station name for share text
		// when no track text exists.
		if (defaultColor == -1)
			defaultColor = StationInfo.getIndex(this);

		boolean gettingInfo = false;

		// Keys here must match those written in onSaveInstanceState exactly; a saved
		// pendingInfoItem means a track info fetch was running when the activity went away.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingInfoItem != null)
				gettingInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefreshOnResume = false;

		// When the manager is idle the playlist is created here; when it is busy, its broadcasts
		// later deliver the list to PlaylistManagerReceiver instead.
		if (!Radio192086_PlaylistManager.isLoadingOrExpanding(this))
		{
			// create the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192086_track_types, R.array.Radio192086_track_files);

			if (playlistExpandable)
			{
				refreshVisible = true;
				long maxAge = 0;

				// The age limit sent with the load request is 0 while track info is shown or being
				// fetched, and otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				if (!showingTrackInfo && !gettingInfo)
					maxAge = 24L * 60 * 60 * 1000;

				loadPlaylist(maxAge);
			}
			else
			{
				// create a playlist from the information in the resource arrays
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The key must match the one in requestPlaylistExpand, since Playlist.matches is
				// used to tell whether the service holds this list.
				builder.path = "Radio192086/radio_playlist_687175_236164_192086";
				builder = builder.withResources(this, R.array.Radio192086_track_files, R.array.Radio192086_track_titles,
										 R.array.Radio192086_track_descriptions, R.array.Radio192086_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// On a first start both playlist and audioService are still null here, so
				// getPlaylistMode returns SEQUENTIAL.
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation both flags come from the bundle; only a fresh start recomputes them
			// from the resource arrays.
			if (savedInstanceState == null)
				refreshVisible = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192086_track_types, R.array.Radio192086_track_files);

			// On a new instance refreshMenuItem is still null, so startRefreshAnimation only
			// records the request until the options menu is built.
			if (Radio192086_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null)
			lastRotationValue = defaultDisplay.getRotation();

		// -1 tells applyThemeColors to take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Sets primaryColor1 (a parameter of -1 means read the toolbar theme's text color) and derives
	 * secondaryColor1 as the theme's accent from it, then tints the play, pause and stop icons and
	 * colors the title and time text; the parameter shadows the field, so the field is written
	 * through this.
	 */
	private void applyThemeColors(int primaryColor1)
	{
		int themeResId;

		if (primaryColor1 == -1)
		{
			themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
				this.primaryColor1 = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
		}
		else
			this.primaryColor1 = primaryColor1;

		secondaryColor1 = this.primaryColor1;
		themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			secondaryColor1 = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor1);

		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null)
			iconView.setColorFilter(this.primaryColor1, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null)
			iconView.setColorFilter(this.primaryColor1, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.primaryColor1);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.primaryColor1);

		iconView = (ImageView) findViewById(R.id.stop);
		if (iconView != null)
			iconView.setColorFilter(this.primaryColor1, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Builds managed dialogs: 2 shows track info whose fields onPrepareDialog fills on every
	 * showDialog, and 3 is an indeterminate progress dialog whose preparation starts the info
	 * fetch.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		switch (id)
		{
			case 2:	// Track Info
			{
				// The inflated view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState look up its children later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3:	// Progress Dialog for Track Info
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the wait stops the running task and removes dialog 3, so the next
				// showDialog(3) creates it anew; if no task is set the dialog is only cancelled.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
	 * item only when refreshVisible, starting its animation if one was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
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
			menu.removeItem(R.id.share);

		if (refreshVisible)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running info task with interruption and drops the pending item and service
	 * reference after the superclass is done.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
	}

	/**
	 * Returns true for handled items; unhandled ones, and the shuffle items that set a mode but
	 * report false, fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean optionConsumed = true;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				break;

			case R.id.share:
				String nowPlayingText = "";

				// Service text is used only when non-empty and different from the no_track string,
				// and the item's uri is appended when showsUri is true; for example text "Song"
				// and uri "u" give listening_to formatted with "Song", then a space and "u".
				if (audioService != null && audioService.hasTrack())
				{
					String serviceText = audioService.getNowPlayingText();

					if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, serviceText);

					AudioItem item1 = audioService.getCurrentItem();

					if (item1 != null && item1.showsUri())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";

						nowPlayingText += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());

				// With no usable text from the service or the playlist, the share falls back to
				// the station name looked up with defaultColor.
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				break;

			case R.id.refresh:
				// The current scroll position is stored before the expand request replaces the
				// list.
				savePlaylistState();
				requestPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

				// These items change the mode without a toast; optionConsumed stays false so the
				// superclass also receives them.
				case R.id.shuffle_mode_on:
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
					optionConsumed = false;
					break;

				case R.id.shuffle_mode_off:
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					optionConsumed = false;
					break;

				case R.id.repeat_mode_off:
					if (playlist != null)
						setRepeatMode(Playlist.RepeatMode.OFF, null);
					else
						optionConsumed = false;
					break;

				case R.id.repeat_mode_single:
					if (playlist != null)
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					else
						optionConsumed = false;
					break;

				case R.id.repeat_mode_all:
					if (playlist != null)
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					else
						optionConsumed = false;
					break;

			default:
				optionConsumed = false;
		}

		return optionConsumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position and playback state on every pause, and clears retainingInstance set
	 * by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the background fetch for
	 * pendingInfoItem, choosing a stream, local asset or remote task by the item's kind.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:

				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (text != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							text.setText(trackInfoTitle);
						else
							text.setText(getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Artist, album, year, stream statistics and description follow one pattern: a
					// null or empty value hides its heading, divider line and text, and a value
					// shows all three.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Posted so the saved offset is applied after the dialog content has
							// been laid out.
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (text != null)
							text.setVisibility(View.GONE);
					}
				}

				break;

			case 3:

				// Copied to a local so the callbacks below keep the item even after
				// pendingInfoItem is cleared.
				AudioItem item = pendingInfoItem;

				if (item != null)
				{
					if (item.kind.isStream())
					{
						// A uri equal to lastBadHtml skips the network fetch and shows an empty
						// result at once.
						if (hasChangedHtml(item.uri))
						{
							pendingInfoItem = item;
							StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener()
							{
								public void onResult( TrackResult result )
								{
									infoTask = null;
									pendingInfoItem = null;
									showTrackInfo(item, result);
								}

								// Only codes -1 and -3 keep the returned text in lastBadHtml (as
								// Radio192086$15 does); every failure closes the waiting dialog with a
								// toast (as Radio192086$18 does). The empty result follows.
								public void onError( String html, int errorCode )
								{
									switch (errorCode)
									{
										case StreamInfoTask.ERROR_HTTP:
										case StreamInfoTask.ERROR_NO_STATUS:
											lastBadHtml = html;
									}

									if (uiHandler != null)
									{
										uiHandler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);
												Toast.makeText(Radio192086.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
                            String url = item.uri;
                            task.execute(url);
						}
						else
							showTrackInfo(item, TrackResult.empty());
					}
					else
					{
						pendingInfoItem = item;
						TrackInfoListener callback = new TrackInfoListener()
						{
							// As Radio192086$16 does: the title and description come from the item;
							// without tags (null) artist, album and year become empty.
							public void onTrackInfo( TrackInfo trackInfo )
							{
								infoTask = null;
								pendingInfoItem = null;
								removeDialog(3);
								trackInfoTitle = item.title;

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
								trackInfoDescription = item.description;
								showingTrackInfo = true;
								showDialog(2);
							}
						};

						// Local assets are opened through the AssetManager, prefixed with the
						// playlist folder when one is set; for example folder "music" and uri
						// "a.mp3" open "music/a.mp3".
						if (item.isLocalAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							AssetFileDescriptor afd;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								afd = getAssets().openFd(url);
								task.execute(afd);
							} catch (IOException e1) {
								// An unreadable asset clears the task and item and, on the UI
								// thread, closes the wait dialog with a toast naming the track.
								e1.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								// unable to get track information. check the debug log for details.
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											showToast(getString(R.string.error_unable_to_get_track_info, item.title));
										}

									});
								}
							}
						}
						else
						{
							// Items that are neither streams nor local assets are passed to
							// RemoteInfoTask by uri.
							RemoteInfoTask task = new RemoteInfoTask(callback);
							infoTask = task;
                            String url = item.uri;
                            task.execute(url);
						}
					}
				}
				else
				{
					// unable to get track information. check the debug log for details.
					if (uiHandler != null)
					{
						// Without an item there is nothing to fetch, so the wait dialog is removed
						// and an error toast shown.
						uiHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
								showToast(getString(R.string.error_could_not_get_selected_item));
							}

						});
					}
				}

				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service and unregisters each receiver registered in onStart, then
	 * stops the time updates and drops cached view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio192086_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// Each receiver field is nulled after unregistering, so a later onStop does not unregister
		// it again, which would throw, and onStart registers a fresh receiver.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (blinkTimer != null)
			blinkTimer.stop();
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		// clear any variables that reference valid views
		trackTitleView = null;
		// With trackTitleView null the next updateNowPlayingUi takes the title from the service,
		// and with seekBar null the Stopped handler looks the seek bar up again.
		seekBar = null;

		// stop the progress refresh action, if it's running
		stopRefreshAnimation();
	}

	/**
	 * Reads the default play mode, binds the audio service if it is neither bound nor binding,
	 * registers the three receivers when absent and refreshes the now playing controls; while
	 * audioService is still null that refresh does nothing and onServiceConnected repeats it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The filter lists every broadcast AudioServiceReceiver tests for; an action left out here
		// never reaches it.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// bind the track information in the UI to the audio service
		updateNowPlayingUi();
	}

	/**
	 * A toolbar color of -1 leaves the controls' background unchanged; the primary color goes to
	 * applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout nowPlayingLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (nowPlayingLayout != null)
				nowPlayingLayout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Writes the track info fields, dialog flags, menu flags and status text under the keys
	 * onCreate reads; the scroll offset is written only while the info dialog is shown, so
	 * onCreate reads 0 otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshVisible);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Menu items carry the track index as item id and the action as group id, both set in
	 * onCreateTrackContextMenu; an id of -1 or an unknown group goes to the superclass, and any
	 * other group counts as handled even when its action does nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled;

		if (id != -1)
		{
			switch (item.getGroupId())
			{
				case 1:	// ringtone

					// Sound groups first need write access to system settings; without it the user
					// is asked to grant it, and the request resumes from onActivityResult.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(1, id);
						}
						else
						{
							requestWriteSettingsPermission(1, id);
						}
					}

					break;

				case 2:	// notification sound

					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(2, id);
						}
						else
						{
							requestWriteSettingsPermission(2, id);
						}
					}

					break;

				case 3:	// alarm sound

					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(3, id);
						}
						else
						{
							requestWriteSettingsPermission(3, id);
						}
					}

					break;

				case 4:	// share track

					if (shareAllowed)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(id);

							if (shareItem != null)
							{
								String shareText = buildNowPlayingText(shareItem);

								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}

					break;

				case 6:	// track info

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(id);

						if (trackItem != null)
						{
							trackItem.kind.isStream();
							// Dialog 3's preparation reads pendingInfoItem to start the fetch.
							pendingInfoItem = trackItem;
							showDialog(3);
						}
					}

					break;

				case 11:	// context menu download and autoplay

					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(id);

						// Only downloadable non-stream items are queued; a bound cache service
						// takes the request directly, otherwise a DOWNLOAD intent starts the cache
						// service with the uri and the autoplay flag.
						if (item1 != null && item1.isDownloadable() && !item1.kind.isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.requestDownload(item1.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;

				case 12:	// context menu download only

					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(id);

						if (item2 != null && item2.isDownloadable() && !item2.kind.isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.requestDownload(item2.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;

				case 13:	// cancel download

					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item3 = playlist.getItem(id);

						if (item3 != null)
						{
							audioCacheService.cancelDownload(item3.uri);
						}
					}

					break;

				case 14:	// play

					playTrackAt(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;

				case 15:	// play

					playTrackAt(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;

				case 16:	// pause

					if (audioService != null && playlist != null)
					{
						// Pause, stop and restart act only when the service is playing this same
						// list and the index is playable.
						boolean playing = playlist.matches(audioService.getPlaylist());

						if (playing && playlist.isPlayable(id))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}

					break;

				case 17:	// stop

					if (audioService != null && playlist != null)
					{
						boolean playing = playlist.matches(audioService.getPlaylist());

						if (playing && playlist.isPlayable(id))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}

					break;

				case 18:	// restart

					if (audioService != null && playlist != null)
					{
						boolean playing = playlist.matches(audioService.getPlaylist());
						boolean updateUi = false;

						// Restart rewinds the service and zeroes the cached progress of this
						// track; for a track not playing here only the cached progress is zeroed,
						// and the list is redrawn whenever something changed.
						if (playing && playlist.isPlayable(id))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							updateUi = true;

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(id), 0);
							updateUi = true;
						}

						if (updateUi)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;

				case 19:	// delete from cache

					if (playlist != null)
					{
						AudioItem item4 = playlist.getItem(id);

						if (item4 != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item4.uri);
							}
							else
							{
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item4.uri);
								startService(intent);
							}
						}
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
	 * Dispatches transport button clicks by view id; actions are sent as Intents to the service
	 * class of audioService, so play, pause and stop need a connected service.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service starts at the activity playlist's current index, or 0 when there
					// is no playlist.
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list it handles previous and next itself; otherwise
				// only the activity's playlist cursor moves and the list is redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				Playlist.ShuffleMode mode = getPlaylistMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// The switch starts from the playlist's current repeat mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
				// missing playlist or mode counts as OFF, so the first click turns on repeat of
				// the current song.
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

	/**
	 * Builds the menu only for a valid track index; the group ids used here are the ones
	 * onContextItemSelected switches on, and the track index is passed as item id.
	 */
	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int currentTrack )
	{
		if (playlist != null && playlist.isValidIndex(currentTrack))
		{
			AudioItem item = playlist.getItem(currentTrack);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, currentTrack, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// don't show ringtone option for devices that lack telephony hardware
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, currentTrack, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, currentTrack, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, currentTrack, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, currentTrack, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void onTrackSelected(int track)
	{
		// play the selected song
		if (track >= 0)
		{
			// Negative positions are ignored; any other position starts playback of that row.
			playTrackAt(track);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:	// ringtone
			{
				// The permission request code is the pending sound type (1, 2 or 3). The track
				// index comes from pendingRequestTrack, which must still be set at this point.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);

				break;
			}
			case 2:	// notification
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);

				break;
			}
			case 3:	// alarm
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Every permission result, including those passed to the superclass, clears the pending
		// sound request.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * For expandable lists, reacts to the manager's stored status: EXPANDED asks for a new
	 * expansion, SAVED reloads with the one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio192086_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				requestPlaylistExpand();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24L * 60 * 60 * 1000);	// reload expandable playlists from internal storage if more than a day old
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

	//==========================================================
	// Private Methods
	//==========================================================

	private static String getAnalyticsEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions report true here.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * @return True if the given HTML is not null and differs from the last bad HTML; false otherwise.
	 */
	private boolean hasChangedHtml( String xhtml )
	{
		// Callers pass an item's uri, so the result says whether that uri differs from the text
		// stored by the last failed stream lookup.
		return xhtml != null && !xhtml.equals(lastBadHtml);
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a null manager is treated as telephony present.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Asks the playlist manager to load "Radio192086_playlist.json" within the given age; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
	 * NOT_LOADED leads to an expansion.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.action.LOAD", null, this, Radio192086_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192086_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Formats an item for sharing: title "Song" with artist "A" and year "1999" gives "Song (A,
	 * 1999)", album "B" alone gives "Song (B)", and the uri is appended when showsUri is true;
	 * without a title the uri is used, and the result passes through the listening_to string even
	 * when item is null.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String nowPlayingText = "";
		String title = "";

		if (item != null)
		{
			title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
							title += ", " + album;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;

					title += ")";
				}

				if (item.showsUri())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}
			}
			else
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
					title = item.uri;
				else
					title = "";
			}
		}

		nowPlayingText = getString(R.string.listening_to, title);

		return nowPlayingText;
	}

	/**
	 * Records the pending request, then sets the sound at once if storage write access is granted,
	 * or asks for it, through a rationale dialog when the system says one should be shown and
	 * directly otherwise; the request code is the sound type, so onRequestPermissionsResult knows
	 * which sound to set.
	 */
	private void requestSoundPermission( int pendingType, int pendingTrack )
	{
		pendingRequestType = pendingType;
		pendingRequestTrack = pendingTrack;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// The rationale's positive button requests with pendingRequestType, the value stored
			// above; negative or cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String title = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:

								ActivityCompat.requestPermissions(Radio192086.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestType);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:

								pendingRequestType = -1;
								pendingRequestTrack = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				};

				showConfirmDialog(title, clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingType);
			}
		}
		else	// the user has granted the WRITE_EXTERNAL_STORAGE permission
		{
			// Types other than 1, 2 and 3 set nothing; the pending request is cleared in either
			// case.
			switch (pendingType)
			{
				case 1:
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Stores the pending request and offers to open the system screen for changing system settings
	 * for this package; the result returns to onActivityResult with code 50, and declining clears
	 * the request.
	 */
	private void requestWriteSettingsPermission( int pendingType, int pendingTrack )
	{
		pendingRequestType = pendingType;
		pendingRequestTrack = pendingTrack;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:

						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, 50);

						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:

						pendingRequestType = -1;
						pendingRequestTrack = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Hands the manager a template playlist with the same path key, class name and modes as the
	 * one onCreate builds, then sends the resource array ids for expansion with saving afterwards;
	 * the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh animation
	 * runs until then.
	 */
	private void requestPlaylistExpand()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio192086_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio192086/radio_playlist_687175_236164_192086";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio192086_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192086_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192086_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192086_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192086_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192086_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE request is
	 * started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.action.SAVE", null, this, Radio192086_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192086_playlist.json");
		Radio192086_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise refreshAnimating
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
			refreshAnimating = true;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers dismissal without a button.
	 */
	private void showConfirmDialog( String text1, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener )
	{
		new AlertDialog.Builder(this)
				.setMessage(text1)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons( boolean playing )
	{
		// Pause shows only while playing and the service holds this list; when both buttons are
		// found, exactly one of them is visible.
		boolean isPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The view is looked up on first use; if it is absent the text is dropped.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * statusText is updated even when no title view exists, so the text is still saved and
	 * restored later.
	 */
	private void setTrackTitleText(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast( String text )
	{
		if (text != null && text.length() > 0)
		{
			if (errorToast == null)
				errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (errorToast != null)
			{
				errorToast.setText(text);
				errorToast.show();
			}
		}
	}

	/**
	 * Refreshes title, elapsed time, progress timer and play/pause buttons, but only while the
	 * service plays this playlist.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is fetched from the service only when trackTitleView is null;
				// setTrackTitleText then finds the view, so later calls keep the text set by
				// broadcasts.
				if (trackTitleView == null)
				{
					String title = audioService.getNowPlayingText();
					setTrackTitleText(title);
				}

				int position = audioService.getPosition();

				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				// Callbacks are removed before posting so only one progress updater is queued.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setCurrentTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Moves the playlist to pos, then sends a play request with that index when the adapter has an
	 * item there and the service is connected; if the service is not bound, the same Intent is
	 * used to bind it.
	 */
	private void playTrackAt( int pos )
	{
		if (playlist != null)
			playlist.setCurrentIndex(pos);

		// The adapter, not the playlist, decides whether pos names an item.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(pos) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", pos);
			startService(intent);

			// the next time the title is needed, get it from the service instead of using an old reference
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlayingUi();
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved
	 * "listIndex" row, and plays the first track if a refresh was requested and the service has no
	 * track or is paused on another list.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192086));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				int startingIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(startingIndex);
			}

			if (needsRefreshOnResume && playlist != null && audioService != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.matches(activePlaylist);

				if (!audioService.hasTrack() || (audioService.isPaused() && !playingThisPlaylist))
					playTrackAt(0);

				needsRefreshOnResume = false;
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// mode is taken from the playlist, then the service, and otherwise defaults to SEQUENTIAL.
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such
			// as for an empty list, and 0 is stored then; refreshPlaylistView scrolls back to this
			// index.
			int startPos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (startPos == -1)
				startPos = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", startPos);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before this method
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Sets the shuffle mode on the activity's and the service's playlists and stores its name
	 * under PLAYLIST_MODE; mode must not be null because its name is written.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode mode, String toastMessage )
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Passes the repeat mode to the service and the activity's playlist and stores its name under
	 * REPEAT_MODE; as with shuffle, mode must not be null.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage )
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Needs mounted external storage and a valid non-stream track, and a ringtone also needs
	 * telephony; then SetRingtoneService is started with the item, the playlist folder and the
	 * RingtoneManager type, and reports through RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsSound(int pos, int soundType)
	{
		String extStorageState = Environment.getExternalStorageState();
		AudioItem item = null;

		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(pos))
					item = playlist.getItem(pos);

				if (item != null)
				{
					if (item.kind.isStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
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
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types used here to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int soundType)
	{
		String soundTypeName = null;

		switch (soundType)
		{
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
	 * Clears the task and pending item, then on the UI thread closes the wait dialog, fills the
	 * trackInfo fields and shows dialog 2; a non-null result other than the TrackResult.empty()
	 * instance, compared by reference, adds the song title and server statistics.
	 */
	private void showTrackInfo( AudioItem item, TrackResult result )
	{
		// clear the reference to the task in progress and the item being queried
		infoTask = null;
		pendingInfoItem = null;
		// set displayed content and show the information

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					AudioItem trackItem = item;
					TrackResult trackResult = result;

					// clear the progress bar dialog and present the track info

					if (trackResult != null && trackResult != TrackResult.empty())
					{
						String eol = System.getProperty("line.separator");

						// Example: item title "Station" with song "Tune" gives "Station", two line
						// separators and "Tune"; an empty song title leaves just "Station".
						if (trackResult.getSongTitle().length() > 0)
							trackInfoTitle = trackItem.title + eol + eol + trackResult.getSongTitle();
						else
							trackInfoTitle = trackItem.title;

						// A nonzero status reads as online and zero as offline; the listener
						// counts and bitrate each take one line.
						String status = trackResult.status != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);

						trackInfoShoutcast = status + eol +
								getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, trackResult.maxListeners) + eol +
								getString(R.string.metadata_bitrate, trackResult.bitrate);
					}
					else
					{
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasChangedHtml(trackItem.uri);
				}

			});
		}
	}

	// hands the given playlist to the audio service, carrying over the current track and player state
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Does nothing without a service or a new list, and a service with no playlist just
		// receives the new one; when the service holds a different list object, it must match the
		// new list or the method returns without handing anything over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();

			if (activePlaylist != null)
			{
				Playlist.prepare();

				// Callers assign the new list to playlist first, so this compares the service's
				// list with the new one.
				if (!activePlaylist.isSameObject(playlist))
				{
					if (!activePlaylist.matches(newPlaylist))
						return;

					// When the service's own index still points at its current item that index is
					// reused; otherwise the current item is searched with indexOf, then by uri,
					// and an index not valid in the new list leaves the new list's current index
					// unchanged.
					int index = activePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.sameTrack(activePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied from the service so the new list reports the same
				// state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	//==========================================================
	// Private Classes
	//==========================================================

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{

		}

		/**
		 * Acts only while the service plays this playlist; broadcasts arriving for other lists are
		 * ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingThisPlaylist())
			{
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws on null
					// or an unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch (state)
					{
					case Stopped:

						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeCurrentView != null)
						{
							// stop the blink timer and reset the time display that may have been invisible
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Stopping blanks the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");

						break;

					case Preparing:

						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							// stop the blink timer and reset the time display that may have been invisible
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						break;

					case Playing:

						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							// stop the blink timer and reset the time display that may have been invisible
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:

						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();

						break;

					default:
						break;
					}

					// After any state change the list is redrawn so rows reflect the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
				{
					int newPosition;

					if (seekBar != null)
					{
						// A missing extra reads as position 0.
						newPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
					else
					{
						newPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

					// Empty text shows the no_track string; while the service is stopped, other
					// text becomes an empty title unless the title already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							 statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}

					setTrackTitleText(nowPlayingText);
				}
				else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
				{

				}
				else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
				{
					String stringExtra = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

					// Error messages replace the title; a missing message leaves it unchanged.
					if (stringExtra != null)
					{
						setTrackTitleText(stringExtra);
					}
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

	/**
	 * Receives playlist manager results: loaded and expanded lists replace the activity's
	 * playlist, a failed load leads to an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it tests the service's list against the
				// previous activity list; the shuffle mode is likewise read from the previous
				// list.
				boolean refreshPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio192086_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A loaded list is saved again right away.
					savePlaylist();

					if (refreshPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// request that the playlist be expanded
				requestPlaylistExpand();
			}
			else if ("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a loaded list but without the save, since the expand
				// request asked the manager to save after expanding; the animation stops even when
				// no list arrived.
				boolean refreshPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio192086_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (refreshPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// STATUS must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files and the
	 * service, clearing downloaded flags, re-requesting queued downloads and correcting playing,
	 * streaming and paused states; it reads the activity through its activity field, which must be
	 * set before execute, and its Boolean result tells onPostExecute whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio192086 activity;

		@Override
		protected final Object doInBackground(Object[] objArr)
		{
			boolean modified = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With the cache setting off, fileExists stays false, so every downloaded flag
				// found is cleared; with it on, only flags whose file is missing are cleared.
				boolean deleteOldFiles = CacheSettings.isCacheEnabled();
				boolean setPendingAsQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					AudioItem item;
					String url;
					boolean isCurrent;
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						item = activity.playlist.getItem(i);
						if (item == null) continue;
						url = item.uri;
						isCurrent = item.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(url))
						{
							// for each item in the playlist that has information in the database,
							// clear the downloaded flag unless the setting is on and the cached file
							// still exists, then update the status of queued or active items

							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							if (cacheItem.downloaded)
							{
								boolean fileExists = false;

								if (deleteOldFiles && activity.audioCacheService != null && url != null && url.length() > 0)
								{
									File cacheFile = new File(activity.audioCacheService.getPath(url));
									fileExists = cacheFile.exists();
								}

								if (!fileExists)
								{
									activity.audioCacheService.setDownloaded(url, false);
									modified = true;
								}
							}

							CacheItem.CacheState status = cacheItem.state;

							// Queued items are requested again only when auto download is on and
							// the item is downloadable and not a stream; a playing or streaming
							// record on any track but the current one of this list becomes
							// STOPPED.
							if (setPendingAsQueued && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.kind.isStream())
									activity.audioCacheService.requestDownload(item.uri, false, false);
							}
							else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
							{
								// if the state is one of those representing activity in the current
								// track and this track is not the current one, set status to STOPPED

								if (!isPlaying || !isCurrent)
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						// The current item of this list takes the service's state: STREAMING or
						// PLAYING while playing, PAUSED while paused; otherwise its record is left
						// as is.
						if (isPlaying)
						{
							// if this item matches the current one, set its status to match the service
							if (isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										modified = true;
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// activity.audioService is NULL
					// only check the downloaded flag of each item in the playlist
					AudioItem item;
					int count = activity.playlist.size();
					String url;
					boolean fileExists;

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						item = activity.playlist.getItem(i);
						if (item == null) continue;
						url = item.uri;

						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							if (cacheItem.downloaded)
							{
								fileExists = false;

								if (deleteOldFiles && activity.audioCacheService != null && url != null && url.length() > 0)
								{
									File cacheFile = new File(activity.audioCacheService.getPath(url));
									fileExists = cacheFile.exists();
								}

								if (!fileExists)
								{
									activity.audioCacheService.setDownloaded(url, false);
									modified = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null && activity.audioCacheService == null)
			{
				// activity.playlist is not null but activity.audioCacheService is

			}

			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled()
		{
			return;
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean bVar = (Boolean) obj;

			// Redraws the list only for a finished, uncancelled pass that changed something.
			if (!isCancelled() && bVar)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}

			return;
		}
	}
}
