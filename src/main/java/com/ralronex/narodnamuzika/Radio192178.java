/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus a play/pause/stop bar that drives a
 * bound AudioService. onCreate either builds the playlist from resource arrays or, when
 * Playlist.isExpandable says so, asks Radio192178_PlaylistManager to load, expand and save it. The
 * manager answers with broadcasts that PlaylistManagerReceiver turns into a new playlist, passes
 * to the service through syncServicePlaylist and shows through refreshPlaylistView. onStart binds
 * the service and registers the receivers, and onStop undoes both. The track context menu leads to
 * a permission chain before SetRingtoneService starts, or to a progress dialog whose background
 * task fills a track info dialog.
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
 * The adapter calls back into this activity through the two PlaylistAdapter listener interfaces,
 * and the control buttons route their taps through View.OnClickListener to onClick.
 */
public class Radio192178 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {
	public Radio192178() {
		super();
	}

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean firstLaunch = true;
	private Playlist playlist;
	private CacheListener playlistLoader;
	/**
	 * Starts as STREAM and is replaced in each onStart by the value from
	 * PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Filled in by playbackConnection.onServiceConnected and cleared in onDestroy; it stays null
	 * until binding completes, so every use below checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheTask;
	private int toolbarColor;
	/**
	 * Keeps this initial value until applyThemeColors overwrites it with a theme or swatch color;
	 * the accent field below follows the same rule.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * -1 means not yet set; onCreate fills it from StationInfo.getIndex, and it is then handed to
	 * StationInfo.getName to build the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * audioBound becomes true in onServiceConnected. bindingStarted is set as soon as bindService
	 * is called, so a second onStart before the connection arrives does not bind twice. onStop
	 * resets both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean bindingStarted = false;
	private boolean cacheBound = false;
	/**
	 * These flags gate both the entries added in onCreateTrackContextMenu and the actions taken in
	 * onContextItemSelected, so a disabled action can neither be shown nor run.
	 */
	private boolean ringtoneEnabled = false;
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Mirrors the text last put in the title view; it is saved and restored across recreation and
	 * compared with the no_track string when playback stops.
	 */
	private String statusText;
	private boolean blinkOn = false;
	/**
	 * Created with no Looper argument, so it posts to the thread that constructs the activity;
	 * background task callbacks use it to get back to the UI thread before touching dialogs.
	 */
	private final Handler handler = new Handler();

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is set before showDialog(3), read in
	 * onPrepareDialog, and saved as the "GettingTrackInfo" parcelable so a rotation during a fetch
	 * is detected in onCreate.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the value reported by a failed stream query; when a later item's uri equals it,
	 * isNewHtml returns false and the info dialog opens without a new query. volatile makes a
	 * write from a task callback visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is on screen; the dialog's OK and cancel handlers clear it, and it is
	 * saved so onCreate can skip the playlist refresh while the dialog is restored.
	 */
	boolean showingTrackInfo;

