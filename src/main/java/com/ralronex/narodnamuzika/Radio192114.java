/*
 * Runs a radio station screen that lists a playlist in a RecyclerView and drives playback in
 * AudioService, binding to it in onStart and unbinding in onStop. The playlist is either built at
 * once from resource arrays or, when those arrays need expanding, requested from
 * Radio192114_PlaylistManager, which loads, expands and saves it and answers by broadcast. The
 * playlist field and the service reference are the state most methods share. Playback commands go
 * to the service as intents, and the service reports state, position, now-playing text and errors
 * back through broadcasts that update the title, time, buttons and list. Row context menus and the
 * options menu add sharing, track info dialogs filled by background tasks, cache downloads and a
 * permission chain for setting a track as a ringtone, notification or alarm sound.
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
 * The activity is its own click listener for the player buttons and its own track click and
 * context menu listener for the PlaylistAdapter rows, so every row and button event ends up in
 * onClick, onTrackSelected or onCreateTrackContextMenu below.
 */
public class Radio192114
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener
{
	// Last index used: 3
	final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs: showDialog(DIALOG_GETTING_TRACK_INFO) shows a progress dialog
	 * whose onPrepareDialog starts the fetch, and the fetch callbacks then show DIALOG_TRACK_INFO
	 * with the collected fields.
	 */
	final static int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Last item context menu group id used: 19
	final static int GROUPID_PLAY = 14;
	/**
	 * Context menu group ids; onCreateTrackContextMenu adds entries with these groups and the row
	 * position as item id, and onContextItemSelected switches on the group, so each value must
	 * stay distinct from the others.
	 */
	final static int GROUPID_MODE = 15;
	final static int GROUPID_RINGTONE = 1;
	final static int GROUPID_NOTIFICATION = 2;
	final static int GROUPID_ALARM = 3;
	final static int GROUPID_DOWNLOAD = 11;
	final static int GROUPID_DOWNLOAD_NOPLAY = 12;
	final static int GROUPID_TRACK_INFO = 6;
	final static int GROUPID_PAUSE = 16;
	final static int GROUPID_STOP = 17;
	final static int GROUPID_CLEAR_PROGRESS = 18;
	final static int GROUPID_DELETE_DOWNLOAD = 19;
	final static int GROUPID_CANCEL_DOWNLOAD = 13;
	final static int GROUPID_SHARE = 4;
	
	// Last request code used: 50
	final static int MANAGE_WRITE_SETTINGS_REQUEST = 50;
	/**
	 * PERMISSIONS_* codes are passed to requestPermissions, come back in
	 * onRequestPermissionsResult and are also kept in pendingRequestCode;
	 * MANAGE_WRITE_SETTINGS_REQUEST is used with startActivityForResult for the system
	 * write-settings screen and is checked in onActivityResult.
	 */
	final static int PERMISSIONS_RINGTONE_REQUEST = 1;
	final static int PERMISSIONS_NOTIFICATION_REQUEST = 2;
	final static int PERMISSIONS_ALARM_REQUEST = 3;
	
	// This object keeps track of the parent chain.
	private static ParentChecker parentChecker = new ParentChecker();
	
	// The color theme, resolved on first use.
	int colorTheme = -1;

	// The toolbarSwatch value is a sample color from the toolbar color.
	private int toolbarSwatch;
	
	// The current status bar message.
	private String statusText;
	
	// The audio service.
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and set to null in onStop, so the null test in
	 * onStart registers it once per visible period.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// The set ringtone service receiver.
	private SetRingtoneReceiver ringtoneReceiver;

	// The audio cache service.
	private AudioCacheService cacheService;
	/**
	 * Set by cacheConnection; cacheService itself stays usable only while this is true, and the
	 * menu actions fall back to starting AudioCacheService with an intent when cacheService is
	 * null.
	 */
	private boolean cacheServiceBound;

	// The cache check task.
	private CacheCheckTask cacheCheckTask;
	
	// The playlist manager receiver.
	private PlaylistManagerReceiver playlistReceiver;

	// Track info variables.
	private View trackInfoView;
	/**
	 * Fields of the track info dialog; written by the fetch callbacks, read by onPrepareDialog,
	 * saved in onSaveInstanceState and read back in onCreate so an open dialog shows the same text
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before the progress dialog is shown, consumed by
	 * onPrepareDialog and cleared when a result, an error or a cancel arrives. It is saved as a
	 * Parcelable so a fetch can be restarted after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the string StreamInfoTask passes with an HTTP or no-status error; isNewBadHtml
	 * compares a stream URI against it so a matching stream shows blank info without another
	 * fetch. Volatile so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must be expanded; the
	 * playlist then arrives through PlaylistManagerReceiver instead of being built in onCreate,
	 * and onStop and onRestart save, reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, onServiceConnected or refreshPlaylistView plays track 0
	 * once and clears it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainedInstance;
	
	// The RecyclerView we are using.
	protected RecyclerView recyclerView;
	/**
	 * Also used by savePlaybackPosition and refreshPlaylistView to read and restore the first
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;

	// The action bar refresh menu options.
	private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner is requested before the options menu exists; onCreateOptionsMenu
   * then shows it and showRefreshOption clears the flag.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh action stays in the options menu; set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefresh;
	/**
	 * True while DIALOG_TRACK_INFO should show its fields; cleared by the dialog's OK and cancel
	 * handlers.
	 */
	boolean showingTrackInfo;
	
	// The currently loaded or shown playlist.
	private Playlist playlist;
	
	// The CacheList adapter we are using.
	private CacheListener listAdapter;
	
	// The TextViews and Buttons we are using.
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by setTimeText, setTrackTitle and updateControlButtons;
	 * onStop drops titleView and seekBar so they are found again afterwards.
	 */
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// The list item context menu request code.
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode and pendingPosition carry a ringtone request across the write-settings
	 * screen and the storage permission prompt; -1 in either means nothing is pending, and every
	 * path resets both together.
	 */
	private int pendingPosition = -1;
	
	// The audio source setting.
	private PlayerMode audioSource = PlayerMode.STREAM;
	
	// Toast for showing messages.
	private Toast toast = null;
	
	// Toolbar color overrides for radio.
	private int toolbarColorOverride = -536870913;
	/**
	 * Both start at the same constant and are replaced by applyToolbarColor: the override is the
	 * text colour used to tint the player controls, the computed value is the accent derived from
	 * it.
	 */
	private int toolbarColorComputed = -536870913;
	/**
	 * serviceStarted stops onStart from binding a second time before onServiceConnected sets
	 * serviceBound; onStop clears both so the next onStart binds again.
	 */
	private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * These flags are fixed at their declared values; they decide which context menu entries
   * onCreateTrackContextMenu adds and whether onContextItemSelected acts, so with ringtone,
   * notification and alarm false only track info and share are offered.
   */
  private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	
	// Blinks the time display.
	private boolean blinkVisible = false;
	
	// The handler for Runnables.
	private final Handler handler = new Handler();
	
	// Current display rotation.
	private int rotation = -1;

	// Connection with the audio player service.
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The service is reached through the binder's serviceReference; then the playlists are
		// reconciled: an empty service gets this playlist without autoplay, a matching one
		// replaces this screen's copy so both share one object, and a different one is left
		// playing as it is.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;

			// Sync the controls with the service.
			updatePlaybackUi();

			// The blinker runs while paused so the time display blinks. Broadcasts stop it on
			// Preparing, Playing or Stopped.
			if (audioService != null && isServicePlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
	            if (progressBlinker != null) {
	                progressBlinker.start();
	            }
	        }

			// With an expandable playlist still loading, playlist is null here and the
			// PLAYLIST_LOADED handler installs it in the service later instead.
			if (playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				// A service playlist of size zero is treated the same as none.
				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					// There's no playlist in the service, install the one we have.
					audioService.setPlaylist(playlist);

					// Make sure the playlist goes to the correct screens.
					audioService.playerType = 3;

					// Don't start now.
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(newPlaylist))
				{
					// The service already holds this playlist, so use its copy.
					playlist = newPlaylist;

					// Make sure the playlist goes to the correct screens.
					audioService.playerType = 3;

					// Don't start now.
					audioService.setAutoPlay(false);

					// The adapter is switched to the service's instance so the rows show the
					// service's current index and playback state.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(newPlaylist);
				}
				
				// Autoplay starts only once the service is available, and only in the branch where
				// this screen has a playlist.
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		// Only the flag is cleared; the audioService reference is kept until onDestroy sets it to
		// null.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connect the cache service opens this screen's own cache file, named after the class;
		// on disconnect the cached list adapter reference is dropped.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.serviceReference.get();
			cacheServiceBound = true;
			
			cacheService.openFile("Radio192114_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			
			listAdapter = null;
		}
	};
	
	/**
	 * Each tick flips timeView between visible and invisible and then inverts blinkVisible, so
	 * successive ticks alternate and the time text blinks while playback is paused.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (timeView != null)
			{
				if (blinkVisible)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Runnable for updating progress bar.
	private Runnable progressUpdater = new Runnable() {
		// Reads the service position on each run and reposts itself after 1000 ms only while the
		// service reports isPlaying, so the chain ends by itself on pause or stop. A position of
		// -1 means none: the time shows 0:00 and -1 is passed to the seek bar unchanged. Without a
		// seek bar the repost goes through timeView instead.
		public final void run() {
			if (audioService != null)
			{
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					timeView.postDelayed(progressUpdater, 1000);
			}
			}
		}
	};
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// Action bar theme
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	// Activity type for analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	// Gets the Activity title for analytics.
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192114_activity_title);
	}
	
	@Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the ParentChecker kept in a static field, shared by every instance of this
		// class, with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activities come from the activity_000_classes string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the controls stub must be inflated before the buttons are looked up,
		// the RecyclerView and layout manager must exist before any playlist is shown, and saved
		// state is read before deciding how to obtain the playlist.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192114_activity_title);

		// If there are any music controls, inflate the right ones.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Stub place holder will be replaced by this stub's inflated view.
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of being given
			// a new one.
			stub.setInflatedId(View.NO_ID);
			// inflate() replaces the stub in the hierarchy; the stub is hidden only if nothing was
			// produced.
			if (stub.inflate() == null)
			{
				// Inflation did not work.
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when not cached; each gets this activity as listener so taps
		// arrive in onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets it skip relayout of itself
		// when the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolved once per instance; the index is later passed to StationInfo.getName for the
		// fallback share text.
		if (colorTheme == -1)
			colorTheme = StationInfo.getIndex(this);
		
		if (savedInstanceState != null)
		{
			// Restore state here.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spellings here must match those written in onSaveInstanceState, including
			// "LastBad7Html" and "GettingTrackInfo".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown again at once so the title survives rotation.
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingAutoPlay = false;
		
		// When the manager is not already loading or expanding this playlist, this screen decides
		// how to get it; otherwise it waits for the manager's broadcast.
		if (!Radio192114_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192114_track_types,
					R.array.Radio192114_track_files);
			
			if (playlistExpandable)
			{
				// needRefresh keeps the refresh action in the menu; the age passed is 0 or
				// DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
				needRefresh = true;
				// Load the saved playlist regardless of its age while track info is pending or shown.
				loadPlaylist((showingTrackInfo || pendingTrackInfoItem != null) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays.
				// On a fresh instance both playlist and audioService are still null here, so
				// getPlaylistMode yields SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192114/radio_playlist_687175_236164_192114";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192114_track_files,
						R.array.Radio192114_track_titles,
						R.array.Radio192114_track_descriptions,
						R.array.Radio192114_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.className = this.getClass().getName();
				playlist = resourceExpander.build();
				// We have the playlist.
				refreshPlaylistView();
			}
		}
		else
		{
			// The activity was recreated while the expandable playlist
			// was being loaded or expanded.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192114_track_types,
						R.array.Radio192114_track_files);
			// The spinner is deferred through progressWhenReady if the options menu has not been
			// created yet.
			if (Radio192114_PlaylistManager.isExpanding(this))
				showRefreshOption();
		}
		
		// Set the volume control stream type to STREAM_MUSIC.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Attach ad if ready.
		AdManager.attachBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		
		// The display can be null, in which case rotation keeps its initial -1.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		// -1 tells applyToolbarColor to take the text colour from the toolbar theme rather than
		// from a sampled title colour.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo, so saved state no longer
							// marks the dialog as open.
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
				
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the fetch and discards the pending
				// item; removeDialog drops the managed instance. Nothing happens if no task is
				// running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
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
			}
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The system settings screen returns no useful result code, so permission is re-checked
		// directly; if granted with a pending request, the chain continues to the storage
		// permission, otherwise the pending request is dropped.
		if (requestCode == Radio192114.MANAGE_WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					// User granted WRITE_SETTINGS, request pending ringtone.
					requestRingtonePermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		
		// super still receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null)
		switch (v.getId())
		{
			case R.id.prev:
			{
				if (isServicePlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Radio192114.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			}
			
			case R.id.play:
			{
				// The service is given this playlist and player type 3 before the play intent; the
				// TRACK_INDEX extra is the playlist's current index, or 0 when there is no
				// playlist.
				if (audioService != null)
				{
					// In case the service is in a different process after destroy/recreate.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, Radio192114.this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio192114.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Radio192114.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			
			case R.id.next:
			{
				if (isServicePlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Radio192114.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			}
			
			case R.id.indicator_shuffle:
			{
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
				// between the two.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
			
			case R.id.indicator_repeat:
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or a null mode counts as OFF, so the first tap then selects ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
				}
				break;
			}
		}
	}
	
	@Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    	// A swatch of -1 means none was sampled and the controls background is left unchanged; the
    	// title text colour is forwarded in any case.
    	if (swatchColor != -1)
    	{
    		toolbarSwatch = swatchColor;
    		LinearLayout audioControlsView = (LinearLayout) this.findViewById(R.id.music_controls);
			if (audioControlsView != null)
			{
				audioControlsView.setBackgroundColor(toolbarSwatch);
			}
			
    	}
    	applyToolbarColor(titleTextColor);
	}
	
	/**
	 * A defaultColor of -1 resolves the text colour from the toolbar theme; if no toolbar theme
	 * attribute is set, the previous override is kept. The accent derived through the theme goes
	 * into toolbarColorComputed, while play, pause, stop, title and time are tinted with the
	 * override.
	 */
	private void applyToolbarColor(int defaultColor)
	{
		if (defaultColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				toolbarColorOverride = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			toolbarColorOverride = defaultColor;
		
		toolbarColorComputed = toolbarColorOverride;
		
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			toolbarColorComputed = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColorOverride);
		
		ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(toolbarColorOverride);
		TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarColorOverride);
		ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		
		if (id != RecyclerView.NO_POSITION)
		{
			switch (menuItem.getGroupId())
			{
				case GROUPID_RINGTONE:
					// Ringtone, notification and alarm share one chain: with write-settings
					// access, go to the storage permission step; without it, ask for
					// write-settings first. Both paths store the request code and position in the
					// pending fields.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSIONS_RINGTONE_REQUEST, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSIONS_RINGTONE_REQUEST, id);
						}
					}
					break;
					
				case GROUPID_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSIONS_NOTIFICATION_REQUEST, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSIONS_NOTIFICATION_REQUEST, id);
						}
					}
					break;
					
				case GROUPID_ALARM:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSIONS_ALARM_REQUEST, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSIONS_ALARM_REQUEST, id);
						}
					}
					break;
					
				case GROUPID_SHARE:
				{
					// The share text comes from buildNowPlayingText; an empty result falls back to
					// the station name from StationInfo. A missing item or playlist shows an error
					// toast instead.
					if (shareMenuEnabled)
					{
						Intent share = null;
						if (playlist != null)
						{
							
							AudioItem item = playlist.getItem(id);
							if (item != null)
							{
								String text = buildNowPlayingText(item);
								if (text.length() == 0)
									text = getString(R.string.listening_to, StationInfo.getName(this, colorTheme));
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						
						if (share != null)
							startActivity(share);					
					}
				} break;

				// Only downloadable items that are not streams are queued; a bound cache service
				// is called directly, otherwise AudioCacheService is started with a DOWNLOAD
				// intent carrying the URI and AUTOPLAY true.
				case GROUPID_DOWNLOAD:
				{
					// Add something to the download queue.
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null && item.isDownloadable() && !item.kind.isStream())
						{
							if (cacheService != null)
								cacheService.requestDownload(item.uri, false, true);
							else
							{
								// Ask to download and start playing.
								Intent service = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
								service.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(service);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				
				case GROUPID_DOWNLOAD_NOPLAY:
				{
					// Add something to the download queue.
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						// Same as the download case, but the request asks not to start playing
						// afterwards.
						if (item != null && item.isDownloadable() && !item.kind.isStream())
						{
							if (cacheService != null)
								cacheService.requestDownload(item.uri, false, false);
							else
							{
								// Ask to download.
								Intent service = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
								service.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(service);
							}
						}
					}
					break;
				}
				
				case GROUPID_TRACK_INFO:
				{
					// Get extra track info and show it.
					if (playlist != null)
					{
						// The fetch is not started here; the item is stored and onPrepareDialog of
						// the progress dialog starts the task for it.
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							item.kind.isStream();
							// Show track info, and start the getting info task.
							pendingTrackInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
					
				case GROUPID_PLAY:
					// Start it playing. It should already be the current item.
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
					
				case GROUPID_MODE:
					// Start it playing. It should already be the current item.
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
					
				case GROUPID_PAUSE:
					// Pause the playback, if the track is current.
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the service holds a playlist matching this
						// one and the row index is playable, so another screen's playback is not
						// touched.
						boolean isCurrent = playlist.matches(audioService.getPlaylist())
								&& playlist.isPlayable(id);
						if (isCurrent)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null,
									Radio192114.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case GROUPID_STOP:
					// Stop the playback, if the track is current.
					if (audioService != null && playlist != null)
					{
						boolean isCurrent = playlist.matches(audioService.getPlaylist())
								&& playlist.isPlayable(id);
						if (isCurrent)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null,
									Radio192114.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case GROUPID_CLEAR_PROGRESS:
					// Clear the progress bar, if the track is current.
					if (audioService != null && playlist != null)
					{
						// For the service's current track playback is reset and the stored
						// progress zeroed; for other tracks only the stored progress is zeroed,
						// and only when the cache service is bound. The list is redrawn only if
						// something changed.
						boolean isCurrent = playlist.matches(audioService.getPlaylist())
								&& playlist.isPlayable(id);
						boolean modified = false;

						if (isCurrent)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();

							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(id), 0);
							modified = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(id), 0);
							modified = true;
						}
						
						if (modified)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				
				case GROUPID_DELETE_DOWNLOAD:
					// Cancel a queued download, and delete the downloaded file.
					if (playlist != null)
					{
						// Deleting goes straight to the bound cache service, or through a DELETE
						// intent to AudioCacheService when it is not bound.
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							if (cacheService != null)
								cacheService.deleteCachedFile(item.uri);
							else
							{
								Intent service = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
								startService(service);
							}
						}
					}
					break;
				
				case GROUPID_CANCEL_DOWNLOAD:
					// Cancel a queued download.
					if (playlist != null && cacheService != null)
					{
						// Cancelling needs the bound cache service; there is no intent fallback
						// here.
						AudioItem item = playlist.getItem(id);
						if (item != null)
							cacheService.cancelDownload(item.uri);
					}
					break;
					
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the pending item and service reference dropped, so a late
		// callback finds no task or item to act on.
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show or hide the share button.
		if (shareButtonEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshOption();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				
				if (text.length() == 0)
					text = getString(R.string.listening_to, StationInfo.getName(this, colorTheme));
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				handled = true;
			} break;
			
			case R.id.stop:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			} break;

			case R.id.refresh:
			{
				// The list position is saved before expanding so refreshPlaylistView can scroll
				// back to it afterwards.
				savePlaybackPosition();
				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
			} break;
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// The shuffle items leave handled false, so they are also passed to super after
				// the mode is set.
				handled = false;
			} break;
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			} break;
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			} break;
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			} break;
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			} break;
			
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			} break;
		}
		
		// Items this method did not handle go to super.
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save the list position, and the track and playback state.
		savePlaybackPosition();
		
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// Fields are filled only while showingTrackInfo is set and the dialog view has been
			// inflated.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Track title.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing or empty title is replaced by the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				
				// Artist.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Album.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// Year.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// Shoutcast.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				// Description.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the description text has been laid
						// out; the saved offset is applied only when there is a description.
						if (scrollView != null)
						{
							scrollView.post(new Runnable() { 
				        public void run() { 
				            scrollView.scrollTo(0, trackInfoScrollY); 
				        } 
			        });	
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			if (pendingTrackInfoItem != null)
			{
				// Streams use StreamInfoTask; other items read file tags through a local asset or
				// a remote task.
				if (pendingTrackInfoItem.kind.isStream())
				{
					// Fetch only if the stream's address differs from the last bad HTML response.
					if (isNewBadHtml(pendingTrackInfoItem.uri))
					{
						// Fetch track info for a live stream.
						final AudioItem item = pendingTrackInfoItem;
						pendingTrackInfoItem = item;
						
						// A null result becomes TrackResult.empty(), so showTrackInfo always gets
						// a value; on error only HTTP and no-status errors are remembered, and the
						// progress dialog is removed with a toast on the main thread.
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							
							@Override
							public final void onResult(TrackResult result) {
								if (result == null)
									result = TrackResult.empty();
								showTrackInfo(item, result);
							}

							@Override
							public final void onError(String s, int i) {
								switch(i) {
								case StreamInfoTask.ERROR_HTTP:
								case StreamInfoTask.ERROR_NO_STATUS:
									lastBadHtml = s;
									break;
								default:
									break;
								}
								// The fetch failed: dialog 3 is dismissed with a toast.
								if (handler != null)
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Radio192114.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
							}
							
						});
						// Stored so a cancel or onDestroy can stop it.
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
					else
					{
						// Show the blank version of the track info without fetching.
						showTrackInfo(pendingTrackInfoItem, TrackResult.empty());
					}
				}
				else
				{
					// Fetch track info for a single file item.
					final AudioItem item = pendingTrackInfoItem;
					pendingTrackInfoItem = item;
					
					// The listener replaces the progress dialog with the info dialog; with no tag
					// info, artist, album and year become empty strings, and the description comes
					// from the item itself.
					TrackInfoListener listener = new TrackInfoListener() {
						
						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTask = null;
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
							pendingTrackInfoItem = null;
							showDialog(DIALOG_TRACK_INFO);
						}
						
					};
					
					if (item.isLocalAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
					
						try {
							String assetPath = item.uri;
							// The asset path is prefixed with the playlist folder when that is
							// non-empty: folder "music" and URI "a.mp3" give "music/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								assetPath = playlist.folder + "/" + assetPath;
							// openFd throws IOException when the asset can't be opened as a
							// descriptor; the catch then shows the dialog with only the title and
							// description.
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							assetInfoTask.execute(assetFileDescriptor);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							if (handler != null)
			    				handler.post(new Runnable() {
			    					public final void run() {
			    						removeDialog(DIALOG_GETTING_TRACK_INFO);
			    						
			    						trackInfoTitle = item.title;
			    						trackInfoAlbum = "";
			    						trackInfoArtist = "";
			    						trackInfoYear = "";
			    						trackInfoShoutcast = "";
			    						
			    						if (item.description != null && item.description.length() > 0)
				    						trackInfoDescription = item.description;
			    						else
			    							trackInfoDescription = "";
			    						
			    						// Will show the correct values on the first invocation of
			    						// onPrepareDialog(). 
			    		      	trackInfoScrollY = 0;
			    		      	
			    		        showingTrackInfo = true;
			    		        showDialog(DIALOG_TRACK_INFO);
			    					}
			    				});
						}
					}
					else
					{
						// Items that are not local assets are read from their URI by
						// RemoteInfoTask.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item (for example after a cancel followed by recreation) the
				// progress dialog is removed on the next loop, after the current show completes.
				if (handler != null)
				{
    				handler.post(new Runnable() {
    					public final void run() {
    						removeDialog(DIALOG_GETTING_TRACK_INFO);
    					}
    				});
				}
			}
		}
	}

	/**
	 * Clears the task and pending item at once, then builds the fields on the thread that created
	 * the activity's Handler. A result other than TrackResult.empty() appends the song title after
	 * a blank line, e.g. "Radio A", two separators, "Song B", and fills the status, listener,
	 * peak, max and bitrate lines.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult trackResult)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null)
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String lineSeparator = System.getProperty("line.separator");
					if (trackResult != null && trackResult != TrackResult.empty())
					{
						if (trackResult.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + trackResult.getSongTitle();
						}
						else
							trackInfoTitle = item.title;
						
						trackInfoShoutcast = (trackResult.status != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, trackResult.bitrate);
						
					}
					else
					{
						// This radio station returns no track status info.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					
					// Will show the correct values on the first invocation of
					// onPrepareDialog(). 
	      	trackInfoScrollY = 0;
	      	
	        showingTrackInfo = true;
	        showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
		});
	}
		
	/**
	 * Returns false for a null URI; with no error recorded yet, any non-null URI returns true and
	 * is fetched.
	 */
	private boolean isNewBadHtml(String html)
	{
		// True if the address differs from the last bad HTML response.
		boolean isBadHtml = (html != null && !html.equals(lastBadHtml));
		
		return isBadHtml;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
	      case PERMISSIONS_RINGTONE_REQUEST:
	      {
	          // If request is cancelled, the result arrays are empty.
	          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	              // Permission granted, proceed.
	              setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
	          }
	          break;
	      }
	      
	      case PERMISSIONS_NOTIFICATION_REQUEST:
	      {
	          // If request is cancelled, the result arrays are empty.
	          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	              // Permission granted, proceed.
	              setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
	          }
	          break;
	      }
	      
	      case PERMISSIONS_ALARM_REQUEST:
	      {
	          // If request is cancelled, the result arrays are empty.
	          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	              // Permission granted, proceed.
	              setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
	          }
	          break;
	      }
	      
	      default:
	      	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	      break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
    if (playlistExpandable)
    {
    	AdManager.resume();

    	// Playlist expandable, check the refresh status.
    	PlaylistStatus status = Radio192114_PlaylistManager.getStatus(this);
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
	protected void onStart() {
		super.onStart();

		// Read global preferences shared with Preferences activity.
		audioSource = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio service.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;

			Intent service = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Syncs the controls right away; the sync does nothing until a service reference is held.
		updatePlaybackUi();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// Save state here.
		if (pendingTrackInfoItem != null)
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		
		state.putString("LastBad7Html", lastBadHtml);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY(); 
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Radio192114_PlaylistManager.isSavingOrExpanding(this))
	    {
	      savePlaylist();
	    }
		}
		
		if (cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		
		// Audio player connection.
		if (serviceBound)
		{
			unbindService(audioConnection);

			serviceBound = false;
			serviceStarted = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}
		if (timeView != null)
		{
			timeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		
		// Drop the cached views; they are looked up again when needed.
		titleView = null;
		seekBar = null;
		
		hideRefreshOption();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	// Shows a short toast message.
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Create the toast if it hasn't been yet.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	// Shows the refresh progress, or defers it until the menu item exists.
	private void showRefreshOption()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void hideRefreshOption()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressWhenReady = false;
	}

	private String ringtoneTypeLabel(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType); 
		}
	}
	
	/**
	 * position is a playlist index. External storage must be mounted, and live streams are refused.
	 */
	private void setAsRingtoneOrSound(final int position, final int ringtoneType)
	{
		// Checks run in order: storage mounted, playlist present, index valid and item found, item
		// not a stream, and a phone radio for the ringtone type; only then is SetRingtoneService
		// started with the item, the playlist folder and the type, and its answer arrives as a
		// SetRingtoneReceiver broadcast.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Start the ringtone service if the checks are OK.
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				
				if (item != null)
				{
					if (item.kind.isStream())
					{
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG);
						toast.show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item); 
						service.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder); 
						service.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(service);
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void savePlaylist()
	{
		// Ask the playlist manager to save the playlist.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.action.SAVE", null, this,
				Radio192114_PlaylistManager.class);

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192114_playlist.json");
		Radio192114_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);		
	}

	// Called when an item in the list is clicked.
	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions are ignored.
		int id = position;
		
		if (id >= 0)
		{
			playTrack(id);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		
		if (item != null && audioService != null)
		{
			// Play the selected track.
			
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
				
				{
					// Start the service.
					startService(intent);
				}

				titleView = null;
				
				if (!serviceBound)
				{
					// Bind the service.
					serviceStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					{
					// The service is already bound, so just sync the controls.
					updatePlaybackUi();
				}
			}
		}
	}
	
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	// Sets the new shuffle mode, updating the playlists and global preferences.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	// Sets the new repeat mode, updating the audio service and global preferences.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void loadPlaylist(long timeoutMillis)
	{
		// Ask the playlist manager to load the saved playlist.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.action.LOAD", null, this,
				Radio192114_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192114_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);

		startService(intent);
	}

	// Builds the share text for an item.
	private String buildNowPlayingText(AudioItem item)
	{
		String text;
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
				
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}
				
				if (item.showsUri())
				{
					if (text.length() > 0)
						text = text + " ";
					text = text + item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					text = item.uri;
				else
					text = "";
			}
		}
		else
			text = "";
		
		return getString(R.string.listening_to, text);
	}

	// Carries the service's current track and playback state over to the new playlist,
	// then hands the new playlist to the service.
	private void restorePlaybackPosition(Playlist newPlaylist)
	{
		// Callers assign the playlist field to newPlaylist first, so the identity test compares
		// the service playlist with the new one. A different but matching service playlist gives
		// its current track: its own index if that entry is the service's current item, else a
		// search by item and then by URI; the index is applied only if valid.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					
					// Play the track that is current in the service, if it is found in this playlist.
					int cacheIndex = servicePlaylist.getCurrentIndex();
					if (cacheIndex == RecyclerView.NO_POSITION
							|| !AudioItem.sameTrack(servicePlaylist.getItem(cacheIndex),
									audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						cacheIndex =(audioItem != null) ?
								newPlaylist.indexOf(audioItem) : RecyclerView.NO_POSITION; 
						if (cacheIndex == RecyclerView.NO_POSITION && audioItem != null)
							cacheIndex = newPlaylist.indexOfUri(audioItem.uri); 
					}
					if (newPlaylist.isValidIndex(cacheIndex))
					{
						newPlaylist.setCurrentIndex(cacheIndex);
					}
				}
				
				// The service's playback state is copied so the rows show the right state; a
				// service without a playlist just receives the new one.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds a playlist matching this screen's. A
	 * missing or unknown STATE extra makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isServicePlaying())
			{
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
					String playbackState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
	
					switch (AudioService.PlaybackState.valueOf(playbackState))
					{
						// Preparing shows the new title and the pause button, stops the blink, and
						// resets the seek bar and time to zero.
						case Preparing:
						{
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
	
							updateControlButtons(true);
							if (progressBlinker != null && timeView != null)
							{
								progressBlinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							break;
						}
	
						case Playing:
						{
							updatePlaybackUi();

							updateControlButtons(true);
							if (progressBlinker != null && timeView != null)
							{
								progressBlinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						
						// Paused shows the play button and starts the blink; Playing and Stopped
						// stop it and leave the time visible.
						case Paused:
						{
							updateControlButtons(false);
							if (progressBlinker != null)
								progressBlinker.start();
							break;
						}
	
						case Stopped:
						{
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							updateControlButtons(false);
							if (progressBlinker != null && timeView != null)
							{
								progressBlinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							// A real title is blanked on stop; an absent or no_track title is left
							// as it is.
							if (statusText == null || statusText.equals(getString(R.string.no_track)))
							{
							}
							else
								setTrackTitle("");
							break;
						}
						
						default:
							break;
					}

					// Redrawn so each row's playback indicator follows the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing position extra is read as 0.
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String newTrackTitle = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; while the service is stopped, a real
					// title already shown is replaced by an empty one.
					if (newTrackTitle == null || newTrackTitle.length() == 0)
						newTrackTitle = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
						{
						}
						else
							newTrackTitle = "";
					}
					setTrackTitle(newTrackTitle);
				}
				else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Acts only when the service holds this playlist. The title is written only while titleView is
	 * not cached, so it is refreshed after onStop or playTrack clear it. removeCallbacks before
	 * postDelayed keeps a single 1000 ms updater chain.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isServicePlaying()) {
			if (audioService.hasTrack()) {
				// Title.
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// Timer.
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				// Handler.
				if (audioService.isPlaying() && timeView != null)
				{
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");

			updateControlButtons(audioService.isPlaying());
		}
	}

	private boolean isServicePlaying() {
		// True when the service's playlist matches this one, whether or not audio is actually
		// playing.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	// True when the device has a phone radio, or when that can't be checked.
	private boolean hasTelephony()
	{
		TelephonyManager telephone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephone == null || telephone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private void requestWriteSettingsPermission(int requestCode, final int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
		  	public void onClick(DialogInterface dialog, int which) {
		  	  switch (which) {
		  	  	case DialogInterface.BUTTON_POSITIVE:
		  	  	{
		  	  		// Go to settings.
		  	  		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		  	  		intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
		  	  		startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
		  	  		break;
		  	  	}
		  	    
		  	    case DialogInterface.BUTTON_NEGATIVE:
		  	    default:
		  	    	// Ignore the permission request.
			  		  pendingRequestCode = -1;
			  		  pendingPosition = -1;
		  	    	break;
		  	  }
		  	}
			},
			new DialogInterface.OnCancelListener() {
				@Override
          public void onCancel(DialogInterface dialog) {
		  		 // Ignore the permission request.
			  		  pendingRequestCode = -1;
			  		  pendingPosition = -1;
          }
      });
		
	}
	
	private void requestRingtonePermission(final int requestCode, final int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	      != PackageManager.PERMISSION_GRANTED)
		{
	      // Should we show an explanation?
	      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	              Manifest.permission.WRITE_EXTERNAL_STORAGE))
	      {
	          // Show an explanation to the user; after that, request the permission.
	    		showPermissionDialog(
	    				getString(R.string.file_save_permission_request),
	    				new DialogInterface.OnClickListener() {
	    		  	public void onClick(DialogInterface dialog, int which) {
	    		  	  switch (which) {
	    		  	    case DialogInterface.BUTTON_POSITIVE:
	    		  	    	// Request the permission.
	                  ActivityCompat.requestPermissions(Radio192114.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
	    		  	    	break;

	    		  	    case DialogInterface.BUTTON_NEGATIVE:
	    		  	    default:
	    		  	    	// Ignore the permission request.
		    		  		  pendingRequestCode = -1;
		    		  		  pendingPosition = -1;
	    		  	    	break;
	    		  	  }
	    		  	}
	    			},
	    			new DialogInterface.OnCancelListener() {
	    				@Override
	              public void onCancel(DialogInterface dialog) {
	    		  		 // Ignore the permission request.
		    		  		pendingRequestCode = -1;
		    		  		pendingPosition = -1;
	              }
            });
	      }
	      else
	      {
	          // No explanation needed, we can request the permission.
	          ActivityCompat.requestPermissions(this,
	                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                  requestCode);
	      }
    }
    else
    {
      // Permission has already been granted.
    	switch (requestCode)
    	{
    		case PERMISSIONS_RINGTONE_REQUEST:
    			setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case PERMISSIONS_NOTIFICATION_REQUEST:
    			setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case PERMISSIONS_ALARM_REQUEST:
    			setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
    			break;
    	}
	    pendingRequestCode = -1;
	    pendingPosition = -1;
    }
	}
	
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192114_PlaylistManager.class);
		
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio192114/radio_playlist_687175_236164_192114";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.className = this.getClass().getName();
    Radio192114_PlaylistManager.setCurrentPlaylist(expander.build());
    
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192114_track_files);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192114_track_titles);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192114_track_descriptions);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192114_track_types);

		// The expand request carries no maximum age.
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
    		"Radio192114_playlist.json");
    
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshOption();
	}
	
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio192114));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
		    	adapter.setPlaylist(playlist);
			}

			// Apply the saved scroll position to the view.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
		
			if (pendingAutoPlay && playlist != null && audioService != null)
			{
				// Start autoplay if the activity was just created.
				boolean isSameService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameService))
				{
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	
	// Saves the list position, and the playlist's state, to preference storage.
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Shows or hides the play and pause Image Buttons.
	private void updateControlButtons(boolean playing)
	{
		// Playing is forced to false unless the service holds this playlist; then the play button
		// shows and pause hides, otherwise the reverse. The stop button is left unchanged.
		playing = playing && isServicePlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view is missing, so onSaveInstanceState still keeps
		// the title.
		statusText = text;
    if (titleView == null)
    	titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
    	titleView.setText(text);
	}
	
	private void setTimeText(String text)
	{
		// The time view is cached once found; a missing view makes the call do nothing.
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(text);
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// WRITE_EXTERNAL_STORAGE or WRITE_SETTINGS permission request.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Handles the manager's replies; the new playlist is read from its static getCurrentPlaylist
	 * rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Was the playlist for the audio service loaded?
				boolean isSameService = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				repeatMode = Playlist.RepeatMode.OFF;
				// Read before the field changes, so the previous playlist's shuffle mode carries
				// over, while repeat is reset to OFF.
				shuffleMode = getPlaylistMode();
			
				Playlist loadedPlaylist = Radio192114_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Attempt to restore the playback position from the service.
					restorePlaybackPosition(playlist);
					
					// Update the view, then save the playlist.
					refreshPlaylistView();
					
					// A loaded playlist is saved again at once; expanded ones are saved by the
					// manager because the expand request asks for that.
					savePlaylist();
					
					if (isSameService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();

					// A paused service restarts the blink, as in onServiceConnected.
					if (audioService != null && isServicePlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
				            if (progressBlinker != null)
				                progressBlinker.start();
				        }
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, so expand it.
				refreshPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Was the playlist for the audio service loaded?
				boolean isSameService = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				
				Playlist expandedPlaylist = Radio192114_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Attempt to restore the playback position from the service.
					restorePlaybackPosition(playlist);
					
					// Update the view.
					refreshPlaylistView();
					
					if (isSameService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
	      // The progress spinner.
	      hideRefreshOption();
			}
			else if ("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws on a status string that names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshOption();
							break;
						}
							
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				
				// See the list of current context menu item group IDs defined above.
				menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(GROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(GROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	static private String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Compares cache entries against the playlist and the service in the background and returns
	 * whether any entry changed; onPostExecute redraws the list only when something changed and
	 * the task was not cancelled. The loops test isCancelled for every item, so cancel(true) in
	 * onStop stops them between items.
	 */
	final class CacheCheckTask extends AsyncTask {
		Radio192114 owner;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			Boolean result = new Boolean(false);
			
			if (owner.playlist != null && owner.cacheService != null)
			{
				boolean keepCache = CacheSettings.isCacheEnabled(); 
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (owner.audioService != null)
				{
					boolean sameService = owner.playlist.matches(owner.audioService.getPlaylist());

					// Without a matching service the current item is AudioItem.empty(); sameTrack
					// is only acted on together with sameService anyway.
					AudioItem currentItem = sameService ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					boolean modified = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistItem = owner.playlist.getItem(i);
						
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean sameTrack = playlistItem.isSameAs(currentItem);
							if (owner.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								
								if (cacheItem.downloaded)
								{
									// With caching turned off exists is false, so every downloaded
									// entry is marked as not downloaded.
									boolean exists = keepCache
											&& (owner.cacheService != null &&
											uri != null && uri.length() > 0
											&& new File(owner.cacheService.getPath(uri)).exists());
									if (!exists)
									{
										// The cached file is gone, so the item is no longer downloaded.
										owner.cacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are requested again only with auto-download on,
								// and only for downloadable non-stream items.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Requeue the download.
									if (playlistItem.isDownloadable() && !playlistItem.kind.isStream())
									{
										owner.cacheService.requestDownload(playlistItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!sameService || !sameTrack))
								{
									// The item is marked as playing but isn't the service's current track.
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its status
							// unchanged.
							if (sameService && sameTrack)
							{
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
					
					result = new Boolean(modified);
				}
				else
				{
					// With no service, only the downloaded flags are checked.
					int size = owner.playlist.size();
					boolean modified = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem playlistItem = owner.playlist.getItem(i);
						
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							if (owner.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								
								if (cacheItem.downloaded)
								{
									boolean exists = keepCache
											&& (owner.cacheService != null &&
											uri != null && uri.length() > 0
												&& new File(owner.cacheService.getPath(uri)).exists());
									if (!exists)
									{
										owner.cacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
							}
						}
					}

					result = new Boolean(modified);
				}
			}
			
			return result;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast holds.
			boolean modified = ((Boolean)result).booleanValue();
			
			if (!isCancelled() && modified)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}; // class CacheCheckTask

}
