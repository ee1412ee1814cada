/*
 * Shows a radio station's playlist in a RecyclerView and drives playback by binding to
 * AudioService and sending it play, pause, stop, next and previous intents. An expandable playlist
 * is loaded, expanded and saved through Radio192233_PlaylistManager, whose broadcasts deliver the
 * result through a static getter; otherwise the playlist is built at once from resource arrays.
 * Service broadcasts update the title, time, seek bar and play/pause buttons, and the time blinks
 * while paused. onStart binds the service and registers the receivers, and onStop undoes both. The
 * context menu offers track info dialogs, sharing, cache actions and setting a track as a system
 * sound behind permission prompts.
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
import android.content.res.Resources;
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
 * Radio activity: lists the stations and controls playback through the audio service.
 */
public class Radio192233
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
// Constants
//

	private static final int	DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog and removeDialog: DIALOG_TRACK is the indeterminate progress
	 * dialog shown while track details are fetched, and it hands off to DIALOG_TRACK_INFO once the
	 * results are in.
	 */
	private static final int	DIALOG_TRACK = 3;

	/**
	 * These request codes double as the sound kind: requestStoragePermission passes the same value
	 * to requestPermissions, and onRequestPermissionsResult maps it back to a RingtoneManager
	 * type.
	 */
	private static final int	PERMISSION_SET_RINGTONE = 1;
	private static final int	PERMISSION_SET_NOTIFICATION = 2;
	private static final int	PERMISSION_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending sound request when the user comes back.
	 */
	private static final int	ACTION_WRITE_SETTINGS = 50;

	// context menu groups
	private static final int	GROUP_RINGTONE = 1;
	/**
	 * Every menu item added under these groups uses the playlist row index as its item id, which
	 * onContextItemSelected reads back with getItemId while the group id selects the action.
	 */
	private static final int	GROUP_NOTIFICATION = 2;
	private static final int	GROUP_ALARM = 3;
	private static final int	GROUP_SHARE = 4;
	private static final int	GROUP_TRACK_INFO = 6;
	private static final int	GROUP_CACHE_SONG = 11;
	private static final int	GROUP_CACHE_QUEUE = 12;
	private static final int	GROUP_CACHE_CANCEL = 13;
	private static final int	GROUP_PLAY_CACHED = 14;
	private static final int	GROUP_SELECT = 15;
	private static final int	GROUP_PAUSE = 16;
	private static final int	GROUP_STOP = 17;
	private static final int	GROUP_CACHE_RESET = 18;
	private static final int	GROUP_CACHE_DELETE = 19;

	/**
	 * The same file name goes into the load, expand and save intents, so all three manager actions
	 * work on one saved playlist.
	 */
	private static final String	PLAYLIST_FILE = "Radio192233_playlist.json";


