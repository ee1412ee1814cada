/*
 * Runs a radio playlist screen. It gets the playlist by building it from resource arrays, or by
 * asking a separate playlist manager service to load or expand it, and shows it in a RecyclerView.
 * Play, pause, stop, skip, shuffle and repeat requests go to a bound AudioService as start
 * intents. Results come back through three broadcast receivers, which update the title, elapsed
 * time and button state. These receivers are registered in onStart and unregistered in onStop,
 * which also unbinds the audio service. Every service call first checks audioService for null,
 * because that field is only filled once playerConnection reports the binding. A track's context
 * menu can open a track-info dialog filled by background tasks, or set the track as a ringtone,
 * notification or alarm sound once the write-settings and storage permissions are granted.
 */
package com.ralronex.narodnamuzika;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.view.View.OnClickListener;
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

public class Radio192066 extends AndromoActivity implements OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity because it is static. isParentReachable is its
	 * only use here.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// App settings -----------------------------------------------------------------------------

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means "not yet read". onCreate replaces it with StationInfo.getIndex, and the share
	 * actions later pass it back to StationInfo.getName to get the fallback station name.
	 */
	int themeColor = -1;
	private int toolbarSwatchColor;
	/**
	 * These two fields carry a sound request across the asynchronous permission steps. The code is
	 * one of the three PERMISSIONS_REQUEST_SET_* values and the item id is the playlist position
	 * that was long-pressed. -1 in either field means nothing is pending. Every path that ends the
	 * flow resets both: grant, denial, dialog cancel and the write-settings result.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds until the
	 * activity first starts.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Playlist playlist;
	/**
	 * A single Toast is kept and reused, so a quick run of shuffle or repeat messages replaces the
	 * shown text instead of queueing one toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
	 * is saved and restored with instance state and compared against the no_track string when
	 * playback stops.
	 */
	private String statusText;

	// Permission restrictions ------------------------------------------------------------------

	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, which is opened with
	 * startActivityForResult. Its result therefore arrives in onActivityResult. The three sound
	 * codes above go to onRequestPermissionsResult instead, so this value must stay different from
	 * them.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs. DIALOG_GET_TRACK_INFO is the progress dialog: preparing it in
	 * onPrepareDialog starts the info fetch. DIALOG_TRACK_INFO shows the fetched fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * These flags decide which context-menu entries are added and whether a selected entry acts.
	 * With these values only share and track info are offered; the ringtone, notification and
	 * alarm entries stay hidden.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	// Current track UI --------------------------------------------------------------------------

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Flipped on every BlinkTimer tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread. Task callbacks use
	 * it to remove dialogs and show toasts from the UI thread.
	 */
	private final Handler handler = new Handler();

	// Service ----------------------------------------------------------------------------------

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested stops onStart
	 * from calling bindService a second time while the first connection is still pending. onStop
	 * clears both after unbinding, so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	private CacheListener cacheLoader;
	private CacheSyncTask cacheStatusTask;
	private AudioCacheService audioCacheService;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows the view when blinkVisible is true and hides it otherwise, then inverts
		// the flag, so two ticks make one on-off cycle. The null check lets ticks pass before
		// setTimeText has found the time view.
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Playlist manager -------------------------------------------------------------------------

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
	 * playlist manager. In that case the playlist arrives asynchronously, is saved in onStop and
	 * is reloaded in onRestart. The flag is kept in instance state so a recreated activity skips
	 * the check while the manager is busy.
	 */
	private boolean playlistExpandable;

	// Ringtone manager -------------------------------------------------------------------------

	private SetRingtoneReceiver setRingtoneReceiver;

	// Track and stream info ---------------------------------------------------------------------

	AudioItem pendingTrackInfoItem;
	/**
	 * Written from the stream info task's error callback, which may run off the UI thread, hence
	 * volatile. isHtmlChanged compares a stream url against this value to decide whether a new
	 * stream lookup is started. The value survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the result dialog is open. The dialog's OK button and cancel clear it. onCreate
	 * reads the restored value to load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The running info task. It is kept so that cancelling the progress dialog and onDestroy can
	 * stop it, and so that callbacks can null it once they deliver.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live scroll
	 * view, and onPrepareDialog restores it with a posted scrollTo. New results reset it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Toolbar UI --------------------------------------------------------------------------------

	private boolean autoPlayOnConnect;

	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once it finds the item. The value is saved in
	 * instance state so the spinner survives recreation.
	 */
	private boolean refreshProgressActive;

	/**
	 * Decides whether the refresh item stays in the options menu. onCreate sets it from playlist
	 * expandability, and instance state restores it.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	// Display
	private int displayRotation = -1;

	// ------------------------------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------------------------------

	@SuppressWarnings("deprecation")
	private String describeTrack(AudioItem item) {
		// Builds the share text for one item. For title "Song", no album, artist "Band" and year
		// "1999", the name becomes "Song (Band, 1999)"; with only a year it is "Song (1999)". An
		// item that shows its uri gets a space and the uri appended. A null or empty title falls
		// back to the uri alone. A null item, or an item with neither title nor uri, gives an
		// empty name. In every case the name is formatted into the listening_to string.
		String displayName;
		if (item != null) {
			displayName = item.title;
			if (displayName != null && displayName.length() > 0) {
				// Track any additional metadata
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				// Add any additional metadata
				if (hasAlbum || hasArtist || hasYear) {
					displayName += " (";
					if (hasAlbum) {
						displayName += album;
						if (hasArtist) {
							displayName += ", " + artist;
						}
						if (hasYear) {
							displayName += ", " + year;
						}
					} else if (hasArtist) {
						displayName += artist;
						if (hasYear) {
							displayName += ", " + year;
						}
					} else if (hasYear) {
						displayName += year;
					}
					displayName += ")";
				}
				// Add uri to title
				if (item.showsUri()) {
					if (displayName.length() > 0) {
						displayName += " ";
					}
					displayName += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					displayName = item.uri;
				} else {
					displayName = "";
				}
			}
		} else {
			displayName = "";
		}
		return getString(R.string.listening_to, displayName);
	}

	/**
	 * Always returns "radio_event": the literal "Radio" is lower-cased, then the suffix is added.
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Null or empty messages are ignored. The toast is created on first use with empty text and
	 * then only has its text replaced.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * True only when the cache service reference is held, the uri is non-empty and the local path
	 * the service maps that uri to exists on disk.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	// ------------------------------------------------------------------------------------------
	// Permissions
	// ------------------------------------------------------------------------------------------

	private void requestStoragePermission(final int requestCode, final int itemId) {
		// The pending pair is stored first because every branch may finish later in a callback. If
		// the storage permission is already granted, the sound is set at once. Otherwise the user
		// sees a rationale dialog first, or the system prompt directly. The prompt's answer
		// arrives in onRequestPermissionsResult under the same request code.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.

				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the write permission
								ActivityCompat.requestPermissions(Radio192066.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Activity lifecycle
	// ------------------------------------------------------------------------------------------

	@Override
	protected void setContentView() {
		// Called by the base activity to inflate this screen's layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed here. Status EXPANDED triggers a full
		// re-expansion. SAVED loads the saved copy, accepting one up to a day old. Any other
		// status leaves the current playlist untouched. Ads are resumed on the same condition.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio192066_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Get the new playlist
				reloadPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192066_activity_title);

		// Replaces the stub with the radio controls layout. With NO_ID the inflated root keeps the
		// id from its own layout instead of taking one from the stub. If inflation returns null,
		// the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up button listeners
		if (playButton == null) {
			// The buttons live in the just-inflated controls, so the lookups must follow the stub
			// inflation. Each one is optional; a missing button simply gets no listener.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = StationInfo.getIndex(this);
		}

		// Set when the saved state still held an unfinished info request, meaning the progress
		// dialog was showing when the activity was destroyed.
		boolean gettingTrackInfo = false;
		// Restore state if possible
		if (savedInstanceState != null) {
			// The keys read here must match those written in onSaveInstanceState exactly,
			// including "LastBad7Html". A restored status text is written to the title view at
			// once.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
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

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayOnConnect = false;

		// Check for playlist
		if (!Radio192066_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if raw or asset resources have changed
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192066_track_types,
					R.array.Radio192066_track_files
			);

			// An expandable playlist is loaded by the manager service, which later answers through
			// PlaylistManagerReceiver. Normally the saved copy may be up to a day old. While the
			// info dialog is showing or being fetched, a max age of 0 is passed instead.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Synchronously expand the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192066/radio_playlist_687175_236164_192066";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio192066_track_files,
						R.array.Radio192066_track_titles,
						R.array.Radio192066_track_descriptions,
						R.array.Radio192066_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			// The manager is already loading or expanding, for example after a rotation, so no new
			// request is sent; the registered receiver will deliver the result. Expandability is
			// recomputed only without saved state, because restored state already carries it. A
			// running expansion shows the refresh spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192066_track_types,
						R.array.Radio192066_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192066_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the screen rotation at creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to read the color from the toolbar theme, because no swatch
		// color is known yet.
		applyThemeColors(-1); // will attempt to read current color
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is re-read from preferences each time the activity becomes visible.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds once per start. The player type extra 3 is the same value this class writes into
		// audioService.playerType everywhere, so the service is told which player this screen
		// drives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null /* any data */, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so each onStart registration pairs with exactly one onStop
		// unregistration.
		if (audioServiceReceiver == null) {
			// Create receiver to listen to the audio service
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
			// Create receiver to listen to the ringtone service
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Create receiver to listen to the playlist manager
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes from any service reference already held. onServiceConnected refreshes again
		// once the binding completes.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist only if the playlist manager is not active
		if (playlistExpandable && !Radio192066_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task is cancelled so it does not run on while the activity is stopped.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinds only an established connection. Both flags are reset so the next onStart binds
		// again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Nulling these views makes the next lookups re-find them. It also makes
		// updateNowPlayingUi rewrite the title, since it only writes the title when trackTitleView
		// is null. The spinner stops because the menu may be rebuilt.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops any running info fetch so its callback cannot post dialog work for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when non-null, so on restore the key's presence alone means a fetch was
		// unfinished.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is not written, and onCreate falls back to 0.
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

		// Save action state
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags a configuration change in progress. onPause clears it again.
		retainingInstance = true;

		// Return object to retain
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save list position and playlist state
		savePlaybackPosition();

		// Cleared after the position is saved, so the flag from a retained instance does not
		// outlive this pause.
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// ------------------------------------------------------------------------------------------
	// Activity result
	// ------------------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result code is ignored; canWriteSettings is checked directly instead. If the
		// permission is now granted and a request is pending, the flow moves on to the storage
		// permission step with the same code and item. Otherwise the pending pair is dropped.
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each code maps to its RingtoneManager type. The sound is set only when the first result
		// is a grant; an empty array means the prompt was cancelled. Whatever the outcome,
		// including codes passed on to the base class, the pending pair is cleared afterwards.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	// ------------------------------------------------------------------------------------------
	// Analytics and navigation
	// ------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192066_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker, with the "material" argument, whether the parent
		// activity can be reached.
		return parentChecker.isReachable(this, "material");
	}

	// ------------------------------------------------------------------------------------------
	// Clicks
	// ------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts the play action at the
				// playlist's current index, or at index 0 when there is no playlist. Nothing
				// happens until the service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null /* any data */, this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it is playing this playlist.
				// Otherwise only the local playlist cursor moves and the list redraws; nothing
				// starts playing.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
				// on, so the next tap switches to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles the repeat mode in the order OFF → ONE_TRACK → ALL_TRACKS → OFF, with a
				// toast for each step. A missing playlist or a null mode counts as OFF, so the
				// first tap then selects ONE_TRACK.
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
	public final void onTrackSelected(int adapterPosition) {
		// Negative positions are ignored; RecyclerView reports NO_POSITION as -1 for a row that is
		// no longer bound.
		if (adapterPosition >= 0) {
			playTrack(adapterPosition);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Options menu
	// ------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled, the share item is forced into the toolbar with a share icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			// Always show
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. If startRefreshAnimation
		// ran before the menu existed, it only set refreshProgressActive, so the animation is
		// started here now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and the menu together with a false flag.
		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Handle item selection
		switch (item.getItemId()) {
			// Share text comes from the first available source. First the service's now-playing
			// text, unless it equals the no_track string, with the item uri appended when the item
			// shows it. Next the selected playlist item, through describeTrack. Last the station
			// name looked up with themeColor. It is sent as plain text through ACTION_SEND.
			case R.id.share:
				Intent intent;
				String displayName = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						displayName = getString(R.string.listening_to, trackTitle);
					}
					AudioItem poddItem = audioService.getCurrentItem();
					if (poddItem != null && poddItem.showsUri()) {
						if (displayName.length() > 0) {
							displayName += " ";
						}
						displayName += poddItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Track currently selected item
					displayName = describeTrack(playlist.getCurrentItem());
				}
				if (displayName.length() == 0) {
					displayName = getString(R.string.listening_to, StationInfo.getName(this, themeColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, displayName);

				startActivity(intent);
				result = true;
				break;
			// The list position is saved first, so the rebuilt adapter scrolls back to it when the
			// expanded playlist arrives.
			case R.id.refresh:
				savePlaybackPosition();
				reloadPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				// Stop streaming
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null /* any data */, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			// These items set the mode silently and return false, so they are also passed to the
			// base class's onOptionsItemSelected.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			// Repeat items count as handled only when a playlist exists; otherwise they go to the
			// base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
				result = false;
				break;
		}

		if (!result) {
			// Desired functionality not called
			// Call up the chain
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	// ------------------------------------------------------------------------------------------
	// Context menu
	// ------------------------------------------------------------------------------------------

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
		// Only valid positions get a menu. The group id encodes the action and the item id carries
		// the adapter position, which is why onContextItemSelected reads the position from
		// getItemId. The ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem item = playlist.getItem(adapterPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no position, so it is handed to the base class untouched.
		boolean result = true;
		final int adapterPosition = item.getItemId();
		if (adapterPosition != -1) {
			switch (item.getGroupId()) {
				// Groups 1–3 set a sound. On API 23 and later the write-settings permission is
				// needed first; requestWriteSettingsPermission stores the request so
				// onActivityResult can continue it. The storage permission step runs after that.
				case 1:
					// Set ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, adapterPosition);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, adapterPosition);
						}
					}
					break;
				case 2:
					// Set notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, adapterPosition);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, adapterPosition);
						}
					}
					break;
				case 3:
					// Set alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, adapterPosition);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, adapterPosition);
						}
					}
					break;
				// Shares the description of the long-pressed item rather than of the playing
				// track. It falls back to the station name when the text is empty.
				case 4:
					// Share
					if (shareAllowed) {
						String text = "";
						Intent intent = null;
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(adapterPosition);
							if (playlistItem != null) {
								text = describeTrack(playlistItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StationInfo.getName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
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
				// Only records the item and opens the progress dialog. onPrepareDialog then picks
				// and starts the right info task.
				case 6:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(adapterPosition);
						if (item2 != null) {
							item2.kind.isStream();
							pendingTrackInfoItem = item2;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				// Download (11) and queued download (12) differ only in the last requestDownload
				// argument and in the AUTOPLAY extra. Items that are not downloadable, and
				// streams, are skipped. When no cache service reference is held, a start intent to
				// AudioCacheService does the same work.
				case 11:
					// Download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(adapterPosition);
						if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item2.uri, false, true);
							} else {
								Intent intent2 = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								intent2.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent2);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download queue
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(adapterPosition);
						if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item2.uri, false, false);
							} else {
								Intent intent2 = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								intent2.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent2);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(adapterPosition);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				// Groups 14 and 15 both start the track immediately.
				case 14:
					// Play
					playTrack(adapterPosition);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					// Queue
					playTrack(adapterPosition);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service is playing this playlist and the
				// position is playable. Auto-play is turned off before the action is sent.
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						boolean restart = playlist.matches(audioService.getPlaylist());
						if (restart) {
							restart = playlist.isPlayable(adapterPosition);
							if (restart) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent2);
							}
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						boolean restart = playlist.matches(audioService.getPlaylist());
						if (restart) {
							restart = playlist.isPlayable(adapterPosition);
							if (restart) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent2);
							}
						}
					}
					break;
				case 18:
					// Clear pending position
					if (audioService != null && playlist != null) {
						// If the service plays this playlist and the position is playable,
						// playback is reset and the cached progress is zeroed. Otherwise, when a
						// cache service is held, only the progress is zeroed. The list is redrawn
						// only if something changed.
						boolean restart;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(adapterPosition)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
							}
							restart = true;
						} else if (audioCacheService != null) {
							// Clear progress
							audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
							restart = true;
						} else {
							restart = false;
						}
						if (restart) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Clear download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(adapterPosition);
						if (item2 != null) {
							// Deletes the cached file through the held service reference, or
							// through a DELETE start intent when no reference is held.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item2.uri);
							} else {
								Intent intent2 = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								startService(intent2);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			// Desired functionality not called
			// Call up the chain
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	// ------------------------------------------------------------------------------------------
	// Dialogs
	// ------------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll offset. Both OK and cancel clear
				// showingTrackInfo, so a recreated activity does not reopen the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				// The indeterminate progress dialog shown during a fetch. Cancelling it stops a
				// running task and removes the dialog, so the next showDialog creates and prepares
				// a fresh one. With no task running, cancel just dismisses it.
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new OnCancelListener() {
					// Cancel info fetch if it's not complete
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			default:
				break;
		}
		if (result == null) {
			// Desired functionality not called
			// Call up the chain
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView title;
		TextView text;
		View heading;
		View line;
		// Runs on every showDialog, so both dialogs are refreshed each time they appear. Each
		// section below — artist, album, year, stream status and description — shows its heading,
		// divider and text only when its value is non-empty; otherwise all three are GONE.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Show info
				title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Scroll to saved offset
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog has laid out the
						// description text; scrolling earlier could be clamped to a shorter
						// height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Chooses the fetch route. A stream is queried with StreamInfoTask unless its url
			// matches lastBadHtml, in which case an empty result is shown straight away. A local
			// asset is read by AssetInfoTask from an AssetFileDescriptor. Any other item goes to
			// RemoteInfoTask with its uri.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					if (isHtmlChanged(item.uri)) {
						pendingTrackInfoItem = item;
						// The stream callbacks both finish through the handler. A result goes
						// through showTrackInfo. An error removes the progress dialog and shows a
						// toast.
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							public void onResult(TrackResult trackResult) {
								showTrackInfo(item, trackResult);
							}

							public void onError(String html, int status) {
								// Statuses -3 and -1 record the HTML for later use.
								switch (status) {
									case StreamInfoTask.ERROR_HTTP:
									case StreamInfoTask.ERROR_NO_STATUS:
										lastBadHtml = html;
									default:
								}
								// Closes the progress dialog and tells that the lookup failed.
								if (handler != null) {
									// Posted so the dialog removal and the toast run on the
									// handler's thread, whatever thread reported the error.
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
											Toast.makeText(Radio192066.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						// The task is stored before it runs, so cancelling the dialog can reach
						// it.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						// Fills the dialog fields and swaps the progress dialog for the result
						// dialog. A null info leaves artist, album and year empty. The
						// stream-status field is always empty for non-stream items. The
						// description comes from the item, and the scroll position restarts at the
						// top.
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							trackInfoTitle = item.title;
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							} else {
								trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							// A non-empty playlist folder is put in front of the asset name. For
							// example, folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (IOException e) {
							// The asset could not be opened. The task never ran, so its fields are
							// cleared here and the error is reported on the UI thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										Toast.makeText(Radio192066.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to look up; for example, state may have
				// been restored without one. The dialog is closed with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Radio192066.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Misc helper methods
	// ------------------------------------------------------------------------------------------

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and its playlist matches this screen's playlist.
		// Most playback-dependent UI updates are gated on this.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no separate write-settings permission, so this always returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		// Stores the pending request and, on OK, opens the system write-settings screen for this
		// package. The result returns to onActivityResult under
		// PERMISSIONS_REQUEST_WRITE_SETTINGS, which continues the flow. Cancel or the negative
		// button drops the pending pair.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request the permission; method will return immediately
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, OnCancelListener cancelListener) {
		// The same listener handles both buttons and tells them apart by the which argument.
		// Dismissing the dialog by back or outside tap goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * If the refresh item exists, its action view is expanded and the flag cleared. Otherwise the
	 * request is only recorded, for onCreateOptionsMenu to pick up.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	/**
	 * Returns whether the current device has telephony.
	 *
	 * @return true if the device has telephony, false otherwise
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
		// returns false.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isHtmlChanged(String url) {
		// A null url always counts as unchanged, so a stream item without a uri skips the network
		// lookup and shows an empty result.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * The mode is applied to the local playlist and to the service's playlist, which after
	 * onServiceConnected can be the same object. It is stored under PLAYLIST_MODE with commit,
	 * which writes synchronously. The toast shows only for a non-empty message, so the menu items
	 * pass null to change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				settingsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode. Here the service receives the mode through setRepeatMode,
	 * and the preference key is REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("REPEAT_MODE", repeatMode.name());
				settingsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTimeText(String s) {
		// The time view is looked up lazily and cached. Later calls reuse the field until onStop
		// or the blink logic changes it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Playlist
	// ------------------------------------------------------------------------------------------

	private void savePlaybackPosition() {
		// Saves the first fully visible row, or 0 when none is fully visible, to this activity's
		// own preferences. With a playlist it also saves the playback state name and the current
		// track index. refreshPlaylistView scrolls back to listIndex.
		if (layoutManager != null) {
			// Save position in playlist
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor settingsEditor = settings.edit();
				if (settingsEditor != null) {
					settingsEditor.putInt("listIndex", pos);
					if (playlist != null) {
						settingsEditor.putString("playerState", playlist.playbackState.name());
						settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					settingsEditor.commit();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		// Set recycler view
		if (recyclerView != null) {
			// The adapter is created once with this activity as its listeners. Later calls only
			// swap the playlist, so the RecyclerView keeps its adapter instance.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio192066);
				recyclerView.setAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Start playing now?
			if (autoPlayOnConnect && playlist != null && audioService != null) {
				boolean isSame = playlist.matches(audioService.getPlaylist());
				// Auto-play starts track 0 only when the service is stopped, or when it is paused
				// on a different playlist. A pause on this playlist is left alone. The flag is
				// cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				autoPlayOnConnect = false;
			}
		}
	}

	private void retainPlaybackPosition(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				// The new playlist is adjusted only when the service holds a playlist. If that
				// playlist is neither the current object nor a match for the new one, the method
				// returns before handing anything over.
				Playlist.prepare();

				// When the service holds a matching playlist other than the current one, the
				// playing track is carried over. Its index in the service playlist is used if it
				// still points at the service's current item. Otherwise the item is searched in
				// the new playlist, then its uri. For example, a playing item at index 4 that is
				// found at index 2 of the new list makes 2 current.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Try to retain the playing track
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							newTrackIndex = newPlaylist.indexOf(playingItem);
							if (newTrackIndex == -1) {
								// No exact match, so at least try to match the uri
								newTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// Copy the current playback state
				newPlaylist.playbackState = audioService.getState();
			}
			// The service takes the new playlist. When the service had a playlist, the playback
			// state was copied into the new one first.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Sets the playlist index, then takes the item from the adapter at the same position. Without
	 * a bound service only the local index changes. When not yet bound, the play intent is also
	 * used to bind; otherwise the UI refreshes at once.
	 */
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackNumber) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null /* any data */, this, audioService.getClass());
				// Explicitly specify which media to start playing
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackNumber);
				startService(intent);
				// Clearing the cached view makes updateNowPlayingUi rewrite the title for the new
				// track.
				trackTitleView = null; // will force update
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid item, not a live
	 * stream, and telephony for ringtones. Each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setItemAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.kind.isStream()) {
						// Live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// No ringtone without telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the sound requests are accepted; any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed to the manager
	 * through the static setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192066.PlaylistManager.action.SAVE",
				null /* data (none) */,
				this /* Context */,
				Radio192066_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192066_playlist.json");
		Radio192066_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager is asked to load the saved file, with maxAge forwarded in milliseconds. Its
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * reloadPlaylist.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192066.PlaylistManager.action.LOAD",
				null /* data (none) */,
				this /* Context */,
				Radio192066_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192066_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void reloadPlaylist() {
		// Builds an empty playlist shell with path, shuffle, repeat and class name, and stores it
		// in the manager. The intent passes the four resource array ids for the service to expand,
		// and asks it to save the result to the JSON file. The spinner runs until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		final Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192066.PlaylistManager.action.EXPAND",
				null /* data (none) */,
				getApplicationContext(),
				Radio192066_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192066/radio_playlist_687175_236164_192066";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192066_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192066_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192066_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192066_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192066_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192066_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	// ------------------------------------------------------------------------------------------
	// Toolbar
	// ------------------------------------------------------------------------------------------

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means no swatch; then only the text and icon colors are reapplied.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * The parameter hides the themeColor field. -1 means "read the text color from the toolbar
	 * theme". The resolved toolbarColor tints the play, pause and stop icons and colors the title
	 * and time text. toolbarTextColor is derived as the theme's accent color, with toolbarColor as
	 * the fallback.
	 */
	private void applyThemeColors(int themeColor) {
		// Use passed value if we have it, otherwise try to restore it from the theme
		if (themeColor == -1) {
			int styleResId;
			styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
			}
		} else {
			this.toolbarColor = themeColor;
		}

		toolbarTextColor = this.toolbarColor;
		int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (styleResId != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), this.toolbarColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Service connections
	// ------------------------------------------------------------------------------------------

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a weak reference, so get may return null; every later step checks
			// audioService. A service paused on this playlist starts the time blinking.
			ServiceBinder binder = (ServiceBinder) service;
			// Get weak reference
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Update whether Play or Pause should be visible
			updateNowPlayingUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If the service's non-empty playlist matches ours, this activity adopts the service's
			// object, because it carries the live playback position. If the service has an empty
			// or null playlist, ours is pushed to it. Pending auto-play then starts track 0.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the playlist is the same as the one this activity uses,
					// use the one from the service because it retains the playback position
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service playlist is empty; update it with this activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				if (autoPlayOnConnect) {
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService field keeps its last reference.
			serviceBound = false;
		}
	};

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the cache service opens this screen's own cache data file.
			ServiceBinder binder = (ServiceBinder) service;
			// Get weak reference
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// Load file
			audioCacheService.openFile("Radio192066_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	// ------------------------------------------------------------------------------------------
	// UI
	// ------------------------------------------------------------------------------------------

	private void updateNowPlayingUi() {
		// Does nothing unless the service is playing this playlist. The title is rewritten only
		// when the title view field is null. A position of -1 shows "0:00". While playing, any
		// queued progressUpdater is removed before a new one is posted a second later, so two
		// update chains never run at once.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// Update now playing text
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update time
				int duration = audioService.getPosition();
				if (duration != -1) {
					setTimeText(TimeFormatter.format(duration));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				// Reset time
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while this playlist is actually playing; in every other case the
		// play button is shown.
		boolean show = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Updates the playback position once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Writes the position to the seek bar (when present) and the time text, then re-posts
			// itself one second later on the same view while the service is playing. The chain
			// ends when playback stops or when onStop removes the callbacks.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	private void setTrackTitle(String s) {
		// statusText is stored even when the view is missing, so the text still reaches saved
		// instance state.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		// Clears the task fields at once, then does the UI work on the handler's thread. With a
		// non-empty result, the title becomes the item title, two line separators and the song
		// title. The status block lists online or offline (status non-zero means online), current
		// and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year
		// are always blank for streams.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// Wire back to UI thread
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					final String lineSeparator = System.getProperty("line.separator");
					// The result is compared by reference against TrackResult.empty(), so only
					// that exact object and null take the fallback branch.
					if (result != null && result != TrackResult.empty()) {
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isHtmlChanged(item.uri);
				}
			});
		}
	}

	// ------------------------------------------------------------------------------------------
	// Broadcast receivers
	// ------------------------------------------------------------------------------------------

	/**
	 * Custom broadcast receiver for audio item changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playback does not change this UI. The state extra must hold the name of a
			// PlaybackState, because valueOf parses it directly.
			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String extra = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

					switch (state) {
						// Preparing shows the new title and the pause button, stops blinking and
						// resets the time to 0:00 before any position update arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Stopped:
							// The seek bar is looked up again because onStop nulls it. The title
							// is cleared unless it already shows the no_track text.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// Playing refreshes the title and time and restarts the one-second
							// updater. It also stops blinking and leaves the time view visible.
							updateNowPlayingUi();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
					}

					// Update list UI
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// During playback...
					if (seekBar != null) {
						// While no seek bar exists, the broadcast position only updates the time
						// text.
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// During playback...
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. When the service is stopped and
					// the current title is something other than no_track, the incoming text is
					// replaced with an empty string.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED is received but not acted on. ERROR shows its message in the
					// title, if the broadcast has one.
					String msg = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	/**
	 * Custom broadcast receiver for cache changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Custom broadcast receiver for ringtone changes.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Custom broadcast receiver for playlist manager changes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean wasPlaying;
			Playlist.ShuffleMode previousShuffle;
			Playlist.RepeatMode previousRepeat;

			if ("com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist, or when the service's playlist matches the old one, and it decides
				// whether the service is switched to the new list.
				wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// The loaded playlist always gets repeat OFF and inherits the previous shuffle
				// mode. It is then matched to the service's current track, shown, and saved back
				// through the manager.
				previousRepeat = Playlist.RepeatMode.OFF;
				previousShuffle = getShuffleMode();

				Playlist newPlaylist = Radio192066_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeat;
					playlist.shuffleMode = previousShuffle;

					retainPlaybackPosition(playlist);

					// Set playlist adapter
					refreshPlaylistView();

					savePlaylist();

					if (wasPlaying) {
						// Force service to use new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Show as much current playback state as possible
					updateNowPlayingUi();
					// After the swap, a service paused on this playlist starts the time blinking,
					// as in onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand now
				reloadPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED, but without saving, since the expand request
				// already asked the manager to save.
				wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				previousRepeat = Playlist.RepeatMode.OFF;
				previousShuffle = getShuffleMode();

				Playlist newPlaylist = Radio192066_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeat;
					playlist.shuffleMode = previousShuffle;

					retainPlaybackPosition(playlist);

					refreshPlaylistView();

					if (wasPlaying) {
						// Force service to use new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no playlist was delivered, so the spinner never stays on after an
				// expansion finishes.
				stopRefreshAnimation();
			} else if ("com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING stops the
				// spinner; other statuses are ignored.
				String message = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (message != null) {
					PlaylistStatus status2 = PlaylistStatus.valueOf(message);
					switch (status2) {
						case ERROR_EXPANDING:
							// There was an error expanding the playlist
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
	 * Walks the activity's playlist on a background thread and brings the cache service's per-item
	 * flags in line with the files on disk and with the current playback. It returns whether any
	 * flag changed, and onPostExecute redraws the list only then. The activity field must be set
	 * before execute, because doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192066 activity = null;

		@Override
		protected final Object doInBackground(Object... args) {
			boolean wasUpdated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean autoDelete = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is not on this playlist, an empty item stands in, so
					// isSameAs matches nothing and no row is treated as the played one.
					AudioItem playedItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int listCapacity = activity.playlist.size();
					for (int i = 0; i < listCapacity && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							boolean isPlayedItem = item.isSameAs(playedItem);

							if (activity.audioCacheService.hasItem(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

								// A downloaded entry keeps its flag only when cache deletion is
								// enabled and the file exists. In every other case it is marked
								// not downloaded and the change is counted.
								if (cacheItem.downloaded) {
									boolean delete = autoDelete && activity.cachedFileExists(audioUri);
									if (!delete) {
										// Mark file as not downloaded
										activity.audioCacheService.setDownloaded(audioUri, false);
										wasUpdated = true;
									}
								}

								CacheItem.CacheState itemStatus = cacheItem.state;
								// With auto-download on, QUEUED items that are downloadable and
								// not streams are requested. In all other cases an entry still
								// marked PLAYING or STREAMING is set to STOPPED, unless it is the
								// item now being played from this playlist.
								if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
									// Skip downloading live streams
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else {
									if (itemStatus == CacheItem.CacheState.PLAYING ||
											itemStatus == CacheItem.CacheState.STREAMING) {
										if (!playing || !isPlayedItem) {
											// Not the item being played
											activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
											wasUpdated = true;
										}
									}
								}
							}

							// Update current item
							if (playing && isPlayedItem) {
								// The played item gets STREAMING or PLAYING while the service
								// plays, depending on isStreaming, or PAUSED while paused. Other
								// service states leave it unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
										wasUpdated = true;
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
										wasUpdated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									wasUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded flags are reconciled;
					// playback states are left alone.
					int listCapacity = activity.playlist.size();
					for (int i = 0; i < listCapacity && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							if (activity.audioCacheService.hasItem(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								if (cacheItem.downloaded) {
									boolean delete = autoDelete && activity.cachedFileExists(audioUri);
									if (!delete) {
										// Mark file as not downloaded
										activity.audioCacheService.setDownloaded(audioUri, false);
										wasUpdated = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			return new Boolean(wasUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object args0) {
			// Skips the redraw when the task was cancelled or reported no change.
			Boolean updated = (Boolean) args0;
			if (!isCancelled() && updated.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
