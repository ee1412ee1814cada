/*
 * Runs a radio screen: it shows one station playlist in a RecyclerView, drives an AudioService
 * that plays it, and keeps the playback controls in step with that service's broadcasts. The
 * playlist is either built directly from resource arrays in onCreate or requested from
 * Radio192108_PlaylistManager, which answers later with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED or ERROR broadcasts. The playlist field, audioService and cacheService are
 * shared by the lifecycle methods, the receivers, the service connections and the menus. onStart
 * binds the service and registers the receivers, onServiceConnected reconciles the activity's
 * playlist with the service's playlist, and onStop undoes the binding and registration.
 * Context-menu actions, the track-info dialogs and the ringtone permission chain all run from the
 * same fields.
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

import com.ralronex.narodnamuzika.AudioService.PlaybackState;
import com.ralronex.narodnamuzika.CacheItem.CacheState;
import com.ralronex.narodnamuzika.Playlist.AdvanceReason;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to PlaylistAdapter as the click listener and the track and context-menu listener
 * in refreshPlaylistView, so row taps arrive in onTrackSelected and row menus arrive in
 * onCreateTrackContextMenu.
 */
public class Radio192108 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener
{
	/* ************************************************************************************
	 * Navigation hierarchy
	 * ************************************************************************************/
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the single static ParentChecker shared by all instances, keyed by the fixed
		// string given here.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The possible parent activities come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Fixed answers to base-class hooks: this screen is not a detail activity, it uses the
	 * toolbar, and it leaves window colouring to the base class.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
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

	/* ************************************************************************************
	 * Private class fields
	 * ************************************************************************************/
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	// Set while the activity is retaining its instance across a configuration change
	private boolean retainingInstance;

	// Caching and streaming
	final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be assigned before execute() is called, because doInBackground dereferences it
		 * without checking for null.
		 */
		Radio192108 activity;