// Types
//

	public class AudioServiceReceiver
		extends BroadcastReceiver 
	{
		/**
		 * Every broadcast is ignored unless the service's playlist matches the one shown, so
		 * playback of another playlist does not move this screen's controls. The receiver is
		 * registered without a handler, so it runs on the main thread and may touch views
		 * directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Service actions
			if (isPlayingPlaylist())
			{
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					int which = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not one of the
					// PlaybackState names, so the service must send an exact enum name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState)
					{
					case Stopped:
						// The seek bar is looked up again because onStop clears progressBar.
						// Everything resets to zero, the play button returns, and blinking stops
						// with the time left visible.
						if (progressBar == null)	progressBar = (SeekBar)findViewById(R.id.seekbar);
						if (progressBar != null)	progressBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTicker != null && timeView != null)
						{
							blinkTicker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it is not already the no_track string, so
						// that placeholder stays on screen after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Shows the upcoming track's title and the pause button before audio starts,
					// and resets the time and seek bar to zero.
					case Preparing:
						if (audioService != null)	setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinkTicker != null && timeView != null)
						{
							blinkTicker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null)	progressBar.setProgress(0);
						setTimeText("0:00");
						break;

					// updatePlaybackUi refreshes the title and time and schedules positionTicker;
					// the blink is stopped and the time forced visible in case it was mid-blink.
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkTicker != null && timeView != null)
						{
							blinkTicker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					// A pause keeps the last time value and starts it blinking; only the other
					// states stop the blink again.
					case Paused:
						updatePlayButtons(false);
						if (blinkTicker != null)	blinkTicker.start();
						break;
					}
					
					// The adapter is notified after any state change so every row is rebound
					// against the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)	adapter.notifyDataSetChanged();
				}
				else
				if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
				{
					// A missing SEEK_POSITION extra reads as 0, so the time falls back to its
					// start value.
					if (progressBar != null)
					{
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else
				if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty or missing text falls back to the no_track string.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						String defaultText = getString(R.string.no_track);
						nowPlayingText = defaultText;
					}
					else
					{
						// While the service is stopped, incoming text is blanked out if a title
						// other than the placeholder is showing; if the placeholder is showing,
						// the incoming text replaces it.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							String defaultText = getString(R.string.no_track);
							if (statusText != null && !statusText.equals(defaultText))
							{
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else
				if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else
				if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
				{
					// An error message replaces the title; a null message leaves the title
					// unchanged.
					String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}
	

	public class PlaylistManagerReceiver
		extends BroadcastReceiver 
	{
		/**
		 * Receives results from Radio192233_PlaylistManager. The playlist itself is not carried in
		 * the intent; it is fetched from the static
		 * Radio192233_PlaylistManager.getCurrentPlaylist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The action picks the step: LOADED and EXPANDED install the new playlist, NOT_LOADED
			// starts an expansion from resources, and ERROR collapses the refresh action when
			// expansion failed.
			String action = intent.getAction();

			// Service actions
			if ("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// same service and playlist?
				boolean samePlayer =
					audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// player modes for the new playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// samePlayer is taken before playlist is replaced, so it compares against the old
				// list. Repeat is reset to OFF, while shuffle carries over through getPlaylistMode
				// from the old playlist or the service.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// assign updated playlist
				Playlist newPlaylist = Radio192233_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the playing track's index and the playback state
					// from the service's old list into the new one before the adapter is rebound
					// to it.
					syncServicePlaylist(playlist);

					// use the new playlist
					refreshTrackList(); 
					
					// copy in case it was just expanded
					savePlaylist();

					// force service reset?
					if (samePlayer)
					{
						// When the service was on the old list, it is pointed at the new object
						// explicitly, because syncServicePlaylist returns early without doing so
						// when the lists no longer match.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					// Re-applies title, time and buttons for the new list, and a service paused on
					// it gets its blinking time back.
					updatePlaybackUi();

					// go to paused state if necessary
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTicker != null) blinkTicker.start();
					}
				}
			}
			else
			if ("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// expand the resource version
				expandPlaylist();			
			}
			else
			if ("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// same service and playlist?
				boolean samePlayer =
					audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// player modes for the new playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// assign updated playlist
				Playlist newPlaylist = Radio192233_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// use the new playlist
					refreshTrackList(); 

					// force service reset?
					if (samePlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh action is collapsed whether or not a playlist came back.
				hideRefreshAction();
			}
			else
			if ("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else
			if ("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS must be a PlaylistStatus name; only ERROR_EXPANDING needs the refresh
				// action collapsed, and other failures leave the UI as it is.
				String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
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
	

	public class SetRingtoneReceiver
		extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	

	/**
	 * Background pass over the playlist that reconciles the cache database with the files on disk
	 * and with the service's playback, returning true when any cache entry changed so
	 * onPostExecute redraws the list. The activity field must be set before execute, since
	 * doInBackground dereferences it directly.
	 */
	final class CacheSyncTask
		extends AsyncTask 
	{
	// Data
		Radio192233		activity;
		
	// Overridden
		@Override
		protected final Object doInBackground(Object... args)
		{
			boolean result = false;
			
			if (activity.playlist != null && activity.cacheService != null)
			{
				// cleanUp gates the on-disk check: with caching disabled, fileFound stays false,
				// so every item marked downloaded is reset to not downloaded.
				boolean cleanUp = CacheSettings.isCacheEnabled();
				boolean autoDl = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)	// playing with service
				{	
					boolean matchService = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = matchService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is tested on every item so that onStop's cancel(true) ends the
					// pass early.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)	continue;
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// do for cached items
						if (activity.cacheService.hasItem(uri))
						{
							// make sure cached items are still usable
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// An item marked downloaded whose file is missing is reset to not
							// downloaded and counts as a change.
							if (cacheItem.downloaded)
							{
								// make sure items marked as downloaded are really there
								boolean fileFound = false;
								if (cleanUp)
								{
									if (activity.cacheService != null)
									{
										if (uri != null && uri.length() > 0)
										{
											fileFound = (new File(activity.cacheService.getPath(uri))).exists();
										}
									}
								}
								if (!fileFound)
								{
									// requires file to be re-downloaded
									activity.cacheService.setDownloaded(uri, false);
									result = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items are downloaded when auto-download is on, but only if
							// downloadable and not a stream; items still flagged PLAYING or
							// STREAMING that are not the service's current track are set to
							// STOPPED.
							if (autoDl && state == CacheItem.CacheState.QUEUED)
							{
								// download if auto-download is enabled and item is queued
								if (item.isDownloadable() && !item.kind.isStream())
								{
									activity.cacheService.requestDownload(item.uri, false, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if (!matchService || !isCurrentItem)
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The current track's cache state then follows the service: STREAMING or
						// PLAYING while playing, PAUSED while paused; a stopped service leaves it
						// unchanged.
						if (matchService && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									result = true;
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									result = true;
								}
							}
							else
							if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else	// not playing with service
				{
					// Without a service only the file check runs; no playback states are touched.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)	continue;
						String uri = item.uri;

						// do for cached items
						if (activity.cacheService.hasItem(uri))
						{
							// make sure cached items are still usable
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								// make sure items marked as downloaded are really there
								boolean fileFound = false;
								if (cleanUp)
								{
									if (activity.cacheService != null)
									{
										if (uri != null && uri.length() > 0)
										{
											fileFound = (new File(activity.cacheService.getPath(uri))).exists();
										}
									}
								}
								if (!fileFound)
								{
									// requires file to be re-downloaded
									activity.cacheService.setDownloaded(uri, false);
									result = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}

			return new Boolean(result);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task leaves the list alone, and a redraw happens only when some entry
			// changed and the list still exists.
			Boolean resultObject = (Boolean)result;
			if (!isCancelled())
			{
				if (resultObject && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)	adapter.notifyDataSetChanged();
				}
			}
		}
	}


// Data

	private static boolean				sInitialized = true;
	private static ParentChecker		sParentChecker = new ParentChecker();

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; because binding is
	 * asynchronous, nearly every playback call checks it for null first.
	 */
	private AudioService				audioService;		// local reference
	private boolean						serviceBound = false;
	/**
	 * Together with serviceBound this keeps onStart from binding twice: the request is recorded
	 * before the connection arrives, and both flags are cleared on unbind in onStop.
	 */
	private boolean						serviceBindRequested = false;
	private AudioServiceReceiver		audioReceiver;
	private SetRingtoneReceiver			ringtoneReceiver;
	private PlaylistManagerReceiver		playlistReceiver;
	/**
	 * When this is null, the cache actions fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService			cacheService;		// local reference
	private boolean						cacheServiceBound;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean						refreshNeeded;
	/**
	 * True when the playlist comes from the manager rather than straight from resources; onRestart
	 * and onStop only reload or save such playlists.
	 */
	private boolean						playlistExpandable;
	/**
	 * When set, refreshTrackList or onServiceConnected plays track 0 once both a playlist and a
	 * service exist, then clears it.
	 */
	private boolean						needsRefresh;
	/**
	 * Remembers a request to show the refresh action made before the options menu existed;
	 * onCreateOptionsMenu replays it and it survives recreation.
	 */
	private boolean						refreshPending;
	private boolean						retainingInstance;
	private CacheSyncTask				cacheSyncTask;
	/**
	 * Uri of the last stream whose info request failed with an HTTP or no-status error;
	 * isNewBadHtml compares against it, and it is kept across recreation through the saved state.
	 */
	volatile String						lastBadHtml;
	/**
	 * True while the info dialog should be showing; onPrepareDialog fills the dialog only when it
	 * is set, and both the OK button and cancel clear it.
	 */
	boolean								showingTrackInfo;
	private View						trackInfoView;
	/**
	 * These fields are what onPrepareDialog renders into the info dialog; they are also saved and
	 * restored so the dialog can be refilled after recreation.
	 */
	String								trackInfoTitle;
	String								trackInfoArtist;
	String								trackInfoAlbum;
	String								trackInfoYear;
	String								trackInfoShoutcast;
	String								trackInfoDescription;
	/**
	 * Scroll offset of the description, saved in onSaveInstanceState and reapplied by a posted
	 * scrollTo once the dialog is laid out.
	 */
	int									trackInfoScrollY;
	TrackInfoTask						trackInfoTask;
	/**
	 * The row whose details were requested; onPrepareDialog for DIALOG_TRACK reads it, and its
	 * presence in the saved state makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem							pendingTrackItem;
	/**
	 * Last title passed to setTrackTitle; the Stopped and text-changed handlers compare it with
	 * the no_track string, and it is restored on recreation.
	 */
	private String						statusText;
	/**
	 * Together with pendingRingtoneType, holds a sound request across the write-settings screen,
	 * the rationale dialog and the permission prompt; -1 means nothing is pending.
	 */
	private int							pendingTrackIndex = -1;
	private int							pendingRingtoneType = -1;
	private int							toolbarColor;
	/**
	 * -1 means not yet looked up; onCreate fills it from StationInfo.getIndex, and it then selects
	 * the station name used in share text.
	 */
	int									themeColor = -1;
	private int							iconColor = -536870913;
	private int							highlightColor = -536870913;
	private int							displayRotation = -1;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * where dialogs and views may be touched.
	 */
	private final Handler				uiHandler = new Handler();

// List
	protected RecyclerView					recyclerView;
	protected LinearLayoutManager			listLayoutManager;

	private ImageButton					playButton;
	private ImageButton					pauseButton;
	private ImageButton					stopButton;

	private Playlist						playlist;
	private CacheListener				pendingPlaylistLoader;
	private PlayerMode					playerType = PlayerMode.STREAM;
	private SeekBar						progressBar;
	private TextView					timeView;
	private TextView					titleView;
	private Toast						toast = null;
	private boolean						blinkVisible = false;
	/**
	 * Each tick flips timeView between visible and invisible, with BlinkTimer supplying the
	 * timing. Stopping it does not restore visibility, which is why callers set VISIBLE after
	 * stop.
	 */
	private BlinkTimer					blinkTicker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				if (blinkVisible)	timeView.setVisibility(View.VISIBLE);
				else			timeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Found in onCreateOptionsMenu only when refreshNeeded; it is null until the menu exists, so
	 * showRefreshAction may only be able to record refreshPending.
	 */
	private MenuItem					refreshItem;
	private boolean						shareMenuEnabled = true;
	/**
	 * Only sharing is enabled, so the ringtone, notification and alarm entries are left out of the
	 * context menu while these stay false.
	 */
	private boolean						ringtoneMenuEnabled = false;
	private boolean						notificationMenuEnabled = false;
	private boolean						alarmMenuEnabled = false;
	private boolean						shareActionVisible = true;


// Operations

    @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192233_activity_title);
	}


    @Override
	protected String getActivityTypeForAnalytics()
	{
    	return "Radio";
    }
	
	/**
	 * On connect, takes the service from the binder and reconciles playlists: the service's list
	 * is adopted when it matches this one, this list is handed over when the service has none, and
	 * a non-matching list is left alone. Only then is track 0 played if needsRefresh is set.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			// A service paused on this playlist restarts the blink here, because onStop stopped
			// it.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTicker != null)	blinkTicker.start();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When both describe the same list, the UI switches to the service's own object,
				// so the current index and state are shared instead of copied.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// match UI playlist to existing resource playlist
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)			adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// assign UI playlist to service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (needsRefresh)
				{
					playTrack(0);
					needsRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the cache service is stored and pointed at this screen's cache database file; a
	 * disconnect clears the bound flag and the pending loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder)binder;
			cacheService = (AudioCacheService)b.serviceReference.get();
			cacheServiceBound = true;

			// register database
			cacheService.openFile("Radio192233_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			pendingPlaylistLoader = null;
		}
	};
	

	/**
	 * Reschedules itself one second later only while the service reports playing, so it ends by
	 * itself on pause or stop; onStop removes pending runs from both views it may be posted on.
	 */
	private Runnable positionTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int position = audioService.getPosition();	// will be -1 for live streams
					if (position != -1)
					{
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else	// live stream
					{
						// A live stream reports -1, which goes to the seek bar as is, while the
						// time shows 0:00.
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					
					// keep ticking
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(this, 1000);
					}
				}
				else	// no progressBar
				{
					int position = audioService.getPosition();	// will be -1 for live streams
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else	// live stream
					{
						setTimeText("0:00");
					}
					
					// keep ticking
					if (audioService.isPlaying())
					{
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};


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


    @Override
    public String[] getParentClassNamesArray()
	{
    	Resources res = getResources();
    	return res.getStringArray(R.array.activity_000_classes);
	}


    @Override
	protected boolean isParentReachable()
    {
    	return sParentChecker.isReachable(this, "material");
    }


    @Override
	protected boolean isDetailActivity()
    {
    	return false;
    }


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	

	/**
	 * Builds the controls and the list, restores dialog and refresh state, then either asks the
	 * manager to load the expandable playlist or builds it synchronously from resources. The
	 * asynchronous path finishes in PlaylistManagerReceiver when the manager broadcasts its
	 * result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Radio192233_activity_title);
		
		// inflate the player controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The stub is replaced by the radio controls layout; setInflatedId(NO_ID) keeps the
			// inflated root's own id instead of overwriting it, and the buttons are then found by
			// their ids.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)	playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)	playButton.setOnClickListener(this);
		if (pauseButton == null)	pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)	pauseButton.setOnClickListener(this);
		if (stopButton == null)	stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)	stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(listLayoutManager);

		// StationInfo.getIndex is consulted only while themeColor still holds -1.
		if (themeColor == -1)	themeColor = StationInfo.getIndex(this);

		// restore state after recreation
		boolean backgroundTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingTrackItem means a track-info lookup was running when the activity was
			// destroyed.
			backgroundTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)		setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// get and display the playlist
		needsRefresh = false;
		// When the manager is not busy, an expandable playlist is loaded from the saved file,
		// accepting a copy up to one day old; with track info open or pending the maximum age is 0
		// instead.
		if (!Radio192233_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192233_track_types, R.array.Radio192233_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				long cacheAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || backgroundTrackInfo)
				{
					cacheAge = 0;
				}
				loadPlaylist(cacheAge);
			}
			else	// build from resources
			{
				// A non-expandable playlist is built synchronously from the resource arrays, so
				// the list appears without waiting for any broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192233/radio_playlist_687175_236164_192233";
				expander = expander.withResources(this, R.array.Radio192233_track_files, R.array.Radio192233_track_titles, R.array.Radio192233_track_descriptions, R.array.Radio192233_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = getClass().getName();
				playlist = expander.build();
				
				refreshTrackList();
			}
		}
		else	// is loading or expanding
		{
			// While the manager is busy its broadcast will deliver the playlist; a fresh start
			// recomputes the expandable flags, while a recreated activity keeps the values
			// restored above.
			if (savedInstanceState == null)		// activity wasn't recreated
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192233_track_types, R.array.Radio192233_track_files);
			}
			// An expansion in progress shows the refresh action, or queues it in refreshPending
			// when the menu does not exist yet.
			if (Radio192233_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// request ads to be loaded
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);

		// remember the display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 means no swatch color yet, so the icon color comes from the toolbar theme.
		applyToolbarTheme(-1);
	}


	/**
	 * Creates the two managed dialogs: the info dialog inflates trackInfoView, which
	 * onPrepareDialog fills each time it is shown, and the progress dialog cancels the running
	 * lookup when dismissed with back.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
		case DIALOG_TRACK_INFO:
	        LayoutInflater inflater = LayoutInflater.from(this);
	        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Clearing the flag stops later prepare calls and the saved state from
						// treating the dialog as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{				
					@Override
					public void onCancel(DialogInterface arg0)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_TRACK:
			ProgressDialog trackProgress = new ProgressDialog(this);
			dialog = trackProgress;
			trackProgress.setMessage(getString(R.string.getting_track_info));
			trackProgress.setIndeterminate(true);
	   		trackProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
	   			@Override
	   			public void onCancel(DialogInterface dialog)
	   			{
	   				// The task is cancelled, the pending item forgotten and the dialog removed, so
	   				// the next request builds a fresh dialog; with no task running the dialog just
	   				// closes.
	   				if (trackInfoTask != null)		
	   				{
	   					trackInfoTask.cancel(true);
	   					trackInfoTask = null;
	   					pendingTrackItem = null;
	   					removeDialog(Radio192233.DIALOG_TRACK);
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
	 * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
	 * into the views, hiding the heading, rule and text of any empty value; for the progress
	 * dialog it starts the lookup that fits the item: stream info for live streams, tag reading
	 * from an asset, or a remote tag fetch.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing title still shows the track_has_no_title string rather than hiding
					// the row.
					boolean hasTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
					if (hasTitle)	titleText.setText(trackInfoTitle);
					else	titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading	= trackInfoView.findViewById(R.id.artist_heading);
				View artistLine		= trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
				if (hasArtist)
				{
					if (artistHeading != null)	artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)		artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else	// no artist
				{
					if (artistHeading != null)	artistHeading.setVisibility(View.GONE);
					if (artistLine != null)		artistLine.setVisibility(View.GONE);
					if (artistText != null)		artistText.setVisibility(View.GONE);
				}
				
				View albumHeading	= trackInfoView.findViewById(R.id.album_heading);
				View albumLine		= trackInfoView.findViewById(R.id.album_line);
				TextView albumText	= (TextView)trackInfoView.findViewById(R.id.album_text);
				boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
				if (hasAlbum)
				{
					if (albumHeading != null)	albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)		albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else	// no album
				{
					if (albumHeading != null)	albumHeading.setVisibility(View.GONE);
					if (albumLine != null)		albumLine.setVisibility(View.GONE);
					if (albumText != null)		albumText.setVisibility(View.GONE);
				}

				View yearHeading	= trackInfoView.findViewById(R.id.year_heading);
				View yearLine		= trackInfoView.findViewById(R.id.year_line);
				TextView yearText	= (TextView)trackInfoView.findViewById(R.id.year_text);
				boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
				if (hasYear)
				{
					if (yearHeading != null)	yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)		yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else	// no year
				{
					if (yearHeading != null)	yearHeading.setVisibility(View.GONE);
					if (yearLine != null)		yearLine.setVisibility(View.GONE);
					if (yearText != null)		yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading	= trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine		= trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText	= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				boolean hasShoutcast	= (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
				if (hasShoutcast)
				{
					if (shoutcastHeading != null)	shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)		shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else	// no shoutcast
				{
					if (shoutcastHeading != null)	shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)		shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)		shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading	= trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine	= trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
				if (hasDescription)
				{
					if (descriptionHeading != null)	descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)	descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll offset is applied from a posted runnable because the
						// ScrollView has no content height until the dialog has been laid out, and
						// an immediate scrollTo would be clamped.
						ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null)
						{
							scroller.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});	
						}
					}
				}
				else	// no description
				{
					if (descriptionHeading != null)	descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)	descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)	descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else	// not info
		if (id == DIALOG_TRACK)
		{
			// The context menu stores this item just before calling showDialog.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				final boolean isLiveStream = trackItem.kind.isStream();
				
				if (isLiveStream)
				{
					// A stream is queried only when it is not the uri that last failed; a repeat
					// of that uri skips the request and shows the dialog without server details.
					if (isNewBadHtml(trackItem.uri))
					{
				    	pendingTrackItem = trackItem;
			    		StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
			    		{
			    			public void onResult(TrackResult track)
		    				{
			    				showTrackInfo(trackItem, track);
		    				}

			    			public void onError(String responseText, int status)
			    			{
			    				// Only codes -3 and -1 mark the uri as bad (Radio192233$15); the
			    				// failure closes dialog 3 with a toast (Radio192233$18).
			    				if (status == StreamInfoTask.ERROR_HTTP || status == StreamInfoTask.ERROR_NO_STATUS)
			    					lastBadHtml = trackItem.uri;
			    				trackInfoTask = null;
				    			pendingTrackItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
								    		removeDialog(DIALOG_TRACK);
								    		Toast.makeText(Radio192233.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
				    		}
		    			};
		    			
		    			// StreamInfoTask reports through the listener; success goes through
		    			// showTrackInfo, which posts its work to uiHandler.
		    			trackInfoTask = new StreamInfoTask(listener);
		    			if (trackInfoTask != null)	trackInfoTask.execute(new String[] { trackItem.uri });
					}
					else
					{
						showTrackInfo(trackItem, TrackResult.empty());
					}
				}
				else	// regular file
				{
			    	pendingTrackItem = trackItem;
			    	TrackInfoListener listener = new TrackInfoListener()
		    		{
		    			public void onTrackInfo(TrackInfo info)
	    				{
		    				// The tags fill dialog 2 (Radio192233$16); a null result still opens
		    				// it, with empty artist, album and year.
		    				trackInfoTask = null;
		    				pendingTrackItem = null;
		    				removeDialog(DIALOG_TRACK);
		    				trackInfoTitle = trackItem.title;
		    				trackInfoArtist = info != null ? info.artist : "";
		    				trackInfoAlbum = info != null ? info.album : "";
		    				trackInfoYear = info != null ? info.year : "";
		    				trackInfoShoutcast = "";
		    				trackInfoDescription = trackItem.description;
		    				trackInfoScrollY = 0;
		    				showingTrackInfo = true;
		    				showDialog(DIALOG_TRACK_INFO);
	    				}
		    		};
					
					// Assets are opened relative to the playlist folder when it has one: for
					// folder tracks and uri a.mp3 the asset path is tracks/a.mp3.
					if (trackItem.isLocalAsset())
					{
						TrackInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String filename = trackItem.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								filename = playlist.folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							trackInfoTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the lookup ends and the progress
							// dialog is removed without any message.
							e.printStackTrace();
							trackInfoTask = null;
			    			pendingTrackItem = null;
			    			if (uiHandler != null)
			    			{
				    			uiHandler.post(new Runnable()
				    			{
				    				@Override
				    				public void run()
				    				{
				    					removeDialog(DIALOG_TRACK);
				    				}
				    			});
			    			}
						}
					}
					else	// from internet, but not streaming
					{
						// Remote files that are not streams have their tags fetched from the uri.
						TrackInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						if (task != null)	trackInfoTask.execute(new String[] { trackItem.uri });
					}
				}
			}
	    	else	// trackItem is null
	    	{
				// With no item to look up, removal is posted so it runs after the showDialog call
				// that triggered this preparation has finished.
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
				    		removeDialog(DIALOG_TRACK);
						}
					});
				}
	    	}
		}
    }


	/**
	 * Row tap callback from PlaylistAdapter; playTrack moves the playlist's current index and
	 * starts the row when the service is bound.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		if (index >= 0)
		{
			playTrack(index);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	

	/**
	 * Builds the long-press menu for a row, with the row index as each entry's item id; an index
	 * outside the playlist yields an empty menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
 		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled)
			{
				// The ringtone entry is offered only on devices with telephony, as decided by
				// isPhone.
				if (isPhone())
				{
					menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled)	menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)			menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)			menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}


	/**
	 * Back from the write-settings screen: if writing is now allowed, the pending sound request
	 * goes on to the storage permission check, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ACTION_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else	// denied
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
			
		super.onActivityResult(requestCode, resultCode, data);
	}


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Handles the player bar buttons. Play, pause and stop do nothing until the service is bound;
     * previous and next go to the service when it plays this playlist, and otherwise just move the
     * playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
    	if (view != null)
    	{
    		int id = view.getId();
    		if (id == R.id.play)
    		{
    			if (audioService != null)
    			{
    				// Play re-hands the playlist to the service and starts it at the playlist's
    				// current index, or at 0 when there is no playlist.
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3;

    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
    				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", currentIndex);
    				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
    				startService(intent);
    				
    				getEventName();
    				getActivityTitleForAnalytics();
    			}
    		}
			else
			if (id == R.id.pause)
    		{
    			if (audioService != null)
    			{
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    		}
			else
			if (id == R.id.stop)
    		{
    			if (audioService != null)
    			{
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    		}
			else
			if (id == R.id.prev)
			{
				// isPlayingPlaylist is true only with a bound service, so audioService is non-null
				// inside this branch.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else	// playlist is not active
				{
		    		if (playlist != null)
		    		{
		    			playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)	adapter.notifyDataSetChanged();
		    		}
		    		else
		    		{
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
			}
			else
			if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
		    		if (playlist != null)
		    		{
		    			playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)	adapter.notifyDataSetChanged();
		    		}
		    		else
		    		{
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
			}
    		else
			if (id == R.id.indicator_shuffle)
    		{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, persists the choice and confirms
				// it with a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
    		}
    		else
    		if (id == R.id.indicator_repeat)
    		{
    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
    			// cycle starts from OFF, so the first press selects ONE_TRACK.
    			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    			switch(repeatMode)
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
	 * The item id is the row index and the group id the action; an index of -1 or any unhandled
	 * group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
			case GROUP_RINGTONE:
	        	// A sound entry needs the system write-settings permission and then storage
	        	// permission; requestWriteSettings and requestStoragePermission chain through
	        	// onActivityResult and onRequestPermissionsResult, holding the index in
	        	// pendingTrackIndex.
	        	if (ringtoneMenuEnabled)
	        	{
    				if (canWriteSettings())		requestStoragePermission(PERMISSION_SET_RINGTONE, index);
    				else						requestWriteSettings(PERMISSION_SET_RINGTONE, index);
	        	}
        		result = true;
	        	break;

			case GROUP_NOTIFICATION:
	        	if (notificationMenuEnabled)
	        	{
    				if (canWriteSettings())		requestStoragePermission(PERMISSION_SET_NOTIFICATION, index);
    				else						requestWriteSettings(PERMISSION_SET_NOTIFICATION, index);
	        	}
        		result = true;
	        	break;

			case GROUP_ALARM:
	        	if (alarmMenuEnabled)
	        	{
    				if (canWriteSettings())		requestStoragePermission(PERMISSION_SET_ALARM, index);
    				else						requestWriteSettings(PERMISSION_SET_ALARM, index);
	        	}
        		result = true;
	        	break;

			case GROUP_SHARE:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							String shareText = buildNowPlayingText(item1);
							if (shareText.length() == 0)
							{
								String defaultTitle = StationInfo.getName(this, themeColor);
								shareText = getString(R.string.listening_to, defaultTitle);
							}
							
							// send intent to share now playing text
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			    	if (shareIntent != null)	startActivity(shareIntent);
				}
				result = true;
				break;

			case GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
			    	if (trackItem != null)
			    	{
				    	boolean isLiveStream = trackItem.kind.isStream();
				    	// The item is stored before showDialog because onPrepareDialog for
				    	// DIALOG_TRACK reads pendingTrackItem to start the lookup.
				    	pendingTrackItem = trackItem;
				    	showDialog(DIALOG_TRACK);
			    	}
				}
				result = true;
				break;			
			
			case GROUP_PLAY_CACHED:
			case GROUP_SELECT:
				playTrack(index);
				
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case GROUP_CACHE_RESET:
				if (audioService != null && playlist != null)
				{
					boolean restartCaching = false;
					// The service is rewound only when it is on this playlist and the row is
					// playable; either way the row's cached progress is zeroed when the cache
					// service is bound, and the rows are redrawn if anything was reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null)		cacheService.setProgress(playlist.getUri(index), 0);	// local db too
						restartCaching = true;
					}
					if (!restartCaching)
					{
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							restartCaching = true;
						}
					}

					if (restartCaching)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)	adapter.notifyDataSetChanged();
					}
				}
				result = true;
				break;

			case GROUP_PAUSE:
				if (audioService != null)
				{
					if (playlist != null)
					{
						// Pause and stop from the menu apply only when the service is on this
						// playlist and the row is playable; they act on the service as a whole,
						// not on that row.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				result = true;
				break;

			case GROUP_STOP:
				if (audioService != null)
				{
					if (playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				result = true;
				break;

			case GROUP_CACHE_SONG:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)
					{
						// Downloads apply only to downloadable non-stream items. With the cache
						// service bound the request goes straight to it; otherwise an intent to
						// AudioCacheService carries the uri and an autoplay flag, true here and
						// false for the queue entry below.
						if (item1.isDownloadable() && !item1.kind.isStream()) // podcasts and external tracks only
						{
							if (cacheService != null)
							{
								cacheService.requestDownload(item1.uri, false, true);
							}
							else	// run asynchronously
							{
								Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
								serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				result = true;
				break;

			case GROUP_CACHE_QUEUE:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)
					{
						if (item1.isDownloadable() && !item1.kind.isStream()) // podcasts and external tracks only
						{
							if (cacheService != null)
							{
								cacheService.requestDownload(item1.uri, false, false);
							}
							else	// run asynchronously
							{
								Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
								serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				result = true;
				break;
			
			case GROUP_CACHE_DELETE:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)
					{
						if (cacheService != null)
						{
							// Delete follows the same pattern: a direct call when bound, else a
							// DELETE intent carrying the uri.
							cacheService.deleteCachedFile(item1.uri);
						}
						else	// run asynchronously
						{
							Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
							startService(serviceIntent);
						}
					}
				}
				result = true;
				break;
			
			case GROUP_CACHE_CANCEL:
				// Cancelling a download needs the bound cache service; without it the entry does
				// nothing.
				if (playlist != null && cacheService != null)
				{
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)	cacheService.cancelDownload(item1.uri);
				}
				result = true;
				break;
			}
		}
		
		if (!result)	result = super.onContextItemSelected(item);
		
		return result;
	}


	/**
	 * Keeps the share and refresh items only when wanted. The refresh item is remembered so
	 * showRefreshAction can expand it, and a request stored in refreshPending before the menu
	 * existed is carried out now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = true;
		
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareActionVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)	showRefreshAction();		// possibly still expanding
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

	    // The base class gets the inflater and menu to add its own items, and its answer is
	    // returned.
	    result = super.onCreateOptionsMenu(inflater, menu, false);
		
		return result;
	}


	/**
	 * A running info lookup is cancelled so its listener does not work on a destroyed activity;
	 * the service reference is dropped after onStop has already unbound.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}


	/**
	 * Share builds its text from the service's current track when it has one, otherwise from the
	 * playlist's current item, and falls back to listening_to with the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		int id = item.getItemId();
		if (id == R.id.share)
		{
			String shareText = "";
			if (audioService != null && audioService.hasTrack())	// currently playing?
			{
				String trackTitle = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title. For a title Song whose item
				// shows its uri, the text is the listening_to sentence for Song, a space, then the
				// uri.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackTitle);
				}
				
				// add the link if the item shows its uri
				AudioItem item2 = audioService.getCurrentItem();			
				if (item2 != null && item2.showsUri())
				{
					if (shareText.length() > 0)	shareText = shareText + " ";
					shareText = shareText + item2.uri;
				}
			}
			else	// not playing with audio service
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item2 = playlist.getCurrentItem();
					shareText = buildNowPlayingText(item2);
				}
			}
			
			if (shareText == null || shareText.length() == 0)
			{
				String defaultTitle = StationInfo.getName(this, themeColor);
				shareText = getString(R.string.listening_to, defaultTitle);
			}

			// send intent to share now playing text
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			
			result = true;
		}
		else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
		}
		else
		if (id == R.id.refresh)
		{
			savePlaylistPosition();		// not updated until the activity is paused

			// Refresh re-expands the playlist from resources in the background and shows the
			// refresh action until the manager reports back.
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();

			result = true;
		}
		else
		if (id == R.id.shuffle_mode_on)
		{
			// The shuffle items set the mode without a toast and leave result false, so the base
			// class also receives them.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else
		if (id == R.id.shuffle_mode_off)
		{
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}

		else
		if (id == R.id.repeat_mode_off)
		{
    		// The repeat items need a playlist; without one they fall through to the base class.
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			result = true;
    		}
		}
		else
		if (id == R.id.repeat_mode_single)
		{
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			result = true;
    		}
		}
		else
		if (id == R.id.repeat_mode_all)
		{
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			result = true;
    		}
		}

		else
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}
			
		if (!result)	result = super.onOptionsItemSelected(item);
		
		return result;
	}


	/**
	 * The list scroll position and the playlist's state and current index are saved each time the
	 * activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = true;
		
		result = super.onPrepareOptionsMenu(menu);
		
		return result;
	}


	/**
	 * The request code is the sound kind sent by requestStoragePermission; on a grant the track at
	 * pendingTrackIndex is set, on a denial nothing happens, and the pending request is cleared
	 * either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
    			setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
    			setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
    			setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * On return to a stopped activity an expandable playlist is refreshed: re-expanded if the
	 * manager last expanded it, or reloaded from the file, up to one day old, if it was last
	 * saved.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// refresh playlist while not playing
		if (playlistExpandable)
		{
			// pick up new advertising
			AdManager.resume();
			
			PlaylistStatus status = Radio192233_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
			{
				long age = DateUtils.DAY_IN_MILLIS;	// 1 day
				loadPlaylist(age);
			}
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


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Saves everything onCreate restores: the pending lookup item, the failed stream uri, the info
	 * dialog fields and scroll offset, the refresh flags and the title.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);		

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live view only while the dialog is showing; otherwise no
		// offset is stored and onCreate restores 0.
		if (showingTrackInfo)	// save state
		{
			// scroll view
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	/**
	 * Binds the audio service once, registers the three receivers and refreshes the playback UI;
	 * onStop undoes all of this, so the receivers only run while the activity is started.
	 */
	@Override
    protected void onStart()
    {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bind AudioService only once
		if (serviceBound == false && serviceBindRequested == false)
		{
			// Marking the request before bindService stops a second bind while the first
			// connection is still pending.
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// create listeners and register them
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to the filter; a broadcast matches only if all of its
			// categories are in the filter, so broadcasts sent without categories still get
			// through.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)	registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)	registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)	registerReceiver(playlistReceiver, intentFilter);
		}
		
		updatePlaybackUi();
    }

    
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache task, unbinds and unregisters everything from onStart, and stops both timers.
	 */
	@Override
    protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Radio192233_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

    	// unbind from the player
    	if (serviceBound == true)
    	{
    		unbindService(playerConnection);
    		serviceBound = false;
			serviceBindRequested = false;
    	}
    	
		// disable UI listener
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		if (timeView != null)
		{
			timeView.removeCallbacks(positionTicker);
		}
		if (progressBar != null)
		{
			progressBar.removeCallbacks(positionTicker);
		}
		if (blinkTicker != null)
		{
			blinkTicker.stop();
		}

		// Cached views are cleared so they are looked up again later; setTrackTitle and the
		// Stopped handler find them lazily, and a null titleView also lets updatePlaybackUi
		// rewrite the title.
		titleView = null;
		progressBar = null;
		// The refresh action is collapsed; an expansion started by onRestart shows it again.
		hideRefreshAction();
	}


	/**
	 * Palette callback from the base class: a swatch color other than -1 tints the player bar, and
	 * the body color is passed on for icons and text.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout parentView = (LinearLayout)findViewById(R.id.music_controls);
			if (parentView != null)	parentView.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(bodyColor);
	}


	/**
	 * With -1 the icon color is the toolbar theme's text color, otherwise the given color.
	 * highlightColor starts from the icon color and takes the theme's accent when a toolbar theme
	 * is set. The play, pause, stop, title and time views are then tinted with the icon color.
	 */
	private void applyToolbarTheme(int bodyColor)
	{
		if (bodyColor == -1)
		{
    		final int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (resId != 0)
			{
    			final Context styleContext = ThemeUtils.getThemedContext(this, resId);
    			iconColor = ThemeUtils.getTextColor(styleContext);
			}
		}
		else
		{
			iconColor = bodyColor;
		}
		highlightColor = iconColor;
		{
			final int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				final Context styleContext = ThemeUtils.getThemedContext(this, resId);
				final int fallbackColor = iconColor;
				highlightColor = ThemeUtils.getAccentColor(styleContext, fallbackColor);
			}
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)						playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)						pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)						titleView.setTextColor(iconColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)						timeView.setTextColor(iconColor);
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)						stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	
	// Others
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Hands the manager a playlist built from the path and current modes, without the resource
	 * arrays, through the static setCurrentPlaylist, then passes the array ids in the intent so it
	 * fills and saves the list in the background; PLAYLIST_EXPANDED or ERROR comes back to the
	 * receiver.
	 */
	private void expandPlaylist()
	{		
		// get and parse the resource playlist on a background thread
		Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192233_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192233/radio_playlist_687175_236164_192233";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192233_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192233_track_files);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192233_track_titles);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192233_track_descriptions);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192233_track_types);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshAction();
	}
	
	/**
	 * Asks the manager to read the saved JSON file, with maxAgeMillis as the oldest acceptable
	 * copy; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.action.LOAD", null, this, Radio192233_PlaylistManager.class);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}
	
	/**
	 * Moves the current index first; then, if the adapter has an item at that index and the
	 * service exists, sends a play intent for it. titleView is cleared so the next
	 * updatePlaybackUi rewrites the title. With no service only the index moves.
	 */
	private void playTrack(int index)
	{    			
		if (playlist != null)	playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
				startService(intent);

				titleView = null;

				// serviceBound is false with audioService still set after onServiceDisconnected or
				// onStop; binding with the play intent restores the connection.
				if (serviceBound == false)
				{
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else	// service already bound
				{
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
	 * row saved by savePlaylistPosition.
	 */
	private void refreshTrackList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192233));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)	adapter.setPlaylist(playlist);
			}

			// restore the list scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (listLayoutManager != null)	listLayoutManager.scrollToPosition(listIndex);
			}

			if (needsRefresh && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused on a different
				// playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}
	
	/**
	 * Moves the service onto newPlaylist while keeping its place. When the service's list is a
	 * different object that still matches, the index of the track actually playing is found in
	 * newPlaylist, first by item and then by uri, and set as current; the playback state is copied
	 * over. A non-matching service list is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();

				if (!oldPlaylist.isSameObject(playlist))
				{
					if (!oldPlaylist.matches(newPlaylist))
					{
						return;
					}

					// try to find the playing item in the new playlist
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if that slot still holds the service's current
					// item; if old index 4 points at a different track from the one playing, the
					// new list is searched by item and then by uri instead.
					if (currentIndex == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)		currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index that was not found (-1) is dropped, and newPlaylist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// preserve the playback state
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist, not the intent, so
	 * it must be set before startService.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent;
		serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192233.PlaylistManager.action.SAVE", null, this, Radio192233_PlaylistManager.class);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio192233_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state name and current index in this activity's private preferences; commit writes
	 * synchronously.
	 */
	private void savePlaylistPosition()
	{
		if (listLayoutManager != null)
		{
			int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)	// no completely visible item
				listIndex = 0;
	
			// put away the list scroll position
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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

	/**
	 * Records the request, then shows a rationale dialog that asks again on OK, prompts directly,
	 * or, when storage permission is already granted, sets the sound at once. The sound kind is
	 * also the permission request code that onRequestPermissionsResult reads back.
	 */
	private void requestStoragePermission(int whichSound, int serial)
	{
		pendingRingtoneType = whichSound;
		pendingTrackIndex = serial;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface warning, int which)
					{
						switch(which)
						{
						case Dialog.BUTTON_POSITIVE:
						    // pendingRingtoneType is read when OK is pressed and still holds
						    // whichSound from this call.
						    ActivityCompat.requestPermissions(Radio192233.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface warning)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else		// prompt user
			{
			    ActivityCompat.requestPermissions(this,
			            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			            whichSound);
			}
		}
		else	// permission already granted
		{
			switch (whichSound)
			{
			case PERMISSION_SET_RINGTONE:
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION:
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM:
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Applies the mode to the service and the UI playlist and stores its name under REPEAT_MODE in
	 * the shared AudioActivity preferences; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)	playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
    		}
		}

		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}


	/**
	 * The mode is written to both the UI playlist and the service's playlist, which are separate
	 * objects unless onServiceConnected adopted the service's list.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
	{
		if (playlist != null)	playlist.shuffleMode = shuffleMode;
		Playlist service = null;
		if (audioService != null)
		{	
			service = audioService.getPlaylist();
		}
		if (service != null)	service.shuffleMode = shuffleMode;

		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("PLAYLIST_MODE", shuffleMode.name());
    			editor.commit();
    		}
		}
		
		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}


	/**
	 * The mode comes from the UI playlist first, then from the service, and is SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)			shuffleMode = playlist.shuffleMode;
			else if (audioService != null)	shuffleMode = audioService.getShuffleMode();
			else							shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	
	/**
	 * True only when a bound service holds a playlist matching the one shown; the broadcast
	 * handlers and the button updates rely on this test.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean result = false;
		
		if (audioService != null && playlist != null)
		{
			result = playlist.matches(audioService.getPlaylist());
		}
		
		return result;
	}


	/**
	 * Below API level M, WRITE_SETTINGS needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}


	/**
	 * Refreshes title, time and buttons only when the service plays this playlist. The title is
	 * rewritten only while titleView is null, which playTrack and onStop arrange. While playing,
	 * positionTicker is removed and reposted one second out, so repeated calls keep a single
	 * ticker.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlayingPlaylist())
			{
				if (audioService.hasTrack())
				{
					if (titleView == null)	setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();		// return -1 if live stream
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying() && timeView != null)
					{
						timeView.removeCallbacks(positionTicker);
						timeView.postDelayed(positionTicker, 1000);
					}
				}
				else
				{
					setTimeText("0:00");
				}

				// set play/pause buttons
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}


	/**
	 * The pause button shows only while this playlist is playing; the play button shows in every
	 * other case.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)	playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)	playButton.setVisibility(View.GONE);
			else			playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)	pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)	pauseButton.setVisibility(View.VISIBLE);
			else			pauseButton.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Devices without telephony report PHONE_TYPE_NONE; if no TelephonyManager is available the
	 * device is treated as a phone.
	 */
	private boolean isPhone()
	{
		boolean result = true;
		
		// no telephony on this device?
		TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			result = false;
		}
		
		return result;
	}


	/**
	 * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String result;
		
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound); break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}


	/**
	 * Needs mounted external storage, a playlist and an item at index. Live streams are refused,
	 * and so is a ringtone on a device without telephony; otherwise SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
			
				if (item != null)
				{
					if (item.kind.isStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);				
					}
					else	// ringtone on a device without telephony
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
		else	// no external storage
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * statusText is updated even when the view is missing, so the title can still be saved and
	 * compared.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}


	private void setTimeText(String text)
	{
		if (timeView == null)
		{
			timeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}


    /**
     * Asks the user first; OK opens the system write-settings screen for this package, whose
     * return onActivityResult handles under ACTION_WRITE_SETTINGS, while Cancel or back clears the
     * pending request.
     */
    private void requestWriteSettings(int whichSound, int serial)
    {
    	pendingRingtoneType = whichSound;
    	pendingTrackIndex = serial;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface warning, int which)
			{
				switch(which)
				{
				case Dialog.BUTTON_POSITIVE:
					Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettings.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
					startActivityForResult(writeSettings, ACTION_WRITE_SETTINGS);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface warning)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
    }


	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * A single Toast is reused, so rapid mode changes replace the message instead of queuing
	 * several toasts.
	 */
	private void showToast(String text)
	{
	   	if (text != null && text.length() > 0)
    	{
    		if (toast == null)	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
    	}
	}

	
	/**
	 * Expanding the refresh item shows its action view; if the menu has not been created yet, the
	 * request is stored in refreshPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else	// no refreshItem
		{
			refreshPending = true;
		}
	}
	
	
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}
	
	
	/**
	 * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
	 * info dialog filled by setTrackInfo.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackResult track)
	{
		trackInfoTask = null;
    	pendingTrackItem = null;

		// render back on the UI thread
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK);

					setTrackInfo(trackItem, track);
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);					
			    	
			    	isNewBadHtml(trackItem.uri);
				}
			});
		}
	}


	/**
	 * For a real stream result the title gains the current song after a blank line, such as
	 * Station, a blank line, then Song, and the server section lists status, listeners, peak,
	 * maximum and bitrate on separate lines. Without a result only the item title is used. Artist,
	 * album and year are always cleared here.
	 */
	private void setTrackInfo(AudioItem trackItem, TrackResult track)
	{
		if (track != null && track != TrackResult.empty())
		{
			String NEWLINE = System.getProperty("line.separator");

			if (track.getSongTitle().length() > 0)
			{
				trackInfoTitle = trackItem.title + NEWLINE + NEWLINE + track.getSongTitle();
			}
			else
			{
				trackInfoTitle = trackItem.title;
			}

			// A nonzero status counts as online.
			String statusMessage = track.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			String listenersMessage = getString(R.string.metadata_current_listeners, Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners));
			String peakListenersMessage = getString(R.string.metadata_peak_listeners, Integer.valueOf(track.peakListeners));
			String maxListenersMessage = getString(R.string.metadata_max_listeners, Integer.valueOf(track.maxListeners));
			String bitrateMessage = getString(R.string.metadata_bitrate, Integer.valueOf(track.bitrate));
			trackInfoShoutcast = statusMessage + NEWLINE + listenersMessage + NEWLINE +
				peakListenersMessage + NEWLINE + maxListenersMessage + NEWLINE + bitrateMessage;
		}				
		else	// track info not found
		{
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}
	
	
	/**
	 * Builds title (artist, album, year) from whichever details are present, appends the uri when
	 * the item shows it, and uses the uri alone when the title is empty. For title Song, artist A
	 * and album B with no year the inner text is Song (A, B); the result is wrapped in
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackTitle = "";
		
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;

				trackTitle = itemTitle;		// use the actual title first

				// append optional details
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle = trackTitle + " (";
					if (hasArtist)
					{
						trackTitle = trackTitle + itemArtist;
						if (hasAlbum)	trackTitle = trackTitle + ", " + itemAlbum;
						if (hasYear)	trackTitle = trackTitle + ", " + itemYear;
					}
					else if (hasAlbum)
					{
						trackTitle = trackTitle + itemAlbum;
						if (hasYear)	trackTitle = trackTitle + ", " + itemYear;
					}
					else if (hasYear)
					{
						trackTitle = trackTitle + itemYear;
					}
					trackTitle = trackTitle + ")";
				}

				if (item.showsUri())
				{
					if (trackTitle.length() > 0)	trackTitle = trackTitle + " ";

					trackTitle = trackTitle + item.uri;
				}
			}
			else	// empty item title
			{
				itemTitle = item.uri;
				if (itemTitle != null && itemTitle.length() > 0)
				{
					trackTitle = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, trackTitle);
	}

	
	/**
	 * True when html is not null and differs from lastBadHtml; a null uri never counts as new.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean result = false;
		
		if (html != null)
		{
			result = !html.equals(lastBadHtml);
		}
		
		return result;
	}

}
