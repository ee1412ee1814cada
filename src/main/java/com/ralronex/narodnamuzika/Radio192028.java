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
 * Acts as the click listener for the control buttons, the row-tap listener through
 * onTrackSelected, and the per-row context-menu builder through onCreateTrackContextMenu, so the
 * adapter and the buttons call straight back into this activity.
 */
public class Radio192028 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * These IDs go through showDialog, onCreateDialog and onPrepareDialog, so every value passed
	 * to showDialog here must have a case in both of those methods.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Used as the index into grantResults; each permission request in this class asks for exactly
	 * one permission, so its answer sits at index 0.
	 */
	private static final int USER_GRANTED_PERMISSIONS = 0;

	private static boolean firstLaunch = true;
	/**
	 * Static, so a single checker serves every instance of this activity; isParentReachable passes
	 * it this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker sharedAndromoState = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * These track-info fields carry the dialog's content from the fetch callbacks to
	 * onPrepareDialog, and onSaveInstanceState and onCreate round-trip them through the bundle so
	 * the dialog can be filled again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info fetch is pending; it is saved as a parcelable, so a recreated
	 * activity knows a fetch was running and onCreate loads the playlist with a zero max age.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * The volatile modifier makes a write from the StreamInfoTask error callback visible to later
	 * reads by isNewBadHtml on another thread; the value survives recreation under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable accepts the track type and file arrays; it decides whether
	 * onRestart reloads, onStop saves and the options menu keeps its refresh item.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, onServiceConnected or refreshTrackList starts track 0 and clears the flag;
	 * onCreate sets it false, so as shown neither path starts a track on its own.
	 */
	private boolean playFirstTrack;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
	 * it, and showRefreshAction and hideRefreshAction clear it.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener playlistAdapterHolder;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The value -1 means no station index has been chosen yet; onCreate fills it from
	 * StationInfo.getIndex, and share falls back to StationInfo.getName for that index when no
	 * track text is available.
	 */
	int themeColor = -1;
	/**
	 * Both hold -1 when no permission flow is running; they are set before any permission dialog
	 * appears and reset to -1 when the flow ends in any way.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	private int normalColor = 0xdfffffff;
	private int activeColor = 0xdfffffff;
	/**
	 * audioServiceBound is true only between onServiceConnected and unbinding, while
	 * bindingStarted blocks a second bindService call during the gap before the first connection
	 * arrives; onStop resets both.
	 */
	private boolean audioServiceBound = false;
	private boolean bindingStarted = false;
	/**
	 * Only these fields gate the context-menu entries, and here they are assigned nowhere else, so
	 * only the share entry is added and the ringtone, notification and alarm cases in
	 * onContextItemSelected do nothing.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Each refreshTimer tick applies this value to the time view and then flips it, so successive
	 * ticks alternate visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * A Handler built with no arguments is bound to the looper of the thread that creates the
	 * activity, so the task callbacks below post their dialog and toast work onto the UI thread
	 * through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Binding runs from onStart and from playTrackAt; on connection the UI is refreshed first, and
	 * then the activity's playlist and the service's playlist are reconciled.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;
			isTimeDisplayEnabled();
			updatePlaybackUi();
			// A service already paused on this same playlist makes the elapsed time blink again,
			// because onStop stopped the timer while the screen was hidden.
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				// If the service already has a non-empty playlist equivalent to ours, its instance
				// is adopted so both sides share one object and its current track; an empty or
				// missing service playlist receives ours instead; a non-empty one that does not
				// match is left alone.
				if (playlist2 != null && playlist2.size() != 0) {
					if (playlist.matches(playlist2)) {
						playlist = playlist2;
						audioService.playerType = 3;
						// isAudioCacheEnabled is a fixed false, so setAutoPlay always receives
						// false here.
						audioService.setAutoPlay(isAudioCacheEnabled());
						isAudioCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist2);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isAudioCacheEnabled());
				}
				isAudioCacheEnabled();
				if (playFirstTrack) {
					playTrackAt(0);
					playFirstTrack = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference itself is released in
			// onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// On connection the cache service opens this activity's own cache data file, named
			// after the activity.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.openFile("Radio192028_cache.dat");
			isAudioCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the flag lets callers see that the cache service has gone, even though the
			// cacheService reference itself stays set.
			cacheServiceBound = false;
			playlistAdapterHolder = null;
			isAudioCacheEnabled();
		}
	};

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer refreshTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText has looked up timeCurrentView; the tick
			// interval itself comes from BlinkTimer.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs once per second for as long as the service reports isPlaying; once playback stops or
	 * pauses, no further post is made, so the loop ends by itself without any removeCallbacks.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has no position yet, so the text shows 0:00
				// instead of a formatted time.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Posting on the view that shows the time, instead of on a handler, ties the
					// callback to that view, and onStop removes it from the same view.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				isTimeDisplayEnabled();
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(formatTime(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Fixed feature switches: seek bar off, time display on, now-playing text on, audio cache off;
	 * only isAudioCacheEnabled's value is used, as the argument to setAutoPlay.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isAudioCacheEnabled() {
		return false;
	}

	/**
	 * PlaylistManagerReceiver applies this repeat mode to every playlist it loads or expands, so
	 * those lists start with repeat off.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedAndromoState.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192028_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	 * Order matters: the controls are inflated before the buttons are looked up, the RecyclerView
	 * is set up before refreshTrackList can attach an adapter, and saved state is read before the
	 * playlist load decides its max age.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192028_activity_title);

		ViewStub videoStub = (ViewStub) findViewById(R.id.music_controls);
		if (videoStub != null) {
			// The stub's layout is replaced with the radio controls, and setInflatedId(View.NO_ID)
			// lets the inflated root keep the ID from its own layout instead of taking one from
			// the stub.
			videoStub.setLayoutResource(R.layout.radio_controls);
			videoStub.setInflatedId(View.NO_ID);
			View videoView = videoStub.inflate();
			if (videoView == null) {
				videoStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if still null and gets this activity as its click
		// listener, so onClick tells them apart by view ID.
		if (playButton == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// findViewById must find R.id.recycler in audio_main, since the next calls dereference it
		// without a check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = StationInfo.getIndex(this);
		}
		// True when the restored state shows that a fetch was pending or the info dialog was open;
		// it forces a max age of 0 in the playlist load below.
		boolean getTrackInfo = false;
		if (savedInstanceState != null) {
			boolean trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem gtri = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = gtri;
			if (gtri != null) {
				getTrackInfo = true;
			} else if (trackInfo) {
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			int trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.trackInfoScrollY = trackInfoScrollY;
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status text back into the title view at once, before any service
			// broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// These three flags come back from the bundle, but for a fresh expandable playlist the
			// branch below overwrites playlistExpandable and needRefreshAction again.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		playFirstTrack = false;
		// If the playlist manager is already loading or expanding, nothing is rebuilt here. The loaded or
		// expanded broadcast delivers it instead. Otherwise an expandable playlist is loaded from
		// file, and a fixed one is built directly from the string-array resources.
		if (!Radio192028_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192028_track_types, R.array.Radio192028_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved playlist up to one day old (86,400,000 ms); when
				// restored with the info dialog open or a fetch pending, showingTrackInfo or
				// getTrackInfo is true and the value 0 is sent as the max age.
				long maxAgeMs = !showingTrackInfo && !getTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				startPlaylistLoad(maxAgeMs);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// This key and the options below must match those in expandPlaylist, so both paths
				// produce lists that matches treats as equivalent.
				builder.path = "Radio192028/radio_playlist_687175_236164_192028";
				builder = builder.withResources(this,
						R.array.Radio192028_track_files, R.array.Radio192028_track_titles,
						R.array.Radio192028_track_descriptions,
						R.array.Radio192028_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = this.getClass().getName();
				playlist = builder.build();
				// Attaches the adapter and scrolls back to the row saved under listIndex.
				refreshTrackList();
			}
		} else {
			// Only a first launch recomputes expandability here; after recreation, the flags
			// restored from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192028_track_types, R.array.Radio192028_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192028_PlaylistManager.isExpanding(this)) {
				// If the options menu does not exist yet, this only sets startProgressWhenReady,
				// and onCreateOptionsMenu shows the spinner later.
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Passing -1 makes applyToolbarTheme take the text color from the theme's toolbar_theme
		// attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * Each entry's item ID is the row position and its group ID selects the action in
	 * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid
	 * position adds nothing, and a null item gets the generic header and no info entry.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry also needs a phone radio; hasTelephony treats a missing
			// TelephonyManager as having one.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
	 * The item ID carries the track position, so -1 goes straight to the superclass; a known group
	 * returns true even when its guard skipped the action, and an unknown group falls through to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						// Sound changes need the system write-settings grant first: with it, the
						// flow moves on to the storage permission; without it, a rationale dialog
						// opens the system settings screen, and onActivityResult resumes the flow.
						if (canWriteSettings()) {
							saveTrackWithPermission(PermissionRequest.RingtoneWriteSettings, index);
							break;
						}
						requestWriteSettingsPermission(PermissionRequest.RingtoneWriteSettings, index);
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							saveTrackWithPermission(PermissionRequest.NotificationWriteSettings, index);
							break;
						}
						requestWriteSettingsPermission(PermissionRequest.NotificationWriteSettings, index);
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							saveTrackWithPermission(PermissionRequest.AlarmWriteSettings, index);
							break;
						}
						requestWriteSettingsPermission(PermissionRequest.AlarmWriteSettings, index);
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null) {
								// The share text comes from the track's title, artist, album, year
								// and possibly its URI, formatted through the listening_to string.
								String text = buildNowPlayingText(trackItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											StationInfo.getName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Group 6 only stores the item and shows the waiting dialog; the fetch itself
				// starts in onPrepareDialog.
				case 6:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// Only streams' tags are skipped; anything not downloadable is left
							// alone.
							item2.kind.isStream();
							gettingTrackInfo = item2;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						// Streams and items that are not downloadable are skipped. A bound cache
						// service is called directly, and otherwise AudioCacheService is started
						// with a DOWNLOAD intent carrying the URI; group 11 passes true for
						// autoplay and group 12 passes false.
						if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(item2.uri, false, true);
							} else {
								Intent msgintent = new Intent(
										"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								msgintent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								msgintent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(msgintent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(item2.uri, false, false);
								break;
							}
							Intent msgintent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							msgintent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
							msgintent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(msgintent);
						}
					}
					break;
				case 13:
					// Cancelling a download needs the bound cache service; with no binding,
					// nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				case 14:
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when this row is the current track of the playlist
					// the service is playing, so a menu on another row cannot control the playback
					// under way.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed;
						// For the current track the service's playback is reset and its cached
						// progress is set to 0; for any other row only the cached progress is
						// cleared, which needs the cache service; the rows are redrawn only if
						// something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						} else {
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
				case 19:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// Deletion goes to the bound cache service if there is one, and
							// otherwise to a DELETE intent started on AudioCacheService.
							if (cacheService != null) {
								cacheService.deleteCachedFile(item2.uri);
								break;
							}
							Intent msgintent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							msgintent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
							startService(msgintent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onTrackSelected(int index) {
		// A negative index, such as -1, is ignored, so a tap that maps to no row starts nothing.
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After returning from the background, an expandable playlist is refreshed: EXPANDED
		// status starts a new expansion, SAVED reloads with a one-day max age, and any other
		// status leaves it as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus flag = Radio192028_PlaylistManager.getStatus(this);
			if (flag == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (flag == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The default play mode is read on every start, so a change made elsewhere takes effect
		// when this screen comes back.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// The START intent carries player type 3, the same value each later path here assigns to
		// audioService.playerType.
		if (!audioServiceBound && !bindingStarted) {
			bindingStarted = true;
			Intent intent = new Intent(
					"com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and sets it back to null, so registrations stay paired across repeated
		// start and stop cycles.
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			serviceFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, serviceFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, serviceFilter);
			}
		}
		// Runs before any connection callback on a first start, so it does nothing until
		// audioService is set.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written when the screen leaves view, unless the manager is
		// already saving or expanding it.
		if (playlistExpandable && !Radio192028_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// A running cache sync is cancelled so it cannot touch the adapter after the screen is
		// gone.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also resets bindingStarted, so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingStarted = false;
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
		if (refreshTimer != null) {
			refreshTimer.stop();
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Dropping trackTitleView makes the next updatePlaybackUi rewrite the title from the
		// service, because that method sets the title only while this reference is null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bundle already holds gettingTrackInfo, because onSaveInstanceState runs before
		// onDestroy, so clearing it here does not lose a pending fetch across recreation.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Reconciles each playlist entry's cache record with the files on disk and the service's
	 * playback state, returning whether any record changed. The activity field must be set before
	 * execute, since the background method reads it with no null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192028 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// autoDelete holds CacheSettings.isCacheEnabled() and autoCachePlaylist holds
				// CacheSettings.isAutoDownloadEnabled(); both are read once per run.
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoCachePlaylist = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean synced = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() is compared
					// against each entry in place of the service's current item.
					AudioItem audioItem = synced ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on every pass so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem plItem = activity.playlist.getItem(i);
						if (plItem != null) {
							String uri = plItem.uri;
							boolean currentTrack = plItem.isSameAs(audioItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								// The downloaded flag is cleared unless autoDelete is on and the
								// file exists: downloaded true with autoDelete false gives
								// setDownloaded(uri, false), and it does the same when autoDelete
								// is true but the file is missing.
								if (item.downloaded && !(autoDelete && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// A QUEUED entry gets a download request when auto-download is on;
								// otherwise an entry still marked PLAYING or STREAMING that is not
								// the service's current track is set to STOPPED.
								if (autoCachePlaylist && state == CacheItem.CacheState.QUEUED) {
									if (plItem.isDownloadable() && !plItem.kind.isStream()) {
										activity.cacheService.requestDownload(plItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!synced || !currentTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track takes STREAMING or PLAYING while
							// playing, or PAUSED while paused; in any other state its record is
							// left alone.
							if (synced && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service only the downloaded-flag check runs, since there is no
					// current track to compare against.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem plItem = activity.playlist.getItem(i);
						if (plItem != null) {
							String uri = plItem.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(autoDelete && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or a missing RecyclerView skips the redraw; otherwise the whole
			// list is redrawn once if any record changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Sends the manager an empty playlist built with the same key and options as onCreate's direct
	 * build, plus the four resource array IDs, and asks it to save after expanding; the result
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192028.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio192028_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192028/radio_playlist_687175_236164_192028";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = this.getClass().getName();
		Radio192028_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192028_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192028_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192028_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192028_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192028_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays up until PLAYLIST_EXPANDED, or an ERROR broadcast carrying
		// ERROR_EXPANDING, hides it.
		showRefreshAction();
	}

	/**
	 * Builds "title (artist, album, year)" from whichever fields are non-empty: title Song, artist
	 * A and year 1999 give "Song (A, 1999)", and a title with no details gives just "Song". The
	 * result is passed through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// When the item asks for its URI to be shown, it is appended after a space.
				if (item.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				// With no title the URI is used on its own, or an empty string if there is no URI
				// either.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	private void setTrackTitle(final String text) {
		// statusText is stored even when the view is missing, so onSaveInstanceState can restore
		// the title after recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) this
					.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast instance is kept and only its text is changed, so repeated mode
			// messages reuse it instead of creating a new toast each time.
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
	 * A color of -1 takes the text color from the theme's toolbar_theme attribute, and any other
	 * value is used as is; activeColor becomes that theme's accent color, with normalColor as the
	 * fallback.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			normalColor = color;
		}
		activeColor = normalColor;
		int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), normalColor);
		}
		// Play, pause and stop are tinted with SRC_IN, so only the icon's opaque pixels take
		// normalColor; the title and time text take the same color.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(normalColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(normalColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int navColor) {
		// A title color of -1 leaves the controls' background as it is; navColor goes on to
		// applyToolbarTheme, where -1 again means the theme color.
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout cont = (LinearLayout) findViewById(R.id.music_controls);
			if (cont != null) {
				cont.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(navColor);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the current playlist to the service and sends the play intent with
				// the playlist's current index, or 0 when there is no playlist; with no service
				// bound, the tap does nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service is playing this playlist, previous and next go to the service;
				// otherwise only the playlist's cursor moves and the rows are redrawn to show the
				// new current track.
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL; the choice is saved and confirmed with a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist,
				// or a null mode, the current mode counts as OFF, so the first tap selects
				// ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the system write-settings screen opened by
		// requestWriteSettingsPermission; if the grant is now present, the stored sound request
		// resumes, and otherwise the pending values are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending values must still be set, since dismissing the rationale dialog
				// clears them before the settings screen could ever open.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced onto the toolbar with its own icon when sharing is enabled, and
		// removed otherwise.
		if (shareActionEnabled) {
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

		// The refresh item exists only for expandable playlists; keeping the reference lets show
		// and hide expand or collapse its action view, and a spinner requested before the menu
		// existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int code) {
						// Both the OK button and cancelling clear showingTrackInfo, so a later
						// save does not reopen the dialog after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the waiting dialog stops the running task and forgets the
						// item; removeDialog discards the managed dialog so the next showDialog
						// builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or missing title falls back to the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							String nullTitleText = getString(R.string.track_has_no_title);
							titleView.setText(nullTitleText);
						}
					}
					final View artistHeadingView =
							trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView =
							trackInfoView.findViewById(R.id.artist_line);
					final TextView artistView = (TextView)
							trackInfoView.findViewById(R.id.artist_text);
					// Each optional section, here and for album, year, shoutcast and description,
					// shows its heading, divider line and text only when its value is non-empty;
					// otherwise all three are set to GONE so no empty heading remains.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					final View albumHeadingView =
							trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView =
							trackInfoView.findViewById(R.id.album_line);
					final TextView albumView = (TextView)
							trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					final View yearHeadingView =
							trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView =
							trackInfoView.findViewById(R.id.year_line);
					final TextView yearView = (TextView)
							trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeadingView =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView =
							trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastView = (TextView)
							trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeadingView =
							trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView =
							trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView = (TextView)
							trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's layout pass;
								// trackInfoScrollY is 0 for a newly fetched dialog and the saved
								// offset after recreation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the waiting dialog is what starts the fetch; a stream is queried with
			// StreamInfoTask, and a file has its tags read from an asset or a remote source.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.kind.isStream()) {
					// isNewBadHtml is false for a null URI or one equal to lastBadHtml, and then
					// no query is made and the dialog shows only the item's own title and
					// description.
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfo = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int errorType) {
								// Only error types -3 and -1 record the HTML. The waiting dialog
								// is closed and a toast tells of the failure.
								switch (errorType) {
									case StreamInfoTask.ERROR_HTTP:
									case StreamInfoTask.ERROR_NO_STATUS:
										lastBadHtml = html;
								}
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Radio192028.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// The empty result makes fillTrackInfo take its plain branch: the item
						// title, with no shoutcast text.
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					gettingTrackInfo = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// A file without tags (null) leaves the fields blank.
							final String title = trackInfo != null ? trackInfo.title : "";
							final String album = trackInfo != null ? trackInfo.album : "";
							final String artist = trackInfo != null ? trackInfo.artist : "";
							final String year = trackInfo != null ? trackInfo.year : "";
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										// fillTrackInfo is called with null first to reset every
										// field, and then the tag values overwrite them; an empty
										// tag title keeps the item's own title.
										fillTrackInfo(item, null);
										if (title != null && title.length() > 0) {
											trackInfoTitle = title;
										}
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							// Assets live under the playlist's folder when it is non-empty: folder
							// music and URI a.mp3 open music/a.mp3, while a null or empty folder
							// opens a.mp3 itself.
							String folderName = playlist != null ? playlist.folder : null;
							String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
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
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Radio192028.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		// The task references are cleared at once from the callback, and the dialog changes are
		// posted so they run on the UI thread.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The artist, album and year fields are always reset to empty here. Only the file-tag listener
	 * fills them afterwards. A non-zero status is shown as online.
	 */
	private void fillTrackInfo(AudioItem item, TrackResult result) {
		// A real result gives a title of the item title, a blank line and the song title, for
		// example "Station", then "Song" two line separators below; the shoutcast text has five
		// lines: status, current and unique listeners, peak, maximum and bitrate.
		if (result != null && result != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(result.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(String uri) {
		// Returns true only for a non-null URI that differs from lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String uri) {
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// cache path the service reports for it.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == R.id.share) {
			// Share text comes first from the service's now-playing text, unless it equals the
			// no_track string, with the item's URI appended when it shows its URI; then from the
			// playlist's current item; and finally from the station name.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackText = audioService.getNowPlayingText();
				if (trackText != null && trackText.length() > 0
						&& !trackText.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackText);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						StationInfo.getName(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			result = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			// Stop is consumed even when no service is bound, so the superclass never sees it.
			result = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved before expanding, so refreshTrackList can scroll back
			// to it when the new list arrives.
			savePlaylistPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
		} else if (id == R.id.shuffle_mode_on) {
			// The shuffle items leave result false, so the superclass still receives them after
			// the mode is saved with no toast.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			// The repeat items are consumed only when a playlist exists; otherwise they pass
			// through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean isPlaybackActive() {
		// True only when a service is bound and its playlist matches ours; the receiver and the UI
		// updates use this test to ignore playback of some other playlist.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The visible row is saved every time the screen is paused, so refreshTrackList can
		// restore it when the list is rebuilt.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			// An empty grantResults counts as a refusal and sets nothing.
			case PermissionRequest.RingtoneWriteSettings: {
				// The storage permission request used the PermissionRequest code as its request
				// code. The track index comes from pendingTrackIndex, which saveTrackWithPermission
				// filled with the index.
				if (grantResults.length > 0 && grantResults[USER_GRANTED_PERMISSIONS] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PermissionRequest.NotificationWriteSettings: {
				if (grantResults.length > 0 && grantResults[USER_GRANTED_PERMISSIONS] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PermissionRequest.AlarmWriteSettings: {
				if (grantResults.length > 0 && grantResults[USER_GRANTED_PERMISSIONS] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending values are cleared after every result, even for request codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item being fetched is saved only when present, and onCreate reads a missing value as
		// null.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read and saved only while the dialog is showing and its view
		// exists; otherwise nothing is written under that key and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here before a configuration change and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing a playlist that matches
			// this activity's.
			if (isPlaybackActive()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant: Enum.valueOf throws
					// IllegalArgumentException for an unknown name and NullPointerException for a
					// missing one.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								// Preparing shows the upcoming track's text, switches to the pause
								// button, stops blinking and resets the time to 0:00 before the
								// first position arrives.
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControlButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetProgress();
							updateControlButtons(false);
							stopBlinking();
							// Stopping blanks the title, unless it already shows the no_track
							// text, which stays on screen.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							isSeekBarEnabled();
							isTimeDisplayEnabled();
							updatePlaybackUi();
							updateControlButtons(true);
							stopBlinking();
							break;
						case Paused:
							// Paused shows the play button and starts the elapsed time blinking,
							// until the next Preparing, Stopped or Playing state stops it.
							updateControlButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Every state change redraws all rows, since the adapter marks the playing
					// track by its state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra reads as 0, which formats to the starting
						// time.
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						isTimeDisplayEnabled();
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTimeText(formatTime(position));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingTextEnabled();
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track; a real text is blanked while the
					// service is stopped, unless the title already shows no_track.
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAudioCacheEnabled();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the old list:
				// true when a service exists and has no playlist or one matching the old list, and
				// false when there is no service.
				boolean synced = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio192028_PlaylistManager.getPlaylist();
				if (loaded != null) {
					// The loaded list takes the default repeat mode (OFF) and the current shuffle
					// mode before being passed to the service.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					// The freshly loaded list is written straight back to storage. onStop checks
					// isSavingOrExpanding and saves an expandable playlist only while the manager is idle.
					savePlaylist();
					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					updatePlaybackUi();
					// Reloading the list does not reset a paused service, so the elapsed time
					// starts blinking again.
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isAudioCacheEnabled();
				}
			} else if ("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so the playlist is rebuilt from resources by the
				// manager.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean synced = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedList = Radio192028_PlaylistManager.getPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAudioCacheEnabled();
				}
				// The refresh spinner is hidden even when the manager returns no playlist.
				hideRefreshAction();
			} else if (!"com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Of
					// the flags, only ERROR_EXPANDING stops the refresh spinner.
					PlaylistStatus flag = PlaylistStatus.valueOf(error);
					switch (flag) {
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

	// Keeps the service's current track when it is playing an equivalent playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcList = audioService.getPlaylist();
			if (svcList != null) {
				Playlist.prepare();
				// When the service holds a different object that matches the new list, the
				// service's current index is carried over; if that index is -1 or points at
				// another track, it is found again by item and then by URI, and an index still
				// missing leaves the new list's own index.
				if (!svcList.isSameObject(playlist)) {
					if (!svcList.matches(newPlaylist)) {
						return;
					}
					int index = svcList.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(svcList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so the rows show the right play
				// or pause mark.
				newPlaylist.playbackState = audioService.getState();
			}
			// Runs even when the service had no playlist, so the service always ends up with the
			// new list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			// The shuffle mode is taken from the activity's playlist first, then from the service,
			// then defaults to SEQUENTIAL.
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

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Both the activity's playlist and the service's copy are updated, since they can be
		// separate objects.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		// Saved under PLAYLIST_MODE in the shared file named after AudioActivity; commit writes it
		// at once.
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode instead of by a field write; the mode is saved
	 * under REPEAT_MODE in the same shared preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void refreshTrackList() {
		if (recyclerView != null) {
			// The adapter is created once with this activity as its listeners; later calls only
			// swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio192028));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				// Reads the row saved by savePlaylistPosition in this activity's own preferences,
				// with 0 when nothing is saved.
				int row = state.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(row);
				}
			}
			if (playFirstTrack && playlist != null && audioService != null) {
				boolean isEqual = playlist.matches(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !isEqual): track 0 starts when the
				// service is stopped, or when it is paused on another playlist; a paused matching
				// list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isEqual) {
					playTrackAt(0);
				}
				playFirstTrack = false;
			}
		}
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The cursor moves even if playback cannot start, so the row is marked as current
			// either way.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback needs both an adapter row at this index and a bound service; otherwise nothing
		// starts.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view reference makes updatePlaybackUi rewrite the title from the
			// service.
			trackTitleView = null;
			if (!audioServiceBound) {
				bindingStarted = true;
				// If the service is not bound yet, it is bound with the same play intent, and
				// onServiceConnected refreshes the UI.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void updatePlaybackUi() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				// The title is written only while trackTitleView is null, which happens after
				// onStop or playTrackAt clears it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Any pending update is removed before posting, so at most one progress loop
					// runs at a time.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	private void updateControlButtons(boolean playing) {
		// The pause button shows only while this playlist is actually playing; in every other case
		// the play button shows; stop is not changed.
		boolean showPause = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (refreshTimer != null) {
			refreshTimer.start();
		}
	}

	private void stopBlinking() {
		// Nothing happens until the time view has been looked up, because it must be made visible
		// again after blinking.
		if (refreshTimer != null && timeCurrentView != null) {
			refreshTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			// The seek bar is looked up lazily here; the progress loop and the position broadcasts
			// update it only after this method has found it.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void showRefreshAction() {
		// Without the menu item yet, the request is recorded for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean canWriteSettings() {
		// Below API 23 (Marshmallow) there is no runtime write-settings grant, so it counts as
		// granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName(int type) {
		String name;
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
				// Only the three RingtoneManager types are accepted; every caller here passes one
				// of them.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pending fields are set before any dialog appears, because the permission callbacks only
	 * read those fields.
	 */
	private void saveTrackWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		// Writing a sound file also needs external-storage permission; without it, the system
		// request is made, with a rationale first when one should be shown.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio192028.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// With storage already granted, the sound is set at once and the pending values are
			// cleared.
			switch (requestCode) {
				case PermissionRequest.RingtoneWriteSettings:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PermissionRequest.NotificationWriteSettings:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PermissionRequest.AlarmWriteSettings:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		// Positive opens the system write-settings screen for this package with request code 50;
		// negative or cancel clears the pending values.
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void setTrackAsSound(int index, int type) {
		// External storage must be mounted; otherwise a toast names the sound type and nothing is
		// set.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams cannot become sounds, and a ringtone also needs telephony;
					// otherwise SetRingtoneService receives the item, the playlist folder and the
					// sound type.
					if (item.kind.isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads
	 * PlaylistManagerReceiver to expand from resources.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.action.LOAD",
				null, this, Radio192028_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192028_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// When no row is fully visible, as with an empty list, the value -1 is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state and current index are saved next to the scroll row.
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.action.SAVE",
				null, this, Radio192028_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192028_playlist.json");
		// The playlist passes to the manager through the static setPlaylist and not inside the
		// intent, so it must be set before the service starts.
		Radio192028_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Codes 1 to 3 serve as both the permission request codes and the context-menu group IDs for
	 * ringtone, notification and alarm.
	 */
	private static class PermissionRequest {
		public static final int RingtoneWriteSettings = 1;
		public static final int NotificationWriteSettings = 2;
		public static final int AlarmWriteSettings = 3;
	}
}