		/**
		 * Runs on a background thread and walks the activity's playlist, bringing each cache
		 * record in line with the files on disk and the service's playback state. The result tells
		 * onPostExecute whether any record changed and the list needs redrawing.
		 */
		@Override
		protected Boolean doInBackground(Void ... params)
		{
			boolean cacheChanged = false;
			// With no playlist or no bound cache service nothing is touched and the task reports
			// no change.
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change made during the walk takes
				// effect only on the next run.
				final boolean keepDownloads = CacheSettings.isCacheEnabled();
				final boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Find current track
					final boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is playing some other playlist, AudioItem.empty() stands in
					// for the current item, and isThisPlaylist being false keeps every later
					// current-item branch from running.
					final AudioItem currentItem = (isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						// Checked on every item so that cancel(true) from onStop ends the walk
						// early, leaving the remaining items unchanged.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(url)) {
								// Remove completed items unless they are kept and their file still exists
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// The downloaded flag is cleared unless downloads are kept and the
								// cached file still exists at the path the service reports. For
								// example, with caching disabled every downloaded record in the
								// playlist is reset, and with caching enabled only records whose
								// file has vanished are reset.
								if (cacheItem.downloaded && !(keepDownloads && (activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists()))) {
									activity.cacheService.setDownloaded(url, false);
									cacheChanged = true;
								}

								// Update state of items that were queued, playing or streaming
								final CacheState cacheState = cacheItem.state;
								// Queued entries are requested again only when auto-download is
								// on, and only for downloadable items that are not streams. The
								// arguments are the same ones the plain download menu action
								// passes.
								if (autoDownloadQueued && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.cacheService.requestDownload(item.uri, false, false);
									}
								} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									// Stop items that are not currently playing
									if (!isThisPlaylist || isCurrentItem == false) {
										activity.cacheService.setStatus(url, CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							// The service's current track then gets its status from the service:
							// playing and streaming gives STREAMING, playing otherwise gives
							// PLAYING, and paused gives PAUSED. Any other service state leaves the
							// record as it was.
							if (isThisPlaylist && isCurrentItem) {
								// Mark the state of the current item
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
										cacheChanged = true;
									} else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded-flag pass runs, and
					// playback statuses are left untouched.
					final int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								// Remove completed items unless they are kept and their file still exists
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded && !(keepDownloads && (activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists()))) {
									activity.cacheService.setDownloaded(url, false);
									cacheChanged = true;
								}
							}
						}
					}
				}
			}

			// The boolean is boxed because the AsyncTask result type is Boolean.
			return new Boolean(cacheChanged);
		}

		@Override
		protected void onPostExecute(Boolean cacheChanged)
		{
			// Runs on the UI thread after doInBackground returns, so the adapter can be notified
			// here directly. A cancelled task never redraws, even if it had already changed
			// records.
			if (!isCancelled()) {
				if (cacheChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

	}
	/**
	 * Cancelled and cleared in onStop so that no clean-up pass outlives the visible screen.
	 */
	private Radio192108.CacheCleanupTask cacheTask;
	/**
	 * Set and cleared by cacheConnection; cacheService itself is not cleared on disconnect.
	 */
	private boolean		isCacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener cacheStatusPoller;

	// Playing podcasts from a playlist
	int stationIndex = -1;
	/**
	 * This field may be replaced by the service's own Playlist object in onServiceConnected, after
	 * which the activity and the service share one instance and its current index.
	 */
	private Playlist playlist;					// The playlist the service uses to play audio files
	private TextView trackTitleView;			// Track title, also used for status/error messages
	private SeekBar	seekBar;					// Playback progress (only shown if supported)
	private TextView timeCurrentView;			// Current playback time
	// Play/pause/stop buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Pending permission request and the item it is for
	private int pendingRequestType = -1;
	/**
	 * Together with pendingRequestType, this holds a set-as-sound request while permissions are
	 * being asked for. The type is 1 for ringtone, 2 for notification and 3 for alarm, matching
	 * the request codes handled in onRequestPermissionsResult, and -1 in both fields means nothing
	 * is pending.
	 */
	private int pendingItemIndex = -1;

	// Background service and notifications
	private PlayerMode	playerType = PlayerMode.STREAM;				// Preferred player type.
	/**
	 * One Toast instance is reused by showToast so that a new message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast	toast = null;
	/**
	 * Both colours are overwritten by applyThemeColors, which onCreate calls and
	 * onToolbarSwatchReady calls again.
	 */
	private int themeTextColor	= -536870913;
	private int themeAccentColor = -536870913;
	private int toolbarColor;
	/**
	 * Set in onServiceConnected, cleared in onServiceDisconnected and onStop.
	 */
	private boolean isServiceBound = false;
	/**
	 * Guards onStart against calling bindService a second time while a bind is still in flight. It
	 * is reset only in onStop.
	 */
	private boolean isServiceStarting = false;
	private AudioService audioService;

	// Enabling and disabling menu items and context menu items
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate and consumed by onServiceConnected or refreshPlaylistView, whichever
	 * runs with both a playlist and a service; when set, it starts the top track.
	 */
	private boolean autoPlayPending;
	/**
	 * With these initial values the track context menu offers only the info and share entries; the
	 * three sound entries also need their flag set.
	 */
	private boolean ringtoneMenuEnabled		= false;
	private boolean notificationMenuEnabled	= false;
	private boolean alarmMenuEnabled		= false;
	private boolean shareMenuEnabled		= true;
	private boolean showShareAction			= true;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while the receiver is registered: onStart registers
	 * only null fields and onStop unregisters and nulls them, which keeps register and unregister
	 * calls paired.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Reporting possible bad HTML
	volatile String lastBadHtml;

	// Getting track info - dynamic data integrated into a Dialog
	AudioItem trackInfoItem;
	/**
	 * These strings are filled either from saved state or by a track-info fetch, and
	 * onPrepareDialog copies them into the views of dialog 2.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is on screen; the dialog's OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Read from the scroll view in onSaveInstanceState and reapplied through a posted scrollTo
	 * when the description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The layout inflated once in onCreateDialog for dialog 2; onPrepareDialog finds its child
	 * views again each time the dialog is shown.
	 */
	private View trackInfoView;

	// Keeping status text for restoring instance state
	String statusText;

	// Screen rotation at creation time
	private int screenRotation = -1;

	/* ************************************************************************************
	 * Animations like blinking, etc.
	 * ************************************************************************************/
	private boolean blinkVisible = false;

	/* ************************************************************************************
	 * Background tasks
	 * ************************************************************************************/
	TrackInfoTask trackInfoTask;

	/* ************************************************************************************
	 * Playlist status, expansion and display
	 * ************************************************************************************/
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's answers to load, expand and save requests started by
		 * loadPlaylist, expandPlaylist and savePlaylist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Whether to hand the result to the service is decided before the playlist field is
			// replaced, so the comparison uses the activity's previous playlist. When the service
			// has no playlist at all it always receives this one; with no bound service it
			// receives nothing.
			if ("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean play = false;
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						if (audioService.getPlaylist().matches(playlist)) {
							play = true;
						}
					} else {
						play = true; // if there is no playlist assigned to the audio service, then hand it this one.
					}
				}
				// Set playlist
				RepeatMode repeatMode = RepeatMode.OFF;
				// The repeat mode is forced to OFF, while the shuffle mode is carried over from
				// the old playlist, or failing that from the service.
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio192108_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist maps the service's current track onto the new list
					// before the adapter is refreshed, so the highlighted row stays on the track
					// that is playing.
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// Save playlist
					savePlaylist();

					// Hand the playlist to the audio service if it is current
					if (play) {
						// This is reached only when play is true, and play can only be true when
						// audioService was non-null.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update UI
					updatePlaybackUi();

					// Start blinking while paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						// The blinking time display marks a paused track; a freshly loaded
						// playlist restarts it if the service is paused on this list.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Set playlist
				boolean play = false;
				// Same hand-over as after a load, except that nothing is saved here, because the
				// expand request already asks the manager to save. The refresh progress is hidden
				// even when the manager returned no playlist.
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						if (audioService.getPlaylist().matches(playlist)) {
							play = true;
						}
					} else {
						play = true; // if there is no playlist assigned to the audio service, then hand it this one.
					}
				}
				// The repeat mode is forced to OFF and the shuffle mode taken over, as in the load
				// branch.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio192108_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// Hand the playlist to the audio service if it is current
					if (play) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hide refresh progress
				hideRefreshProgress();
			} else if ("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be the name of a PlaylistStatus constant, because valueOf
				// accepts nothing else. Only ERROR_EXPANDING has a visible effect, which is to
				// stop the refresh spinner.
				final String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus psError = PlaylistStatus.valueOf(status);
					switch (psError) {
					case ERROR_EXPANDING:
						// Hide refresh progress
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	} // PlaylistManagerReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// The RecyclerView showing the playlist
	protected RecyclerView recyclerView;

	// The layout manager of the playlist view
	protected LinearLayoutManager layoutManager;

	// We must remember the refresh menu item in case we need to show its progress
	private MenuItem refreshMenuItem;

	// For showing and hiding refresh action
	private boolean showProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;

	/* ************************************************************************************
	 * Activity overrides
	 * ************************************************************************************/
	@Override
	protected void onStart()
	{
		// Reads the preferred player type, binds the audio service, registers the three receivers
		// and refreshes the controls. The results of binding arrive later in playerConnection.
		super.onStart();

		// Get player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Start and bind audio service
		if (!isServiceBound && !isServiceStarting) {
			// Marked before bindService so that a second onStart before the connection arrives
			// does not bind twice.
			isServiceStarting = true;
			// bindService passes this intent to the service's onBind rather than to
			// onStartCommand, so the START action and the player-type extra matter only if the
			// service reads them when binding.
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Set receivers
		if (audioServiceReceiver == null) {
			// Set filter for service-to-activity broadcasts
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			// These are the five actions that AudioServiceReceiver distinguishes.
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Set receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// The ringtone service reports success or failure on these two actions.
		if (setRingtoneReceiver == null) {
			// Set filter for ringtone service broadcasts
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Set receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// These five actions are the playlist manager answers that PlaylistManagerReceiver
		// handles.
		if (playlistManagerReceiver == null) {
			// Set filter for broadcasts from playlist manager
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Set receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService is cleared only in onDestroy, so after a restart this can refresh the
		// controls from the previous reference before the new connection arrives. On a first start
		// it does nothing, because the service is not yet connected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// Undoes onStart in reverse: it saves the playlist, cancels background work, unbinds,
		// unregisters the receivers and stops the time display from updating.
		super.onStop();

		// If the playlist is expandable and not being saved, ask the playlist manager to save it.
		if (playlistExpandable && !Radio192108_PlaylistManager.isSaving(this)) {
			// An expandable playlist is written back through the manager unless a save is already
			// running.
			savePlaylist();
		}

		// Terminate clean-up task if running or pending
		if (cacheTask != null) {
			// cancel(true) also interrupts doInBackground; the loop additionally checks
			// isCancelled on each item.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind service
		if (isServiceBound) {
			// Both flags are reset so that the next onStart binds again.
			unbindService(playerConnection);
			isServiceBound = false;
			isServiceStarting = false;
		}

		// Terminate receivers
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
		// progressUpdater reposts itself on whichever view is available, the seek bar or the time
		// text, so pending callbacks are removed from both.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Clear references to views
		trackTitleView = null;
		// Dropping the cached views makes setTrackTitle and the Stopped branch look them up again.
		// A null trackTitleView also makes updatePlaybackUi rewrite the title on the next refresh.
		seekBar = null;

		// Stop refresh progress
		hideRefreshProgress();
	}

	@Override
	protected void onRestart()
	{
		// Only expandable playlists are refreshed on return to the screen. An EXPANDED status
		// expands again and a SAVED status reloads only if the saved file is older than a day; any
		// other status changes nothing.
		super.onRestart();

		// If playlist is expandable, expand or reload it depending on its status.
		if (playlistExpandable) {
			AdManager.refresh();

			// The status comes from the playlist manager, not from this activity's fields.
			PlaylistStatus psAtStartup = Radio192108_PlaylistManager.readStatus(this);
			if (psAtStartup == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (psAtStartup == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS); // Only reload the playlist if it is over a day old.
			}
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
		// Saves the scroll position and player state on every pause, so the values are current
		// even if the process is then killed.
		super.onPause();

		// Save where we are
		savePlaylistPosition();

		// Reset retaining flag
		retainingInstance = false;
	}

	/**
	 * Stops any track-info fetch, so its callbacks no longer find an item to fill in, and drops
	 * the service reference that onStop keeps.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change retain; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Every key written here is read back in onCreate under the same name, so a key must
		// change in both places together.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// This key's spelling must stay identical to the one onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken live from the dialog's scroll view and stored only while the
		// dialog is shown; otherwise getInt returns 0 on restore.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle",       	trackInfoTitle);
		outState.putString("TrackInfoAlbum",       	trackInfoAlbum);
		outState.putString("TrackInfoArtist",      	trackInfoArtist);
		outState.putString("TrackInfoYear",    		trackInfoYear);
		outState.putString("TrackInfoShoutcast",    trackInfoShoutcast);
		outState.putString("TrackInfoDescription",  trackInfoDescription);

		// Stores a progress-spinner request that could not be honoured yet, so the recreated menu
		// can show it.
		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reconciles the two playlists once the service is connected. If the service holds a non-empty
	 * playlist that matches this one, the activity adopts the service's object so both share one
	 * current index. If the service's playlist is null or empty, it is given this one. If it holds
	 * a different non-empty playlist, nothing changes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder exposes the service through serviceReference; the cast assumes the bound
			// service is an AudioService.
			audioService = (AudioService)(((ServiceBinder)binder).serviceReference.get());
			isServiceBound = true;

			// Update UI
			updatePlaybackUi();

			// Start blinking while paused
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Nothing is reconciled before a playlist exists; the playlist manager's broadcasts
			// perform the hand-over later in that case.
			if (playlist != null && audioService != null) {
				// Get playlist from audio service
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// If the service is playing this playlist, use the service's copy.
					if (playlist.matches(p)) {
						// Adopting the service's instance keeps the adapter, the service and this
						// activity looking at the same current track and state.
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Update adapter
						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// Hand our playlist to the audio service
					audioService.setPlaylist(playlist);
					// Auto-play is switched off, so handing over the list does not start playback
					// by itself.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Play the item on top of the list if requested.
				if (autoPlayPending) {
					// A pending auto-play always starts the top row, position 0.
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps pointing at the old service until
			// onDestroy.
			isServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The bound cache service opens its record file as soon as it is connected, before any
			// cache lookups run.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			isCacheServiceBound = true;
			cacheService.openFile("Radio192108_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			isCacheServiceBound = false;
			// Dropping the poller on disconnect means a later connection starts without one.
			cacheStatusPoller = null;
		}
	};

	/* ************************************************************************************
	 * Listeners
	 * ************************************************************************************/
	@Override
	public void onClick(View v)
	{
		// Dispatches on the id of the tapped control. Play, pause and stop go to the service as
		// intents; previous and next act on the service only while it plays this playlist.
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Start playing current track
					audioService.setPlaylist(playlist);
					// The service is given the current playlist, which may be null, before the
					// play intent; the intent's track index falls back to 0 when there is no
					// playlist.
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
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
				// While the service plays this list, the service moves to the previous track.
				// Otherwise only the playlist's current index moves, and the redraw moves the
				// highlight without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No playlist to use
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Mirrors the previous button, advancing with AdvanceReason.MANUAL when the
				// service is not playing this list.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No playlist to use
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode, including null
				// from an unset playlist field, becomes SEQUENTIAL.
				ShuffleMode currentMode = getShuffleMode();
				if (currentMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The cycle starts from the playlist's current repeat mode.
				RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode each time.
				switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/* ************************************************************************************
	 * Context menu of a playlist item
	 * ************************************************************************************/
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses its group id as the action code and its item id as the playlist
		// position; onContextItemSelected decodes both. Invalid positions get no menu entries at
		// all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; a missing item gets a
				// generic header and no info entry.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone also needs telephony, so devices without a phone radio never see that
			// entry.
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


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean hasBeenHandled;

		// The item id carries the row position; -1 marks an entry that did not come from a track
		// row and is passed to the base class.
		int index = item.getItemId();
		if (index != -1) {
			hasBeenHandled = true;
			Intent intent;
			// Group ids select the action. 14 and 15 play the row; 16, 17 and 18 pause, stop and
			// rewind it; 13, 11, 12 and 19 cancel, download with auto-play, download without it,
			// and delete the cached file; 1 to 3 set a sound; 6 shows info; and 4 shares.
			switch (item.getGroupId()) {
			case 14:
				playTrack(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause affects the row only if it is the service's current track of this
				// playlist; on any other row the action does nothing.
				if (audioService != null && playlist != null) {
					// Check whether highlighted item is this playlist's current item
					boolean isThisPlaylist = false;
					if (playlist.matches(audioService.getPlaylist())) {
						isThisPlaylist = playlist.isCurrent(index);
					}

					if (isThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Pause playback
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					// Check whether highlighted item is this playlist's current item
					boolean isThisPlaylist = false;
					if (playlist.matches(audioService.getPlaylist())) {
						isThisPlaylist = playlist.isCurrent(index);
					}

					if (isThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Stop playback
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Rewinding the current track resets the service's playback and the cached
				// progress. On any other row only the cached progress is reset, and only while the
				// cache service is bound; the list is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					// Check whether highlighted item is this playlist's current item
					boolean isThisPlaylist = false;
					if (playlist.matches(audioService.getPlaylist())) {
						isThisPlaylist = playlist.isCurrent(index);
					}

					boolean listChanged;
					if (isThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Rewind playback
						audioService.resetPlayback();

						// Reset progress
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}

						listChanged = true;
					} else if (cacheService != null) {
						// Reset progress
						cacheService.setProgress(playlist.getUri(index), 0);
						listChanged = true;
					} else {
						listChanged = false;
					}

					if (listChanged) {
						// Update list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					// Streams and non-downloadable items are skipped. When the cache service is
					// not bound, the same request is sent as a DOWNLOAD intent with AUTOPLAY true.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(selectedItem.uri, false, true);
						} else {
							intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as the previous download action, but AUTOPLAY is false and no analytics calls
			// are made.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(selectedItem.uri, false, false);
						} else {
							intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Deletes the cached copy directly through the bound service, or through a DELETE
			// intent when it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 1:
				// If system settings can already be written, only the storage permission is
				// requested next; otherwise the WRITE_SETTINGS screen comes first. The group id
				// doubles as the pending request type and the permission request code.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSet(1, index);
					} else {
						requestWriteSettingsAndSet(1, index);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSet(2, index);
					} else {
						requestWriteSettingsAndSet(2, index);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestPermissionThenSet(3, index);
					} else {
						requestWriteSettingsAndSet(3, index);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.kind.isStream();
						// The item is stored first because showDialog(3) runs onPrepareDialog,
						// which reads trackInfoItem to start the fetch.
						trackInfoItem = selectedItem;
						showDialog(3); // This leads to calling onPrepareDialog
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					String shareText;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// buildListeningText wraps its result in the listening_to string; the
							// station name is used only when that result is empty.
							shareText = buildListeningText(selectedItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, StationInfo.getName(this, stationIndex));
							}
							// Sending text
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			default:
				hasBeenHandled = super.onContextItemSelected(item);
			}
		} else {
			hasBeenHandled = super.onContextItemSelected(item);
		}

		return hasBeenHandled;
	}

	/**
	 * Builds "title (album, artist, year)", leaving out missing parts. For title "Song", no album,
	 * artist "Band" and year "1999" it gives "Song (Band, 1999)". The URI is appended after a
	 * space when the item shows it. An item without a title falls back to its URI, and a null item
	 * or one with neither gives an empty string, which is still passed through listening_to.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningTo = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasArtist = (artist != null) && (artist.length()) > 0;
				final boolean hasYear = year != null && year.length() > 0;

				listeningTo = title;
				// The brackets appear only if at least one of album, artist or year is present;
				// the separators depend on which ones follow. For example, album "A" with year
				// "2001" but no artist gives "A, 2001".
				if (hasAlbum || hasArtist || hasYear) {
					listeningTo += " (";

					// Album, Artist, Year
					if (hasAlbum) {
						listeningTo += album;
						if (hasArtist) {
							listeningTo += ", " + artist;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasArtist) {
						listeningTo += artist;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}

					listeningTo += ")";
				}

				if (item.showsUri()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}

					listeningTo += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				listeningTo = item.uri;
			}
		}

		// Wrapping always happens, so callers get the formatted sentence even for an empty text.
		listeningTo = getString(R.string.listening_to, listeningTo);

		return listeningTo;
	}

	/* ************************************************************************************
	 * Menus
	 * ************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the options menu, then adjusts it: share becomes an always-visible action when
		// enabled, and refresh is kept only when needRefreshAction is set.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem !=null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Remember the refresh menu item, and show its progress if that was requested before the menu was ready.
		if (needRefreshAction) {
			// The refresh item is remembered so that showRefreshProgress can expand its action
			// view. A progress request made before the menu existed is honoured here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Share, the current-track entry, stop and refresh are handled here; the two shuffle
		// entries change the mode but leave hasBeenHandled false, so the base class also sees
		// them.
		boolean hasBeenHandled = false;

		switch (item.getItemId()) {
		case R.id.share: {
			// Sending text
			String shareText = "";
			// The service's now-playing text is preferred whenever it has a track, even one from
			// another playlist. The no_track placeholder text is ignored, and the URI is appended
			// when the item shows it.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle == null) {
					trackTitle = "";
				}
				if (trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}

				// Add URL of the current audio item
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.showsUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
			} else if (playlist != null) {
				// Without a service track, the playlist's current item is described instead, if it
				// has one.
				if (playlist.getCurrentIndex() != -1) {
					shareText = buildListeningText(playlist.getCurrentItem());
				}
			}

			// The station name is the last fallback, so the share intent never carries an empty
			// text.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationInfo.getName(this, stationIndex));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			this.startActivity(intent);
			hasBeenHandled = true;
			} break;
		// This entry only reports that there is no current track.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			hasBeenHandled = true;
			} break;
		case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				hasBeenHandled = true;
			} break;
		// The position is saved before expanding, so the refreshed list can scroll back to the
		// same row.
		case R.id.refresh: {
				// Save playlist state
				savePlaylistPosition();

				// Expand the playlist
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				hasBeenHandled = true;
			} break;
		// The null message means the mode changes without a toast.
		case R.id.shuffle_mode_on:
			// Change shuffle mode
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			// Change shuffle mode
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat changes from the menu are ignored until a playlist exists.
		case R.id.repeat_mode_off:
			// Change repeat mode if playlist has been loaded.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				hasBeenHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			// Change repeat mode if playlist has been loaded.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				hasBeenHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			// Change repeat mode if playlist has been loaded.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				hasBeenHandled = true;
			}
			break;
		default:
			break;
		}

		return hasBeenHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/* ************************************************************************************
	 * Dialogs
	 * ************************************************************************************/
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Two managed dialogs are built here: id 2 is the track-info alert around trackInfoView,
		// and id 3 is the indeterminate "getting track info" progress dialog. Other ids go to the
		// base class.
		Dialog dialog = null;
		switch (id) {
		case 2:
			// Inflated once per dialog creation; onPrepareDialog fills it each time the dialog is
			// shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = (new AlertDialog.Builder(this));
			dialog = builder.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// Both dismiss paths clear the flag, so a recreated activity does not
						// reopen the dialog.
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
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops the running fetch and removes the dialog, so
			// the next showDialog(3) builds a new one and prepares it again.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the running task
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The dialog passed here is the instance created in onCreateDialog(), so its contents are refreshed every time.
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields. Each section (artist, album, year, station
		// data and description) has a heading, a divider line and a text view, which are shown
		// together when the value is non-empty and hidden with GONE otherwise.
		if (id == 2) {
			// Populate and layout views
			if (showingTrackInfo && trackInfoView != null) {
				// Set track title
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty or missing title shows the track_has_no_title text instead.
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set and show or hide artist elements
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				// The heading and divider are looked up separately because any of the three views
				// may be absent from the layout.
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// Show the views
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the views
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Set and show or hide album elements
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					// Show the views
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the views
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Set and show or hide release year elements
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					// Show the views
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the views
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Set and show or hide Shoutcast data elements
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					// Show the views
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the views
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				// Set and show or hide Description elements
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					// Show the views
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						// Show description
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the description text has been laid
						// out; an immediate scrollTo could be limited by the old content height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					// Hide the views
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the fetch. Streams use StreamInfoTask unless their URI is
			// the last one that failed to parse, in which case an empty result is shown at once.
			// Local assets use AssetInfoTask, and other items use RemoteInfoTask.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.kind.isStream()) {
					// A URI that previously failed with ERROR_NO_STATUS is not fetched again; only
					// station data is left out of the dialog.
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onError(final String html, final int result)
							{
								// ERROR_NO_STATUS records the URI in lastBadHtml, so later
								// requests for that stream skip the fetch. ERROR_NO_PAGE only
								// shows a toast.
								switch (result) {
								case StreamInfoTask.ERROR_NO_STATUS:
									showToast(getString(R.string.html_parser_general_error));
									lastBadHtml = audioItem.uri;
									break;
								case StreamInfoTask.ERROR_NO_PAGE:
									showToast(getString(R.string.could_not_get_url));
									break;
								default:
									break;
								}
							}

							@Override
							public void onResult(final TrackResult info)
							{
								// showTrackInfo does the UI work through the handler, so this
								// callback does not have to run on the UI thread.
								showTrackInfo(audioItem, info);
							}
						};
						StreamInfoTask stationInfoTask = new StreamInfoTask(listener);
						trackInfoTask = stationInfoTask;
						stationInfoTask.execute(audioItem.uri);
					} else {
						// Show track info without station data for this URL
						showTrackInfo(audioItem, TrackResult.empty());
					}
				} else {
					trackInfoItem = audioItem;
					// For non-stream items the tags come from trackInfo. A null result leaves
					// artist, album and year empty, which hides those sections, while the
					// description always comes from the playlist item.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							// Close the busy dialog
							removeDialog(3);
							// The task and item are cleared before dialog 2 is shown, so a saved
							// state no longer records a fetch in progress.
							trackInfoTask = null;
							trackInfoItem = null;
							trackInfoTitle = audioItem.title;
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
							trackInfoDescription = audioItem.description;
							// Show the track info dialog
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (audioItem.isLocalAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String path = audioItem.uri;
							// A non-empty playlist folder is prefixed to the asset path; for
							// example, folder "music" with URI "a.mp3" opens "music/a.mp3".
							final String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								path = assetFolder + "/" + path;
							}
							AssetFileDescriptor afd = Radio192108.this.getAssets().openFd(path);
							assetInfoTask.execute(afd);
						} catch (IOException e) {
							// The asset could not be opened: give up and clean up.
							e.printStackTrace();
							// On an unreadable asset the fetch is abandoned. Removing dialog 3 is
							// posted, so it runs after this preparation of the same dialog has
							// returned.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.asset_input_output_error, audioItem.title));
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
				}
			} else if (handler != null) {
				// With no item to describe, the progress dialog is removed after preparation
				// finishes and the no_track message is shown.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Remove get track info dialog
						removeDialog(3);
						showToast(getString(R.string.no_track));
					}
				});
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		// Returns false for a null URI and for the URI stored after the last parse failure; any
		// other URI returns true.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		// The task and item references are cleared at once, while the UI changes are posted; the
		// handler was created with the activity, so they run on the UI thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove get track info dialog
					removeDialog(3);

					final String newline = System.getProperty("line.separator");

					// An empty result is recognised by reference comparison with
					// TrackResult.empty(), as well as by null.
					if (result == TrackResult.empty() || result == null) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Set title
						if (result.getSongTitle().length() > 0) {
							// The song title follows the item title after a blank line; for
							// example, "Station" and "Tune" become "Station", an empty line, then
							// "Tune".
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Get online or offline status
						String status = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						String currentListenersText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListenersText = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListenersText = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitRateText = getString(R.string.metadata_bitrate, result.bitrate);

						// Build info text
						String fmt = status + newline + currentListenersText + newline + peakListenersText + newline + maxListenersText + newline + bitRateText;
						trackInfoShoutcast = fmt;
					}
					// Streams carry no tag data here, so these sections are hidden; the scroll
					// offset is reset to 0 so the new dialog starts at the top.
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

	/* ************************************************************************************
	 * Permissions
	 * ************************************************************************************/
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the set-as-sound types, and a grant applies the pending row
		// with the matching RingtoneManager type. A denial, or an empty result array from an
		// interrupted request, sets nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Clean up
		pendingRequestType = -1;
		// The pending request is cleared after every result, including codes passed to the base
		// class.
		pendingItemIndex = -1;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager is treated as having a phone; otherwise PHONE_TYPE_NONE means
		// no telephony.
		boolean hasPhone;
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phone == null) {
			hasPhone = true;
		} else {
			hasPhone = (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhone;
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		// Before API 23 WRITE_SETTINGS is granted at install time, so only newer systems need
		// Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(Radio192108.this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Kept apart from the request codes 1 to 3 so that onActivityResult can tell this settings
	 * round-trip from other requests.
	 */
	private static final int PERMISSION_FOR_WRITE_SETTINGS_REQUEST = 50;
	private void requestWriteSettingsAndSet(final int requestType, final int itemIndex)
	{
		// The request is stored before the confirm dialog appears, because the answer arrives
		// later in onActivityResult.
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Declining or cancelling drops the pending request; accepting opens the system
				// screen for this package and keeps it.
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingItemIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
					startActivityForResult(intent, PERMISSION_FOR_WRITE_SETTINGS_REQUEST);
					break;
				default:
					pendingRequestType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, onClick, onCancel);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		// The settings screen's result code is not used; writability is checked again directly. If
		// it is granted, the chain continues with the storage permission, and otherwise the
		// pending request is dropped.
		switch (requestCode) {
		case PERMISSION_FOR_WRITE_SETTINGS_REQUEST:
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					requestPermissionThenSet(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		// The base class still receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestPermissionThenSet(final int requestType, final int itemIndex)
	{
		// Stored first, so that a permission answer arriving in onRequestPermissionsResult can
		// find the row and type.
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;

		final int permissionCheck = ContextCompat.checkSelfPermission(Radio192108.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android advises a rationale, the request is made only after the user accepts
			// the explanation dialog; otherwise the system prompt appears at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio192108.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the field, not the parameter, so this uses whatever request is
							// pending when the button is pressed.
							ActivityCompat.requestPermissions(Radio192108.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							break;
						default:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, onClick, onCancel);
			} else {
				ActivityCompat.requestPermissions(Radio192108.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		} else {
			// With the permission already held, the sound is set immediately and the pending
			// request is cleared.
			switch (requestType) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Clean up
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// cancelling the dialog goes to the separate cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/* ************************************************************************************
	 * Timeline, audio and status text
	 * ************************************************************************************/
	// Update UI
	private void updatePlaybackUi()
	{
		// Refreshes the title, time and buttons only while the service plays this activity's
		// playlist; otherwise the controls are left as they are.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// Set track title
				if (trackTitleView == null) {
					// The title is written only when the view reference was dropped, as onStop and
					// playTrack do, so normal refreshes keep the broadcast-driven text.
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Show time
				final int msec = audioService.getPosition();
				// A position of -1 is shown as "0:00".
				if (msec != -1) {
					setTimeText(TimeFormatter.format(msec));
				} else {
					setTimeText("0:00");
				}

				// Removing before posting keeps a single one-second updater chain, even when this
				// method runs many times while playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			// The pause button appears only while the service is playing this list.
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	// Whether the audio service is using this activity's playlist
	private boolean isPlayingThisPlaylist()
	{
		// True only with a bound service, a loaded playlist and a match between the two.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	// Hands a loaded playlist to the audio service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping its place. If the service already has a
		// different playlist object that does not match newPlaylist, the method returns and hands
		// nothing over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service still holds the activity's current object, the index is not
				// remapped; only the playback state is copied.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if the item there is still the
					// track being played; otherwise the track is looked up in the new list by
					// item, then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// For example, if the service plays "b.mp3" at index 4 and the new list has it
					// at index 2, the new current index becomes 2; a track that is missing from
					// the new list leaves the index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's playback state, so savePlaylistPosition and
				// the adapter see the right state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service had no playlist, so a null service playlist simply
			// receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Periodic progress updating
	private Runnable progressUpdater = new Runnable()
	{
		// Refreshes the position once a second while the service plays, reposting itself on the
		// seek bar when there is one and otherwise on the time text. The chain stops once the
		// service is no longer playing.
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					final int msec = audioService.getPosition();
					if (msec != -1) {
						seekBar.setProgress(msec);
						setTimeText(TimeFormatter.format(msec));
					} else {
						seekBar.setProgress(msec);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// setTimeText runs before the repost and looks up the time view if needed, so
					// the view used for posting has been fetched by then.
					final int msec = audioService.getPosition();
					if (msec != -1) {
						setTimeText(TimeFormatter.format(msec));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTimeText(String text)
	{
		// The view is fetched lazily, because onStop does not keep it.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	// Control blinking
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the time text between visible and invisible. Callers that stop the timer set
	 * the view back to VISIBLE, since the timer may stop during an invisible phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

	// Listens for state, position, text and error broadcasts of the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the audio service's broadcasts for state, position, now-playing text and
		 * errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays a different playlist, so this
			// screen's controls reflect only its own list.
			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant for valueOf to
					// accept it.
					PlaybackState playerState = PlaybackState.valueOf(state);
					switch (playerState) {
					// Playing stops the blinking and restarts the progress chain through
					// updatePlaybackUi.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing resets the seek bar and time to zero and shows the new title
					// before any position is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Paused starts the blinking time display, which marks a paused track.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped clears the title, except when it already shows the no_track text,
					// which stays on screen.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					} // end switch

					// Every state change redraws the list, so the row states follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when it is missing.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Blank text becomes the no_track message. When the service is stopped,
					// non-blank text is replaced by an empty title unless no_track is already
					// shown; for example, a late "Artist - Song" after stopping does not reappear.
					boolean blank = ((nowPlaying == null || nowPlaying.length() == 0) ? true : false);
					if (blank) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == PlaybackState.Stopped) {
								if (statusText != null) {
									if (statusText.equals(getString(R.string.no_track)) == false) {
										nowPlaying = "";
									}
								}
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// Error messages reuse the title line; a missing message leaves the title
					// unchanged.
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

					// Show error message
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Play and pause are mutually exclusive: pause is visible only while playing this
		// playlist, and play is visible in every other case.
		boolean isThisPlaylist = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylist) {
				playButton.setVisibility(ImageButton.GONE);
			} else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaylist) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	// Interaction with ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	private void savePlaylist()
	{
		// The intent names only the file; the playlist itself goes through the manager's static
		// current-playlist slot, which must be set before the service starts.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.action.SAVE", null, Radio192108.this, Radio192108_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192108_playlist.json");
		Radio192108_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setAsSound(int index, int soundType)
	{
		// Check that external storage is available
		final String state = Environment.getExternalStorageState();
		// Sounds are set only while external storage is mounted; otherwise a toast names the
		// requested sound type.
		final boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(state);
		if (mediaAvailable) {
			// Checks, in order, the playlist, a valid index, a non-stream item and, for ringtones,
			// telephony; only when all pass is SetRingtoneService started with the item, its
			// folder and the type.
			if (playlist != null) {
				// Get selected AudioItem
				AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				// Start SetRingtoneService to deal with the selected item
				if (selectedItem != null) {
					// If selected file is a live stream, then show toast.
					if (selectedItem.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}else {
						// Start service to set audio file as ringtone, notification sound, or alarm sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types this screen passes, and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int type)
	{
		String soundType;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			soundType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundType = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return soundType;
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio"
			.toLowerCase()
			+ "_event";
	}

	/**
	 * Asks the playlist manager to expand the playlist.
	 *
	 * The playlist is expanded asynchronously; the playlist manager sends a broadcast when it is done.
	 */
	private void expandPlaylist()
	{
		// Starts an asynchronous expansion. The shell playlist placed in the manager's static slot
		// carries the identity and modes, the resource ids of the track arrays travel in the
		// intent, and the answer comes back as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192108_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// The same playlist id is used when building from resources in onCreate; both must match
		// so matches() can recognise the service's copy as this activity's playlist.
		playlistExpander.path = "Radio192108/radio_playlist_687175_236164_192108";
		// The modes match the ones onCreate uses for a playlist built from resources: the current
		// shuffle mode and repeat OFF.
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.className = getClass().getName();
		Radio192108_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192108_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192108_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192108_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192108_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192108_playlist.json");
		// Asks the manager to save after expanding, which is why the EXPANDED branch of the
		// receiver does not save.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show refresh progress
		showRefreshProgress();
	}

	@Override
	public void onTrackSelected(int groupPosition)
	{
		// Negative positions are ignored.
		if (groupPosition >= 0) {
			playTrack(groupPosition);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sets the playlist's current index, then starts the service on that track. Nothing plays
	 * unless the adapter has an item at that position and the service is bound or was bound
	 * before.
	 */
	private void playTrack(int index)
	{
		// Set current track in the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Start playing selected track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter, whose list may be an older object than the playlist
		// field.
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			// Hand the service the currently loaded playlist
			audioService.setPlaylist(playlist);
			// The service receives the current playlist each time, so a track tapped here always
			// plays from this list.
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start player service
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio192108.this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the title view makes updatePlaybackUi write the new track's title.
			trackTitleView = null;
			// If the service was unbound, the play intent is reused for binding, and
			// onServiceConnected refreshes the controls.
			if (!isServiceBound) {
				isServiceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String status)
	{
		// Remember the current status for restoring instance state.
		statusText = status;

		// statusText is stored even when the view cannot be found, so the text still survives
		// recreation.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			// Empty texts never show a toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.action.LOAD", null, this, Radio192108_PlaylistManager.class);
		// The manager compares the saved file's age with the limit; a limit of 0 forces a reload.
		// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192108_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	@Override
	protected void setContentView()
	{
		// Called from the base class to supply this screen's layout.
		setContentView(R.layout.audio_main);
	}

	// Handling UI
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls, restores saved state, and then either builds the playlist from
		// resources or hands loading to the playlist manager.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192108_activity_title);

		// Inflate media controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it a new one.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Listen for button clicks
		if (playButton == null) {
			// The button views are cached in fields that updatePlayPauseButtons also uses.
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

		// Get recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used later without null checks, in playTrack and onServiceConnected, so
		// the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		// Set recycler view
		recyclerView.setLayoutManager(layoutManager);

		// Set station index
		if (stationIndex == -1) {
			// Looked up once per instance; the share fallbacks use it for the station name.
			stationIndex = StationInfo.getIndex(this);
		}

		// Restore state
		boolean wasShowingUpdateImage = false;
		if (savedInstanceState != null) {
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Set when the track-info dialog or a track-info fetch was active before recreation;
			// this forces an immediate reload below.
			wasShowingUpdateImage = showingTrackInfo;

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				wasShowingUpdateImage = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");

			// The saved status text is put back into the title before any broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play is never requested on creation, so the pending-play paths start nothing unless
		// the flag is set elsewhere.
		autoPlayPending = false;

		// Display previously saved or newly expanded playlist
		if (!Radio192108_PlaylistManager.isLoading(this)) {
			// Check whether the playlist can be expanded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192108_track_types, R.array.Radio192108_track_files);

			// If the playlist can be expanded, ask the playlist manager to load it.
			if (playlistExpandable) {
				// Expandable playlists always get the refresh menu item.
				needRefreshAction = true;

				long maxAgeMilliseconds;
				// A fresh start reloads only a playlist older than a day, while recreation with
				// track info active reloads at once (limit 0).
				if (!showingTrackInfo && !wasShowingUpdateImage) {
					// Reload the playlist only if it is at least one day old.
					maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAgeMilliseconds = 0L;
				}

				// Update playlist
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// Create playlist from the defined arrays
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Must equal the path used in expandPlaylist, so that matches() recognises either
				// build as the same playlist.
				playlistExpander.path = "Radio192108/radio_playlist_687175_236164_192108";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Radio192108_track_files, R.array.Radio192108_track_titles, R.array.Radio192108_track_descriptions, R.array.Radio192108_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = RepeatMode.OFF;
				loadedExpander.className = getClass().getName();

				// Load playlist
				playlist = loadedExpander.build();

				// The adapter is created here, because no broadcast will follow for a list built
				// from resources.
				refreshPlaylistView();
			}
		} else {
			// Restore playlistExpandable state
			if (savedInstanceState == null) {
				// A saved bundle already restored both flags, so they are recomputed only on a
				// cold start during loading.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192108_track_types, R.array.Radio192108_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist manager is expanding the playlist, show progress
			if (Radio192108_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Ads are placed in the contentAdLayout container, which may be null if the layout lacks
		// it.
		AdManager.setup(this, contentAdLayout);

		// Keep track of the screen rotation
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded once at creation.
			screenRotation = display.getRotation();
		}

		// Apply colors from the toolbar theme
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Intentionally does nothing when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	// Saves the scroll position and player state
	private void savePlaylistPosition()
	{
		if (layoutManager != null) {
			// Saves the first fully visible row; -1, as with an empty or unlaid-out list, is
			// stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Save player state in shared preferences
					if (playlist != null) {
						// name() requires playbackState to be non-null here.
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void refreshPlaylistView()
	{
		// Creates the adapter once and then only swaps its playlist, which keeps the
		// RecyclerView's scroll and view state. It also restores the saved scroll row.
		if (recyclerView != null) {
			// Instantiate adapter if one is not set already.
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192108);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore scroll position
			SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				// Missing preferences scroll to row 0.
				int listIndex = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start pending playback now that the list is complete
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				// A pending auto-play starts the top track only if the service is stopped, or
				// paused on another playlist; the flag is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					final int position = 0;
					playTrack(position);
				}
				autoPlayPending = false;
			}
		}
	}

	private ShuffleMode getShuffleMode()
	{ShuffleMode shuffleMode = null;
		// Precedence is the playlist's mode, then the service's mode, then SEQUENTIAL; a playlist
		// with a null mode returns null.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// Change service's repeat mode
		if (audioService != null) {
			// Updates the service first, then the local playlist, then stores the mode by name
			// under REPEAT_MODE. A toast appears only for a non-empty message; menu calls pass
			// null.
			audioService.setRepeatMode(repeatMode);
		}

		// Change activity's repeat mode
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save repeat mode
		SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		// Kept in a shared-preferences file named for the audio activity, not in the per-activity
		// preferences used for the scroll position.
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show notification
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		// Change activity's shuffle mode
		if (playlist != null) {
			// Sets the mode on both playlists; after onServiceConnected they may be the same
			// object. The mode is stored by name under PLAYLIST_MODE.
			playlist.shuffleMode = shuffleMode;
		}

		// Change shuffle mode of the service's playlist
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// With no bound service or no service playlist, only the local list and the preference
		// change.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Save shuffle mode
		SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show notification
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192108_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * -1 means no background swatch; the text colours are still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int bg, int toolbarText)
	{
		// Set background
		if (bg != -1) {
			toolbarColor = bg;
			// The media controls' root must be a LinearLayout with the id music_controls for the
			// background to be set.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(toolbarText);
	}

	/**
	 * Uses the given toolbar text colour, or resolves it from the toolbar theme when -1 is passed.
	 * It tints the play, pause and stop icons and colours the title and time text. The accent
	 * colour is stored but not applied to any view here.
	 */
	private void applyThemeColors(int toolbarText)
	{
		// Get toolbar text color, from the theme if none is given
		if (toolbarText == -1) {
			// A theme attribute that does not resolve (0) leaves the previous text colour in
			// place.
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context textColor = ThemeUtils.getThemedContext(this, themeResId);
				themeTextColor = ThemeUtils.getTextColor(textColor);
			}
		} else {
			themeTextColor = toolbarText;
		}
		themeAccentColor = themeTextColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context textColor = ThemeUtils.getThemedContext(this, themeResId);
			themeAccentColor = ThemeUtils.getAccentColor(textColor, themeTextColor);
		}

		// Set button colors
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageView2 = (ImageView) findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}

		// Set text colors
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showRefreshProgress()
	{
		// Without a menu item yet, the request is remembered in showProgress; onCreateOptionsMenu
		// honours it, and the saved state carries it across recreation.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showProgress = false;
		} else {
			// Show progress once the menu is created.
			showProgress = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag also cancels a request that was made before the menu existed.
		showProgress = false;
	}
}
