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

public class Radio192200
						extends AndromoActivity
						implements
						View.OnClickListener,
						PlaylistAdapter.TrackClickListener,
						PlaylistAdapter.TrackContextMenuListener {
	// ------------------------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------------------------

	// Request codes for our startActivityForResult() calls
	private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

	// ------------------------------------------------------------------------------------------
	// Static variables
	// ------------------------------------------------------------------------------------------

	// A checker to determine whether we can show a parent option in our menu or not
	private static ParentChecker parentChecker = new ParentChecker();

	private static boolean enabled = true;

	// ------------------------------------------------------------------------------------------
	// Instance variables
	// ------------------------------------------------------------------------------------------

	// The station ID for this activity
	int stationId = -1;            // ID of the radio station we're playing
	String statusText;            // Text that appears in the status area, which might differ from the track title

	// Toolbar and control color info
	private int textColor = -536870913;    // what text color to use in our view; set by the toolbar color
	private int accentColor = -536870913;    // what accent color to use in our view; set by the toolbar color
	private int toolbarColor;

	// Audio service parameters
	private PlayerMode playerType = PlayerMode.STREAM;        // which kind of player to use
	private AudioService audioService;            // the Service doing background audio
	private boolean serviceBound = false;        // true if our service is bound
	private boolean serviceBinding = false;        // true if we're requesting service binding

	// AudioCacheService parameters
	private boolean cacheBound;            // true if our Service is bound
	private AudioCacheService audioCacheService;            // AudioCacheService instance we're bound to
	private CacheStatusTask cacheStatusTask;    // an async task to check the cache status of the playlist items
	private CacheListener playerControls;

	// Track info task and view for showing it
	private View trackInfoView;        // the view for the track info dialog
	int trackInfoScrollY;    // the scroll Y position for the track info dialog
	String trackInfoTitle;    // the title displayed in the track info dialog
	String trackInfoAlbum;    // the album string displayed in the track info dialog
	String trackInfoArtist;    // the artist string displayed in the track info dialog
	String trackInfoYear;    // the year string displayed in the track info dialog
	String trackInfoShoutcast;    // the Shoutcast string displayed in the track info dialog
	String trackInfoDescription;    // the description displayed in the track info dialog
	AudioItem trackInfoItem;    // the AudioItem whose info is being fetched
	TrackInfoTask trackInfoTask;        // the async task for getting track info
	volatile String lastBadHtml;    // the last URL whose track info page could not be used

	// Set while the track info dialog is being shown
	boolean showingTrackInfo;

	// The playlist gets persisted across Activity instances via the PlaylistManager service.
	private Playlist playlist;                // our playlist, made up of AudioItems
	private boolean playlistExpandable;        // true if the playlist can be expanded from its array resources
	private boolean autoPlayPending;    // whether to auto-play when the playlist is loaded/refreshed

	// Set in onRetainCustomNonConfigurationInstance() and cleared in onPause()
	private boolean retainingInstance;

	protected RecyclerView playlistView;    // the RecyclerView that shows the playlist
	protected LinearLayoutManager layoutManager;    // the layout manager for the RecyclerView

	// Action buttons
	private MenuItem refreshMenuItem;    // the menu item for the refresh button
	private boolean progressWhenReady;            // whether we need to start the refresh progress as soon as the menu item is created
	private boolean refreshNeeded;                // true if we have a refresh button; we need this even if the button itself is null
	private boolean shareInActionBar = true;
	private boolean shareMenuEnabled = true;
	private boolean alarmMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean ringtoneMenuEnabled = false;

	// Toast for displaying messages
	private Toast toast = null;

	// Pending ringtone set info, set when we need to request a required permission before setting the ringtone
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	// Show/hide blink timer for current time display
	private boolean timeVisible = false;
	/**
	 * Each tick applies the visibility chosen on the previous tick and then flips the flag, so the
	 * time display alternates between visible and invisible on every run.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Views we need to update from time to time
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	// Handler for posting work to the UI thread
	private final Handler handler = new Handler();

	// The display rotation when the activity was created
	private int lastRotation = -1;

	// Receivers for broadcasts from the audio service, the ringtone service and the playlist manager
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Activity overrides

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192200_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// We come back here from the system screen that grants permission to write settings.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SYSTEM_SETTINGS: {
				// We don't know what the user chose here, so the best we can do is to check our state now
				if (canWriteSettings()) {
					// Both pending values must still be set. They are reset to -1 whenever a
					// dialog is declined or cancelled, so -1 here means nothing is waiting to be
					// set.
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
						requestStorageThenSet(pendingRequestCode, pendingItemIndex);
				} else {
					// Settings permission is still missing, so drop the pending request rather
					// than leave it to fire on a later, unrelated result.
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// If a button is touched, we'll get an onClick() call.
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Set up the Intent
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Set up the Intent
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
																					  this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Set up the Intent
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
																					  this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
																					  this, audioService.getClass());
					startService(intent);
				} else {
					// If no player is up yet, just change the display
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
																					  this, audioService.getClass());
					startService(intent);
				} else {
					// If no player is up yet, just change the display
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode order = getPlaybackOrder();
				if (order == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	// Handle the context menu selection for a track
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;

		int position = item.getItemId();
		// The item id is the playlist index given to menu.add() in onCreateTrackContextMenu(). The
		// group id selects the action.
		if (position != -1) {
			switch (item.getGroupId()) {
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
				case 1: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings())
							requestStorageThenSet(1, position);
						else
							requestWriteSettingsThenSet(1, position);
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							requestStorageThenSet(2, position);
						else
							requestWriteSettingsThenSet(2, position);
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							requestStorageThenSet(3, position);
						else
							requestWriteSettingsThenSet(3, position);
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						// Share
						Intent intent = null;

						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								String text = describeTrack(item2);
								if (text.length() == 0)
									text = getString(R.string.listening_to, StationInfo.getName(this, stationId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;
				}
				case 6: {
					// Get track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							item2.kind.isStream();
							trackInfoItem = item2;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					// Play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						// Live streams and items that cannot be cached are not sent to the cache.
						if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
							if (audioCacheService != null)
								audioCacheService.requestDownload(item2.uri, false, true);
							else {
								// Without a bound cache service, the request goes to
								// AudioCacheService by intent, and the service is started if
								// needed.
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					// Download the file
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
							if (audioCacheService != null)
								audioCacheService.requestDownload(item2.uri, false, false);
							else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
							audioCacheService.cancelDownload(item2.uri);
					}
					break;
				}
				case 14: {
					// Play selected track
					playTrack(position);

					analyticsEventName();
					getActivityTitleForAnalytics();

					break;
				}
				case 15: {
					// Play at selected track start
					playTrack(position);

					analyticsEventName();
					getActivityTitleForAnalytics();

					break;
				}
				case 16: {
					// Pause
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					// Move to the start
					if (audioService != null && playlist != null) {
						boolean needNotify = false;
						// The row being rewound is the playing one, so the player is rewound and
						// its cached progress reset. For any other row, only the cached progress
						// is reset, and that needs the cache service.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							needNotify = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							needNotify = true;
						}
						if (needNotify) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: {
					// Delete the file
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(item2.uri);
							else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					break;
				}
			}
		} else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192200_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the ids from their own layout and
			// the stub's id is not applied to them.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Get the button views and set a listener for each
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

		// Set up our playlist user interface by getting the view and creating an adapter for it
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		// We also want a LayoutManager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Get the station ID if we don't already have it
		if (stationId == -1)
			stationId = StationInfo.getIndex(this);

		// Restore our saved state
		boolean gettingTrackTitle = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackTitle = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Calling this restores the title text and also stores it in statusText again.
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// We don't automatically start playing
		autoPlayPending = false;

		// If the PlaylistManager is currently loading the playlist, just wait for the result; otherwise load or build it now.
		if (Radio192200_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only a fresh start works out expandability here. After a restore, the values saved
			// in onSaveInstanceState() are kept.
			if (savedInstanceState == null)
				playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Radio192200_track_types, R.array.Radio192200_track_files);

			// While expanding, the refresh spinner is shown now. It is hidden when
			// PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
			if (Radio192200_PlaylistManager.isExpanding(this)) {
				// We'll get a PlaylistExpanded message for this
				showRefreshProgress();
			}
		}
		// If we're not loading the playlist, load it now or build it as appropriate
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192200_track_types, R.array.Radio192200_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// Get the playlist from the PlaylistManager. If we are looking at track info, don't let it be too old.
				loadPlaylist(showingTrackInfo || gettingTrackTitle ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// This key must match the one in expandPlaylist(), so that both builds are
				// recognised as the same playlist.
				builder.path = "Radio192200/radio_playlist_687175_236164_192200";
				Playlist.PlaylistExpander filledBuilder = builder
						.withResources(this, R.array.Radio192200_track_files,
								R.array.Radio192200_track_titles,
								R.array.Radio192200_track_descriptions,
								R.array.Radio192200_track_types);
				filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				filledBuilder.shuffleMode = getPlaybackOrder();
				filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
				filledBuilder.className = getClass().getName();
				playlist = filledBuilder.build();

				// We'll have to update our data source for the list
				updatePlaylistAdapter();
			}
		}

		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember our current orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Passing -1 makes the controls use the toolbar theme's text color until
		// onToolbarSwatchReady() delivers a swatch.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// Track info dialog
				// NOTE: We add the info in onPrepareDialog().
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both the button and cancelling clear the flag, so a rotation
								// afterwards does not show the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3: {
				// Getting track info dialog
				ProgressDialog downloadDialog = new ProgressDialog(this);
				dialog = downloadDialog;
				downloadDialog.setMessage(getString(R.string.getting_track_info));
				downloadDialog.setIndeterminate(true);
				downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// The dialog is removed only while a task exists. Cancelling after the
						// result has arrived does nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the app menu (which inflates the action menu items)
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// If we need to position the share option in the action bar, then find the item
		// and show it at the front.
		if (shareInActionBar) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Get the refresh menu item. If the progress should be displayed, start it now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// This completes a showRefreshProgress() call made before the menu existed, or one
			// restored from the saved state.
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel any pending track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	// Handle the options menu and action bar items.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Return true if we've handled the item; false if we didn't handle it
		boolean handled = true;

		// Get the item's ID and handle it appropriately
		int itemId = item.getItemId();
		if (itemId == R.id.share) {
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				// The "no track" placeholder is never shared as if it were a title.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, trackTitle);
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.showsUri()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, StationInfo.getName(this, stationId));

			// Create and send an intent to share the text
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
		} else if (itemId == R.id.stop) {
			// Set up the Intent
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
																				  this, audioService.getClass());
				startService(intent);
			}
		} else if (itemId == R.id.refresh) {
			// Remember the list index and position
			savePlaylistState();

			// Refresh the playlist
			expandPlaylist();

			analyticsEventName();
			getActivityTitleForAnalytics();

		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else
			handled = false;

		// Items marked unhandled, including the shuffle changes, are also passed to the
		// superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save our list view state and clear the retaining instance flag
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Set the track view info appropriately
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null)
						descHeading.setVisibility(View.VISIBLE);
					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a post, after layout, because
						// scrolling before the text is measured would have no effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null)
						descHeading.setVisibility(View.GONE);
					if (descLine != null)
						descLine.setVisibility(View.GONE);
					if (descText != null)
						descText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Start getting the info for the AudioItem
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					// Display info for a Shoutcast/Icecast stream
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								showTrackInfo(item, result);
							}

							// Only codes -3 and -1 keep the page as the last bad HTML. Every
							// failure closes the progress dialog with a toast.
							@Override
							public void onError(String html, int errorCode) {
								switch (errorCode) {
								case StreamInfoTask.ERROR_HTTP:
								case StreamInfoTask.ERROR_NO_STATUS:
									lastBadHtml = html;
									break;
								}
								if (handler != null)
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											Toast.makeText(Radio192200.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					trackInfoItem = item;
					// We're playing music from an asset file or the Web
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Closes dialog 3 before dialog 2 with the track info is shown.
							removeDialog(3);
							trackInfoTask = null;
							trackInfoTitle = item.title;
							// Without info the artist, album and year are blanked so values from
							// an earlier track do not show.
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoItem = null;
							showDialog(2);
						}
					};
					if (item.isLocalAsset()) {
						// Get the info for the asset file from the AssetManager
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						// Try to open the file and then do the task
						try {
							// Build the full pathname of the file
							String path = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" with uri "a.mp3" opens "music/a.mp3", and an empty folder
							// uses the uri alone.
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							AssetFileDescriptor assetInfo = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{assetInfo});
						} catch (IOException ioe) {
							// When the asset cannot be opened, the progress dialog removal and the
							// toast are posted so that they run after the dialog has been
							// prepared.
							ioe.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.cant_get_track_info));
									}
								});
						}
					} else {
						// Get the info for the Web file
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null)
					handler.post(new Runnable() {
						public void run() {
							showToast(getString(R.string.cant_get_track_info));
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// Request code 3 (alarm) is mapped to type 4 here because
				// RingtoneManager.TYPE_ALARM is 4. Codes 1 and 2 already equal TYPE_RINGTONE (1)
				// and TYPE_NOTIFICATION (2), so they pass straight through.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending ringtone request is cleared after every permission result: granted, denied,
		// or for another request code. Any later grant therefore needs a fresh request.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist can be expanded, bring it up to date now.
		if (playlistExpandable) {
			AdManager.noteActivityRestart();

			// The results will come back via PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, or PLAYLIST_EXPANDED.
			PlaylistStatus status = Radio192200_PlaylistManager.getStatus(this);
			// EXPANDED status rebuilds the list from resources and SAVED reloads the file. Any
			// other status leaves the playlist as it is.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				// A saved playlist up to 86400000 ms (24 hours) old is reused. Older ones are
				// handled by the PlaylistManager according to this age limit.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Everything's done in onCreate()
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Flag that our instance is being retained across a configuration change
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// If we're getting track info for display, save the item so we can restart the task.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		// Key "LastBad7Html" must match the one read in onCreate().
		outState.putString("LastBad7Html", lastBadHtml);

		// Save track info in case we're displaying it
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read only while the dialog is showing. Otherwise the last
				// stored value is saved.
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

		// Save information about the action items so we can properly display them when we're restored
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		// If the playlist is expandable, record that for next time
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text in case we get orientation shift
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// See what kind of player we should use
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the service that runs the audio
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Filter for audio status broadcasts
		if (audioServiceReceiver == null) {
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

		// Filter for ringtone broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Filter for playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the play list if needed
		if (playlistExpandable)
			if (!Radio192200_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}

		// Terminate the caching status task
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind from the service that runs the audio
		if (serviceBound) {
			unbindService(audioServiceConnection);

			// Both flags are reset so that the next onStart() binds again.
			serviceBound = false;
			serviceBinding = false;
		}

		// No more audio status broadcasts
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// No more ringtone broadcasts
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// No more playlist manager broadcasts
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(positionUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(positionUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// These view references are dropped so they are looked up again after the next start. The
		// null title view also lets updatePlaybackUi() rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressWhenReady, so a refresh still running is not shown as in progress
		// when the activity comes back.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// If a swatch was not found, the background color is -1 and we leave the controls' background alone.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Methods required by some interfaces

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onTrackSelected(int itemId) {
		if (itemId >= 0) {
			// Play the selected track
			playTrack(itemId);

			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	// For any track, we can do overflow options such as Get Info.
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
		// Invalid indexes get no context menu entries at all.
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// The group numbers used here (1, 2, 3, 4, 6) must match the cases in
				// onContextItemSelected().
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is only offered when hasTelephony() is true. setRingtone() checks
			// the same condition again for TYPE_RINGTONE.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
		}
	}

	// Methods required by implementation

	// Creates a useful text description of an AudioItem.
	// The argument can be null.
	private String describeTrack(AudioItem item) {
		String desc;
		if (item != null) {
			desc = item.title;
			if (desc != null && desc.length() > 0) {
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					// For example, title "Song" with artist "A" and year "1999" but no album gives
					// "Song (A, 1999)". If there is no title, only the URI is used.
					desc += " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasYear)
							desc += ", " + year;
					} else if (hasAlbum) {
						desc += album;
						if (hasYear)
							desc += ", " + year;
					} else if (hasYear)
						desc += year;
					desc += ")";
				}

				// Add the link if the item has one to share
				if (item.showsUri()) {
					if (desc.length() > 0)
						desc += " ";
					desc += item.uri;
				}
			} else {
				// No title, so fall back to the URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					desc = item.uri;
				else
					desc = "";
			}
		} else
			desc = "";

		// The description is always wrapped in the listening_to format, even when it is empty.
		return getString(R.string.listening_to, desc);
	}

	// Sets the ringtone once the permission to write to external storage is available, asking for it first if needed.
	// requestCode is 1 (ringtone), 2 (notification) or 3 (alarm). itemIndex is the index of the item in the playlist.
	private void requestStorageThenSet(int requestCode, final int itemIndex) {
		// This copy is used only for the direct permission request. The rationale dialog path
		// reads pendingRequestCode when its button is pressed instead.
		final int savedRequestCode = requestCode;

		// Stash the ringtone data before calling this
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Check to see if we have permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; if they agree, request the permission again.
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {
									  public void onClick(DialogInterface dialog, int whichButton) {
										  switch (whichButton) {
											  case DialogInterface.BUTTON_POSITIVE: {
												  // We need to request again.
												  ActivityCompat.requestPermissions(Radio192200.this,
																					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																					pendingRequestCode);
												  break;
											  }
											  case DialogInterface.BUTTON_NEGATIVE:
											  default: {
												  pendingRequestCode = -1;
												  pendingItemIndex = -1;
												  break;
											  }
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener() {
									  public void onCancel(DialogInterface dialog) {
										  // No permission yet, so reset
										  pendingRequestCode = -1;
										  pendingItemIndex = -1;
									  }
								  });
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, savedRequestCode);
			}
		} else {
			// We have the permission, so just do the set operation
			switch (requestCode) {
				case 1: {
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	// Asks the user to let us modify system settings; the ringtone is set in onActivityResult() when we come back.
	private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
		// Stash the ringtone data before asking
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int whichButton) {
								  switch (whichButton) {
									  case DialogInterface.BUTTON_POSITIVE: {
										  // Open the system screen for this app's write settings permission
										  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
										  // The settings screen is opened for this package only.
										  // The result comes back under
										  // REQUEST_WRITE_SYSTEM_SETTINGS.
										  intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
										  startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
										  break;
									  }
									  case DialogInterface.BUTTON_NEGATIVE:
									  default: {
										  pendingRequestCode = -1;
										  pendingItemIndex = -1;
										  break;
									  }
								  }
							  }
						  },
						  new DialogInterface.OnCancelListener() {
							  public void onCancel(DialogInterface dialog) {
								  // No permission yet, so reset
								  pendingRequestCode = -1;
								  pendingItemIndex = -1;
							  }
						  });
	}

	// Ask the PlaylistManager to load the playlist.
	private void loadPlaylist(long refreshTime) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.action.LOAD", null, this, Radio192200_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192200_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshTime);
		startService(intent);
	}

	// Displays track info in the track info dialog.
	// We are passed the AudioItem whose info is being displayed and the stream info, if any.
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		// The dialog work is posted to the UI thread because we may be called from a background task.
		trackInfoTask = null;
		// Cleared immediately, before the posted work runs. A later cancel of the progress dialog
		// therefore finds no task to cancel.
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// Get rid of the progress dialog
					removeDialog(3);

					// NOTE: The dialog contents are set in onPrepareDialog().
					if (result != null && result != TrackResult.empty()) {

						// Get the end-of-line marker
						String version = System.getProperty("line.separator");

						// Create the message box title
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + version + version + result.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Create the Shoutcast string
						String shoutcastStatus;
						// Any nonzero status counts as online.
						if (result.status != 0)
							shoutcastStatus = getString(R.string.metadata_status_online);
						else
							shoutcastStatus = getString(R.string.metadata_status_offline);
						trackInfoShoutcast = shoutcastStatus + version +
										 getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + version +
										 getString(R.string.metadata_peak_listeners, result.peakListeners) + version +
										 getString(R.string.metadata_max_listeners, result.maxListeners) + version +
										 getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Create the optional strings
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

	// Display a simple "confirm" dialog with a custom message and Yes/No buttons.
	// When the dialog is canceled, we can get control via the cancel listener.
	private void showConfirmDialog(String messageString, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageString);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean controlsVisible) {
		// Update the play and pause buttons according to the current playing state.
		if (controlsVisible && isPlayingCurrentPlaylist()) {
			// Show the pause button and hide the play button
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);    // make the widget take up no space when it's invisible

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		} else {
			// Show the play button and hide the pause button
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);    // make the widget take up no space
		}
	}

	// Determine if a URL is different from the last bad track info URL we remembered
	private boolean isNewHtml(String url) {
		String html = url;
		return html != null && !html.equals(lastBadHtml);
	}

	// Set the shuffle/sequential mode and remember it in the preferences.
	// We accept an optional message that is shown to the user as a toast.
	private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist playlist2 = null;
		if (audioService != null)
			playlist2 = audioService.getPlaylist();
		if (playlist2 != null)
			playlist2.shuffleMode = shuffleMode;

		// Remember the state in a preference so we can initialize to it if we have to remake the playlist
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		// Stored with commit(), which writes synchronously, under the shared "AudioActivity"
		// preferences file rather than this activity's own preferences.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// A null or empty message changes the mode without showing any toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Set the repeat mode and show a message.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Remember the state in a preference so we can initialize to it if we have to remake the playlist
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Creates the toast instance if needed, sets the text in it and shows it.
	private void showToast(String messageString) {
		if (messageString != null && messageString.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Radio192200.this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(messageString);
				toast.show();
			}
		}
	}

	// Apply the text color to the controls; -1 means take it from the toolbar theme
	private void applyColors(int textColor) {
		// -1 means the color is taken from the toolbar theme. If that theme resource id is 0, the
		// previous text color is kept.
		if (textColor == -1) {
			// Check the activity-specific style
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else
			this.textColor = textColor;

		// Get the accent color from the toolbar theme
		accentColor = this.textColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView texty = (TextView) findViewById(R.id.track_title);
		if (texty != null)
			texty.setTextColor(this.textColor);

		texty = (TextView) findViewById(R.id.time_current);
		if (texty != null)
			texty.setTextColor(this.textColor);

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	// Set the ringtone from a playlist item
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Ensure we have external storage to write to
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An out-of-range index yields null here and leads to the could-not-get-item toast
				// instead of an exception.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.kind.isStream()) {
						Toast.makeText(Radio192200.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio192200.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Start the job of setting the ringtone
						Intent intent = new Intent(Radio192200.this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Radio192200.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
				Toast.makeText(Radio192200.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(Radio192200.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	// Set the current time display
	// If it doesn't exist, we find it.
	// This method lets us make sure all updates to the display happen in the same place.
	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeStr);
	}

	/**
	 * Set the title in the title view.
	 * If the view doesn't exist, we find it first.
	 * This method lets us make sure all updates to the display happen in the same place.
	 *
	 * @param titleStr the string to display as the track title
	 */
	private void setTrackTitle(String titleStr) {
		statusText = titleStr;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(titleStr);
	}

	// Play the specified track
	private void playTrack(int trackIndex) {
		// Change the playlist index
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// Make sure the track exists in the list
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// The item is taken from the adapter, so a track index outside the displayed list plays
		// nothing. The playlist index has still been changed above in that case.
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// Play the track
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
																			  this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Bind to the service if needed, else update the display now
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// The play intent is reused for binding. Its action and extras make no difference
				// to the binding itself.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}

	// Get the ringtone type name from the code.
	// If the type is not a ringtone, notification or alarm, we throw an IllegalArgumentException.
	private String ringtoneTypeName(int type) {
		// Only TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) are accepted. Callers
		// must convert request code 3 to 4 first, or this throws IllegalArgumentException.
		String nameStr;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameStr = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameStr = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				nameStr = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return nameStr;
	}

	//----------------------------------------------------------------------
	private static String analyticsEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Ask the PlaylistManager to expand the playlist.
	 * This results in a broadcast of PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192200_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same key as the non-expandable build in onCreate(). Keeping the two equal lets the
		// service treat either build as the same list.
		builder.path = "Radio192200/radio_playlist_687175_236164_192200";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		// The built playlist is handed to the manager before the service is started, so the EXPAND
		// action can find it.
		Radio192200_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192200_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192200_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192200_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192200_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192200_playlist.json");
		// The expanded list is written to the same JSON file that loadPlaylist() and
		// savePlaylist() use.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the refresh progress while the expansion runs.
		showRefreshProgress();
	}

	// Update the playlist adapter as needed after a change to the playlist itself,
	// and restore the saved list position.
	private void updatePlaylistAdapter() {
		if (playlistView != null) {
			// If no adapter, create one. Else change the underlying items.
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192200));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore the list index if needed.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// A missing index gives 0, which scrolls to the top.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// If we were waiting to auto-play until we got the playlist, play if not playing.
			if (autoPlayPending && playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				boolean sameList = playlist.matches(playlist2);
				// Auto-play starts only from a stopped player, or from a paused player on a
				// different playlist. A paused player on this same list is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				// Cleared whether or not playback started, so auto-play is attempted once per
				// load.
				autoPlayPending = false;
			}
		}
	}

	// Return the playback order.
	// From the playlist, then the service, else sequential.
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode playbackOrder = null;

		if (playbackOrder == null) {
			if (playlist != null)
				playbackOrder = playlist.shuffleMode;
			else if (audioService != null)
				playbackOrder = audioService.getShuffleMode();
			else
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playbackOrder;
	}

	/**
	 * Save the index of the first fully visible row, the player state and the current track.
	 * This is a helper method used in onPause() and when we're refreshing the playlist.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), for example with an empty list, is stored as 0.
			// updatePlaylistAdapter() can then always scroll to it.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	// Return true if we have a playlist and the audio service is playing it; false if not.
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	// We "can write settings" if the build is below Android Marshmallow (M, API 23), or if the system says we may.
	private boolean canWriteSettings() {
		boolean canModify = true;
		// Before API 23 (Marshmallow) there is no separate write-settings grant, so the answer is
		// always true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canModify = Settings.System.canWrite(Radio192200.this);
		}
		return canModify;
	}

	// Return true unless the telephony service reports that the device has no phone radio.
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true if the telephony service is unavailable or if the device reports any phone
		// type other than PHONE_TYPE_NONE. It does not look at the call state.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Show the refresh progress indicator.
	// If there's no menu item yet, we'll do this in onCreateOptionsMenu().
	private void showRefreshProgress() {
		// Before the options menu exists, the request is remembered. onCreateOptionsMenu() then
		// starts the spinner once the refresh item is created.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	/**
	 * Hide the refresh progress indicator when it's done.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a spinner request that was never shown does not
		// start later.
		progressWhenReady = false;
	}

	// Update the UI to show the current time, track title and play/pause state,
	// but only if the audio service is playing our playlist.
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// Show the track title if we haven't yet
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");

				// If the item is playing, we keep the position display updated every second.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(positionUpdater);
					currentTimeView.postDelayed(positionUpdater, 1000L);
				}
			} else
				setCurrentTime("0:00");

			// Update the buttons to correctly display the pause/play state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Save a playlist in order to restore if needed.
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.action.SAVE", null, this, Radio192200_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192200_playlist.json");
		// The manager saves whatever playlist it currently holds, so the current playlist is set
		// before the SAVE action starts.
		Radio192200_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hand a new playlist to the audio service, carrying over the current track and state
	// when the service is playing an equivalent playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service holds a different Playlist object, the current track is carried
				// over only when that list is an equivalent playlist. A different list makes the
				// method return without replacing the service's playlist.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index can be -1 or point at a different item than the one
					// it is playing. In either case the index is found again from the actual
					// current item.
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Matching by item first and then by URI lets a rebuilt playlist,
							// whose AudioItems are new objects, still locate the playing track.
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						} else
							index = -1;
					}
					// An index of -1 or one past the new list's end leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied even when the service already holds this same
				// instance. This keeps the list's state in line with the player.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	//------------------------------------------------------------------------------------------
	// Runnables
	//------------------------------------------------------------------------------------------

	// Updates the seek bar and the current time display with the player position,
	// and repeats every second while playing.
	private Runnable positionUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int curPosition = audioService.getPosition();
					if (curPosition != -1) {
						seekBar.setProgress(curPosition);
						setCurrentTime(TimeFormatter.format(curPosition));
					} else {
						// A position of -1 is passed to the seek bar unchanged, while the time
						// text shows "0:00".
						seekBar.setProgress(curPosition);
						setCurrentTime("0:00");
					}

					// While playing, keep the position display updated every second.
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000L);
				} else {
					final int curPosition = audioService.getPosition();
					if (curPosition != -1)
						setCurrentTime(TimeFormatter.format(curPosition));
					else
						setCurrentTime("0:00");

					// While playing, keep the position display updated every second.
					if (audioService.isPlaying())
						currentTimeView.postDelayed(positionUpdater, 1000L);
				}
			}
		}
	};

	//-----------------------------------------------------------------------------------------------
	// Nested classes
	//-----------------------------------------------------------------------------------------------

	// Service connection for the audio service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Get the service instance from the binder
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
			serviceBound = true;

			// Show the current player state for our playlist
			updatePlaybackUi();

			// See if the player should be blinking the current time display
			if (audioService != null &&
						isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					if (blinkTimer != null)
						blinkTimer.start();
			}

			// Share our playlist with the service if we have one
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				// The service has no list or an empty one, so it takes ours. When it already plays
				// an equivalent list, we adopt its instance so that both sides share one current
				// index and state.
				if (playlist2 == null || playlist2.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(playlist2)) {
					playlist = playlist2;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist2);
				}

				// A pending auto-play starts track 0 only after the service is connected, because
				// playTrack() needs audioService.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// Service connection for the audio cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service instance from the binder
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache file is opened as soon as the cache service connects, before any cache
			// lookups.
			audioCacheService.openFile("Radio192200_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;

			playerControls = null;
		}
	};

	/**
	 * Receiver for status broadcasts from the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine whether the audio service has no playlist or is playing the current one.
				boolean playingCurrentList = (audioService != null &&
													  (audioService.getPlaylist() == null ||
													  audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

				Playlist newList = Radio192200_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					// Repeat is always reset to OFF and shuffle is taken from getPlaybackOrder(),
					// whatever the saved file contained.
					playlist = newList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);

					updatePlaylistAdapter();
					// The loaded list is saved straight back so that the PlaylistManager's file
					// and current playlist match what this activity now shows.
					savePlaylist();

					// If this is our current player, update the service's playlist.
					// Do not actually start the player, since that has to happen only in response to a user selection.
					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null &&
								isPlayingCurrentPlaylist()) {
						// Start the blinker if paused
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							if (blinkTimer != null)
								blinkTimer.start();
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the playlist from the array resources.
				// The result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentList = (audioService != null &&
													  (audioService.getPlaylist() == null ||
													  audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

				Playlist newList = Radio192200_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);

					updatePlaylistAdapter();

					// If this is our current player, update the service's playlist.
					// Do not actually start the player, since that has to happen only in response to a user selection.
					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hide the refresh button animation
				hideRefreshProgress();
			} else if ("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf() throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define. Only ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING: {
							// Hide the refresh progress indicator so the user can hit the refresh button again.
							hideRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Receiver for status broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// All audio broadcasts are ignored unless the service is playing this activity's
			// playlist. Another station's player does not change this screen.
			if (isPlayingCurrentPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					// The state has changed, so update the button visibility as needed.
					String stateParam = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// valueOf() throws on a missing or unknown state name, so the service must
					// always send a STATE extra that matches a PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateParam);
					switch (state) {
						case Preparing: {
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayPauseButtons(true);

							// Stop blinking the current time display
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						}
						case Playing: {
							updatePlaybackUi();

							updatePlayPauseButtons(true);

							// Stop blinking the current time display
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);

							// Blink the current time display while paused
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						}
						case Stopped: {
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							// Stop blinking the current time display
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Clear the title unless it already says there's no track
							if (statusText != null) {
								String noTrackString = getString(R.string.no_track);
								String trackTitle = statusText;
								if (!trackTitle.equals(noTrackString))
									setTrackTitle("");
							}
							break;
						}
						default: {
							break;
						}
					}

					// Refresh the list so the track states are redrawn
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// The position has changed, so update our UI.
					if (seekBar != null) {
						// The position defaults to 0 when the extra is missing, which shows as the
						// start of the track.
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update the track title in the player
					String restoredText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows the "no track" string. While stopped, any
					// other text is blanked unless the title already reads "no track".
					if (restoredText == null || restoredText.length() == 0)
						restoredText = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// While stopped, clear the title unless it already says there's no track
						if (statusText != null) {
							String noTrackString = getString(R.string.no_track);
							String trackTitle = statusText;
							if (!trackTitle.equals(noTrackString))
								restoredText = "";
						}
					}

					setTrackTitle(restoredText);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// Get the error message and display it as the track title
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Receiver for status changed broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver for the broadcasts telling us that we have set the ringtone, notification sound, or alarm sound.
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

	// An AsyncTask that checks the cache status of each item in the playlist and brings it up to date.
	final class CacheStatusTask extends AsyncTask {
		Radio192200 owner;

		// Do the work
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needDisplayUpdate;

			// We need the playlist and the cache service.
			if (owner.playlist != null && owner.audioCacheService != null) {
				// See what the cache settings are
				boolean keepForever = CacheSettings.isCacheEnabled();
				boolean resumeCaching = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// Get the now-playing track
					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentTrack = isCurrentPlaylist ?
																 owner.audioService.getCurrentItem() :
																 AudioItem.empty();

					// Update the cache status for each item.
					int numTracks = owner.playlist.size();
					needDisplayUpdate = false;
					// The loop checks isCancelled() on every item, so cancelling in onStop() ends
					// the scan early.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isNowPlaying = item.isSameAs(currentTrack);
							if (owner.audioCacheService.hasItem(uri)) {
								// Get the item
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								// Clear the downloaded flag unless files are kept and the file is still present
								if (cacheItem.downloaded) {
									boolean downloaded = false;
									// Unless files are kept, every downloaded flag is cleared.
									// When files are kept, the flag is cleared only if the cached
									// file is missing.
									if (keepForever && owner.audioCacheService != null && uri != null && uri.length() > 0) {
										File file = new File(owner.audioCacheService.getPath(uri));
										downloaded = file.exists();
									}
									if (!downloaded) {
										owner.audioCacheService.setDownloaded(uri, false);
										needDisplayUpdate = true;
									}
								}

								// Restart queued downloads if we're resuming; otherwise stop items that aren't the current one.
								CacheItem.CacheState status = cacheItem.state;
								// Queued items are downloaded again only when resuming is enabled,
								// and never for live streams or items that cannot be cached.
								if (resumeCaching && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										owner.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isNowPlaying)) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needDisplayUpdate = true;
								}
							}

							// We always set the state for the current item.
							if (isCurrentPlaylist && isNowPlaying) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needDisplayUpdate = true;
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needDisplayUpdate = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needDisplayUpdate = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only check the downloaded files
					int numTracks = owner.playlist.size();
					needDisplayUpdate = false;
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								// Clear the downloaded flag unless files are kept and the file is still present
								if (cacheItem.downloaded) {
									boolean downloaded = false;
									if (keepForever && owner.audioCacheService != null && uri != null && uri.length() > 0) {
										File file = new File(owner.audioCacheService.getPath(uri));
										downloaded = file.exists();
									}
									if (!downloaded) {
										owner.audioCacheService.setDownloaded(uri, false);
										needDisplayUpdate = true;
									}
								}
							}
						}
					}
				}
			} else {
				needDisplayUpdate = false;
			}

			return new Boolean(needDisplayUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		// When the work is done, refresh the list if anything changed.
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needDisplayUpdateResult = (Boolean) result;
			// A cancelled task never redraws the list, even if it changed cache flags.
			if (!isCancelled()) {
				// Update the icons in the list if needed
				if (needDisplayUpdateResult) {
					if (owner.playlistView != null) {
						RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
