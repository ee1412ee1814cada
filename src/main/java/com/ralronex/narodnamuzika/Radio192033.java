/*
 * Runs a radio playlist screen: a RecyclerView of tracks, bottom play/pause/stop controls and a
 * per-track context menu, with the playback controls steering a bound AudioService by starting it
 * with action intents. The playlist is either built at once from array resources or, when those
 * resources are expandable, loaded and expanded by Radio192033_PlaylistManager, which hands the
 * result over through its static current playlist and a broadcast that PlaylistManagerReceiver
 * turns into an adapter refresh and a service sync. onStart binds the player and registers three
 * receivers; onStop unbinds, unregisters and drops cached views, so each start rebuilds that
 * state. Track metadata is fetched in background tasks behind a progress dialog (id 3) and shown
 * in an info dialog (id 2), whose text lives in fields carried through the saved instance state.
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
 * The activity is its own click listener for the player buttons, and PlaylistAdapter calls back
 * into it for row taps and for building each row's context menu.
 */
public class Radio192033 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog 3 is only a spinner; the metadata fetch itself starts in onPrepareDialog, and each
	 * fetch path removes dialog 3 before it shows dialog 2.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups and permission request codes
	private static final int AUDIO_TYPE_RINGTONE = 1;
	/**
	 * The three audio type values serve twice: as context menu group ids and as the request codes
	 * passed to requestPermissions, so onRequestPermissionsResult can map a request code back to a
	 * RingtoneManager type.
	 */
	private static final int AUDIO_TYPE_NOTIFICATION = 2;
	private static final int AUDIO_TYPE_ALARM = 3;
	/**
	 * Like the audio types, these are menu group ids; in every track menu item the item id carries
	 * the track index, so a group plus an id names both the action and the track.
	 */
	private static final int SHARE_ID = 4;
	private static final int TRACK_INFO_ID = 6;

	/**
	 * Matched in onActivityResult when the user returns from the system write-settings screen
	 * opened by requestWriteSettingsPermission.
	 */
	private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable is its
	 * only user here.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text put into the track title view, kept even when the view is missing; it is saved
	 * across recreation and compared with the no_track string by the service receiver to decide
	 * whether to blank the title.
	 */
	private String statusText;

	// AudioService
	private AudioService audioService;
	/**
	 * Assigned only by cacheServiceConnection; while it is null, the download and delete menu
	 * actions fall back to starting AudioCacheService with an intent instead of calling it
	 * directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	// CacheStatusTask
	private CacheStatusTask cacheStatusTask;
	// Track info
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and applied
	 * again by a posted scrollTo when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the content of dialog 2: the fetch listeners and showTrackInfo write them,
	 * onPrepareDialog reads them, and a null or empty value hides that row with its heading and
	 * divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; non-null means dialog 3 has work to do. It is saved as
	 * a parcelable so a recreated activity can start the fetch again for the same item.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, cancelled when dialog 3 is cancelled and in onDestroy, and set
	 * back to null by every completion path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml with a stream uri: while they are equal the stream request is
	 * skipped and an empty result is shown. Volatile because it is written from a task listener
	 * callback and read when dialog 3 is prepared.
	 */
	volatile String lastBadHtml;
	// RecyclerView
	private boolean playlistExpandable;
	/**
	 * While true, the next refreshAdapter with a connected service, or the next service
	 * connection, may start track 0 and then clears the flag.
	 */
	private boolean refreshPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; nothing else in this
	 * class reads it.
	 */
	private boolean retainingInstance;
	/**
	 * Captured from the inflated options menu only when needRefresh is set; null before the menu
	 * exists or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu honours
	 * it once the item is found, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; true exactly when the playlist
	 * is expandable, and saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is meant to be visible; OK and cancel both clear it so a later save does
	 * not record an open dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist; it can be replaced by the service's matching instance on
	 * connection, or by the manager's playlist on a load or expand broadcast.
	 */
	private Playlist playlist;
	private CacheListener cacheDialog;
	/**
	 * The view fields are looked up lazily; onStop nulls seekBar and trackTitleView so they are
	 * found again, and updatePlaybackUi treats a null title view as a cue to reload the title from
	 * the service.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not read yet; onCreate fills it from StationInfo, and it selects the station name
	 * used in share text when nothing better is available.
	 */
	int defaultAudioType;
	/**
	 * pendingType and pendingIndex hold a set-as-sound request while permissions are asked; -1 in
	 * both means none, and each permission outcome resets them.
	 */
	private int pendingType;
	private int pendingIndex;
	private PlayerMode playerMode;
	/**
	 * One Toast is created on first use and reused, its text replaced on each showToast call.
	 */
	private Toast toast;
	private int textColor;
	private int accentColor;
	/**
	 * playerBound is set once the connection arrives; playerBinding is set as soon as bindService
	 * is called, so onStart does not bind twice while a connection is still pending.
	 */
	private boolean playerBound;
	private boolean playerBinding;
	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onTrackMenuItemSelected.
	 */
	private boolean canSetRingtone;
	private boolean canSetNotification;
	private boolean canSetAlarm;
	/**
	 * canShare gates the per-track share entry; showShareAction decides whether the toolbar share
	 * item is kept in the options menu.
	 */
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every run of progressHideRunnable, so consecutive runs alternate the time text
	 * between visible and invisible.
	 */
	private boolean blinkOn;

	/**
	 * Created on the thread that constructs the activity; task callbacks post dialog changes
	 * through it so they run on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation;

	/**
	 * Sets every field to its starting value; -1 in the int fields means "not set", which onCreate
	 * and the permission flow test for.
	 */
	public Radio192033()
	{
		super();

		// AudioCacheService
		cacheServiceBound = false;
		// AudioServiceReceiver
		this.audioServiceReceiver = null;
		// CacheStatusTask
		this.cacheStatusTask = null;
		// Track info
		showingTrackInfo = false;
		// Left at -1 so onCreate knows to read the preferred audio type.
		defaultAudioType = -1;
		// RecyclerView
		retainingInstance = false;
		refreshMenuItem = null;
		progressWhenReady = false;
		needRefresh = false;
		playlistExpandable = false;
		this.cacheDialog = null;
		this.timeCurrentView = null;

		this.pendingType = -1;
		this.pendingIndex = -1;
		this.playerMode = PlayerMode.STREAM;
		this.toast = null;
		// Kept only if applyToolbarColors cannot resolve the toolbar theme attribute; otherwise it
		// is overwritten during onCreate.
		this.textColor = -536870913;
		this.accentColor = -536870913;
		this.playerBound = false;
		this.playerBinding = false;
		this.canSetRingtone = false;
		this.canSetNotification = false;
		this.canSetAlarm = false;
		this.canShare = true;
		this.showShareAction = true;
		this.blinkOn = false;

		this.lastRotation = -1;
	}

	/**
	 * Supplies the audio_main layout through the base class's no-argument hook.
	 */
	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
	 * and its layout manager exist before any refreshAdapter call, and the saved state is read
	 * before choosing how old a saved playlist may be.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192033_activity_title);

		// Load layout for the bottom player controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// With setInflatedId(NO_ID) the inflated root keeps the id its own layout gives it; if
		// inflation yields nothing, the stub is hidden instead.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Get buttons
		if (playButton == null)
		{
			// Each button stays null when the layout lacks it, and the null checks let the screen
			// work without that control.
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

		// Get recycler
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the recycler itself, which lets it skip a full relayout on
		// adapter updates.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);

		// Get preferred type of audio
		if (this.defaultAudioType == -1)
		{
			// Only read when still -1, so a value already present is not overwritten.
			this.defaultAudioType = StationInfo.getIndex(this);
		}

		// Load state, if available
		boolean gettingTrackInfo = false;
		// Every key read here must match the key written in onSaveInstanceState, including the
		// spelling of the last-bad key.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Remember the last bad html
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Get AudioItem whose metadata was being retrieved
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch was in flight when the activity was destroyed; the framework re-shows the
			// managed dialog 3, and onPrepareDialog then restarts the fetch for this item.
			gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back into the title view straight away, before the
			// service is bound.
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every creation, so a refresh request never carries over from a previous
		// instance.
		this.refreshPending = false;

		// Load or expand playlist
		if (!Radio192033_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check if playlist is expandable
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192033_track_types,
					R.array.Radio192033_track_files);
			// Expandable resources go through the manager service. The max age passed to
			// loadPlaylist is 0 when the info dialog is showing or being fetched, and
			// DAY_IN_MILLIS otherwise; the manager receives it as MAX_AGE_MILLISECS and answers
			// later with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (this.playlistExpandable)
			{
				// Playlist should load (if it hasn't been already) and recycler refresh
				needRefresh = true;
				// Load playlist only if it's older than one day, unless track info is involved
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Initialize playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Non-expandable resources are built synchronously here so refreshAdapter can show
				// them at once; no broadcast is involved on this path.
				builder.path = "Radio192033/radio_playlist_687175_236164_192033";
				builder = builder
						.withResources(
								this,
								R.array.Radio192033_track_files,
								R.array.Radio192033_track_titles,
								R.array.Radio192033_track_descriptions,
								R.array.Radio192033_track_types);
				// During onCreate neither playlist nor audioService is set yet, so getShuffleMode
				// returns SEQUENTIAL and a fresh playlist starts in order with repeat off.
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = this.getClass().getName();
				this.playlist = builder.build();
				// Refresh the recycler
				refreshAdapter();
			}
		}
		else
		{
			// Get playlist info
			if (savedInstanceState == null)
			{
				// Check if playlist is expandable
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192033_track_types,
						R.array.Radio192033_track_files);
				// The manager is busy with this playlist already. On a fresh start expandability
				// is read here; after recreation the flags restored above are kept, and the
				// pending broadcast delivers the playlist.
				needRefresh = this.playlistExpandable;
			}
			// An expansion in progress is shown as a spinning refresh item, or remembered in
			// progressWhenReady until the menu exists.
			if (Radio192033_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Volume changes
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Store initial rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can be null, in which case lastRotation keeps -1.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the text color from the toolbar theme rather than
		// from a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * The group id picks the action and itemId is the track index put there by
	 * onCreateTrackContextMenu. Unknown groups go to the base class; for every known group the
	 * result is true, even when a guard stops the action.
	 */
	private boolean onTrackMenuItemSelected(MenuItem item, int itemId)
	{
		final int groupId = item.getGroupId();

		switch (groupId)
		{
			case AUDIO_TYPE_RINGTONE:
				// Ringtone
				if (this.canSetRingtone)
				{
					// Setting a sound needs two permissions in turn: WRITE_SETTINGS first, through
					// the system screen, then external storage through handleStoragePermission,
					// which finally calls setAsRingtone.
					if (canWriteSettings())
					{
						handleStoragePermission(AUDIO_TYPE_RINGTONE, itemId);
					}
					else
					{
						// Ask for permission
						requestWriteSettingsPermission(AUDIO_TYPE_RINGTONE, itemId);
					}
				}
				break;
			case AUDIO_TYPE_NOTIFICATION:
				// Notification
				if (this.canSetNotification)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(AUDIO_TYPE_NOTIFICATION, itemId);
					}
					else
					{
						// Ask for permission
						requestWriteSettingsPermission(AUDIO_TYPE_NOTIFICATION, itemId);
					}
				}
				break;
			case AUDIO_TYPE_ALARM:
				// Alarm
				if (this.canSetAlarm)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(AUDIO_TYPE_ALARM, itemId);
					}
					else
					{
						// Ask for permission
						requestWriteSettingsPermission(AUDIO_TYPE_ALARM, itemId);
					}
				}
				break;
			case SHARE_ID:
				// Share
				if (this.canShare)
				{
					// The text comes from describeItem; when it is empty the share falls back to
					// the station name. Without a playlist or item only an error toast is shown
					// and no chooser starts.
					Intent shareIntent;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							String text = describeItem(selectedItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, StationInfo.getName(this, defaultAudioType));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							// Couldn't get item from playlist
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					}
					else
					{
						// No playlist is loaded
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case TRACK_INFO_ID:
				// Show metadata
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						selectedItem.kind.isStream();
						// Save AudioItem
						this.pendingTrackInfoItem = selectedItem;
						// Start retrieving track info
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Group 11 downloads and then plays. Streams and items that are not downloadable are
			// ignored. A connected cache service is called directly; otherwise AudioCacheService
			// is started with the DOWNLOAD action and AUTOPLAY true.
			case 11:
				// Download then play
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						if (selectedItem.isDownloadable() && !selectedItem.kind.isStream())
						{
							if (this.audioCacheService != null)
							{
								audioCacheService.requestDownload(selectedItem.uri, false, true);
							}
							else
							{
								// Request download in its own service
								Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			// Group 12 is the same download path with autoplay off.
			case 12:
				// Download
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						if (selectedItem.isDownloadable() && !selectedItem.kind.isStream())
						{
							if (this.audioCacheService != null)
							{
								audioCacheService.requestDownload(selectedItem.uri, false, false);
							}
							else
							{
								// Request download in its own service
								Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; unlike download there is no intent
			// fallback, so without a connection nothing happens.
			case 13:
				// Cancel download
				if (playlist != null && this.audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						this.audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the track at the item id through playTrack.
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
			// Pause and stop act only when the service is playing this same playlist and the index
			// is playable, so a menu on this screen cannot pause audio started from another
			// playlist.
			case 16:
				// Pause
				if (audioService != null && playlist != null)
				{
					// Make sure same playlist is playing
					boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isPlayable(itemId))
					{
						// The player type and autoplay flag are set on the service before the
						// intent is sent.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null)
				{
					// Make sure same playlist is playing
					boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isPlayable(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Resetting progress also resets the service's playback when it is playing this
			// playlist; otherwise only the cache service's stored progress is zeroed. Rows are
			// redrawn only if one of the two happened.
			case 18:
				// Reset progress
				if (audioService != null && playlist != null)
				{
					// Make sure same playlist is playing
					boolean deleted = false;
					boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isPlayable(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (this.audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						deleted = true;
					}
					else if (this.audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						deleted = true;
					}
					if (deleted)
					{
						// Notifying the adapter of the change
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file, directly through a bound cache service or through
			// a DELETE intent to AudioCacheService.
			case 19:
				// Delete cached
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						if (this.audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							// Request cached file deletion in its own service
							Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Items with id -1 are not track items and go straight to the base class; all others are
	 * routed by group.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		final int id = item.getItemId();
		if (id != -1)
		{
			result = onTrackMenuItemSelected(item, id);
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Without a playlist or for an invalid index the menu gets nothing. A valid index with a null
	 * item still gets a generic title and the permitted sound and share entries, just no info
	 * entry.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			final AudioItem selectedItem = playlist.getItem(trackIndex);
			if (selectedItem != null)
			{
				// Set context menu title
				menu.setHeaderTitle(selectedItem.title);
				// Add a menu item for getting track metadata
				menu.add(TRACK_INFO_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				// Set context menu title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Set as ringtone?
			if (this.canSetRingtone && isPhoneCapable())
			{
				// The ringtone entry also needs phone capability; notification and alarm entries
				// do not.
				menu.add(AUDIO_TYPE_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.canSetNotification)
			{
				menu.add(AUDIO_TYPE_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.canSetAlarm)
			{
				menu.add(AUDIO_TYPE_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			// Sharing?
			if (this.canShare)
			{
				menu.add(SHARE_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative indices, such as -1 for a row without a position, are ignored.
	 */
	@Override
	public void onTrackSelected(final int trackIndex)
	{
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Saving on pause keeps the list position and the playlist's state and index even if the
		// process is then killed.
		super.onPause();
		// Save list position and playback state
		savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Called when the activity is recreated for a configuration change; the flag is cleared again
	 * in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Dialog state and flags are written on every save, not only when a dialog is open, so
	 * onCreate can read them unconditionally.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Is AudioItem metadata being retrieved?
		if (this.pendingTrackInfoItem != null)
		{
			// Save AudioItem whose metadata was being retrieved
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		// Save last bad html verified
		outState.putString("LastBad7Html", lastBadHtml);
		// Is metadata showing?
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 shows; otherwise the
		// TrackInfoScrollY key is not written and onCreate reads its default of 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Is the progress spinning?
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		// Is the refresh item needed at all?
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml. Example: with lastBadHtml null,
	 * any non-null uri is new; a null uri is never new, so onPrepareDialog shows an empty result
	 * without a request.
	 */
	private boolean isNewBadHtml(final String url)
	{
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Starts or binds the player, registers the three receivers, then updates the UI; onStop
	 * undoes all of this, so each start registers afresh.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Default play mode
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Start player service
		if (!playerBound && !playerBinding)
		{
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			playerBinding = true;
			// Attempt to start the service
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			// The START intent both creates the service if needed and carries the player type.
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// AudioService watcher
		if (this.audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null; onStop unregisters it and
			// sets the field back to null.
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		// Update UI
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then tears
	 * down the bound service, receivers, blink timer, progress callbacks and cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Save the current playlist
			if (!Radio192033_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (this.cacheStatusTask != null)
		{
			// Cancels the background cache check so it cannot update a stopped screen.
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}
		// Both flags are cleared so the next onStart binds again.
		if (playerBound)
		{
			// Stop listening to the player service
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		if (this.audioServiceReceiver != null)
		{
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (this.progressHider != null)
		{
			this.progressHider.stop();
		}
		if (this.seekBar != null)
		{
			// progressRunnable reposts itself on the seek bar when there is one and on the time
			// view otherwise, so pending callbacks are removed from both.
			this.seekBar.removeCallbacks(progressRunnable);
		}
		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.removeCallbacks(progressRunnable);
		}
		// Dropping the title view makes updatePlaybackUi reload the title from the service after
		// the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		// Also clears progressWhenReady, so a spinner does not reappear for a request from before
		// the stop.
		hideRefreshItem();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling the fetch keeps its listener from showing or removing dialogs of a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// If the playlist could contain expandable tracks, check if it needs to refresh
		if (this.playlistExpandable)
		{
			AdManager.resume();
			// Check status of playlist
			PlaylistStatus status = Radio192033_PlaylistManager.getStatus(this);
			// EXPANDED leads to a fresh expansion; SAVED reloads the saved file if it is no older
			// than a day; other statuses leave the playlist as it is.
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		// -1 means no swatch color, in which case the controls keep their background.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// A swatch text color of -1 again means "take it from the toolbar theme".
		applyToolbarColors(swatchTextColor);
	}

	/**
	 * Play hands the activity's playlist to the service with its current index. Previous and next
	 * go through the service only when it plays this playlist; otherwise they move the local index
	 * and redraw the rows without playing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the index sent is 0.
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				// Stop
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous
				if (isPlayingCurrentPlaylist())
				{
					// isPlayingCurrentPlaylist has already checked that audioService is not null.
					Intent srvcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(srvcIntent);
				}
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Next
				if (isPlayingCurrentPlaylist())
				{
					Intent srvcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(srvcIntent);
				}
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as not sequential
				// and switches to SEQUENTIAL.
				Playlist.ShuffleMode current = this.getShuffleMode();
				if (current == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// current is the playlist's mode, so each click sets the next one.
				Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Without a playlist the cycle starts at OFF, so a click sets ONE_TRACK on the
				// service and in the preferences only.
				switch (current)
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
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192033_activity_title);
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Get parent activity info from array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared parent checker whether a parent screen can be reached, for the
		// "material" style.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Creates dialogs used by this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialogs are managed: each is created once and onPrepareDialog runs before every show,
		// until removeDialog discards it.
		Dialog dialog;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// A new info view is inflated whenever dialog 2 is created, and trackInfoView
				// always points at the most recent one.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// OK and cancel both clear the flag so a later saved state does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				// Show a progress spinner
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner stops the fetch and removes the dialog, so the next
				// showDialog(3) creates it again and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Prepares dialog used by this activity.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before each showing, which is why the metadata fetch starts here rather than in
		// onCreateDialog.
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the flag is set and the view exists.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream status and description share one pattern:
					// heading, divider and text are shown together for a non-empty value and set
					// to GONE together for null or empty.
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the description
							// text has its size; scrolling at once could not reach an offset
							// beyond the still-unmeasured content.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Without a pending item there is nothing to fetch and the spinner is removed.
				if (this.pendingTrackInfoItem != null)
				{
					final AudioItem pendingTrackInfo = this.pendingTrackInfoItem;
					// Live streams get their metadata from the stream itself
					final boolean isStream = pendingTrackInfo.kind.isStream();
					// Start metadata retrieval task
					if (!isStream)
					{
						// Save AudioItem
						this.pendingTrackInfoItem = pendingTrackInfo;
						// The listener clears the task state, removes dialog 3, fills the fields
						// and shows dialog 2; the stream status row is always emptied for
						// non-stream items.
						final TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo trackInfo)
							{
								// Dialog 3 is removed before dialog 2 is shown. A file without tags (null) leaves
								// artist, album and year empty.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = pendingTrackInfo.title;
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
								trackInfoDescription = pendingTrackInfo.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						// Start asset or remote task
						if (pendingTrackInfo.isLocalAsset())
						{
							// The task is stored before the asset is opened so the cancel listener
							// can reach it; on failure both fields are cleared again.
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try
							{
								// An asset file, possibly inside the playlist folder
								String uri = pendingTrackInfo.uri;
								// Local assets can sit inside the playlist folder; for example
								// folder "music" and uri "a.mp3" open "music/a.mp3", while an
								// empty folder leaves the uri as it is.
								if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder))
								{
									uri = this.playlist.folder + "/" + pendingTrackInfo.uri;
								}
								// openFd throws IOException when the asset cannot be opened, which
								// ends in the catch below with a toast of the uri.
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
								assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									// Removal is posted rather than done here, so it runs after
									// the dialog being prepared has been shown.
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showToast(pendingTrackInfo.uri);
										}
									});
								}
							}
						}
						else
						{
							// Any non-asset, non-stream uri is read by the remote task.
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{pendingTrackInfo.uri});
						}
					}
					else
					{
						// A stream uri equal to lastBadHtml gets no new request; the else branch
						// shows the title with an empty result.
						if (isNewBadHtml(pendingTrackInfo.uri))
						{
							// Save AudioItem
							this.pendingTrackInfoItem = pendingTrackInfo;
							final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
							{
								@Override
								public void onResult(final TrackResult trackResult)
								{
									showTrackInfo(pendingTrackInfo, trackResult);
								}

								@Override
								public void onError(final String html, final int code)
								{
									// Only codes -3 and -1 keep the returned HTML. A toast takes the place of
									// dialog 3 when no track info can be retrieved.
									switch (code)
									{
										// Only these two codes store the returned HTML; in every
										// error case the spinner gives way to a toast.
										case StreamInfoTask.ERROR_HTTP:
										case StreamInfoTask.ERROR_NO_STATUS:
											lastBadHtml = html;
											break;
										default:
											break;
									}
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												Toast.makeText(Radio192033.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};
							// Start streaming task
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{pendingTrackInfo.uri});
						}
						else
						{
							// TrackResult.empty() leads showTrackInfo to show the title and
							// description with no stream status.
							showTrackInfo(this.pendingTrackInfoItem, TrackResult.empty());
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * The task fields are cleared at once, while all UI changes are posted to the handler. Artist,
	 * album and year are always emptied here, since streams carry none.
	 */
	private void showTrackInfo(final AudioItem pendingItem, final TrackResult trackResult)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by reference with TrackResult.empty(), so only that exact object
					// counts as "no metadata".
					if (trackResult != null && trackResult != TrackResult.empty())
					{
						// Lines are joined with the platform line separator.
						String lineSeparator = System.getProperty("line.separator");
						if (trackResult.getSongTitle().length() > 0)
						{
							// The stream's song goes under the title, separated by a blank line,
							// for example "Title\n\nSong".
							trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
						}
						else
						{
							trackInfoTitle = pendingItem.title;
						}
						trackInfoShoutcast = "";
						// A status of 0 reads as offline; any other value reads as online.
						if (trackResult.status != 0)
						{
							trackInfoShoutcast += getString(R.string.metadata_status_online);
						}
						else
						{
							trackInfoShoutcast += getString(R.string.metadata_status_offline);
						}
						// The status block reads, one per line: online or offline, current and
						// unique listeners, peak listeners, maximum listeners and bitrate, each
						// from its string resource.
						trackInfoShoutcast += lineSeparator +
								getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, trackResult.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, trackResult.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, trackResult.bitrate);
					}
					else
					{
						// No metadata; show track title regardless
						trackInfoTitle = pendingItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingItem.description;
					trackInfoScrollY = 0;
					// Show metadata
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(pendingItem.uri);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Show or hide share item
		if (showShareAction)
		{
			// Show the share item as an action item
			MenuItem menuItem = menu.findItem(R.id.share);
			// The share item is forced into the toolbar with a black share icon.
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove share item
			menu.removeItem(R.id.share);
		}
		// Show or hide refresh item
		if (needRefresh)
		{
			// Save it for later use
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Refresh item is showing; check if it should be spinning
			if (progressWhenReady)
			{
				// A spinner requested before the menu existed is started now that refreshMenuItem
				// is known.
				showRefreshItem();
			}
		}
		else
		{
			// Not needed
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		// Items marked handled return true; others, including the shuffle items, also go to the
		// base class.
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String text = "";
				// Share text prefers what the service is playing: "listening to" the now-playing
				// text unless it is empty or no_track, followed by the uri when the item shows it.
				// Otherwise the current playlist item is described, and the station name is the
				// last fallback.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}
				// Guarantees the shared text is never empty.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, StationInfo.getName(this, defaultAudioType));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, because the expanded playlist will reset the
				// adapter and refreshAdapter scrolls back to the saved index.
				savePlaybackState();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// Passing null suppresses the toast; handled stays false, so the base class sees
				// these items too.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system screen. If writing settings is now allowed the request
		// continues with the storage permission; otherwise it is dropped.
		if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both values must be set, since a dialog cancel may already have reset them.
				if (pendingType != -1 && pendingIndex != -1)
				{
					// Waiting for permission to write
					handleStoragePermission(pendingType, this.pendingIndex);
				}
			}
			else
			{
				// No permission available
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the audio type group used when asking, so each case maps it to its
		// RingtoneManager type. An empty grant array, as on a cancelled request, sets nothing.
		switch (requestCode)
		{
			case AUDIO_TYPE_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case AUDIO_TYPE_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case AUDIO_TYPE_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset after every result, granted or not.
		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	private void refreshPlaylist()
	{
		// Expand the playlist and save it afterwards
		Intent fileIntent = new Intent("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192033_PlaylistManager.class);
		// An empty expander playlist with this screen's path and modes is handed to the manager as
		// its current playlist before the EXPAND intent starts, so the service has the target to
		// fill from the resource arrays.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192033/radio_playlist_687175_236164_192033";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = this.getClass().getName();
		// The static hand-off must happen before startService so the service finds the playlist
		// when it starts work.
		Radio192033_PlaylistManager.setCurrentPlaylist(expander.build());
		// Start expanding
		fileIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192033_track_files);
		fileIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192033_track_titles);
		fileIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192033_track_descriptions);
		fileIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192033_track_types);
		fileIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192033_playlist.json");
		fileIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// With SAVE_AFTER_EXPANDING the expanded result is also written to
		// Radio192033_playlist.json; completion arrives as PLAYLIST_EXPANDED or an ERROR
		// broadcast.
		startService(fileIntent);
		// Show recycler as refreshing
		showRefreshItem();
	}

	private void loadPlaylist(final long maxAgeMillisecs)
	{
		// Load saved expanded playlist
		Intent fileIntent = new Intent("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.action.LOAD", null, this, Radio192033_PlaylistManager.class);
		// Loads Radio192033_playlist.json if it is young enough; PLAYLIST_NOT_LOADED then triggers
		// a fresh expansion in the receiver.
		fileIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192033_playlist.json");
		fileIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(fileIntent);
	}

	private void savePlaylist()
	{
		// Save the current expanded playlist
		Intent fileIntent = new Intent("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.action.SAVE", null, this, Radio192033_PlaylistManager.class);
		fileIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192033_playlist.json");
		// Pass playlist for storing
		Radio192033_PlaylistManager.setCurrentPlaylist(this.playlist);
		// The playlist was passed through the manager's static field just before, so the SAVE
		// intent finds it when the service starts.
		startService(fileIntent);
	}

	private void refreshAdapter()
	{
		// The first call creates the adapter; later calls only swap its playlist, keeping the
		// adapter instance.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192033));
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
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Restores the first fully visible row saved by savePlaybackState, or the top when
				// none was saved.
				int index = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null)
				{
					this.layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				// Reads as isStopped or (isPaused and not this playlist). Example: paused on
				// another playlist plays track 0 here; paused on this one does not.
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	// Passes the loaded playlist on to the service, keeping the service's current track
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// Hands a newly loaded or expanded playlist to the service while keeping its current
		// track. If the service has a different object that does not match the new list, the
		// method returns and leaves the service alone.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();
				if (!currentPlaylist.isSameObject(playlist))
				{
					if (!currentPlaylist.matches(newPlaylist))
					{
						// A service playing an unrelated playlist keeps it.
						return;
					}
					// Check if there's a current index
					int currentIndex = currentPlaylist.getCurrentIndex();
					// Cross check current audio items
					if (currentIndex == -1 || !AudioItem.sameTrack(
							currentPlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// Example: the service plays uri X at index 4 of the old list; X is found at
					// index 6 of the new list by item or by uri, so the new list's current index
					// becomes 6.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						// Synchronize both indices
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so rows and saved state reflect what is
				// really playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
	{
		// Both the local and the service playlist get the mode so the list and the playback order
		// agree.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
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
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// Remember the mode
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name under PLAYLIST_MODE; the toast shows only for a non-empty
				// message.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		// The service is updated through its setter rather than by changing its playlist directly.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		// Remember the mode
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name under REPEAT_MODE in the same preferences file as the
				// shuffle mode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setAsRingtone(final int trackIndex, final int audioType)
	{
		// Make sure external directory is available
		final String state = Environment.getExternalStorageState();
		// Checks in order: storage mounted, playlist present, valid index, not a stream, and phone
		// capability for ringtones only. Each failure ends in its own toast, and only a pass
		// starts SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Make sure there is a playlist
			if (this.playlist != null)
			{
				// An invalid index yields null and ends in the "could not get selected item"
				// toast.
				AudioItem currentAudioItem = playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (currentAudioItem != null)
				{
					// Make sure track is not streaming
					if (!currentAudioItem.kind.isStream())
					{
						// Ringtones need a device with phone capability
						if (isPhoneCapable() || audioType != RingtoneManager.TYPE_RINGTONE)
						{
							// Start ringtone service
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							// Selected item must be passed to the service
							ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", currentAudioItem);
							// Playlist folder
							ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							// What type of sound is this
							ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", audioType);
							// Start the service
							startService(ringtoneIntent);
						}
						else
						{
							// Only the ringtone type reaches this branch, on devices without a
							// phone.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// getRingtoneTypeName names the sound kind in the message.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(audioType)), Toast.LENGTH_LONG).show();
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
			// Show "external storage missing" message
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(audioType)), Toast.LENGTH_LONG).show();
		}
	}

	private String describeItem(final AudioItem item)
	{
		// Builds "title (artist, album, year)" using only the non-empty parts, then the uri when
		// the item shows it. Example: title "Song", artist empty, album "A", year "1999" gives
		// "Song (A, 1999)". Without a title the uri alone is used.
		String result = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				result = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					result += " (";
					if (hasArtist)
					{
						result += artist;
						if (hasAlbum)
						{
							result += ", " + album;
						}
						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						result += album;
						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else if (hasYear)
					{
						result += year;
					}
					result += ")";
				}
				if (item.showsUri())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even when the inner text is
		// empty.
		return getString(R.string.listening_to, result);
	}

	private String getRingtoneTypeName(int audioType)
	{
		String result;
		// Maps the three RingtoneManager types to display names.
		switch (audioType)
		{
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				// Any other type is a programming error and throws.
				throw new IllegalArgumentException("Invalid type: " + audioType);
		}
		return result;
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 the permission is granted at install, so only newer versions ask
		// Settings.System.canWrite.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean isPhoneCapable()
	{
		boolean result;
		// A missing TelephonyManager counts as phone-capable, so ringtone entries stay available.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Return true if no manager is available
		if (manager != null)
		{
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			result = true;
		}
		return result;
	}

	private void requestWriteSettingsPermission(final int audioType, final int trackIndex)
	{
		// The request is stored first because its result arrives later in onActivityResult.
		this.pendingType = audioType;
		this.pendingIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						// The result comes back to onActivityResult with request code 50.
						startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio192033.this.pendingType = -1;
						Radio192033.this.pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Radio192033.this.pendingType = -1;
				Radio192033.this.pendingIndex = -1;
			}
		});
	}

	private void handleStoragePermission(final int audioType, final int trackIndex)
	{
		// Stored so onRequestPermissionsResult, which only gets the request code, knows which
		// track to use.
		this.pendingType = audioType;
		this.pendingIndex = trackIndex;
		// When storage permission is already granted the sound is set at once; otherwise it is
		// requested with the audio type as request code, after an explanation dialog if the system
		// suggests one.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted; should an explanation be shown?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed, then request it
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingType as read at click time, which is the audio type
								// stored above unless something reset it meanwhile.
								ActivityCompat.requestPermissions(Radio192033.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Radio192033.this.pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio192033.this.pendingType = -1;
								Radio192033.this.pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Radio192033.this.pendingType = -1;
						Radio192033.this.pendingIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, audioType);
			}
		}
		else
		{
			// Maps the menu group to the RingtoneManager type and clears the pending request.
			switch (audioType)
			{
				case AUDIO_TYPE_ALARM:
					setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
				case AUDIO_TYPE_NOTIFICATION:
					setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case AUDIO_TYPE_RINGTONE:
					setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				default:
					break;
			}
			this.pendingType = -1;
			this.pendingIndex = -1;
		}
	}

	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; back or
		// outside taps go to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created once with empty text and then reused.
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is connected and its playlist matches this screen's playlist.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	private void setTrackTitle(String trackTitle)
	{
		// Save title
		this.statusText = trackTitle;
		// The view is looked up lazily because onStop and playTrack reset it to null.
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(trackTitle);
		}
	}

	private void setTimeText(String text)
	{
		if (this.timeCurrentView == null)
		{
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.setText(text);
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, such as an empty list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// The state's enum name and current index are saved beside the list
						// position under fixed keys.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void hideRefreshItem()
	{
		// Hide progress spinner from action
		if (refreshMenuItem != null)
		{
			// Collapsing the action view stops the spinner; the pending flag is cleared either
			// way.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void showRefreshItem()
	{
		// Show progress spinner in action
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// Expanding the action view shows the spinner; without the item the request waits in
			// progressWhenReady.
			progressWhenReady = false;
		}
		else
		{
			// Flag refreshing once refresh item becomes available
			progressWhenReady = true;
		}
	}

	private void updatePlaybackUi()
	{
		// Make sure there is a service connection
		if (this.audioService != null)
		{
			// Is the playlist active?
			if (isPlayingCurrentPlaylist())
			{
				// Only acts when the service is connected and plays this playlist; otherwise the
				// controls keep whatever they show.
				if (this.audioService.hasTrack())
				{
					// If track title doesn't show, use the one from audioService
					if (this.trackTitleView == null)
					{
						// The title is reloaded from the service only when the view was dropped,
						// as after onStop or playTrack.
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (this.audioService.isPlaying() && this.timeCurrentView != null)
					{
						// Removing first keeps two progress loops from running at once; the first
						// tick comes after one second.
						this.timeCurrentView.removeCallbacks(progressRunnable);
						this.timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					setTimeText("0:00");
				}
				// Play and pause buttons follow the service's state on both branches.
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// Pause shows only when the service is playing and it is this playlist; in all other cases
		// play shows.
		boolean thisPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (thisPlaylist)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (thisPlaylist)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The playlist's mode, else the service's, else SEQUENTIAL.
		Playlist.ShuffleMode result = null;
		if (result == null)
		{
			// Get shuffle mode from existing lists
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Reconciles cache records with the playlist in the background: clears downloaded marks for
	 * files that are gone, requeues queued downloads when auto-download is on, and fixes playing,
	 * streaming and paused marks. The result says whether any record changed.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads the playlist and services through
		 * it.
		 */
		Radio192033 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Set by any record change so onPostExecute knows whether to redraw the rows.
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				// If caching is disabled, exists evaluates to false, so every record marked
				// downloaded is reset to not downloaded.
				final boolean cleanDownloadedFiles = CacheSettings.isCacheEnabled();
				final boolean resumeCacheQueue = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null)
				{
					final boolean playingThisPlaylist =
							this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// Make sure current item is verified against playlist item
					final AudioItem currentItem = playingThisPlaylist
							? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					// Verify each playlist item
					final int trackCount = this.activity.playlist.size();
					// When another playlist plays, the current item is the empty item, so no row
					// matches it; the loop also stops as soon as the task is cancelled.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						final AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							final boolean sameUri = audioItem.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasItem(uri))
							{
								// Cross match against audio cache service
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// If file has been deleted in the meantime, reset its downloaded status
								if (cacheItem.downloaded)
								{
									// Verify if downloaded file still exists
									final boolean exists =
											cleanDownloadedFiles &&
													this.activity.audioCacheService != null &&
													uri != null &&
													uri.length() > 0 &&
													new File(this.activity.audioCacheService.getPath(uri)).exists();
									if (!exists)
									{
										// File is missing; change downloaded status
										this.activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								// Fix non-qualifying states
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are requested again only when auto-download is on;
								// playing or streaming marks on rows other than the live track are
								// reset to stopped.
								if (resumeCacheQueue &&
										cacheState == CacheItem.CacheState.QUEUED)
								{
									// Waiting to be downloaded; restart download if possible
									if (audioItem.isDownloadable() && !audioItem.kind.isStream())
									{
										this.activity.audioCacheService.requestDownload(audioItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (
										!playingThisPlaylist || !sameUri))
								{
									// Reset playing status to "stopped"
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The live track's record is then set to streaming, playing or paused
							// from the service's actual state.
							if (playingThisPlaylist && sameUri &&
									this.activity.audioService.isPlaying())
							{
								if (this.activity.audioService.isStreaming())
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if (playingThisPlaylist && sameUri && this.activity.audioService.isPaused())
							{
								this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Verify each playlist item
					final int trackCount = this.activity.playlist.size();
					// Without a player service only the downloaded-file check runs.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						final AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							if (this.activity.audioCacheService.hasItem(uri))
							{
								// Cross match against audio cache service
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// If file has been deleted in the meantime, reset its downloaded status
								if (cacheItem.downloaded)
								{
									// Verify if downloaded file still exists
									final boolean exists = cleanDownloadedFiles &&
											this.activity.audioCacheService != null &&
											uri != null &&
											uri.length() > 0 && new File(this.activity.audioCacheService.getPath(uri)).exists();
									if (!exists)
									{
										// File is missing; change downloaded status
										this.activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (this.activity.playlist != null)
				{
					AudioCacheService cacheService = this.activity.audioCacheService;
				}
			}
			// Boxed because the AsyncTask is untyped and onPostExecute casts the result back.
			final Boolean result = new Boolean(changed);
			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			final Boolean result = (Boolean) object;
			// Rows are redrawn only if the task was not cancelled, something changed and the
			// recycler still exists.
			if (!isCancelled() && result && this.activity.recyclerView != null)
			{
				// Notify recycler adapter
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			// Set player button color from toolbar theme
			final int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resourceId != 0)
			{
				// Get color from theme
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
			}
		}
		else
		{
			this.textColor = textColor;
		}
		// Set accent color
		this.accentColor = this.textColor;
		// The accent color starts as the text color and is replaced only if the toolbar theme
		// resolves.
		final int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resourceId != 0)
		{
			// Get accent color from theme
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resourceId), this.textColor);
		}

		// Button image
		ImageView imageView = (ImageView) findViewById(R.id.play);
		// Play, pause and stop icons are tinted with the text color, and the title and time text
		// take the same color.
		if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		// Button text
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(this.textColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(this.textColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Answers the manager service's broadcasts: a loaded or expanded playlist replaces the local
	 * one, a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Update playlist if service is not using it at all or is using the same one
				boolean result = false;
				// Computed against the old playlist, before it is replaced: true when the service
				// has no playlist or one matching this screen's.
				if (audioService != null)
				{
					final Playlist loadedPlaylist = audioService.getPlaylist();
					result = loadedPlaylist == null || loadedPlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before playlist is reassigned, so it keeps the old local playlist's mode,
				// else the service's, else SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist linkedPlaylist = Radio192033_PlaylistManager.getCurrentPlaylist();
				if (linkedPlaylist != null)
				{
					playlist = linkedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// Make sure the new or expanded playlist is saved
					savePlaylist();
					// result can only be true when audioService was non-null above, so the calls
					// here have a service.
					if (result)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused track of this playlist starts the time text blinking again.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (progressHider != null)
						{
							progressHider.start();
						}
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing young enough was saved, so the playlist is expanded from resources
				// instead.
				refreshPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Update playlist if service is not using it at all or is using the same one
				boolean result = false;
				if (audioService != null)
				{
					final Playlist loadedPlaylist = audioService.getPlaylist();
					result = loadedPlaylist == null || loadedPlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist linkedPlaylist = Radio192033_PlaylistManager.getCurrentPlaylist();
				if (linkedPlaylist != null)
				{
					playlist = linkedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (result)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops after any expansion, even when the manager has no playlist to
				// give.
				hideRefreshItem();
			}
			else if ("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String extraValue = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (extraValue != null)
				{
					// The extra must be a PlaylistStatus name; valueOf throws for any other text.
					// Only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(extraValue);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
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
	 * Applies the player's broadcasts to the controls, but only while the service plays this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
					String stateExtra = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
					switch (state)
					{
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (progressHider != null && timeCurrentView != null)
							{
								progressHider.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// Pausing starts the blink timer; playing, preparing and stopping stop it
						// and leave the time visible.
						case Paused:
							updatePlayPauseButtons(false);
							if (progressHider != null)
							{
								progressHider.start();
							}
							break;
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (progressHider != null && timeCurrentView != null)
							{
								progressHider.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							// Rewind due to stop
							if (seekBar == null)
							{
								// The seek bar may have been dropped in onStop, so it is looked up
								// again before rewinding.
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (progressHider != null && timeCurrentView != null)
							{
								progressHider.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// The title is blanked after a stop unless it already shows no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in milliseconds; it moves the seek bar when there is one
						// and always updates the time text.
						int currentMillis = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentMillis);
						setTimeText(TimeFormatter.format(currentMillis));
					}
					else
					{
						int currentMillis = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(currentMillis));
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. When the service is stopped and the title holds
					// something other than no_track, the new text is replaced by an empty string,
					// so a stopped player shows a blank title.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
							{
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
				{
					// An error message takes the place of the track title.
					String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; neither branch changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Ticks once a second while playing: reads the position, updates the seek bar and time text,
	 * and reposts itself on the same view; when playback stops no repost happens and the loop
	 * ends. A position of -1 shows 0:00.
	 */
	private final Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentMillis = audioService.getPosition();
					if (currentMillis != -1)
					{
						seekBar.setProgress(currentMillis);
						setTimeText(TimeFormatter.format(currentMillis));
					}
					else
					{
						seekBar.setProgress(currentMillis);
						setTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int currentMillis = audioService.getPosition();
					if (currentMillis != -1)
					{
						setTimeText(TimeFormatter.format(currentMillis));
					}
					else
					{
						setTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private final Runnable progressHideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// Each run flips visibility, so repeated runs from the blink timer make the time
				// text blink.
				if (blinkOn)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Flip hidden state
				blinkOn = !blinkOn;
			}
		}
	};

	/**
	 * Field initializers run in textual order, so progressHideRunnable is already assigned when it
	 * is passed in here.
	 */
	private BlinkTimer progressHider = new BlinkTimer(progressHideRunnable);

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The service comes from the binder's serviceReference and is cast to AudioService.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			playerBound = true;
			// Make sure service is in sync with the app
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (progressHider != null)
				{
					progressHider.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				final Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no or an empty playlist takes this one without autoplay; a
				// service with a matching playlist gives its instance back, so the activity,
				// adapter and service share one object and its current index.
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(currentPlaylist))
				{
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
						playlistAdapter.setPlaylist(currentPlaylist);
					}
				}
				// With a refresh pending, a freshly loaded playlist starts from track 0.
				if (refreshPending)
				{
					// A new playlist is loaded; start from the beginning
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			playerBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;
			// Opens this screen's cache data file as soon as the service connects.
			audioCacheService.openFile("Radio192033_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			// Clears the cache listener reference along with the bound flag.
			cacheDialog = null;
		}
	};

	/**
	 * Plays a track by index: the local index is set, the item comes through the adapter, and with
	 * a connected service a play intent carries the index.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null)
		{
			// The index is set even if no item or service is found, so the list still marks the
			// chosen row.
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
		PlaylistAdapter adapter = adapterBase != null ? (PlaylistAdapter) adapterBase : null;
		AudioItem selectedItem;
		if (adapter != null)
		{
			// Without an adapter, or when it has no item at that index, nothing is sent.
			selectedItem = adapter.getItem(trackIndex);
		}
		else
		{
			selectedItem = null;
		}
		if (selectedItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);
				// Reset track title view; it will need to be reinitialized
				this.trackTitleView = null;
				// The play intent doubles as the bind intent when the connection was lost;
				// otherwise the controls are updated at once.
				if (!playerBound)
				{
					playerBinding = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}
}
