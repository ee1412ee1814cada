/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives a
 * bound AudioService that does the actual playback. onCreate either builds the playlist from
 * resource arrays or asks Radio192031_PlaylistManager to load or expand it; the manager's results
 * come back as broadcasts that replace the shared playlist field and hand it to the service.
 * onStart binds the service and registers three receivers, and onStop undoes all of that, so
 * broadcasts are handled only between those two calls. Control taps, list taps and context-menu
 * entries send intents to the service. Service broadcasts then update the title, elapsed time and
 * buttons. Track info is fetched behind a progress dialog and shown in a second dialog whose
 * fields survive recreation through the saved-instance bundle.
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
 * Besides being the screen, the activity is the click listener for the control buttons and the
 * adapter's callback for row taps and row context menus, so PlaylistAdapter routes taps to
 * onTrackSelected and long presses to onCreateTrackContextMenu.
 */
public class Radio192031 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	
	private static boolean sFirstRun = true;

	/**
	 * -1 means not resolved yet; onCreate fills it once from StationInfo.getIndex, and the share
	 * paths pass it to StationInfo.getName to build fallback text.
	 */
	int appLabelRes = -1;
	
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
	 * recreation and compared against the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
	/**
	 * Holds a SET_AS_* code (1 to 3) while a storage or write-settings permission request is
	 * outstanding, and -1 when none is. The same code is used as the permission request code, so
	 * onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the track waiting for a ringtone permission; -1 when nothing is pending.
	 * Every path that ends or abandons the request resets both pending fields.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in every onStart with PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * Created once by showToast and reused, so a quick run of messages replaces the shown text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint for the control icons and the title and time text; applyToolbarTheme replaces both
	 * colours from the toolbar theme or from the palette's text colour.
	 */
	private int baseTextColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Set by onToolbarSwatchReady from the muted palette colour and painted as the control bar
	 * background.
	 */
	private int toolbarColor;

	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called but no connection has arrived yet, so a second onStart
	 * or playTrack does not bind again meanwhile; onStop clears it together with serviceBound.
	 */
	private boolean serviceStarting = false;

	/**
	 * Set and cleared only by cacheConnection.
	 */
	private boolean cacheBound;

	/**
	 * Feature switches for the row context menu: the three sound entries start off and share
	 * starts on; onCreateTrackContextMenu uses them to add entries and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * True when the playlist comes through Radio192031_PlaylistManager (load, expand, save)
	 * instead of being built directly in onCreate; saved across recreation because a busy manager
	 * keeps onCreate from recomputing it.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * List of tracks; its adapter is created on the first refreshTrackList and later only given
	 * new playlists.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the next service connection or refreshTrackList starts track 0; onCreate resets
	 * it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh-animation request made before the menu item existed; onCreateOptionsMenu
	 * starts the animation once the item is found, and stopRefreshAnimation clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until the options menu is built with the refresh entry, and null again if the entry is
	 * removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareMenuVisible = true;
	
	// Track info
	boolean showingTrackInfo;
	/**
	 * Inflated anew in onCreateDialog for each track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset. showingTrackInfo above stays true from the
	 * moment the dialog is requested until OK or cancel.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. They are filled by the info callbacks before
	 * DIALOG_TRACK_INFO is shown and written to the bundle so a recreated activity can show the
	 * same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog; reapplied after layout when the description is shown,
	 * reset to 0 for each new fetch.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched; non-null from the context-menu choice until a callback or
	 * cancel clears it. It is parceled on save so the fetch can be restarted after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set from a stream info error; volatile so a write made on another thread is visible to the
	 * reader here.
	 */
	volatile String lastBadHtml;
	/**
	 * True only for a non-null argument that differs from lastBadHtml; when false, onPrepareDialog
	 * skips the stream query and shows the item's own fields. A null argument gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	//---
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog and removeDialog; both are handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_PROGRESS = 3;
	
	//---
	private static final int SET_AS_RINGTONE = 1;
	/**
	 * Sound kinds a track can be set as. These values double as permission request codes and are
	 * turned into RingtoneManager types in requestRingtonePermission and
	 * onRequestPermissionsResult.
	 */
	private static final int SET_AS_NOTIFICATION_SOUND = 2;
	private static final int SET_AS_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	//--- Context menu groups
	private static final int SET_AS_RINGTONE_GROUP = 1;
	/**
	 * Context-menu group ids. Each entry's item id is the track index, so the group picks the
	 * action and the item id picks the track in onContextItemSelected.
	 */
	private static final int SET_AS_NOTIFICATION_SOUND_GROUP = 2;
	private static final int SET_AS_ALARM_SOUND_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_MENU_DOWNLOAD_THEN_PLAY_GROUP = 11;
	private static final int DOWNLOAD_MENU_DOWNLOAD_GROUP = 12;
	private static final int DOWNLOAD_MENU_CANCEL_GROUP = 13;
	private static final int PLAY_NOW_GROUP = 14;
	private static final int PLAY_AFTER_CURRENT_GROUP = 15;
	private static final int PLAY_MENU_PAUSE_GROUP = 16;
	private static final int PLAY_MENU_STOP_GROUP = 17;
	private static final int PLAY_MENU_RESTART_GROUP = 18;
	private static final int PLAY_MENU_DELETE_TRACK_STREAM_GROUP = 19;

	/**
	 * Next visibility for the time text while blinking; each tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the UI thread together with the activity, so runnables posted by the info task
	 * callbacks run on the UI thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Playback service from the binder; it is kept after onStop and cleared only in onDestroy, so
	 * code that runs later still guards against null.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered in onStop.
	 */
	private AudioServiceReceiver audioReceiver;

	// Playlist
	private Playlist playlist;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheTask;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener playlistHolder;

	// Detail display

	private TextView trackTitleView;
	/**
	 * Views are looked up lazily and cached. onStop drops trackTitleView and seekBar so they are
	 * looked up again, and a null trackTitleView also makes updatePlaybackUi reload the
	 * now-playing text.
	 */
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	@Override
	protected void setContentView() {
		// The content layout holds the controls stub, the ad layout and the recycler view looked
		// up in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return sParentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Analytics labels: a fixed type and the localized activity title.
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192031_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Sets up the screen in a fixed order: controls and list first, then saved state, and last the
	 * playlist source, which may start a manager request or build the list at once. If the manager
	 * is already loading or expanding, only the flags and the refresh animation are restored and
	 * the list waits for the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//---
		setToolbarTitle(R.string.Radio192031_activity_title);

		// Controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the radio_controls layout; with NO_ID the inflated root keeps
		// the id it has in its own layout. If inflation yields nothing, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		// Each button is looked up only if not cached yet; all three use this activity as listener
		// and onClick tells them apart by view id.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		//---
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the recycler's own size, so fixed size is declared; the layout
		// manager is also kept for saving and restoring the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once per instance.
		if (appLabelRes == -1) appLabelRes = StationInfo.getIndex(this);

		// Restore state if we have it
		boolean restoringTrackInfo;
		// restoringTrackInfo is true when a fetch was pending or the dialog was showing; it only
		// changes the playlist age passed below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shown at once so the title is visible before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			restoringTrackInfo = false;
		}

		// Update playlist
		pendingRefresh = false;
		
		// Manager idle: the source is decided fresh. An expandable playlist is loaded from the
		// saved JSON with a one-day limit (86,400,000 ms), but with 0 when track info is being
		// shown or restored. Example: a cold start with no bundle passes DateUtils.DAY_IN_MILLIS.
		if (!Radio192031_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192031_track_types, R.array.Radio192031_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable: the playlist is built synchronously from the four resource
				// arrays under the fixed path. Both playlist and audioService are still null in a
				// fresh onCreate, so getPlaylistOrder returns SEQUENTIAL here.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192031/radio_playlist_687175_236164_192031";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio192031_track_files,
						R.array.Radio192031_track_titles, R.array.Radio192031_track_descriptions,
						R.array.Radio192031_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.className = getClass().getName();
				playlist = tracks.build();

				// Update list
				refreshTrackList();
			}
		} else {
			// Manager busy: with a bundle the flags were already restored; without one,
			// expandability is recomputed and also decides whether the refresh action shows.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192031_track_types, R.array.Radio192031_track_files);
			}
			// The menu does not exist yet, so this only sets startProgressWhenReady and
			// onCreateOptionsMenu starts the animation later.
			if (Radio192031_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad banner
		AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, in which case displayRotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Update display based on theme
		applyToolbarTheme(-1);
	}

	/**
	 * Stores the list scroll position, playback state and current index in the activity's
	 * preferences each time the screen pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Marks that the framework is keeping state across a configuration change; the next onPause
	 * resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the values onCreate reads back. The scroll offset is read from the live dialog only
	 * while it is showing; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//---
		if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		// The key spelling must stay in step with the read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Play mode is reread, the audio service is bound unless bound or binding already, and the
	 * three receivers are registered if absent. updatePlaybackUi acts only when a service
	 * reference exists and plays this playlist, so on a first start the real refresh comes from
	 * onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent;
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// Bind the service
			intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			// Player type 3 is the same value this screen writes to audioService.playerType
			// everywhere.
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		//---
		if (audioReceiver == null) {
			// Service state, text, position, track and error broadcasts; all of them are dropped
			// in AudioServiceReceiver unless the service plays this playlist.
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) this.registerReceiver(audioReceiver, intentFilter);
		}

		// Ringtone service results.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) this.registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Playlist manager results for this station's playlist; handled by
		// PlaylistManagerReceiver.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) this.registerReceiver(playlistReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart. An expandable playlist is saved first unless the manager is already saving
	 * or expanding; then the cache task is cancelled, the service unbound, and the receivers
	 * unregistered. Timers are stopped and view references dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save playlist
		if (playlistExpandable && !Radio192031_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Only unbinds when a connection arrived; both flags are cleared so the next onStart binds
		// again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		if (blinkTimer != null) blinkTimer.stop();
		// The progress runnable may be posted on either view, so it is removed from both.
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
		// Dropping these forces fresh lookups on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Connection for the playback service. It keeps the service and refreshes the controls, then
	 * reconciles playlists. A service with no or an empty playlist gets ours; a matching one
	 * replaces ours so activity, adapter and service share one object; any other playlist is left
	 * playing.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast to the correct Binder class since we know which one it is,
			//  and get the Service object
			ServiceBinder binder = (ServiceBinder) service;
			// The binder's reference may yield null, and every later use is guarded.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service of this playlist resumes the time blinking that onStop ended.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// Example: after a fresh service start its playlist is null, so it receives this
				// screen's playlist with autoplay off.
				if (serviceList == null || serviceList.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}
				// A refresh requested earlier starts track 0 now that the service exists.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}
		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service; on connect it keeps the service and opens this
	 * station's cache file, and on disconnect it clears the bound flag and playlistHolder.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast to the correct Binder class since we know which one it is,
			//  and get the Service object
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.openFile("Radio192031_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistHolder = null;
		}
	};

	/**
	 * Blinks the elapsed-time text while paused. Trace from blinkVisible false: first tick hides
	 * the text and sets true, second tick shows it and sets false, and so on. Paused starts it;
	 * Preparing, Playing and Stopped stop it and force the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
				else timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the position, writes it to the seek bar (when looked up) and the time
	 * text, and reposts itself after 1000 ms only while the service is playing, so the chain ends
	 * on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the time then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Reposted on the same view it reads, so removeCallbacks on both views in
					// onStop and updatePlaybackUi catches it.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Turns service broadcasts into UI changes, but only while the service plays this screen's
	 * playlist; broadcasts for any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				//---
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the extra is missing or names no PlaybackState.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
					switch (playbackState) {
					// A new track is loading: title from the service, pause button shown, blinking
					// ended, progress back to zero.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					// updatePlaybackUi restarts the progress updater and refreshes the title and
					// time.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Shows play again and starts blinking the frozen time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;

					// Progress is reset and blinking ended; the title is cleared unless it
					// currently shows the no_track message.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");

					default:
						break;
					}

					// Rows show per-track state, so every state change redraws the list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();

				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when absent.
					int value;
					if (seekBar != null) {
						value = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(value);
						setTimeText(TimeFormatter.format(value));
					} else {
						value = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(value));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track message. Non-empty text is blanked when the
					// service is stopped and the title is not already no_track, so a stopped
					// player shows no stale title.
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED takes no action; on ERROR the message replaces the title when
					// present.
					String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (message != null) setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache entries of this playlist in line with the files and
	 * the service's playback. The activity field must be set before execute, because
	 * doInBackground dereferences it without checking.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Radio192031 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			// Set whenever any cache entry changes; onPostExecute redraws the list only then.
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// These two CacheSettings values steer the loop: the first decides whether
				// downloaded flags can stay set, the second whether queued items are requeued.
				boolean deleteFromCache = CacheSettings.isCacheEnabled();
				boolean downloadOnAdd = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When another playlist is playing, AudioItem.empty() stands in as the current
					// item for the comparisons below.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrackItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// Each pass checks isCancelled, so cancelling in onStop stops the loop between
					// items.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrackItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded flag stays set only when the first setting is on
								// and the file exists at the cache path for the uri. Example:
								// setting off gives false, so setDownloaded(uri, false) runs.
								if (cacheItem.downloaded) {
									boolean conditionsForDeletion = deleteFromCache;
									if (conditionsForDeletion) {
										boolean fileExists = (activity.cacheService == null || uri == null || uri.length() <= 0) ? false : new File(activity.cacheService.getPath(uri)).exists();
										conditionsForDeletion = fileExists;
									}
									if (!conditionsForDeletion) {
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								// Queued entries are requeued only for downloadable, non-stream
								// items and only when auto-download is on.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadOnAdd && state == CacheItem.CacheState.QUEUED) {
									// It's queued so requeue it
									if (item.isDownloadable() && !item.kind.isStream()) activity.cacheService.requestDownload(item.uri, false, false);
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Can't be playing since it's changed or not current
									if (!isCurrentPlaylist || !isCurrentTrack) {
										// A PLAYING or STREAMING mark is kept only for the current
										// track of the playlist the service is playing.
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's entry takes the service's state: STREAMING or
							// PLAYING while playing, PAUSED while paused; otherwise it is left as
							// is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// No service, only check downloaded files
					int n = activity.playlist.size();
					// Without a service only the downloaded flags are checked, using the same file
					// test as above.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean conditionsForDeletion = deleteFromCache;
									if (conditionsForDeletion) {
										boolean fileExists = (activity.cacheService == null || uri == null || uri.length() <= 0) ? false : new File(activity.cacheService.getPath(uri)).exists();
										conditionsForDeletion = fileExists;
									}
									if (!conditionsForDeletion) {
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			// Boxed for the untyped AsyncTask result read in onPostExecute.
			return new Boolean(updated);
		}
		@Override
		protected final void onCancelled() {
		}
		/**
		 * Runs on the UI thread; redraws only when the task was not cancelled and something
		 * changed.
		 */
		@Override
		protected final void onPostExecute (Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	//--- Playlist manager intents

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies manager results. On LOADED and EXPANDED the new playlist replaces the shared one
		 * with repeat OFF and the previous shuffle mode, is synced with the service, and is shown.
		 * When the service already held this screen's playlist or none, it is handed the new one.
		 * LOADED also saves it; NOT_LOADED starts an expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced. True when the service exists
				// and either has no playlist or one that matches the current one; false with no
				// service.
				boolean updatedCurrent = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode existingRepeat = Playlist.RepeatMode.OFF;
				// Read before replacement, so the old playlist's shuffle mode carries over to the
				// new one.
				Playlist.ShuffleMode existingShuffle = getPlaylistOrder();

				// The manager hands the result through its static current-playlist slot, not
				// through the intent.
				Playlist loaded = Radio192031_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = existingRepeat;
					playlist.shuffleMode = existingShuffle;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					if (updatedCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start the expand playlist intent
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for LOADED, made before the field changes.
				boolean updatedCurrent = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode existingRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode existingShuffle = getPlaylistOrder();

				Playlist expanded = Radio192031_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = existingRepeat;
					playlist.shuffleMode = existingShuffle;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					if (updatedCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation ends even when no expanded playlist was returned.
				stopRefreshAnimation();
			} else if (!"com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED is ignored; for ERROR, only the ERROR_EXPANDING status stops the
				// refresh animation. valueOf throws on a status name PlaylistStatus lacks.
				String value = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus plStatus = PlaylistStatus.valueOf(value);
					switch (plStatus) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	// Manage options menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the toolbar with its icon, or removed when sharing is
		// hidden. The refresh item is kept only when needRefreshAction is set, and an animation
		// requested before the menu existed starts here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Configure share menu item
		if (shareMenuVisible) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenu.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Reference refreshMenuItem
		if (needRefreshAction) {
			// Kept so start and stop of the refresh animation can reach the item later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		boolean add = false;

		// Passes false for the base class's extra add flag.
		return super.onCreateOptionsMenu(inflater, menu, add);
	}

	/**
	 * Menu actions. Entries that set consumed skip the base handler; the rest fall through to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		// Handle button clicks here
		switch(item.getItemId()) {
		// The share text is built from the service's now-playing text plus the uri when the item
		// shows it, else from the playlist's current track; if that text is still empty, the
		// station name is used instead.
		case R.id.share:
			// Handle share button via Intent
			String text = "";
			if (audioService != null && audioService.hasTrack()){
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					// Example: now-playing text "Song" becomes the listening_to string with
					// "Song"; the no_track text becomes empty, so only a uri or the fallback
					// remains.
					if (title .equals(getString(R.string.no_track))) title = "";
					else title = getString(R.string.listening_to, title);
				}
				if (title != null) text = title;
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.showsUri()) {
					String uri = trackItem.uri;
					if (text.length() > 0) text += " ";
					text += uri;
				}
			} else {
				// Not playing; use the playlist's current track
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					// No track in the service, so the playlist's current entry is formatted by
					// buildTrackTitle.
					AudioItem trackItem = playlist.getCurrentItem();
					text = buildTrackTitle(trackItem);
				}
			}
			// Just in case...
			if (text.length() == 0) {
				// Fallback so the share sheet never gets empty text.
				String applicationLabel = StationInfo.getName(this, appLabelRes);
				text = getString(R.string.listening_to, applicationLabel);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			consumed = true;
			break;

		// The stop action and target class come from the service instance.
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;

		// Saves the scroll position before the list is replaced, then re-expands from the resource
		// arrays with the animation running.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;

			//--- Playlist order menu
		case R.id.shuffle_mode_on:
			// The shuffle entries leave consumed false, so the item also goes to the base class.
			setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

			//--- Repeat mode menu
		case R.id.repeat_mode_off:
			// Repeat entries are applied and consumed only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;

		// Always shows the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;

		default:
			break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * For an expandable playlist, ads are reset and the manager's last status decides the next
	 * step: EXPANDED re-expands, SAVED reloads with the one-day age limit, any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resetAds();

			PlaylistStatus existingStatus = Radio192031_PlaylistManager.readStatus(this);
			if (existingStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (existingStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The item id is the track index set in onCreateTrackContextMenu; -1 and unknown groups go to
	 * the base class. Every handled group returns true, even when its guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean consumed;
		int index = item.getItemId();
		if (index != -1) {
			// Process item
			Intent sendIntent;
			AudioItem trackItem;
			switch (item.getGroupId()) {
			// Each sound entry acts only if its switch is on. With write-settings access it goes
			// straight to the storage-permission step; otherwise it first asks for write-settings,
			// and onActivityResult resumes the chain.
			case SET_AS_RINGTONE_GROUP:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(SET_AS_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(SET_AS_RINGTONE, index);
					}
				}
				break;

			case SET_AS_NOTIFICATION_SOUND_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(SET_AS_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND, index);
					}
				}
				break;

			case SET_AS_ALARM_SOUND_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(SET_AS_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(SET_AS_ALARM_SOUND, index);
					}
				}
				break;

			// Shares the selected track's formatted title, or tells the user why it cannot.
			case SHARE_GROUP:
				if (shareEnabled) {
					sendIntent = null;
					if (playlist != null) {
						trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String title = buildTrackTitle(trackItem);
							if (title.length() == 0) {
								String applicationLabel = StationInfo.getName(this, appLabelRes);
								title = getString(R.string.listening_to, applicationLabel);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case TRACK_INFO_GROUP:
				if (playlist != null) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.kind.isStream();
						pendingTrackItem = trackItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			// Only downloadable, non-stream items. A bound cache service takes the request
			// directly; otherwise an AudioCacheService intent with AUTOPLAY true is sent.
			case DOWNLOAD_MENU_DOWNLOAD_THEN_PLAY_GROUP:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(item2.uri, false, true);
						} else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Same as above without autoplay.
			case DOWNLOAD_MENU_DOWNLOAD_GROUP:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
						// Just download - don't play
						if (cacheService != null) {
							cacheService.requestDownload(item2.uri, false, false);
							// Leaves the switch, so the intent fallback runs only without a bound
							// cache service.
							break;
						}
						Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;

			// Needs the bound cache service; without it nothing is cancelled.
			case DOWNLOAD_MENU_CANCEL_GROUP:
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) cacheService.cancelDownload(item2.uri);
				}
				break;

				//---- Menu options
			case PLAY_NOW_GROUP:
				// Both play entries start the chosen track at once through playTrack.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			
			case PLAY_AFTER_CURRENT_GROUP:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track.
			case PLAY_MENU_PAUSE_GROUP:
				if (audioService != null && playlist != null) {
					boolean isPlayingCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index));
					if (isPlayingCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			
			case PLAY_MENU_STOP_GROUP:
				if (audioService != null && playlist != null) {
					boolean isPlayingCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index));
					if (isPlayingCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			
			// Restart rewinds the service when the row is its current track and resets that
			// track's cached progress to 0. For any other row it only resets the progress, and
			// needs the cache service for that.
			case PLAY_MENU_RESTART_GROUP:
				if (audioService != null && playlist != null) {
					boolean isPlayingCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index));
					boolean foundTrack = false;
					if (isPlayingCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) cacheService.setProgress(playlist.getUri(index), 0);
						foundTrack = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							foundTrack = true;
						}
					}
					// Rows show progress, so the list is redrawn after a change.
					if (foundTrack) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			
			case PLAY_MENU_DELETE_TRACK_STREAM_GROUP:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// Delete cached file with backup service
						if (cacheService != null) {
							// A bound cache service deletes directly; break leaves the switch so
							// the DELETE intent is sent only without it.
							cacheService.deleteCachedFile(item2.uri);
							break;
						}
						Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
						startService(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			// Reached by every handled group.
			consumed = true;
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Builds the two dialogs once per id; their contents are set in onPrepareDialog, which runs on
	 * every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// OK and back-out both clear showingTrackInfo, so a recreated activity does not
				// show the dialog again.
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;

		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling acts only when a fetch task exists: it cancels the task, forgets the item
			// and removes the dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS);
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
	 * DIALOG_TRACK_INFO: fills each section from the trackInfo fields, hiding heading, divider and
	 * text together when the value is empty. DIALOG_PROGRESS: starts the fetch for
	 * pendingTrackItem; every path, success or failure, ends by removing the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Update text
				TextView textView;
				View headingView;
				View lineView;
				// A missing title shows the track_has_no_title text instead.
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
					else textView.setText(getString(R.string.track_has_no_title));
				}
				//---
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				//---
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				//---
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				//---
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				//---
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posted so the scroll is applied after the dialog has laid out the text;
						// this is how the saved offset survives recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) scrollView.post(new Runnable() { 
							public void run() { 
								final int x = 0;
								scrollView.scrollTo(x, trackInfoScrollY);
							} 
						});
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Final copy for the callbacks, since pendingTrackItem can change before they run.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.kind.isStream()) {
					// Streams are queried through StreamInfoTask unless isNewBadHtml says no, in
					// which case the dialog opens at once with an empty result and the item's own
					// title and description.
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						// onResult goes through showTrackInfo, which posts its UI work to the
						// handler.
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int code) {
								// Only codes -3 and -1 record the bad response text; the failure
								// is told in a long toast once the progress dialog is removed.
								if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NO_STATUS) {
									lastBadHtml = html;
								}
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											Toast.makeText(Radio192031.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						// Each field falls back to the item's own value when no info came back;
						// the stream block stays empty for files.
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										trackInfoTitle = info != null ? info.title : item.title;
										trackInfoArtist = info != null ? info.artist : item.artist;
										trackInfoAlbum = info != null ? info.album : item.album;
										trackInfoYear = info != null ? info.year : item.year;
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
					// Local assets are opened from the app's assets. Example: playlist folder
					// "music" and uri "a.mp3" give path "music/a.mp3"; a null or empty folder uses
					// the uri alone.
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						boolean addSlash = false;

						try { 
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								addSlash = true;
							}
							String path;
							if (addSlash) {
								path = folder + "/" + item.uri;
							} else {
								path = item.uri;
							}
							AssetFileDescriptor asset = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { asset });

						} catch (IOException e) { 
							// When the asset cannot be opened, the fetch is dropped and the dialog
							// opens with the item's own fields.
							e.printStackTrace(); 
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, TrackResult.empty());
									}
								});
							}
						}
					} else {
						// Anything else is fetched by uri with RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });

					}
				}
			} else {
				// No pending item, such as after recreation once a fetch finished, so the progress
				// dialog is just removed.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Cancels a running info fetch so its callbacks cannot touch a destroyed screen, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Refreshes the controls from the service, but only while it plays this playlist. The
	 * now-playing text is fetched only when trackTitleView is null, that is after onStop or
	 * playTrack dropped it.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			// Update status display
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					// Get initial state information from the service
					setTrackTitle(audioService.getNowPlayingText());
				}
				// -1 means no position, shown as 0:00.
				int value = audioService.getPosition();
				if (value != -1) {
					setTimeText(TimeFormatter.format(value));
				} else {
					setTimeText("0:00");
				}
				// Removing first keeps a single updater chain when this runs several times.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place. At the call sites the
	 * playlist field already equals newPlaylist. If the service holds a different object that does
	 * not match, the method returns and the service keeps its own list.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			// With no service playlist the new one is set directly, without index or state
			// copying.
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very object, its index and state are already
				// shared.
				if (!currentPlaylist.isSameObject(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only if its item is the service's
					// current item; otherwise the current item is searched in the new list, by
					// item first and then by uri. Example: old index 3 holds another item, found
					// at 5, so the new list's current index becomes 5.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Locate the service's current track in the new playlist
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found (-1) leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playback state into the new list before handing it over.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	//---

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int id) {
		// Builds a row's long-press menu. The track index is the item id of every entry, which is
		// how onContextItemSelected finds the track. Invalid indexes get no menu entries.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(TRACK_INFO_GROUP, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(SET_AS_RINGTONE_GROUP, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SET_AS_NOTIFICATION_SOUND_GROUP, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SET_AS_ALARM_SOUND_GROUP, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_GROUP, id, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Negative indexes are ignored; others start the track through playTrack.
	 */
	@Override
	public void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Control taps, told apart by view id. Play hands this playlist to the service and plays its
	 * current index. Prev and next go through the service when it plays this playlist, else only
	 * move the local cursor. The indicators toggle shuffle and cycle repeat with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();		
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio192031.this, audioService.getClass());
					// With no playlist the track index extra is 0.
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0x00);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					Radio192031.this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio192031.this, audioService.getClass());
					Radio192031.this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio192031.this, audioService.getClass());
					Radio192031.this.startService(intent);
				}
			} else if (id == R.id.prev) {
				boolean isPlayingCurrent = (isPlayingThisPlaylist());
				if (isPlayingCurrent) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio192031.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Not playing this playlist: only the cursor moves and the rows redraw,
					// nothing starts.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio192031.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				boolean isPlayingCurrent = (isPlayingThisPlaylist());
				if (isPlayingCurrent) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio192031.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio192031.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Flips between SEQUENTIAL and SHUFFLE; any other mode also goes to SEQUENTIAL.
				Playlist.ShuffleMode pm = getPlaylistOrder();
				if (pm == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				//---
			} else if (id == R.id.indicator_repeat) {
				// The cycle moves on from the playlist's current mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Example: from ONE_TRACK the tap sets ALL_TRACKS; a null mode or no playlist
				// counts as OFF, so ONE_TRACK follows.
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

	/**
	 * Utility methods
	 */

	private static String getEventName()
	{
		// Builds "radio_event" from a lowercased "Radio" and the suffix.
		String summary = "";
		summary += "Radio".toLowerCase();
		summary += "_" + "event";
		return summary;
	}

	/**
	 * Pause is shown only when playing and the service plays this playlist; in every other case
	 * play is shown. Buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = (playing && isPlayingThisPlaylist());

		// Update play button
		if (playButton == null) playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Central guard used by the receivers, the UI refresh and prev/next: the service exists, a
	 * playlist exists, and the two match.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//--- Ringtone menu actions

	private String getRingtoneTypeName(int ringtoneType) {
		// Human-readable name of a RingtoneManager type for the messages below; any other value
		// throws IllegalArgumentException.
		String title;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			title = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			title = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			title = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return title;
	}

	//---

	private void loadPlaylist(long maxAgeMillisecs) {
		// Asks the manager to load the saved JSON playlist. maxAgeMillisecs goes with it, and the
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.action.LOAD", null, this, Radio192031_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192031_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	//---
	
	private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
		// Requires external storage to be mounted, a playlist, and a valid index. Streams are
		// refused, and so is the phone ringtone on a device without telephony. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
		boolean hasSDCard = "mounted".equals(Environment.getExternalStorageState());
		if (hasSDCard) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}
				if (trackItem != null) {
					if (trackItem.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {						
						// Passes the playlist folder as well, the same base folder used for asset
						// paths.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	//---

	private void requestRingtonePermission(int ringtoneType, int trackIndex) {
		// Store enough information to restart operation upon permission grant
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Without storage permission, the request goes out directly or after a rationale dialog;
		// the SET_AS_* code is the request code. With the permission, the code is mapped to a
		// RingtoneManager type, the track is set at once, and the pending values are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{	
			// No storage permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show rationale and request again
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Ask for permission
							ActivityCompat.requestPermissions(Radio192031.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Negative and any other button abandon the request.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// Request permission directly
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// Already have permission to write files, proceed
			switch (ringtoneType) {
			// An unknown code matches no case and nothing is set.
			case SET_AS_RINGTONE:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_AS_NOTIFICATION_SOUND:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_AS_ALARM_SOUND:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Reset
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The first grant result decides; on grant the stored track index is used with the matching
	 * sound type. The pending values are cleared for every request code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Handle permission responses
		switch (requestCode) {
		case SET_AS_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case SET_AS_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case SET_AS_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reset
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * One listener serves both buttons and branches on which; the cancel listener covers backing
	 * out.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	//

	private void setTimeText(String s) {
		// Lazy lookup; without the view the text is dropped.
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(s);
	}

	private void applyToolbarTheme(int toolbarTextColor) {
		// Update display based on theme
		ImageView view;

		//--- Determine highlight color
		if (toolbarTextColor == -1) {
			// -1 means take the text colour from the toolbar_theme attribute; a resolved resource
			// id of 0 keeps the previous colour. Since -1 is also the int of opaque white, a white
			// text colour passed in takes this theme path.
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				baseTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			baseTextColor = toolbarTextColor;
		}
		// The accent starts as the base colour and is replaced only when the toolbar theme
		// resolves.
		accentColor = baseTextColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), baseTextColor);
		}

		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			// Play, pause and stop icons are tinted with SRC_IN, keeping their shape and taking
			// the colour; title and time text get the same colour.
			view.setColorFilter(baseTextColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(baseTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(baseTextColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(baseTextColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(baseTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before API 23 (M) the permission is granted at install time, so the answer is true; from M
	 * it comes from Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		// Store enough information to restart operation upon permission grant
		pendingPermissionType = ringtoneType;
		// The positive button opens the system write-settings screen for this package; its return
		// lands in onActivityResult with code 50.
		pendingTrackIndex = trackIndex;

		// Show dialog to request write to settings permission
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Ask for permission
					Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					grantIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
					startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Back from the write-settings screen: if access is now granted and a request is pending, the
	 * chain continues with the storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Resume operation
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					// Resume request
					requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Null or empty messages are ignored; one short toast is reused.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(Radio192031.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The playlist goes through the manager's static slot, not the intent, and is set before the
	 * service is started; the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.action.SAVE", null, this, Radio192031_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192031_playlist.json");
		Radio192031_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//---

	private void setPlaylistOrder(Playlist.ShuffleMode pm, String message) {
		// The mode goes on both this playlist and the service's so the next track follows it
		// either way, and is stored as the enum name under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = pm;
		}
		Playlist sPlaylist = null;
		if (audioService != null) {
			sPlaylist = audioService.getPlaylist();
		}
		if (sPlaylist != null) {
			sPlaylist.shuffleMode = pm;
		}
		// commit writes synchronously before the toast.
		SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null){
				editor.putString("PLAYLIST_MODE", pm.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private Playlist.ShuffleMode getPlaylistOrder() {
		// The mode comes from the playlist, else from the service, else SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			// A playlist with a null shuffle mode returns null here; the service is asked only
			// when there is no playlist.
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Sets the repeat mode on the service and the playlist and stores its name under REPEAT_MODE;
	 * callers pass only constants, since name() needs a non-null mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null){
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}
	
	//

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int textColor) {
		// -1 means the palette had no muted colour and the control bar keeps its background; the
		// text colour is applied either way.
		if (mutedColor != -1) {
			toolbarColor = mutedColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}

		// Set controls based on text color
		applyToolbarTheme(textColor);
	}

	/**
	 * Moves the playlist cursor to index, then plays it through the service. The item comes from
	 * the adapter, so without an adapter or an item at that index nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (trackAdapter != null) {
			// The adapter is expected to hold the same playlist, so the index means the same row.
			trackItem = trackAdapter.getItem(index);
		}
		// The service gets this playlist with autoplay off and a play intent with the index.
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropped so updatePlaybackUi reloads the now-playing text.
			trackTitleView = null;
			// Not bound yet: bind with the same play intent; the connection callback refreshes the
			// UI. Bound: refresh now.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Saves the first fully visible row as listIndex (0 when none is fully visible), plus the
	 * playlist's playback state name and current index, in this activity's private preferences.
	 * refreshTrackList scrolls back to listIndex.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Ends a fetch and opens the info dialog on the UI thread. The task and item are cleared at
	 * once; the dialog work is posted. Artist, album and year are always blanked; the description
	 * comes from the item.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackResult trackResult) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							// Example: item title "Station" and song "Tune" give "Station", two
							// line separators, then "Tune"; with no song the title alone is used.
							if (trackResult != null && trackResult != TrackResult.empty()) {
								String separatorString = System.getProperty("line.separator");
								if (trackResult.getSongTitle().length() > 0) {
									trackInfoTitle = trackItem.title + separatorString + separatorString + trackResult.getSongTitle();
								} else {
									trackInfoTitle = trackItem.title;
								}
								// One line each for online or offline (status not 0 means online),
								// current and unique listeners, peak, maximum and bitrate, joined
								// with the system line separator.
								trackInfoShoutcast = (trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
										separatorString + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) +
										separatorString + getString(R.string.metadata_peak_listeners, trackResult.peakListeners) +
										separatorString + getString(R.string.metadata_max_listeners, trackResult.maxListeners) +
										separatorString + getString(R.string.metadata_bitrate, trackResult.bitrate);
							} else {
								//---
								trackInfoTitle = trackItem.title;
								// Empty or missing result: only the item's title, and the stream
								// section hides because it is empty.
								trackInfoShoutcast = "";
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isNewBadHtml(trackItem.uri);
						}
					}
					);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so save and the Stopped check see the
	 * latest text.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	//--- Audio list manipulation

	private void refreshTrackList() {
		
		// Creates the adapter on first use with this station's row layout, afterwards only gives
		// it the new playlist. Then it scrolls to the saved listIndex.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, Radio192031.this, this, playlist, R.layout.audio_list_row_radio192031)
								);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				int lastBestIndex = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(lastBestIndex);
				}
			}
			// A pending refresh starts track 0 when the service is stopped, or paused on another
			// playlist; the flag is cleared either way.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean updatedCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !updatedCurrent)) {
					// Start new media
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save the result.
	 * The manager's slot is first seeded with a playlist built from the same path and modes,
	 * without the arrays, which go in the intent. The PLAYLIST_EXPANDED broadcast delivers the
	 * result.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192031_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192031/radio_playlist_687175_236164_192031";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192031_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192031_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192031_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192031_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192031_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192031_playlist.json");
		// Saving after expansion is why the EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	//---
	
	private void startRefreshAnimation() {
		// Expands the refresh item's action view when the item exists; otherwise it remembers the
		// request for onCreateOptionsMenu, and the flag is saved across recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the action view if present and drops any remembered start request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	//---
	
	private String buildTrackTitle(AudioItem trackItem) {
		// Formats a track as its title followed by whichever of artist, album and year exist in
		// parentheses, then the uri when the item shows it. Example: title "T", artist "A", no
		// album, year "1999" gives "T (A, 1999)". Without a title the uri alone is used.
		String metaData = "";
		if (trackItem != null) {
			String itemTitle = trackItem.title;
			String itemUri = trackItem.uri;
			if (itemTitle != null && itemTitle.length() > 0 ) {
				metaData = itemTitle;
				String itemArtist = trackItem.artist;
				String itemAlbum = trackItem.album;
				String itemYear = trackItem.year;
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					metaData += " (";
					if (hasArtist) {
						metaData += itemArtist;
						if (hasAlbum) metaData += ", " + itemAlbum;
						if (hasYear) metaData += ", " + itemYear;
					} else if (hasAlbum) {
						metaData += itemAlbum;
						if (hasYear) metaData += ", " + itemYear;
					} else if (hasYear) {
						metaData += itemYear;
					}
					metaData += ")";
				}
				if (trackItem.showsUri()) {
					//---
					if (metaData.length() > 0) {
						metaData += " ";
					}
					metaData += itemUri;
				}
			} else if (itemUri != null && itemUri.length() > 0) {
				metaData = trackItem.uri;
			}
		}
		// The text always goes through the listening_to format string, even when it stays empty.
		String s = getString(R.string.listening_to, metaData);
		return s;
	}
	
	@Override
	protected void onUserLeaveHint() {}
}