	/**
	 * Each tick flips the time view; starting from blinkOn false the first run hides it and sets
	 * blinkOn true, the next shows it again. It is started when playback pauses and stopped on
	 * playing, stopping, preparing and onStop.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (blinkOn)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Decides whether the playlist comes from the manager service (true) or is built directly from
	 * resources (false); it is saved in the instance state.
	 */
	private boolean playlistExpandable;
	private int lastRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio192178_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	/**
	 * When true, refreshPlaylistView or onServiceConnected starts track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean pendingRefresh;

	/**
	 * Exists only while the options menu holds the refresh item. startProgressOnReady records a
	 * request to animate it before the menu exists, and needRefreshAction decides whether the item
	 * is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressOnReady;
	private boolean needRefreshAction;
	private boolean retainingInstance;

	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the menu, then either pins share as an always-shown action with its icon or removes
	 * it. Refresh is kept only when needRefreshAction is set; a spinner requested before the menu
	 * existed starts here and clears startProgressOnReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem miShare = menu.findItem(R.id.share);
			if (miShare != null) {
				miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (miShare != null) {
					miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					miShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class overload that takes the inflater; the third argument is
		// passed as false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns true for items handled here and otherwise lets the base class try; the shuffle cases
	 * leave handled false, so the base class also sees those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.share:
				String text = "";

				// Share text from the service: the now-playing text wrapped in listening_to unless
				// it equals no_track, followed by the stream uri when the current item is a
				// stream. For example, title T on stream U gives listening_to(T) + " " + U.
				if ( (audioService != null) &&
						audioService.hasTrack() ) {
					String playingTitle = audioService.getNowPlayingText();

					if ( (playingTitle != null) &&
							(playingTitle.length() > 0) &&
							(! playingTitle.equals(getString(R.string.no_track))) ) {
						text = getString(R.string.listening_to, playingTitle);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if ( (item1 != null) && (item1.kind.isStream()) ) {
						if (text.length() > 0)
							text = text + " ";

						text = text + item1.uri;
					}
				}
				else if ( (playlist != null) &&
						(playlist.getCurrentIndex() != -1) ) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stopping goes through startService with the service's own stop action rather
					// than a direct call, matching how the control buttons stop playback.
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Saves the list scroll position first, so refreshPlaylistView can restore it once
				// the expanded playlist arrives; expandPlaylist also starts the refresh spinner.
				saveListState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat items are handled only when a playlist exists; otherwise handled
				// stays false and the base class receives the item.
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

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Writes every key that onCreate reads back, including the "LastBad7Html" spelling, which must
	 * match on both sides. The scroll position is captured from the live view only while the info
	 * dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollableView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollableView != null) {
				trackInfoScrollY = scrollableView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, and the
	 * RecyclerView and its layout manager exist before any path below calls refreshPlaylistView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192178_activity_title);

		// The stub is swapped for radio_controls; with NO_ID as the inflated id the new root keeps
		// whatever id its own layout gives it, and a null inflation hides the stub.
		ViewStub vsStub = (ViewStub) findViewById(R.id.music_controls);
		if (vsStub != null) {
			vsStub.setLayoutResource(R.layout.radio_controls);
			vsStub.setInflatedId(View.NO_ID);
			View vInflated = vsStub.inflate();
			if (vInflated == null)
				vsStub.setVisibility(View.GONE);
		}

		// Each button is looked up only when the field is still null and then routes its taps to
		// onClick.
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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = StationInfo.getIndex(this);

		boolean trackInfoError = false;

		// trackInfoError is true when a fetch was running or the info dialog was open at save
		// time; in that case the playlist load below asks for a max age of 0 instead of one day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoError = ( (pendingTrackItem != null) || showingTrackInfo );
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;

		// When the manager is idle: an expandable playlist is requested from
		// Radio192178_PlaylistManager and arrives later via PlaylistManagerReceiver; otherwise it
		// is built at once from the track resource arrays and shown.
		if (! Radio192178_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio192178_track_types,
				R.array.Radio192178_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;

				boolean skipRefresh = (showingTrackInfo || trackInfoError);
				// The age goes out as the MAX_AGE_MILLISECS extra: 0L when dialog state is being
				// restored, DateUtils.DAY_IN_MILLIS (86400000) on a normal start.
				loadPlaylist((skipRefresh ? 0L : DateUtils.DAY_IN_MILLIS));
			}
			else {
				// The same path, source, shuffle and repeat settings are used by expandPlaylist,
				// so both routes produce playlists configured alike.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio192178/radio_playlist_687175_236164_192178";
				builder = builder.withResources(this,
					R.array.Radio192178_track_files,
					R.array.Radio192178_track_titles,
					R.array.Radio192178_track_descriptions,
					R.array.Radio192178_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				builder.shuffleMode = shuffleMode;
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else {
			// While the manager is still working, expandability is recomputed only on a fresh
			// start; after recreation the saved values stand. The spinner resumes if an expansion
			// is in progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192178_track_types,
					R.array.Radio192178_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			if (Radio192178_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Lets the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, adBanner);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyThemeColors take the text color from the toolbar theme; a later swatch
		// callback may override it.
		applyThemeColors(-1);
	}

	/**
	 * Each registration is guarded by a null check, and onStop nulls the receivers after
	 * unregistering, so every receiver is registered once per start and stop cycle.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		IntentFilter filter;

		if ( (! audioBound) && (! bindingStarted) ) {
			bindingStarted = true;

			// The bind intent carries the START action and the PLAYER_TYPE extra; BIND_AUTO_CREATE
			// creates the service if it is not already running.
			Intent audioIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			// These five manager broadcasts are the only channel through which loaded, expanded,
			// saved or failed playlists reach this screen.
			filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds, and unregisters all three receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ( (playlistExpandable) &&
				(! Radio192178_PlaylistManager.isSavingOrExpanding(this)) )
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound) {
			unbindService(playbackConnection);
			audioBound = false;
			bindingStarted = false;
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
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (blinkRunnable != null) {
			blinkRunnable.stop();
		}

		// Nulling titleView makes the next updatePlaybackUi rewrite the title, because that method
		// sets the title only when the view reference is null.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * -1 means no swatch color, so the control bar keeps its background; the accent color is then
	 * passed to applyThemeColors as the text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llControls != null)
				llControls.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(accentColor);
	}

	/**
	 * With textColor -1 the color comes from the toolbar_theme attribute, when that resolves;
	 * otherwise the given color is used. It tints the play, pause and stop icons with SRC_IN and
	 * colors the title and time text.
	 */
	private void applyThemeColors(int textColor) {
		int attr;

		if (textColor == -1) {
			attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else
			toolbarTextColor = textColor;


		// The accent defaults to the text color and is replaced only when the theme attribute
		// resolves.
		toolbarAccentColor = toolbarTextColor;

		attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), toolbarTextColor);
		}


		ImageView ivPlay = (ImageView) findViewById(R.id.play);
		if (ivPlay != null)
			ivPlay.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		ImageView ivPause = (ImageView) findViewById(R.id.pause);
		if (ivPause != null)
			ivPause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView tvTitle = (TextView) findViewById(R.id.track_title);
		if (tvTitle != null)
			tvTitle.setTextColor(toolbarTextColor);

		TextView tvTime = (TextView) findViewById(R.id.time_current);
		if (tvTime != null)
			tvTime.setTextColor(toolbarTextColor);

		ImageView ivStop = (ImageView) findViewById(R.id.stop);
		if (ivStop != null)
			ivStop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to read Radio192178_playlist.json; the answer is PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which the receiver turns into expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.action.LOAD",
			null, this, Radio192178_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192178_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * False for null and for the value recorded as lastBadHtml, so only new values trigger a
	 * stream query.
	 */
	private boolean isNewHtml(String html) {
		return ( (html != null) && (! html.equals(lastBadHtml)) );
	}

	/**
	 * Places a freshly configured playlist as the manager's current playlist before the EXPAND
	 * intent is sent; the intent carries only resource ids, the file name and the
	 * save-after-expanding flag. The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio192178_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio192178/radio_playlist_687175_236164_192178";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();

		Playlist newPlaylist = builder.build();
		Radio192178_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192178_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192178_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192178_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192178_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192178_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}


	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so scroll state and view
	 * holders survive reloads. It then scrolls to the "listIndex" saved by saveListState, with 0
	 * when nothing is saved.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this,
						this, this, playlist,
						R.layout.audio_list_row_radio192178);
				playlistView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				int scrollToIndex = sp.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollToIndex);
				}
			}

			// Pending auto-play starts track 0 only when the service is stopped, or paused on a
			// different playlist; a paused instance of this same list is left as it is.
			if ( (pendingRefresh) && (playlist != null) && (audioService != null) ) {
				boolean isPlayingThis = playlist.matches(audioService.getPlaylist());

				if ( (audioService.isStopped()) ||
						( (audioService.isPaused()) && (! isPlayingThis) ) )
					playTrack(0);

				pendingRefresh = false;
			}
		}
	}

	/**
	 * Resolves the mode in this order: local playlist, service, then SEQUENTIAL. So with no
	 * playlist loaded and no service bound, the result is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, with 0 when none qualifies (NO_POSITION, for example an
	 * empty list), plus the playlist state and current index. commit writes synchronously, so the
	 * values are stored before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Uses Playlist.matches rather than identity, so a reloaded copy of the same list still counts
	 * as the one playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThis = ( (audioService != null) &&
				(playlist != null) &&
				(playlist.matches(audioService.getPlaylist())) );

		return isPlayingThis;
	}

	/**
	 * Below Android M the write-settings permission is not checked at runtime, so true is returned
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ( (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) );
	}

	/**
	 * When the menu item does not exist yet, the request is stored in startProgressOnReady and
	 * carried out by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		}
		else {
			startProgressOnReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressOnReady = false;
	}

	/**
	 * The playlist index is moved first; playback starts only if the adapter has an item at that
	 * index and the service is bound. titleView is nulled so updatePlaybackUi rewrites the title,
	 * and if the binding was lost, the play intent is also used to bind again.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				actionIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
				startService(actionIntent);

				titleView = null;

				if (! audioBound) {
					bindingStarted = true;
					bindService(actionIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Formats "title (artist, album, year)" and leaves out missing parts. For example, title A, no
	 * album, artist B and year 1999 gives "A (B, 1999)". Streams get " " plus the uri appended.
	 * Without a title the uri alone is used, and the result is always wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text;

		if ( (item != null) &&
				(item.title != null) &&
				(item.title.length() > 0) ) {
			text = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
			boolean hasAlbum = ( (album != null) && (album.length() > 0) );
			boolean hasYear = ( (year != null) && (year.length() > 0) );

			if ( (hasArtist) || (hasAlbum) || (hasYear) ) {
				text += " (";

				if (hasArtist) {
					text += artist;
					if (hasAlbum)
						text += ", " + album;
					if (hasYear)
						text += ", " + year;
				}
				else if (hasAlbum) {
					text += album;
					if (hasYear)
						text += ", " + year;
				}
				else if (hasYear) {
					text += year;
				}

				text += ")";
			}

			if (item.kind.isStream()) {
				if (text.length() > 0)
					text += " ";

				text += item.uri;
			}
		}
		else {
			text = ( (item != null) && (item.uri != null) && (item.uri.length() > 0) ?
					item.uri :
					"" );
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;

		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex (playlist
	 * position) are kept across the permission round trip; -1 in either means nothing is pending.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;

		// If permission is missing, either a rationale dialog is shown or the system prompt is
		// requested directly with type as the request code; the answer arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Reads pendingRequestCode when the button is pressed, so the
									// request code is still the type stored above.
									ActivityCompat.requestPermissions(
										Radio192178.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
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
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else {
			// Already granted: the sound is set at once and the pending pair is cleared; types
			// outside 1 to 3 do nothing.
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult then rechecks the permission and continues to the storage step.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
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
	}

	/**
	 * The same listener serves both buttons, and each handler tells them apart by the which
	 * argument.
	 */
	private void showPermissionDialog(String message,
	                                    DialogInterface.OnClickListener okListener,
	                                    DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, item not
	 * a stream, and telephony for ringtones. Each failure shows its own toast, and only when all
	 * pass does SetRingtoneService receive the item, playlist folder and type.
	 */
	private void setAsSound(int position, int type) {
		if (! "mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if ( (! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE) ){
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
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

		// Saving the scroll row here covers every path away from the screen, including the refresh
		// action, which also saves it first.
		saveListState();

		retainingInstance = false;
	}

	/**
	 * The intent carries only the file name, so the list to save is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.action.SAVE",
				null, Radio192178.this, Radio192178_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192178_playlist.json");
		Radio192178_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Coming back from the stopped state: an EXPANDED status triggers a fresh expansion, and SAVED
	 * reloads with a one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio192178_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch so its callback does not show dialogs on a destroyed activity,
		// and drops the service reference.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	/**
	 * For request code 50 the result code is ignored and the permission is checked directly. If
	 * granted, the stored type and index continue into requestStoragePermission; otherwise the
	 * pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
			case 50:
	            if (canWriteSettings()) {
					if ( (pendingRequestCode != -1) && (pendingTrackIndex != -1) ) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
		        }
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
    }


	/**
	 * Request codes 1 to 3 are the sound types passed to requestPermissions. An empty grantResults
	 * array, as for an interrupted request, does nothing, and the pending pair is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play sends the playlist's current index, or 0 with no playlist. Previous and next go to the
	 * service when this list is the one playing; otherwise they only move the local index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view != null)
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
								(playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
						startService(intent);

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						// Playlist is currently active
						intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						// Playlist is currently active
						intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffle = getShuffleMode();
					if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;

				case R.id.indicator_repeat:
					// Null repeat mode counts as OFF, and each tap cycles OFF to ONE_TRACK to
					// ALL_TRACKS and back to OFF.
					Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
					}
					break;
			}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions are ignored, so no index is set for them.
		if (position >= 0) {
			playTrack(position);

			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected reads both back. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ( (playlist != null) &&
				(playlist.isValidIndex(position)) ) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,	position,	Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if ( (ringtoneEnabled) && (hasTelephony()) ) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * The item id is the row position. Groups 1 to 3 need write-settings before storage
	 * permission, so whichever is missing is asked for first. Every group listed here reports
	 * handled, even when its action was skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings())
							requestStoragePermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					handled = true;
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings())
							requestStoragePermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					handled = true;
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings())
							requestStoragePermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					handled = true;
					break;

				case 4:
					if (shareEnabled) {
						// Builds the same listening_to text as the options menu share, but for the
						// long-pressed row rather than the playing track.
						intent = null;

						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								String text = getNowPlayingText(item1);

								if (text.length() == 0)
									text = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					handled = true;
					break;

				// Both stream and file items take the same route: showDialog(3) opens the progress
				// dialog, and its onPrepareDialog starts the matching fetch for pendingTrackItem.
				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							if (item1.kind.isStream()) {
								pendingTrackItem = item1;
								showDialog(3);
							}
							else {
								pendingTrackItem = item1;
								showDialog(3);
							}
						}
					}
					handled = true;
					break;

				case 11: // Download and Play
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);

						// Only downloadable, non-stream items are fetched; with the cache service
						// bound the request goes straight to it, otherwise a DOWNLOAD intent with
						// AUTOPLAY true starts the service.
						if ((item1 != null) && item1.isDownloadable() && (!item1.kind.isStream())) {
							if (cacheService != null) {
								cacheService.requestDownload(item1.uri, false, true);
							} else {
								intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;

				case 12: // Download
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);

						if ((item1 != null) && item1.isDownloadable() && (! item1.kind.isStream())) {
							if (cacheService != null) {
								cacheService.requestDownload(item1.uri, false, false);
							} else {
								intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 13: // Cancel Download
					// Cancelling needs a bound cache service; there is no intent route for it.
					if (playlist != null && cacheService != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							cacheService.cancelDownload(item1.uri);
						}
					}
					handled = true;
					break;

				case 14:
					playTrack(position);

					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 15:
					playTrack(position);

					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 16:
					if ( (audioService != null) &&
				(playlist != null) ) {
						boolean isPlayingThis = playlist.matches(audioService.getPlaylist());

						// isPlayable(position) must hold and the list must be the one playing, so
						// pause and stop act only on the service's own list.
						if ( (isPlayingThis) && (playlist.isPlayable(position)) ) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getPauseAction(), null,
									Radio192178.this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				case 17:
					if ( (audioService != null) &&
							(playlist != null) ) {
						boolean isPlayingThis = playlist.matches(audioService.getPlaylist());

						if ((isPlayingThis) && (playlist.isPlayable(position))) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getStopAction(), null,
									Radio192178.this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				case 18: // Undownload
					if ( (audioService != null) &&
							(playlist != null) ) {
						// When this list is playing and the row is playable, playback is reset
						// before the cached progress is zeroed; either branch that touches the
						// cache redraws the list.
						boolean needRefresh = false;

						if ( (playlist.matches(audioService.getPlaylist())) && (playlist.isPlayable(position)) ) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.resetPlayback();
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(position), 0);
							needRefresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							needRefresh = true;
						}

						if (needRefresh) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;

				case 19: // Delete download
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);

						if (item1 != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item1.uri);
							} else {
								intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}

		return (handled ? handled : super.onContextItemSelected(item));
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each optional section (artist, album, year,
	 * shoutcast, description) shows its heading, line and text only when the value is non-empty.
	 * Dialog 3 starts the background fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		if (id == 2) {
			if ( (showingTrackInfo) &&
					(trackInfoView != null) ) {
				TextView tv;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if ( (trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0) )
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}

				View vHeading = trackInfoView.findViewById(R.id.artist_heading);
				View vLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( (trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0) ) {
					if (vHeading != null)
						vHeading.setVisibility(View.VISIBLE);
					if (vLine != null)
						vLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (vHeading != null)
						vHeading.setVisibility(View.GONE);
					if (vLine != null)
						vLine.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				vHeading = trackInfoView.findViewById(R.id.album_heading);
				vLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( (trackInfoAlbum != null) &&
						(trackInfoAlbum.length() > 0) ) {
					if (vHeading != null)
						vHeading.setVisibility(View.VISIBLE);
					if (vLine != null)
						vLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (vHeading != null)
						vHeading.setVisibility(View.GONE);
					if (vLine != null)
						vLine.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				vHeading = trackInfoView.findViewById(R.id.year_heading);
				vLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( (trackInfoYear != null) &&
						(trackInfoYear.length() > 0) ) {
					if (vHeading != null)
						vHeading.setVisibility(View.VISIBLE);
					if (vLine != null)
						vLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (vHeading != null)
						vHeading.setVisibility(View.GONE);
					if (vLine != null)
						vLine.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				vLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( (trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0) ) {
					if (vHeading != null)
						vHeading.setVisibility(View.VISIBLE);
					if (vLine != null)
						vLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (vHeading != null)
						vHeading.setVisibility(View.GONE);
					if (vLine != null)
						vLine.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				vHeading = trackInfoView.findViewById(R.id.description_heading);
				vLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( (trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0) ) {
					if (vHeading != null)
						vHeading.setVisibility(View.VISIBLE);
					if (vLine != null)
						vLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the new text is laid out; scrolling
						// right away would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (vHeading != null)
						vHeading.setVisibility(View.GONE);
					if (vLine != null)
						vLine.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Captured in a final local so the listeners below keep the item even after
			// pendingTrackItem is cleared.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.kind.isStream()) {
					// A stream whose uri matches lastBadHtml skips the query and opens the dialog
					// with an empty result.
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;

						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int errorCode) {
								// Only missing-status and HTTP errors are remembered in
								// lastBadHtml; other errors leave it unchanged, so the next
								// request queries again.
								switch (errorCode) {
									case StreamInfoTask.ERROR_NO_STATUS:
									case StreamInfoTask.ERROR_HTTP:
										lastBadHtml = html;
										break;
								}
								// The loading dialog closes and a toast tells that track info
								// could not be fetched.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Radio192178.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					}
					else {
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else {
					pendingTrackItem = item;

					// A null TrackInfo blanks artist, album and year; the shoutcast section is
					// always blank for non-stream items.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							trackInfoTitle = item.title;
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					if (item.isLocalAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							// The asset path joins folder and uri: folder f with uri a.mp3 opens
							// f/a.mp3, and a null or empty folder leaves the uri unchanged.
							String path2 = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							if ( (folder != null) && (! "".equals(folder)) )
								path2 = folder + "/" + path2;

							// If the asset cannot be opened, the task is dropped and the info
							// dialog is posted with an empty result.
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path2)});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackResult.empty());
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {item.uri});
					}
				}
			}
			else {
				// A missing item leaves nothing to fetch, so the progress dialog is removed on a
				// later pass rather than inside its own prepare call.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
			}
		}
	}

	/**
	 * Dialog 2 inflates the view kept in trackInfoView, which onPrepareDialog fills in. Dialog 3
	 * is an indeterminate progress dialog whose cancel also cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,	int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Clears the task state at once, then posts the dialog swap to the UI thread. For a result
	 * with song title S, item title R becomes R, two line breaks, then S. status 0 reads as
	 * offline and any other value as online.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					boolean gotResult = (result != null && result != TrackResult.empty());
					if (gotResult) {
						String lineSeparator = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
										getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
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

	// Hands the loaded playlist to the audio service, keeping the current track if it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service already holds a different playlist object that does not match the new
		// one, the service is left alone. When the service's own index no longer points at its
		// playing item, the index is looked up in the new list, first by item and then by uri.
		if ( (audioService != null) && (newPlaylist != null) ) {
			Playlist activePlaylist = audioService.getPlaylist();

			if (activePlaylist != null) {
				Playlist.prepare();
				if (! activePlaylist.isSameObject(playlist)) {
					if (! activePlaylist.matches(newPlaylist))
						return;

					int currentIndex = activePlaylist.getCurrentIndex();
					if ( (currentIndex == -1) ||
							(! AudioItem.sameTrack(activePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}

					// An index of -1 or one out of range leaves the new list's index unchanged,
					// but the playback state is still copied.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to both the local and the service playlists and stores its name under
	 * PLAYLIST_MODE in the shared AudioActivity preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist activePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (activePlaylist != null)
			activePlaylist.shuffleMode = mode;

		SharedPreferences sharedPref = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity",
				MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ( (message != null) && (message.length() > 0) ) {
			showToast(message);
		}
	}

	/**
	 * Goes through the service's setter as well as the local field, then stores the mode under
	 * REPEAT_MODE in the same preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences sharedPref = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity",
				MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ( (message != null) && (message.length() > 0) ) {
			showToast(message);
		}
	}

	private Toast toast = null;

	/**
	 * A single Toast is reused, so rapid mode changes replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String message) {
		if ( (message != null) && (message.length() > 0) ) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * On connect: the UI is refreshed, blinking starts if this list is paused, and the service's
	 * non-empty matching playlist replaces the local one so index and state come from the service.
	 * An empty service list instead receives ours.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;

			updatePlaybackUi();

			if ( (audioService != null) &&
					(isPlayingThisPlaylist()) &&
					(audioService.getState() == AudioService.PlaybackState.Paused) ) {
				if (Radio192178.this.blinkRunnable != null)
					Radio192178.this.blinkRunnable.start();
			}

			if ( (Radio192178.this.playlist != null) &&
					(audioService != null) ) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if ( (servicePlaylist != null) &&
						(servicePlaylist.size() != 0) ) {
					if (Radio192178.this.playlist.matches(servicePlaylist)) {
						Radio192178.this.playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(Radio192178.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Opens Radio192178_cache.dat right after connecting, before any cache calls from this
			// screen.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.openFile("Radio192178_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Walks the playlist in the background and brings cache entries in line with playback and the
	 * file system; the returned Boolean says whether anything changed, and onPostExecute redraws
	 * the list only then. Each loop checks isCancelled so onStop's cancel ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192178 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;

			if ( (activity.playlist != null) && (activity.cacheService != null) ) {
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// When another list is playing, AudioItem.empty() takes the place of the
					// current item when isCurrent is computed.
					AudioItem currentItem = (isPlayingThisPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty());

					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (! isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {
									// stillExists is false whenever autoDelete is off, so a
									// downloaded entry is then marked not downloaded even if its
									// file is present; with autoDelete on, it depends on the file
									// at getPath.
									boolean stillExists = (autoDelete &&
											(activity.cacheService != null) &&
											(uri != null) &&
											(uri.length() > 0) &&
											(new File(activity.cacheService.getPath(uri)).exists()) );

									if (!stillExists) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are requested only with auto-download on, and
								// only when downloadable and not a stream. A PLAYING or STREAMING
								// mark on any row that is not the current track of this list is
								// reset to STOPPED.
								if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && (!item.kind.isStream())) {
										activity.cacheService.requestDownload(item.uri, false, false);
									}
								} else if ( ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
										((!isPlayingThisPlaylist) || (!isCurrent)) ) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row is marked STREAMING, PLAYING or PAUSED from the
							// service state; a stopped service leaves its mark as it is.
							if (isPlayingThisPlaylist) {
								if (isCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the downloaded flags are checked.
					int count = activity.playlist.size();
						for (int i = 0; (i < count) && (! isCancelled()); i++) {
							AudioItem item = activity.playlist.getItem(i);

							if (item != null) {
								String uri = item.uri;

								if (activity.cacheService.hasItem(uri)) {
									CacheItem cacheItem = activity.cacheService.getItem(uri);

									if (cacheItem.downloaded) {
										boolean stillExists = (autoDelete &&
												(activity.cacheService != null) &&
												(uri != null) &&
												(uri.length() > 0) &&
												(new File(activity.cacheService.getPath(uri)).exists()) );

										if (!stillExists) {
											activity.cacheService.setDownloaded(uri, false);
											changed = true;
										}
									}
								}
							}
						}
					}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;

			if ( (! isCancelled()) &&
					(changed) && (activity.playlistView != null) ) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reads the position each second and reschedules itself only while the service is playing, so
	 * it stops by itself on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if ( (seekBar != null) ) {
					int time = audioService.getPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));
					}
					else {
						seekBar.setProgress(time);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else {
					int time = audioService.getPosition();
					if (time != -1) {
						setTimeText(TimeFormatter.format(time));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						timeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Looks the view up lazily, because onStop may leave it unset and the controls come from an
	 * inflated stub.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for SetRingtoneService's RINGTONE_SET and
	 * ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's current playlist, force repeat OFF, keep the
	 * shuffle mode, sync it into the service and redraw; LOADED also saves it and restarts
	 * blinking when paused. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced; a service with no
				// playlist counts as playing this one.
				boolean isPlayingThisPlaylist = ( (audioService != null) &&
						( (audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().matches(playlist)) ) );

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio192178_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio192178.this.playlist = newPlaylist;
					Radio192178.this.playlist.repeatMode = repeatMode;
					Radio192178.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio192178.this.playlist);

					refreshPlaylistView();
					savePlaylist();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(Radio192178.this.playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if ( (audioService != null) && (isPlayingThisPlaylist()) &&
							(audioService.getState() == AudioService.PlaybackState.Paused) ) {
						if (Radio192178.this.blinkRunnable != null) {
							Radio192178.this.blinkRunnable.start();
						}
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}

			else if ("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = ( (audioService != null) &&
						( (audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().matches(playlist)) ) );

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio192178_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio192178.this.playlist = newPlaylist;
					Radio192178.this.playlist.repeatMode = repeatMode;
					Radio192178.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio192178.this.playlist);

					refreshPlaylistView();


					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(Radio192178.this.playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}

			else if ("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf needs the extra to be the exact name of a PlaylistStatus constant;
					// only ERROR_EXPANDING stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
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

	/**
	 * Acts only when the service is playing this list. removeCallbacks comes before postDelayed so
	 * repeated calls keep a single progress loop instead of stacking them.
	 */
	private void updatePlaybackUi() {
		if ( (audioService != null) && (isPlayingThisPlaylist()) ) {
			if (audioService.hasTrack()) {
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
					if (timeView != null) {
						timeView.removeCallbacks(progressRunnable);
						timeView.postDelayed(progressRunnable, 1000);
					}
			}
			else
				setTimeText("0:00");

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Pause is shown only while playing this list and play only otherwise, so exactly one of the
	 * two is visible.
	 */
	private void updatePlayButtons(boolean showPause) {
		showPause = (showPause && (isPlayingThisPlaylist()));

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Broadcasts are ignored unless the service is playing this list, so another screen's playback
	 * does not change this bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! isPlayingThisPlaylist())
				return;

			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to be a PlaybackState constant name. Every state
				// handled here ends with a list redraw so row indicators follow playback.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);

						if ((blinkRunnable != null) && (timeView != null)) {
							blinkRunnable.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayButtons(false);
						if (blinkRunnable != null)
							blinkRunnable.start();
						break;

					// Stopping resets seek bar and time, stops blinking and blanks the title
					// unless it already shows no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);

						if ((blinkRunnable != null) && (timeView != null)) {
							blinkRunnable.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if ( (statusText != null) &&
								(! statusText.equals(getString(R.string.no_track))) ) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);

						if ((blinkRunnable != null) && (timeView != null)) {
							blinkRunnable.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track; while stopped, any other title is blanked instead,
				// the same rule the Stopped state applies.
				String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
				if ( (text == null) || (text.length() == 0) ) {
					text = getString(R.string.no_track);
				}
				else {
					if ( (audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) ) {
						if ( (statusText != null) &&
								(!statusText.equals(getString(R.string.no_track))) ) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
				// Service errors replace the title text rather than showing a toast.
				String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
