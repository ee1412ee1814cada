/*
 * Runs the screen for one radio playlist: it shows the tracks in a list, drives playback through
 * the bound AudioService, and keeps the play/pause buttons, seek bar, time label and title in step
 * with that service. Service events reach the screen through broadcast receivers that onStart
 * registers and onStop removes, and through playerConnection, which takes over the service's
 * playlist when it matches this one. Radio192120_PlaylistManager loads, expands and saves the
 * playlist; results come back as broadcasts, and the playlist itself is passed through that
 * manager's static setPlaylist/getPlaylist slot. Track info is fetched by a task that starts when
 * the progress dialog is prepared, and it is then shown in the info dialog. Setting a ringtone
 * first gets the write-settings grant, then storage permission, and then starts
 * SetRingtoneService.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio192120
	extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener
{
	//
	// Static variables

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;


	//
	// View references

	protected RecyclerView recyclerView;
	/**
	 * Used twice: savePlaybackPosition stores the first fully visible row under "listIndex", and
	 * refreshPlaylistList scrolls back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays null until setTimeText first looks it up. The blink timer changes its visibility, and
	 * it is one of the two views the progress updater is posted on.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Only resetSeekAndTime looks this up, and onStop sets it back to null. The receiver and
	 * progressUpdater use it when it is present and otherwise update just the time text.
	 */
	private SeekBar seekBar;
	/**
	 * Set only in onCreateOptionsMenu, and only when needRefreshAction is true. While it is null,
	 * showRefreshProgress records a flag instead, and the menu applies that flag once it is built.
	 */
	private MenuItem refreshMenuItem;


	//
	// Variables

	int accentColor = Color.WHITE;				// -1 until it has been looked up
	private int toolbarSwatchColor;				// Toolbar background color
	private String statusText;					// The current status text
	/**
	 * Codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, and -1 means
	 * nothing is pending. Every grant, denial or cancel path sets it back to -1.
	 */
	private int pendingRequestCode = -1;		// Request code for a pending request that requires WRITE_EXTERNAL_STORAGE permission
	/**
	 * Playlist index of the item whose sound is being set. It is paired with pendingRequestCode
	 * and goes back to -1 at the same points.
	 */
	private int pendingItemIndex = -1;

	private PlayerMode playerType = PlayerMode.STREAM;
	private AudioService audioService;					// Reference to AudioService
	private AudioServiceReceiver audioServiceReceiver;	// BroadcastReceiver for AudioService
	private AudioCacheService audioCacheService;		// Reference to AudioCacheService
	private SetRingtoneReceiver ringtoneReceiver;		// BroadcastReceiver for SetRingtoneService
	private PlaylistManagerReceiver playlistManagerReceiver;	// BroadcastReceiver for the playlist manager service
	private Playlist playlist;							// The current playlist
	private CacheListener pendingCacheTask;		// The pending cache task if the service is not ready
	private Toast statusToast = null;			// A toast that displays possible status to the user
	private int foregroundColor = 0xDFFFFFFF;	// Default toolbar foreground color
	private int toolbarColor = 0xDFFFFFFF;		// Default toolbar background color
	/**
	 * onStop cancels this task, and the task's loops check isCancelled so they stop early.
	 */
	private CacheStateTask cacheTask;	// Async task used to check caching status as needed

	/**
	 * Set to true just before showDialog(2), and set to false by the dialog's OK or cancel.
	 * onPrepareDialog fills the views only while it is true, and it is kept across recreation
	 * under "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;			// True when showing the dialog that displays metadata
	private View trackInfoView;			// The view used to show metadata
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;			// The shoutcast data for streams
	String trackInfoDescription;
	/**
	 * onSaveInstanceState reads it from the dialog's ScrollView, and onPrepareDialog posts a
	 * scroll back to it. Each new result sets it to 0, so a fresh dialog opens at the top.
	 */
	int scrollPosition;		// Used to restore the scroll position of the track info dialog
	/**
	 * Set before showDialog(3). onPrepareDialog reads it to choose and start a fetch task, and it
	 * is parcelled under "GettingTrackInfo" so that a recreated screen fetches again.
	 */
	AudioItem pendingTrackInfoItem;	// The AudioItem that a track info request is pending for
	/**
	 * Holds whichever of the stream, asset or remote info tasks is running. Cancelling the
	 * progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;		// Async task to get track info
	/**
	 * isNewBadHtml compares a stream uri with this value, and an equal value skips the network
	 * fetch. The stream task's onError stores its html argument here for two error codes, and the
	 * value is kept across recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;		// Uri of the last stream whose info page could not be parsed


	/**
	 * Created while the activity is constructed on the main thread, so the Runnables that task
	 * callbacks post here run on the UI thread, where dialogs and toasts may be touched.
	 */
	private final Handler mainHandler = new Handler();

	// Display rotation when the activity was created
	private int displayRotation = -1;


	//
	// State variables

	private boolean serviceBound = false;
	/**
	 * Keeps onStart from issuing a second bind while one is outstanding. playTrack and onStart set
	 * it, and onStop clears it only when it unbinds.
	 */
	private boolean serviceStartRequested = false;
	private boolean cacheBound;
	/**
	 * These four flags decide which entries onCreateTrackContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Also the blink phase of trackInfoBlinkTimer: when true, the next tick makes the time label
	 * visible, and when false the next tick hides it.
	 */
	private boolean cacheRefreshing = false;
	/**
	 * When true, the first track starts as soon as both the service connection and a playlist
	 * adoption have happened. onServiceConnected or refreshPlaylistList clears it.
	 */
	private boolean pendingRefresh;		// If true, start playing the first track once the service and playlist are ready
	private boolean retainingInstance;	// If true, the activity is not really going away
	/**
	 * needRefreshAction, showRefreshProgress and playlistExpandable are all saved in
	 * onSaveInstanceState and read back in onCreate, so the refresh action and its progress
	 * survive rotation.
	 */
	private boolean needRefreshAction;		 // Indicates that we should show a refresh action on the action bar
	private boolean showRefreshProgress;   // Begin showing progress when refresh action becomes available
	private boolean playlistExpandable;	   // True if the playlist is expandable

	//
	// Inner classes

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		// BroadcastReceiver interface

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Nothing is done for either result
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// BroadcastReceiver interface

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles four of the five actions that onStart registers; TRACK_CHANGED has no branch here.
	 * Every action is ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// BroadcastReceiver interface

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only broadcasts for this playlist are handled
			if (isPlayingThisPlaylist())
			{
				// The extra holds the PlaybackState enum name. Enum.valueOf throws if the name is
				// absent or unknown, so the service must always send a valid state.
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
					// Determine the new state and call appropriate functions
					String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state)
					{
						// Preparing resets the view for a new track: it takes the title from the
						// service, shows pause, stops blinking and sets the seek bar and time to
						// zero.
						case Preparing:
						{
							// Change track title if needed
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updateControlButtons(true);

							// Stop blinking the time
							if (trackInfoBlinkTimer != null)
							{
								if (timeCurrentView != null)
								{
									// Stopping the timer alone could leave the label in its hidden
									// blink phase, so visibility is set back to VISIBLE
									// explicitly.
									trackInfoBlinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							// Reset UI progress indicator
							if (seekBar != null)
								seekBar.setProgress(0);

							setTimeText("0:00");
							break;
						}
						// Stopped shows play so the last item can be played again. The title is
						// cleared unless it already shows the no_track text, which is kept for the
						// user to read.
						case Stopped:
						{
							// Reset progress and time indicator
							resetSeekAndTime();

							// Make sure the play button is visible so the user can replay the last item
							updateControlButtons(false);

							if (trackInfoBlinkTimer != null)
							{
								if (timeCurrentView != null)
								{
									trackInfoBlinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							// Clear the status text unless it shows "no track"
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
						// updatePlaybackUi also reposts the one-second progress updater, so the
						// time resumes counting after a pause or a prepare.
						case Playing:
						{
							updatePlaybackUi();

							// Updates the play/pause buttons
							updateControlButtons(true);

							if (trackInfoBlinkTimer != null)
							{
								if (timeCurrentView != null)
								{
									trackInfoBlinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						// Paused shows play and starts the blink. Each tick flips the label's
						// visibility through cacheRefreshing.
						case Paused:
						{
							// Updates the play/pause buttons
							updateControlButtons(false);

							// Blink the time while paused
							if (trackInfoBlinkTimer != null)
							{
								trackInfoBlinkTimer.start();
							}
							break;
						}
						default:
						{
							break;
						}
					}

					// The current index may have changed so we should update the view
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
				{
					// Whenever the current position changes the time display needs to be updated.
					if (seekBar != null)
					{
						// The position defaults to 0 when absent and is passed unchanged to both
						// the seek bar and TimeFormatter.format. Without a seek bar, only the text
						// changes.
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Update the status text (which may be album/track or any displayable status text)
					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

					// For example, text "Song" arriving while the service is Stopped and the title
					// reads "Song A" becomes "", but if the title reads the no_track text it stays
					// "Song". Null or empty text becomes the no_track string.
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						// When stopped, clear the text unless the status shows "no track"
						if (audioService != null && audioService.getState() == PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						// The empty string will be considered the same as null here
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
				{
					// A null message leaves the current title unchanged.
					String extra = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (extra != null)
						setTrackTitle(extra);
				}
			}
		}
	}

	/**
	 * Reacts to results from Radio192120_PlaylistManager: a loaded or expanded playlist replaces
	 * the field and is pushed to the list, the service and (when loaded) the save file. A missing
	 * saved playlist starts an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Handles a saved playlist that the manager has loaded.
			if ("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check whether the audio service is using this playlist
				boolean playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Get current state information
				RepeatMode repeatMode = RepeatMode.OFF;
				// playingThisPlaylist was computed before the field is replaced, because
				// afterwards the comparison would be made against the new object; a service with
				// no playlist also counts. Repeat is forced to OFF, while shuffle comes from
				// getPlaylistShuffleMode, so the current choice survives the reload.
				ShuffleMode shuffleMode = getPlaylistShuffleMode();

				// Take over the loaded playlist and update the user interface
				Playlist newPlaylist = Radio192120_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					// Order matters: the sync runs first so the service's current track index
					// moves into the new list, then the adapter is rebound, then the list is
					// saved.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistList();

					// Save the new playlist
					savePlaylist();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// updatePlaybackUi does not start the blink, so a paused service needs it
					// restarted here after the playlist is swapped.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
					{
						if (trackInfoBlinkTimer != null)
							trackInfoBlinkTimer.start();
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Without a saved playlist the list is built from resources instead.
				// expandPlaylist also shows the refresh progress until PLAYLIST_EXPANDED or an
				// error arrives.
				expandPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check whether the audio service is using this playlist
				boolean playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Get current state information
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistShuffleMode();

				// Take over the expanded playlist and update the user interface
				Playlist newPlaylist = Radio192120_PlaylistManager.getPlaylist();
				// Same adoption as the loaded case but without savePlaylist, because
				// expandPlaylist already asked the manager to save after expanding.
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshPlaylistList();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the manager returned no playlist, so the spinner never stays
				// after an expansion finishes.
				hideRefreshProgress();
			}
			else if ("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status extra holds a PlaylistStatus name; valueOf throws on an unknown
					// one. Only ERROR_EXPANDING has an effect, and it clears the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING :
						{
							// Remove the refresh progress if it's visible
							hideRefreshProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	// Connects to AudioService when it is ready
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder, or the cast throws. The reference's get() result
			// is tested for null in the steps below before it is used.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
			{
				if (trackInfoBlinkTimer != null)
					trackInfoBlinkTimer.start();
			}

			// Update the playlist
			if (playlist != null && audioService != null)
			{
				// Three cases: the service has no playlist or an empty one, so it gets ours with
				// autoplay off; it holds a matching playlist, so that instance is adopted so both
				// sides share one index and state; or it holds another screen's playlist, which is
				// left untouched.
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					// Player doesn't have a playlist, we need to sync it with the current list
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(newPlaylist))
				{
					// Use the player's playlist
					playlist = newPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Update the playlist that is bound to the list UI
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(newPlaylist);
				}
				// Now that the player has the correct playlist let it know if it should start playing
				if (pendingRefresh)
				{
					// The pending request from a refresh can only run now, after the service holds
					// the right playlist.
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// Connects to AudioCacheService when it is ready
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Opens Radio192120_cache.dat each time the connection is made, before CacheStateTask
			// queries items.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// For now we just open the default cache file
			audioCacheService.openFile("Radio192120_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Drops any queued cache request, since the service it was waiting for is gone.
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	// Toggles the visibility of the time text on each tick
	private BlinkTimer trackInfoBlinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (cacheRefreshing)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				// Flips the phase after each tick, so the label alternates between visible and
				// invisible once per tick.
				cacheRefreshing = !cacheRefreshing;
			}
		}
	});

	// Used to update the seek bar and time text as playback progresses
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Repeats once a second only while the service reports playing; when it stops, the
			// chain ends by itself. A position of -1 means there is no position and shows "0:00".
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Reposts on the seek bar when there is one and on the time label otherwise.
					// onStop removes the callback from both views, so the chain cannot outlive the
					// screen.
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

					// If we're still playing, reschedule further updates
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					// If we're still playing, reschedule further updates
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Checks the cache state of the playlist items off the UI thread and refreshes the list
	// in onPostExecute when anything changed.
	final class CacheStateTask
			extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Must be assigned before execute, because every method dereferences it without a check.
		 */
		Radio192120 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			// Becomes true when any cache entry's flag or status was written, and then
			// onPostExecute redraws the list once.
			boolean invalidate = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both settings are read once per run, so a change made during the scan takes
				// effect on the next run.
				boolean keepCachedFiles = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Get the current item if the service is playing this playlist
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For other playlists, AudioItem.empty() is compared, so no item counts as
					// current and every playing or streaming status is reset to STOPPED.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked on each item, so the cancel(true) in onStop ends a
					// long scan early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							boolean itemIsSameAsCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(uri))
							{
								// Clear the downloaded flag if the cached file is not usable
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// For example, downloaded=true with caching disabled clears the
								// flag; with caching enabled it is cleared only if the file at
								// audioCacheService.getPath no longer exists.
								if (cacheItem.downloaded && !(keepCachedFiles && activity.isCachedFile(uri)))
								{
									activity.audioCacheService.setDownloaded(uri, false);
									invalidate = true;
								}

								CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED item is requested only if it is
								// downloadable and not a live stream.
								if (autoCache && state == CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.kind.isStream())
									{
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingThisPlaylist || !itemIsSameAsCurrentItem))
								{
									// The item is no longer the one being played
									activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
									// An item still marked PLAYING or STREAMING that is no longer
									// the current track of this playlist is reset to STOPPED.
									invalidate = true;
								}
							}

							// If the item is playing or streaming, update status of the item
							if (playingThisPlaylist && itemIsSameAsCurrentItem)
							{
								// The current item gets STREAMING, PLAYING or PAUSED on every run,
								// and invalidate is set even when the status did not change, so
								// the list redraws on each run while this playlist plays.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
										invalidate = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
										invalidate = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									invalidate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only stale downloaded flags are cleared; play statuses
					// are not touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri))
							{
								// Clear the downloaded flag if the cached file is not usable
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded && !(keepCachedFiles && activity.isCachedFile(uri)))
								{
									activity.audioCacheService.setDownloaded(uri, false);
									invalidate = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(invalidate);
		}

		@Override
		protected final void onPostExecute(Boolean invalidate)
		{
			// Runs on the UI thread and skips the redraw when the task was cancelled or nothing
			// changed.
			if (!isCancelled() && invalidate && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Set track info title, shoutcast data and description for display
	private void applyTrackInfo(AudioItem item, TrackResult result)
	{
		// TrackResult.empty() is compared by identity, so only that exact object or null counts as
		// no result; then only the item's own title is shown.
		if (result == null || result == TrackResult.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
			{
				// For example, title "Radio X" and song "Tune" give "Radio X", two line
				// separators, then "Tune"; an empty song title leaves just "Radio X".
				trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline from status (nonzero means online), current and
			// unique listeners, peak, maximum and bitrate, each formatted from a string resource.
			trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
					newline + getString(R.string.metadata_current_listeners, new Object[]{result.currentListeners, result.uniqueListeners}) +
					newline + getString(R.string.metadata_peak_listeners, new Object[]{result.peakListeners}) +
					newline + getString(R.string.metadata_max_listeners, new Object[]{result.maxListeners}) +
					newline + getString(R.string.metadata_bitrate, new Object[]{result.bitrate});
		}
		// These are cleared for every result, so the info dialog hides the artist, album and year
		// rows for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Stores the track info and shows the track info dialog
	private void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		// Cleared before posting, so a save that happens meanwhile does not store a request that
		// has already finished.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Closes the progress dialog before the info dialog opens; both run inside the
					// posted Runnable so the task's thread does not touch dialogs.
					removeDialog(3);

					applyTrackInfo(item, result);

					scrollPosition = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Builds the "listening to" text for an item
	private String describeItem(AudioItem item)
	{
		// For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
		// and the uri is appended when showsUri is true. An empty title uses the uri alone, and
		// any result, even "", is wrapped in listening_to.
		String description = "";
		if (item != null)
		{
			description = item.title;
			if (description == null || description.length() <= 0)
			{
				description = item.uri;
				if (description != null && description.length() > 0)
				{
					description = item.uri;
				}
				else
				{
					description = "";
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					StringBuilder content = new StringBuilder(description);
					content.append(" (");
					if (hasArtist)
					{
						content.append(artist);
						if (hasAlbum)
							content.append(", ").append(album);
						if (hasYear)
							content.append(", ").append(year);
					}
					else if (hasAlbum)
					{
						content.append(album);
						if (hasYear)
							content.append(", ").append(year);
					}
					else if (hasYear)
					{
						content.append(year);
					}
					content.append(")");
					description = content.toString();
				}
				if (item.showsUri())
				{
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, new Object[]{description});
	}

	private static String getEventName()
	{
		// Returns "radio_event"; the lower-casing is applied to a fixed literal.
		return "Radio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type)
	{
		String name;

		switch (type)
		{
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
				// Only the three RingtoneManager types are accepted, and any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Sets the index even when the service is absent, so the list highlight moves. Playback starts
	 * only if the adapter has an item at the index and the service is connected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The adapter's item is what decides whether the index is playable; a missing adapter
		// means nothing starts.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// Set up playlist and player type
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);

			// Look up the track title view again
			trackTitleView = null;
			// Nulling trackTitleView makes updatePlaybackUi, which writes the title only while
			// this field is null, refresh the title for the new track.
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	// Initiates a refresh of the playlist
	private void expandPlaylist()
	{
		// Starts an expansion from the resource arrays. The expander sets the folder path, source
		// and modes, and the playlist it builds is placed in the manager's static slot before the
		// service starts, so the service can read it.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192120_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192120/radio_playlist_687175_236164_192120";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192120_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192120_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192120_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192120_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192120_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192120_playlist.json");
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
		// savePlaylist.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service and show progress in the UI
		startService(intent);
		// Shows progress now if the menu exists; otherwise the flag is stored and
		// onCreateOptionsMenu applies it.
		showRefreshProgress();
	}

	// Initiates loading of the saved playlist, refresh it if it is older than maxAge
	private void loadPlaylist(long maxAge)
	{
		// maxAge is passed straight to the manager: onCreate sends DAY_IN_MILLIS, or 0 while track
		// info is being restored, and onRestart sends DAY_IN_MILLIS.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.action.LOAD", null, this, Radio192120_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192120_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Saves the current playlist
	private void savePlaylist()
	{
		// Hands the playlist to the manager and asks it to save it
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.action.SAVE", null, this, Radio192120_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192120_playlist.json");
		// The playlist goes through the manager's static slot, and it must be set before
		// startService so the SAVE action finds it.
		Radio192120_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	// Gives the service the new playlist, keeping the current track if it is the same playlist
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. A service with no playlist just
		// receives newPlaylist. A service playing some non-matching list keeps it, because of the
		// early return.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Remapping is skipped when the service already holds this screen's own object,
				// because its index is already correct.
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service's list is at index 4 but its current item now
					// sits at index 6 of the new list, indexOf finds 6. When the item is not
					// found, the uri lookup is tried, and an invalid result leaves the new list's
					// index as it was.
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the service's playback state so the new list reports the same play or
				// pause state the service is in.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Shows a toast (a momentary popup on the display)
	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0)
		{
			// A single Toast is reused and its text replaced, so quick repeated messages update
			// one popup instead of queueing several.
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * A foregroundColor of -1 (which equals Color.WHITE) means the color is taken from the toolbar
	 * theme; any other value is used as given.
	 */
	private void applyToolbarTheme(int foregroundColor)
	{
		// -1 means: use the foreground color of the toolbar theme
		if (foregroundColor == -1)
		{
			int foreground_color_attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// When the theme attribute does not resolve, the field keeps its earlier value,
			// 0xDFFFFFFF until it is first set.
			if (foreground_color_attr != 0)
				this.foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, foreground_color_attr));
		}
		else
		{
			this.foregroundColor = foregroundColor;
		}
		// toolbarColor falls back to the foreground color and is replaced by the theme's accent
		// when the toolbar theme resolves.
		toolbarColor = this.foregroundColor;

		// Get toolbar theme colors
		int toolbar_theme_attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbar_theme_attr != 0)
			toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbar_theme_attr), this.foregroundColor);

		// Play, pause and stop
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);

		// Text
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(this.foregroundColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(this.foregroundColor);
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Always stores the text, even with no view, because onSaveInstanceState saves it and the
	 * receivers compare against it.
	 */
	private void setTrackTitle(String statusText)
	{
		// Make sure the saved status reflects the current track info
		this.statusText = statusText;

		// Looks the view up again after playTrack or onStop has set it to null.
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	// Check whether the service is playing this activity's playlist
	private boolean isPlayingThisPlaylist()
	{
		// Requires both the service and a playlist. Comparing with matches lets an equal but
		// separate playlist instance count as this one.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	// Show the progress on the refresh action, or remember to do so once it exists
	private void showRefreshProgress()
	{
		// Expanding the action view shows the progress; the flag is cleared because the request
		// has been carried out.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
		else
		{
			showRefreshProgress = true;
		}
	}

	// Hide the progress on the refresh action
	private void hideRefreshProgress()
	{
		// The flag is cleared even without a menu item, so a progress request still waiting is
		// dropped too.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		showRefreshProgress = false;
	}

	// Check if the cached file for a uri exists
	private boolean isCachedFile(String uri)
	{
		// A null or empty uri, or a missing cache service, gives false without touching the file
		// system.
		boolean isCachedFile = false;
		if (audioCacheService != null && uri != null && uri.length() > 0)
		{
			File file = new File(audioCacheService.getPath(uri));
			isCachedFile = file.exists();
		}
		return isCachedFile;
	}


	//
	// Activity implementation

	// Shows pause while playing this playlist, play otherwise
	private void updateControlButtons(boolean isPlaying)
	{
		// For example, isPlaying=true while the service is on another screen's playlist still
		// shows play, so this screen can start its own list.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void resetSeekAndTime()
	{
		// This is the only place in the class where the seek bar is looked up.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void updatePlaybackUi()
	{
		// Does nothing unless the service is playing this playlist; another screen's playback
		// leaves these controls as they are.
		boolean playingThisPlaylist = isPlayingThisPlaylist();
		if (audioService != null && playingThisPlaylist)
		{
			if (audioService.hasTrack())
			{
				// The title is written only when the view has not been looked up yet, so text from
				// a broadcast is not overwritten by a later refresh.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				// Turn on the progress updater
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// setTimeText above has just looked the label up. Removing the callback first
					// keeps two update chains from both ticking once a second.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the code and index first, because the permission result arrives later in
	 * onRequestPermissionsResult under the same code, 1 to 3.
	 */
	private void requestStoragePermissionAndSetRingtone(int requestCode, int itemIndex)
	{
		// Save these for use in the callback
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// If the permission is already granted, the sound is set at once and the pending values
		// are reset; otherwise the system request or the explanation dialog takes over.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation and request the permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// showConfirmDialog gives OK and Cancel the same listener, so the
								// button that was pressed is told apart by which.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Radio192120.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										return;
									}
									default:
									{
										// Declining ends the whole request, so no later callback
										// acts on a stale index.
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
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
			// The codes map to the sound types exactly as in onRequestPermissionsResult; any other
			// code does nothing.
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Shown when Settings.System.canWrite is false. OK opens the system write-settings screen for
	 * this package, and onActivityResult with code 50 continues to the storage step.
	 */
	private void requestWriteSettingsAndSetRingtone(int requestCode, int itemIndex)
	{
		// Save these for use in the callback
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Explain and open the write settings screen if the user agrees
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
								// Request code 50 is the one onActivityResult checks to resume the
								// pending ringtone request.
								startActivityForResult(intent, 50);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share onConfirmListener; dismissing with back or outside the dialog calls
	 * onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onConfirmListener).setNegativeButton(android.R.string.cancel, onConfirmListener).setOnCancelListener(onCancelListener).create().show();
	}

	// Gets the shuffle mode used to initialize playlists
	private ShuffleMode getPlaylistShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			// Precedence is the screen's playlist, then the service, then SEQUENTIAL. A playlist
			// whose shuffleMode is null returns null, because the service is not consulted in that
			// case.
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192120_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int foregroundColor)
	{
		// A white swatch is ignored and the controls keep their background; the foreground color
		// is applied either way.
		if (toolbarSwatchColor != Color.WHITE)
		{
			this.toolbarSwatchColor = toolbarSwatchColor;

			// Use the toolbar swatch as background of the music controls
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarSwatchColor);
		}

		// A foregroundColor of -1 (Color.WHITE) makes applyToolbarTheme resolve the color from the
		// theme.
		applyToolbarTheme(foregroundColor);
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192120_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// Replaces the stub with radio_controls. NO_ID lets the inflated root keep the id from its
		// own layout.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		// Initialize the play, pause and stop buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Initialize the recycler and layout manager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because this and many later calls use
		// recyclerView without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Color.WHITE (-1) marks the value as not yet looked up.
		if (accentColor == Color.WHITE)
		{
			accentColor = StationInfo.getIndex(this);
		}

		// Restore the saved state if any
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was interrupted or the info dialog was open, so the playlist load
			// below is not limited by age.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Load the playlist
		pendingRefresh = false;
		// When the manager is already loading, for example after a rotation, no second load
		// starts; its broadcast will deliver the playlist.
		if (!Radio192120_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192120_track_types, R.array.Radio192120_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload without age limit while the track info is being restored
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built at once from the resource arrays and shown
				// without waiting for any broadcast.
				expander.path = "Radio192120/radio_playlist_687175_236164_192120";
				expander = expander.withResources(this, R.array.Radio192120_track_files, R.array.Radio192120_track_titles,
					R.array.Radio192120_track_descriptions, R.array.Radio192120_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.className = getClass().getName();
				playlist = expander.build();

				refreshPlaylistList();
			}
		}
		else
		{
			// A restored state already carries the flags, so they are recomputed only on a fresh
			// start.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192120_track_types, R.array.Radio192120_track_files);

			// If the playlist is being expanded, show a progress indicator
			if (Radio192120_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys control music playback
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Color.WHITE equals -1, so the first theming pass takes the foreground color from the
		// toolbar theme.
		applyToolbarTheme(Color.WHITE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share entry is forced into the action bar with its icon, or removed when
		// shareActionVisible is false.
		if (shareActionVisible)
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
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept only for expandable playlists, and a progress request made
			// before the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// The text is built in order: service title, then a description of the playlist's
				// current item, then the station name. For example, service title "Song" gives
				// listening_to("Song"), with the uri appended when the current item shows it.
				String playingPodCast = "";
				// The no_track placeholder is not shared as a title, so only a real track name
				// gets into the message.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						playingPodCast = getString(R.string.listening_to, new Object[]{trackTitle});
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.showsUri())
					{
						if (playingPodCast.length() > 0)
							playingPodCast += " ";
						playingPodCast += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the playlist's current item is described instead,
					// using the same rules as the per-track share entry.
					AudioItem item1 = playlist.getCurrentItem();
					playingPodCast = describeItem(item1);
				}

				// Generic share message if no track info is available
				if (playingPodCast.length() == 0)
					playingPodCast = getString(R.string.listening_to, new Object[]{StationInfo.getName(this, accentColor)});

				// Share the item
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playingPodCast);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Saves the list position first so refreshPlaylistList can scroll back to it once
				// the expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				// The shuffle cases leave handled false, so super.onOptionsItemSelected also
				// receives these items.
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				// This entry only shows a toast; it does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes back from the write-settings screen. Without the grant, the saved request
		// is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Continues to the storage step with the saved code and index, which may then ask
				// for a second permission.
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					requestStoragePermissionAndSetRingtone(pendingRequestCode, pendingItemIndex);
			}
			else
			{
				// cancel
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset after every case, including denial and codes handled by super.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 3 is the progress dialog shown while info loads, and dialog 2 shows the results;
		// any other id is left to the superclass.
		Dialog dialog = null;
		switch (id)
		{
			case 3:
			{
				ProgressDialog p = new ProgressDialog(this);
				dialog = p;
				p.setMessage(getString(R.string.getting_track_info));
				p.setIndeterminate(true);
				p.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch, so its callbacks do not
						// open the info dialog afterwards.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			case 2:
			{
				// Create the track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Called before every display of a dialog, so the fields are written into the views each
		// time, not just when the dialog is first created.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView nameView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (nameView != null)
				{
					// An empty or null title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						nameView.setText(trackInfoTitle);
					else
						nameView.setText(getString(R.string.track_has_no_title));
				}

				// Initialize artist, album, year, shoutcast and description
				View tvArtistHeader = trackInfoView.findViewById(R.id.artist_heading);
				// Each section's heading, divider and text are shown together when the field is
				// non-empty and hidden with GONE otherwise, so the dialog takes no space for
				// missing metadata.
				View tvArtistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (tvArtistHeader != null)
						tvArtistHeader.setVisibility(View.VISIBLE);
					if (tvArtistDivider != null)
						tvArtistDivider.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tvArtistHeader != null)
						tvArtistHeader.setVisibility(View.GONE);
					if (tvArtistDivider != null)
						tvArtistDivider.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeader != null)
						albumHeader.setVisibility(View.VISIBLE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeader != null)
						albumHeader.setVisibility(View.GONE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeader != null)
						yearHeader.setVisibility(View.VISIBLE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeader != null)
						yearHeader.setVisibility(View.GONE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.VISIBLE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.GONE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.VISIBLE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the dialog is laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the dialog is laid out; scrolling
							// earlier would have no content height to move within.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, scrollPosition);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.GONE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Preparing the progress dialog starts the fetch: streams use StreamInfoTask, local
			// assets use AssetInfoTask and all other items use RemoteInfoTask.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// A stream whose uri equals lastBadHtml skips the network and shows the title-only
				// dialog.
				if (item.kind.isStream())
				{
					// Load track info for shoutcast streams
					if (isNewBadHtml(item.uri))
					{
						// Set again here so the request is saved during the fetch and repeated
						// after recreation.
						this.pendingTrackInfoItem = item;
						StreamInfoTask.ResultListener trackListener = new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult(TrackResult result)
							{
								showTrackInfo(item, result);
							}

							// Only codes -1 and -3 record the page; any failure closes the
							// waiting dialog with a toast.
							@Override
							public void onError(String html, int code)
							{
								// Runs on the task's callback thread, so the dialog and toast work
								// is posted to mainHandler.
								switch (code)
								{
									case StreamInfoTask.ERROR_HTTP:
									case StreamInfoTask.ERROR_NO_STATUS:
										lastBadHtml = html;
										break;
									default:
										break;
								}
								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											Toast.makeText(Radio192120.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(trackListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						// With a repeated uri, an empty result gives a dialog with the item's
						// title and description only.
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else
				{
					this.pendingTrackInfoItem = item;
					TrackInfoListener trackListener = new TrackInfoListener()
					{
						// Closes dialog 3 first, then fills in the track fields that dialog 2
						// shows. A null info leaves artist, album and year empty.
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// Closes the progress dialog and clears the pending request before
							// showing results, so neither is restored later.
							removeDialog(3);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							trackInfoTitle = item.title;
							if (info != null)
							{
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							else
							{
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							scrollPosition = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					if (item.isLocalAsset())
					{
						// Read the info from the asset file
						AssetInfoTask task = new AssetInfoTask(trackListener);
						trackInfoTask = task;
						try
						{
							String filepath = item.uri;
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
							// null or empty folder leaves the uri as it is.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								filepath = playlist.folder + "/" + filepath;
							// openFd throws IOException for an asset it cannot open, which leads
							// to the catch below.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
						}
						catch (IOException e)
						{
							// On failure the item still gets an info dialog with an empty result
							// rather than a stuck progress dialog.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, TrackResult.empty());
									}
								});
							}
						}
					}
					else
					{
						// Non-asset items are read from their uri by RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(trackListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (mainHandler != null)
			{
				// With no pending item, for example after a restore that did not save one, the
				// progress dialog is simply dismissed.
				mainHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Use the default play mode user setting
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action and PLAYER_TYPE 3; onServiceConnected then syncs the
		// playlist and refreshes the controls.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks make registration happen once per start, and onStop unregisters each
		// receiver and sets it back to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// Set up ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		// Set up playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Update player with current track and elapsed time in service
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react to returning to the screen. An EXPANDED status starts a
		// new expansion, and a SAVED status reloads with a one-day age limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio192120_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change so the screen can tell it will be recreated; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves on every pause, so the list position and track survive the app being killed in the
		// background.
		savePlaybackPosition();
		retainingInstance = false;
	}

	// Save the list position and playback state
	private void savePlaybackPosition()
	{
		// Writes "listIndex", plus "playerState" and "currentTrack" when there is a playlist, into
		// this activity's private preferences.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION appears when no row is fully visible, for example with an empty list,
			// and is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// playbackState must be set before this point, because name() is called on
						// it.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skips saving while the manager is already saving, so two writes of the same file do not
		// overlap.
		if (playlistExpandable && !Radio192120_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Cancelled here because the scan reads the service references that are released just
		// below.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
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

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		if (trackInfoBlinkTimer != null)
			trackInfoBlinkTimer.stop();

		// Look up these views again when the activity comes back
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels any fetch still running so its callback does not try to show a dialog for a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Released last, after super.onDestroy, so no later callback uses the old service
		// reference.
		audioService = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys match the ones onCreate reads; the pending item is written only when a fetch
		// is in progress.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The live scroll offset of the open dialog replaces the stored one.
				scrollPosition = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollPosition);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			// Play passes the playlist's current index, or 0 without a playlist, to the service
			// and sets PLAYER_TYPE to 3.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Set up playlist and player type
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service is given this playlist first, so play starts this list even when
					// another was loaded.
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this list, it moves the track. Otherwise only the
				// playlist's index changes and the list redraws; nothing starts playing.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Move to the previous track
					playlist.previous();
					// recyclerView comes from onCreate; the adapter may still be null before the
					// first playlist arrives.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Move to the next track
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
				if (getPlaylistShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist, or
				// with a null mode, it starts from OFF.
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF :
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK :
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS :
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	private void refreshPlaylistList()
	{
		// Creates the adapter on first use and afterwards only swaps its playlist, so the list is
		// never rebuilt.
		if (recyclerView != null)
		{
			// Create the adapter, or give the existing one the new playlist
			if (recyclerView.getAdapter() == null)
			{
				Context context = this;
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192120));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore the saved list position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Scrolls to the row stored by savePlaybackPosition, or to row 0 when none has
				// been stored.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Start the first track if a refresh asked for it
			if (pendingRefresh && playlist != null && audioService != null)
			{
				// Starts track 0 when the service is preparing, or is paused on another list.
				// While it is playing, the request is dropped and only the flag is cleared.
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !playingThisPlaylist))
					playTrack(0);
				pendingRefresh = false;
			}
		}
	}

	@Override
	public final void onTrackSelected(int index)
	{
		// A negative index means no row and is ignored.
		if (index >= 0)
		{
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position and its group id names the action: 6 track
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both
		// back.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device that can place calls.
			if (ringtoneMenuEnabled && isVoiceCapable())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	private boolean isVoiceCapable()
	{
		// Defaults to true when no TelephonyManager is available; otherwise any phone type but
		// NONE counts.
		boolean voiceCapable = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			voiceCapable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return voiceCapable;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings grant, so true is returned.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the list position set by onCreateTrackContextMenu; -1 sends the item
		// to super.
		int existingIndex = item.getItemId();
		boolean handled = false;
		if (existingIndex != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					// Each sound type first needs the write-settings grant and then storage
					// permission; the flag check repeats the menu's own condition.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermissionAndSetRingtone(1, existingIndex);
						else
							requestWriteSettingsAndSetRingtone(1, existingIndex);
					}
					handled = true;
					break;
				}
				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermissionAndSetRingtone(2, existingIndex);
						else
							requestWriteSettingsAndSetRingtone(2, existingIndex);
					}
					handled = true;
					break;
				}
				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermissionAndSetRingtone(3, existingIndex);
						else
							requestWriteSettingsAndSetRingtone(3, existingIndex);
					}
					handled = true;
					break;
				}
				case 4:
				{
					Intent intent = null;
					if (shareMenuEnabled)
					{
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(existingIndex);
							if (trackItem != null)
							{
								// Uses the same description rules as the share action, and falls
								// back to the station name when the text is empty.
								String trackName = describeItem(trackItem);
								if (trackName.length() == 0)
								{
									// Generic share message if no track info is available
									trackName = getString(R.string.listening_to, new Object[]{StationInfo.getName(this, accentColor)});
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackName);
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
						if (intent != null)
							startActivity(intent);
					}
					handled = true;
					break;
				}
				case 6:
				{
					// Show progress until the track info has been read
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(existingIndex);
						if (item1 != null)
						{
							item1.kind.isStream();
							// showDialog(3) makes onPrepareDialog read this item and start the
							// fetch.
							pendingTrackInfoItem = item1;
							showDialog(3);
						}
					}
					handled = true;
					break;
				}
				// onCreateTrackContextMenu adds none of groups 11 to 19; they are handled here
				// when such items reach this method.
				case 11:
				{
					// Download the item and play it
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(existingIndex);
						if (item1 != null && item1.isDownloadable() && !item1.kind.isStream())
						{
							// With the cache service connected, the download is requested
							// directly; otherwise an intent starts the service with the uri and
							// the autoplay flag.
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
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				}
				case 12:
				{
					// Download the item without playing it
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(existingIndex);
						if (item1 != null && item1.isDownloadable() && !item1.kind.isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.requestDownload(item1.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case 13:
				{
					// Cancel the download of the item
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item1 = playlist.getItem(existingIndex);
						if (item1 != null)
						{
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					handled = true;
					break;
				}
				// Both groups simply play the row.
				case 14:
				case 15:
				{
					playTrack(existingIndex);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				case 16:
				{
					// Pause if the item is the current one of this playlist
					if (audioService != null && playlist != null)
					{
						boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
						// Acts only when the service plays this list and the row is playable;
						// otherwise the item counts as handled and nothing happens.
						if (playingThisPlaylist && playlist.isPlayable(existingIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				}
				case 17:
				{
					// Stop if the item is the current one of this playlist
					if (audioService != null && playlist != null)
					{
						boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
						if (playingThisPlaylist && playlist.isPlayable(existingIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						// Determine if the item is the current one of this playlist
						boolean playingPlaylistItem = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(existingIndex);

						boolean updateRefresh = false;
						if (playingPlaylistItem)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// Resets the service's playback and the cached progress to 0 for the
							// row, then redraws so the progress display updates.
							audioService.resetPlayback();
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(existingIndex), 0);
							updateRefresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(existingIndex), 0);
							updateRefresh = true;
						}

						// Update the list if anything changed
						if (updateRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				}
				case 19:
				{
					// Delete the cached file of the item
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(existingIndex);
						if (item1 != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item1.uri);
							}
							else
							{
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				default :
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	private boolean isNewBadHtml(String uri)
	{
		// A null uri gives false, so the fetch is skipped and an empty result is shown instead.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Writes the mode into this screen's playlist, the service's playlist and the shared
	 * preferences, so all three agree.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String extra)
	{
		// Set the shuffle mode in the playlist
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		// Set the shuffle mode in the service's playlist
		Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
		// The service's list is changed even when it belongs to another screen.
		if (playingPlaylist != null)
			playingPlaylist.shuffleMode = shuffleMode;

		// Set the shuffle mode in user preferences
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show an extra message if needed
		if (extra != null && extra.length() > 0)
			showToast(extra);
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode, and the preference is stored
	 * under "REPEAT_MODE".
	 */
	private void setRepeatMode(RepeatMode repeatMode, String extra)
	{
		// Set the repeat mode in the service if possible
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// Set the repeat mode in the current playlist if any
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Set repeat mode in settings
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show an extra message if needed
		if (extra != null && extra.length() > 0)
			showToast(extra);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * for ringtones a phone that can make calls. Each failure shows a toast naming the sound type.
	 */
	private void setRingtoneOrSound(int existingIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, such as read-only, counts as no external storage.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				// Get the item if the index is valid, otherwise null
				AudioItem item = null;
				if (playlist.isValidIndex(existingIndex))
					item = playlist.getItem(existingIndex);

				if (item != null)
				{
					// Live streams cannot become sounds; the toast names the requested type
					// through getRingtoneTypeName.
					if (item.kind.isStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)});
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start the service
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service receives the item, the playlist folder and the type; its
						// result broadcast reaches SetRingtoneReceiver.
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
			String message = getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)});
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
}
