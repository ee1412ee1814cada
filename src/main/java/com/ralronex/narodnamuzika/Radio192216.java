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
 * Implements the button click listener and both adapter callbacks, so the PlaylistAdapter passes
 * row taps and context-menu creation back to this activity.
 */
public class Radio192216
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
				   PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Request codes 1 to 3 record which sound type a pending request is for; they are passed to
	 * requestPermissions and come back in onRequestPermissionsResult, which maps each one to a
	 * RingtoneManager type.
	 */
	private static final int RINGTONE_PERMISSION_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_CODE = 2;
	private static final int ALARM_PERMISSION_CODE = 3;
	/**
	 * Request code for the system write-settings screen opened with startActivityForResult; it is
	 * kept apart from 1 to 3 so onActivityResult can recognise that screen's return.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the progress dialog (3)
	 * starts the lookup and, when it finishes, the info dialog (2) shows the result.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Written to audioService.playerType and to PLAYER_TYPE extras each time this activity hands
	 * its playlist to the service.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;
	/**
	 * 86,400,000 ms = 24 × 60 × 60 × 1000, one day; sent as the maximum cache age when loading the
	 * saved playlist, with 0 sent instead while a track info dialog is being restored.
	 */
	private static final long CACHE_MAX_AGE_MILLIS = 86400000L;
	/**
	 * Both file names include the activity name, so each radio activity keeps its own saved
	 * playlist and cache file.
	 */
	private static final String PLAYLIST_FILENAME = "Radio192216_playlist.json";
	private static final String CACHE_FILE_NAME = "Radio192216_cache.dat";

	// Context menu group ids
	private static final class GroupId
	{
		/**
		 * Group ids double as action codes: onContextItemSelected switches on getGroupId, while
		 * each menu item's id carries the track's playlist index.
		 */
		static final int SET_RINGTONE = 1;
		static final int SET_NOTIFICATION_SOUND = 2;
		static final int SET_ALARM_SOUND = 3;
		static final int SHARE = 4;
		static final int SHOW_TRACK_INFO = 6;
		static final int DOWNLOAD = 11;
		static final int QUEUE_DOWNLOAD = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int PLAY = 14;
		static final int PLAY_NOW = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int CLEAR_PLAYBACK_STATE = 18;
		static final int DELETE = 19;
	}

	private static boolean firstLaunch = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Turns playback broadcasts into control updates, but only while the service's playlist
	 * matches this screen's, so audio started from another playlist never repaints these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(isPlayingCurrentPlaylist())
			{
				// The state extra is converted with Enum.valueOf, so a missing name or one that
				// PlaybackState lacks throws instead of being ignored.
				if("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playback = AudioService.PlaybackState.valueOf(
							state
					);
					switch(playback)
					{
					// Preparing resets the seek bar and time to zero and shows the pause button
					// before audio starts; stopping the blink and forcing the time view VISIBLE
					// keeps it from staying hidden mid-blink.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if(blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if(blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused starts the blink, which toggles the time view's visibility so the
					// frozen position flashes.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					case Stopped:
						// The seek bar is looked up again because onStop sets the field to null.
						if(seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Blanks the title after a stop unless it already shows the no-track text,
						// which stays as it is.
						if(statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					// Every state change rebinds all rows, since row appearance can depend on
					// which track plays and how.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
				{
					// The time text is updated in both branches; only the seek bar is optional.
					if(seekBar != null)
					{
						int seekPosition = intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION",
								0
						);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition = intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION",
								0
						);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra(
							"com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT"
					);
					// Empty text is replaced by the no-track string. Non-empty text is blanked
					// while the service is stopped, unless the title already shows no-track.
					if(nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if(audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
				{

				}
				else if("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
				{
					// The error text replaces the track title; a null message leaves the title as
					// it is.
					String errorMessage = intent.getStringExtra(
							"com.ralronex.narodnamuzika.extra.ERROR_MESSAGE"
					);
					if(errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Display rotation read in onCreate; stays -1 if the default display could not be obtained.
	 */
	private int lastRotation = -1;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the playlist manager's answers to the LOAD, SAVE and EXPAND requests sent by
	 * loadPlaylistFromCache, savePlaylistToFile and refreshPlaylistFromNetwork.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before `playlist` is swapped: it is true when the service has no
				// playlist, or has one matching the list this screen showed, meaning the service
				// was playing this station's list.
				boolean replacePlaylist = false;
				if(audioService != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					if(currentPlaylist == null || currentPlaylist.matches(playlist))
					{
						replacePlaylist = true;
					}
				}
				// A loaded list always gets repeat OFF and keeps the shuffle mode currently in
				// use.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				// The loaded list comes from the manager's static current playlist, not from the
				// intent extras.
				Playlist newPlaylist = Radio192216_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// The service is synced first so the new list takes over the service's current
					// track index; then the rows are redrawn and the list is written back through
					// the manager.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistToFile();
					if(replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					updatePlaybackUi();
					// When the service is paused on this list, the time view starts blinking again
					// after the swap.
					if( audioService != null &&
							isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no loaded playlist to show, the activity falls back to asking the manager
				// for a network refresh.
				refreshPlaylistFromNetwork();
			}
			else if("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as PLAYLIST_LOADED but without savePlaylistToFile, because
				// refreshPlaylistFromNetwork asked the manager to save after expanding; the
				// refresh spinner is stopped either way.
				boolean replacePlaylist = false;
				if(audioService != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					if(currentPlaylist == null || currentPlaylist.matches(playlist))
					{
						replacePlaylist = true;
					}
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio192216_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if(replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				stopRefreshProgress();
			}
			else if("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name goes through Enum.valueOf; only ERROR_EXPANDING stops the
				// refresh spinner, and other statuses change nothing here.
				String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background colour received in onToolbarSwatchReady and applied to the music controls bar.
	 */
	private int toolbarColor;

	private boolean cacheConnected;
	/**
	 * Null until the cache service connects; several context actions fall back to sending intents
	 * to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * On connect, the service object is pulled out of the ServiceBinder and told to open
	 * CACHE_FILE_NAME; on disconnect, the flag and the pending sync task field are cleared.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheConnected = true;
			audioCacheService.openFile(CACHE_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheConnected = false;
			audioCacheTask = null;
		}
	};

	/**
	 * Uri of the last stream whose info lookup failed; a repeated request for that uri skips the
	 * network and shows empty info. It is marked volatile because the lookup listeners may write
	 * it off the main thread.
	 */
	volatile String lastBadHtml;
	private Radio192216.CacheSyncTask cacheSyncTask;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * View of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Fields below hold the info dialog's content so onSaveInstanceState can carry it across
	 * recreation; the scroll offset is restored after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; it is non-null while the progress dialog is pending
	 * and is saved as a Parcelable so the lookup can restart after recreation.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * Holds one of StreamInfoTask, AssetInfoTask or RemoteInfoTask; it is cancelled when the
	 * progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Null until binding completes and again after onDestroy; almost every control path checks it
	 * before use.
	 */
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if(audioService != null &&
				isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			// Reconciles the two playlists. If the service already holds a non-empty list matching
			// this one, the activity adopts the service's object so both share index and state. If
			// the service holds nothing, it is given this list. A non-matching list in the service
			// is left playing.
			if(playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				if(newPlaylist != null && newPlaylist.size() != 0)
				{
					if(playlist.matches(newPlaylist))
					{
						playlist = newPlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
				}
				// A pending refresh starts the first track once the service is available.
				if(refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	private TextView trackTitleView;
	private boolean playlistExpandable;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	/**
	 * -1 means no sound request is pending; these two fields carry the request across the
	 * write-settings screen and the permission dialog.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private boolean refreshPending;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so onSaveInstanceState
	 * can store it.
	 */
	private String statusText;
	/**
	 * With these defaults the context menu offers track info and share; the three sound entries
	 * need their flags set true.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Reused by showToast so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private int textColor = -536870913;
	private int activeColor = -536870913;
	/**
	 * serviceBinding blocks a second bindService call while one is outstanding; onStop clears both
	 * flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is wanted before the refresh menu item exists;
	 * onCreateOptionsMenu starts it later and saved state carries it across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private SeekBar seekBar;
	/**
	 * -1 until onCreate reads it from StationInfo; it selects the station name used as the share
	 * text fallback.
	 */
	int countryId = -1;
	private CacheSyncTask audioCacheTask;
	private PlayerMode streamMode = PlayerMode.STREAM;

	/**
	 * Each tick flips the time view between VISIBLE and INVISIBLE. Stopping leaves whatever state
	 * the last tick set, which is why callers set VISIBLE after stop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable()
			{
				@Override
				public void run()
				{
					if(currentTimeView != null)
					{
						if(blinkOn)
						{
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else
						{
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkOn = !blinkOn;
					}
				}
			}
	);

	/**
	 * Reposts itself every 1000 ms while the service is playing, so the loop ends by itself once
	 * playback stops; onStop removes pending posts from both views it may be queued on.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the time then reads 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						// The loop is queued on the seek bar when there is one and on the time
						// view otherwise; removeCallbacks has to target the same view.
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the view up lazily because it lives in the inflated controls layout and onStop does
	 * not keep a reference; the call does nothing if the view is absent.
	 */
	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * The index is set on the playlist before anything else, and the item is fetched through the
	 * adapter, so the index must fall within the adapter's range. Playback starts only when both
	 * an item and a bound service exist; otherwise the selection just moves.
	 */
	private void playTrack(int selectedIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(selectedIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem mediaItem = null;
		if(adapter != null)
		{
			mediaItem = adapter.getItem(selectedIndex);
		}
		if(mediaItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			// The play intent names the track by index; the service receives the same playlist
			// object through setPlaylist just before.
			serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", selectedIndex);
			startService(serviceIntent);
			// Clearing the cached title view makes the next updatePlaybackUi fetch the now-playing
			// text from the service again, because it refreshes the title only when this reference
			// is null.
			if(trackTitleView != null)
			{
				trackTitleView = null;
			}
			// If the service is not bound yet, binding with the same intent leaves the UI update
			// to onServiceConnected; otherwise it runs now.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Caches the view after the first lookup; statusText is updated even when the view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and for ringtones a phone device. Each failed check shows a long toast. On
	 * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setItemAsSound(int selectedIndex, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			AudioItem mediaItem = null;
			if(playlist != null)
			{
				if(playlist.isValidIndex(selectedIndex))
				{
					mediaItem = playlist.getItem(selectedIndex);
				}
				if(mediaItem != null)
				{
					if(!mediaItem.kind.isStream())
					{
						// Devices without telephony cannot take a ringtone, but the notification
						// and alarm sounds are still allowed.
						if(!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", mediaItem);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
											ringtoneType
							);
							startService(intent);
						}
					}
					else
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG
						).show();
					}
				}
				else
				{
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG
					).show();
				}
			}
			else
			{
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG
				).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws, and
	 * setItemAsSound is only called with the three handled types.
	 */
	private String getSoundTypeName(int soundType)
	{
		String soundTypeDesc = null;
		switch(soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeDesc = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeDesc = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeDesc = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeDesc;
	}

	/**
	 * A negative index is ignored; any other index starts playback at once.
	 */
	@Override
	public void onTrackSelected(int selectedIndex)
	{
		if(selectedIndex >= 0)
		{
			playTrack(selectedIndex);
			String event = buildEventName();
			if(event != null)
			{
				getActivityTitleForAnalytics();
			}
		}
	}

	/**
	 * Each entry uses the action as its group id and the track index as its item id; an item that
	 * cannot be read still gets a generic header but no track-info entry.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex)
	{
		if(playlist != null)
		{
			if(playlist.isValidIndex(selectedIndex))
			{
				AudioItem mediaItem = playlist.getItem(selectedIndex);
				if(mediaItem != null)
				{
					menu.setHeaderTitle(mediaItem.title);
					menu.add(GroupId.SHOW_TRACK_INFO, selectedIndex, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(allowRingtone)
				{
					if(isPhoneDevice())
					{
						menu.add(GroupId.SET_RINGTONE, selectedIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if(allowNotificationSound)
				{
					menu.add(GroupId.SET_NOTIFICATION_SOUND, selectedIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if(allowAlarmSound)
				{
					menu.add(GroupId.SET_ALARM_SOUND, selectedIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if(allowShare)
				{
					menu.add(GroupId.SHARE, selectedIndex, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Does nothing until the service is bound and playing this screen's playlist, so controls
	 * never show another list's progress.
	 */
	private void updatePlaybackUi()
	{
		if(audioService != null)
		{
			if(isPlayingCurrentPlaylist())
			{
				if(audioService.hasTrack())
				{
					// The title is refreshed only after the cached view reference is cleared,
					// which playTrack and onStop do, or before it has first been set.
					if(trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					// While audio plays, the progress loop starts one second later; when paused or
					// stopped, only the static position is shown.
					if(audioService.isPlaying())
					{
						if(currentTimeView != null)
						{
							// This starts the progress loop. A pending post is removed first, so one
							// loop runs at a time.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * The playing flag is forced false when the service plays another list. Play and pause swap
	 * using GONE, so exactly one of them takes space in the bar.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static setter, not the intent, so
	 * setCurrentPlaylist must run before startService; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylistToFile()
	{
		Intent serviceIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192216.PlaylistManager.action.SAVE",
				null,
				this,
				Radio192216_PlaylistManager.class
		);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio192216_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	boolean showingTrackInfo;

	/**
	 * Back from the write-settings screen: if permission is now granted, the pending sound request
	 * continues to the storage permission step; otherwise it is dropped. super is called either
	 * way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					handlePermissionRequest(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if(v == null) return;
		int id = v.getId();
		// Play resumes at the playlist's current index, or at 0 with no playlist, after giving the
		// service this playlist. Unlike playTrack it does not bind when the service is missing.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
				);
				int selectedIndex = 0;
				if(playlist != null)
				{
					selectedIndex = playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", selectedIndex);
				serviceIntent.putExtra(
						"com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO
				);
				startService(serviceIntent);
				String event = buildEventName();
				if(event != null)
				{
					getActivityTitleForAnalytics();
				}
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent stopIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(stopIntent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(stopIntent);
			}
		}
		else if(id == R.id.prev)
		{
			if(isPlayingCurrentPlaylist())
			{
				Intent serviceIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(serviceIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
			{
				Intent serviceIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(serviceIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getPlaylistMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or null mode
			// counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode)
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
		}
	}

	/**
	 * The item id carries the track index set in onCreateTrackContextMenu; an item with id -1 goes
	 * straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int menuPosition = item.getItemId();
		if(menuPosition != -1)
		{
			int groupId = item.getGroupId();
			AudioItem mediaItem;
			switch(groupId)
			{
				// Setting a sound passes two gates: write-settings permission (API 23 and up)
				// through the system screen, then storage permission in handlePermissionRequest.
				// Both record the action and index as pending.
				case GroupId.SET_RINGTONE:
				{
					if(allowRingtone)
					{
						if(canWriteSettings())
						{
							handlePermissionRequest(RINGTONE_PERMISSION_CODE, menuPosition);
						}
						else
						{
							requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, menuPosition);
						}
					}
					handled = true;
				}
				break;
				case GroupId.SET_NOTIFICATION_SOUND:
				{
					if(allowNotificationSound)
					{
						if(canWriteSettings())
						{
							handlePermissionRequest(NOTIFICATION_PERMISSION_CODE, menuPosition);
						}
						else
						{
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, menuPosition);
						}
					}
					handled = true;
				}
				break;
				case GroupId.SET_ALARM_SOUND:
				{
					if(allowAlarmSound)
					{
						if(canWriteSettings())
						{
							handlePermissionRequest(ALARM_PERMISSION_CODE, menuPosition);
						}
						else
						{
							requestWriteSettingsPermission(ALARM_PERMISSION_CODE, menuPosition);
						}
					}
					handled = true;
				}
				break;
				case GroupId.SHARE:
				{
					if(allowShare)
					{
						Intent shareIntent = null;
						if(playlist != null)
						{
							mediaItem = playlist.getItem(menuPosition);
							if(mediaItem != null)
							{
								// buildNowPlayingText gives the item's text wrapped in the
								// listening-to string; the station name is used when that comes
								// back empty.
								String text = buildNowPlayingText(mediaItem);
								if(text.length() == 0)
								{
									String appTitle = StationInfo.getName(this, countryId);
									text = getString(R.string.listening_to, appTitle);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG
								).show();
							}
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG
							).show();
						}
						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					handled = true;
				}
				break;
				// Stores the item and shows the progress dialog; the lookup itself starts in
				// onPrepareDialog, which reads gettingTrackInfoItem.
				case GroupId.SHOW_TRACK_INFO:
				{
					if(playlist != null)
					{
						mediaItem = playlist.getItem(menuPosition);
						if(mediaItem != null)
						{
							mediaItem.kind.isStream();
							gettingTrackInfoItem = mediaItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					handled = true;
				}
				break;
				case GroupId.DOWNLOAD:
				{
					if(playlist != null)
					{
						mediaItem = playlist.getItem(menuPosition);
						if(mediaItem != null)
						{
							// Streams and non-downloadable items are ignored. With a connected
							// cache service the request goes there directly; otherwise an
							// AudioCacheService intent carries the uri and AUTOPLAY true.
							if( mediaItem.isDownloadable() &&
								!mediaItem.kind.isStream())
							{
								if(audioCacheService != null)
								{
									audioCacheService.requestDownload(mediaItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent(
											"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", mediaItem.uri);
									intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
									startService(intent);
								}
								String event = buildEventName();
								if(event != null)
								{
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					handled = true;
				}
				break;
				case GroupId.QUEUE_DOWNLOAD:
				{
					if(playlist != null)
					{
						mediaItem = playlist.getItem(menuPosition);
						if(mediaItem != null)
						{
							// Same as DOWNLOAD but queued: the third requestDownload argument and
							// the AUTOPLAY extra are both false.
							if( mediaItem.isDownloadable() &&
								!mediaItem.kind.isStream())
							{
								if(audioCacheService != null)
								{
									audioCacheService.requestDownload(mediaItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent(
											"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", mediaItem.uri);
									intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					handled = true;
				}
				break;
				case GroupId.CANCEL_DOWNLOAD:
				{
					// Cancelling needs a connected cache service; there is no intent fallback as
					// download and delete have.
					if(playlist != null && audioCacheService != null)
					{
						mediaItem = playlist.getItem(menuPosition);
						if(mediaItem != null)
						{
							audioCacheService.cancelDownload(mediaItem.uri);
						}
					}
					handled = true;
				}
				break;
				// PLAY and PLAY_NOW behave the same: both call playTrack with the row index.
				case GroupId.PLAY:
					playTrack(menuPosition);
					String event = buildEventName();
					if(event != null)
					{
						getActivityTitleForAnalytics();
					}
					handled = true;
					break;
				case GroupId.PLAY_NOW:
					playTrack(menuPosition);
					event = buildEventName();
					if(event != null)
					{
						getActivityTitleForAnalytics();
					}
					handled = true;
					break;
				case GroupId.PAUSE:
					if( audioService != null &&
							playlist != null)
					{
						// Pause and stop act only on the row that is current in the list the
						// service is playing; other rows do nothing.
						if( isPlayingCurrentPlaylist() &&
								playlist.isCurrent(menuPosition))
						{
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(serviceIntent);
						}
					}
					handled = true;
					break;
				case GroupId.STOP:
					if( audioService != null &&
							playlist != null)
					{
						if( isPlayingCurrentPlaylist() &&
								playlist.isCurrent(menuPosition))
						{
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(serviceIntent);
						}
					}
					handled = true;
					break;
				case GroupId.CLEAR_PLAYBACK_STATE:
					if(audioService != null && playlist != null)
					{
						boolean updatePlaylist = false;
						// For the current track of the playing list, the service's playback is
						// reset and the saved cache progress goes to 0. For any other track, only
						// the cache progress is reset, and only when the cache service is
						// connected. The rows redraw after either change.
						if(isPlayingCurrentPlaylist() && playlist.isCurrent(menuPosition))
						{
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(
										playlist.getUri(menuPosition),
										0
								);
							}
							updatePlaylist = true;
						}
						else
						{
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(
										playlist.getUri(menuPosition),
										0
								);
								updatePlaylist = true;
							}
						}
						if(updatePlaylist)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case GroupId.DELETE:
					if(playlist != null)
					{
						mediaItem = playlist.getItem(menuPosition);
						if(mediaItem != null)
						{
							// Deletes the cached copy directly when the cache service is
							// connected, or through a DELETE intent otherwise.
							if(audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(mediaItem.uri);
							}
							else
							{
								Intent intent = new Intent(
										"com.ralronex.narodnamuzika.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", mediaItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192216_activity_title);
		// The controls layout is inflated into the stub first, because the play, pause and stop
		// buttons looked up next live in it; with NO_ID the inflated root keeps its own id from
		// the layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View inflated = musicControlsStub.inflate();
			if(inflated == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// The layout manager is kept in a field because savePlaylistPosition and
		// refreshPlaylistView read and restore the first visible row through it.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if(countryId == -1)
		{
			countryId = StationInfo.getIndex(this);
		}
		boolean hasTrackInfo = false;
		// Restores the dialog, title and refresh state written by onSaveInstanceState; a saved
		// item in progress marks an interrupted info lookup.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingTrackInfoItem != null)
			{
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// When the manager is idle, an expandable list is loaded from the cached file (one day max
		// age, or 0 while an info dialog is being restored). A fixed list is built at once from
		// the four resource arrays with repeat OFF.
		if(!Radio192216_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio192216_track_types,
					R.array.Radio192216_track_files
			);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				long maxAge = CACHE_MAX_AGE_MILLIS;
				if(showingTrackInfo ||
						hasTrackInfo)
				{
					maxAge = 0;
				}
				loadPlaylistFromCache(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192216/radio_playlist_687175_236164_192216";
				expander = expander.withResources(
						this,
						R.array.Radio192216_track_files,
						R.array.Radio192216_track_titles,
						R.array.Radio192216_track_descriptions,
						R.array.Radio192216_track_types
				);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the playlist is left to its broadcasts; on a fresh start
			// only the expandable flag is computed, and the spinner shows if an expansion is
			// running.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio192216_track_types,
						R.array.Radio192216_track_files
				);
				refreshNeeded = playlistExpandable;
			}
			if(Radio192216_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this,
					(LinearLayout) findViewById(R.id.contentAdLayout)
		);
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to take the text colour from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * Both the OK button and cancelling the info dialog clear showingTrackInfo, so it is not
	 * reopened after recreation. Cancelling the progress dialog cancels a running task and removes
	 * the dialog, so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
		case TRACK_INFO_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}
			).setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
			).create();
			break;
		case GETTING_TRACK_INFO_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if(trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						}
					}
			);
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner request made before
		// the menu existed starts here.
		if(refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Sharing prefers the service's now-playing text with the item's uri appended when showsUri is
	 * true; without a current service track it uses the playlist's current item, and an empty
	 * result falls back to the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
		case R.id.stop:
			if(audioService != null)
			{
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			String text = "";
			if( audioService != null &&
					audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if( trackTitle != null &&
						trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem mediaItem = audioService.getCurrentItem();
				if(mediaItem != null)
				{
					if(mediaItem.showsUri())
					{
						if(text.length() > 0)
						{
							text += " ";
						}
						text += mediaItem.uri;
					}
				}
			}
			else
			{
				if( playlist != null &&
					playlist.getCurrentIndex() != -1)
				{
					AudioItem mediaItem = playlist.getCurrentItem();
					text = buildNowPlayingText(mediaItem);
				}
			}
			if(text.length() == 0)
			{
				String appTitle = StationInfo.getName(this, countryId);
				text = getString(R.string.listening_to, appTitle);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		// Shuffle items leave handled false, so super.onOptionsItemSelected also sees them; repeat
		// items count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The scroll position is saved before the refresh so refreshPlaylistView can restore it
		// when the expanded list arrives.
		case R.id.refresh:
			savePlaylistPosition();
			refreshPlaylistFromNetwork();
			String event = buildEventName();
			if(event != null)
			{
				getActivityTitleForAnalytics();
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// The first visible row and playback state are saved on each pause, so they survive even
		// if the process is later killed.
		super.onPause();
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == GETTING_TRACK_INFO_DIALOG_ID)
		{
			AudioItem mediaItem  = gettingTrackInfoItem;
			if(mediaItem != null)
			{
				// Stream info is fetched only when the uri differs from the last failed one; a
				// repeat of a failed uri shows empty info without any network call.
				if(mediaItem.kind.isStream())
				{
					String html = mediaItem.uri;
					if(isNewHtml(html))
					{
						final AudioItem item = mediaItem;
						gettingTrackInfoItem = mediaItem;
						StreamInfoTask.ResultListener listener =
								new StreamInfoTask.ResultListener()
								{
									@Override
									public void onResult(TrackResult result)
									{
										// A null result is treated as an empty result and marks
										// the uri as bad, so the next request for it skips the
										// lookup.
										if(result == null)
										{
											result = TrackResult.empty();
											lastBadHtml = item.uri;
										}
										showTrackInfo(item, result);
									}

									@Override
									public void onError(String html, int status)
									{
										// Only the no-status and HTTP errors mark the uri as bad;
										// other errors allow a retry. Each error closes the
										// progress dialog and shows a toast on the main thread.
										switch(status)
										{
											case StreamInfoTask.ERROR_NO_STATUS:
											case StreamInfoTask.ERROR_HTTP:
												lastBadHtml = html;
												break;
											default:
										}
										if(mainHandler != null)
										{
											mainHandler.post(
													new Runnable()
													{
														@Override
														public void run()
														{
															removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
															Toast.makeText(Radio192216.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
														}
													}
											);
										}
									}
								};
						trackInfoTask = new StreamInfoTask(listener);
						((StreamInfoTask) trackInfoTask).execute(item.uri);
					}
					else
					{
						showTrackInfo(mediaItem, TrackResult.empty());
					}
				}
				else
				{
					final AudioItem item = mediaItem;
					gettingTrackInfoItem = mediaItem;
					// Tag-based info: the listener closes the progress dialog, fills the dialog
					// fields (blank when no info came back), and opens the info dialog.
					TrackInfoListener listener =
							new TrackInfoListener()
							{
								@Override
								public void onTrackInfo(TrackInfo trackInfo)
								{
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									trackInfoTask = null;
									trackInfoTitle = item.title;
									if(trackInfo != null)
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
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									gettingTrackInfoItem = null;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							};
					if(mediaItem.isLocalAsset())
					{
						trackInfoTask = new AssetInfoTask(listener);
						try
						{
							// The asset path gets the playlist folder as a prefix when one is set:
							// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
							String emusFileName = mediaItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if(audioFolder != null && !"".equals(audioFolder))
							{
								emusFileName = audioFolder + "/" + emusFileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(emusFileName);
							AssetInfoTask task = (AssetInfoTask) trackInfoTask;
							task.execute(fd);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the info dialog still appears with
							// just the item's title and description.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if(mainHandler != null)
							{
								final AudioItem finalItem = mediaItem;
								mainHandler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
												showTrackInfo(finalItem, TrackResult.empty());
											}
										}
								);
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(mediaItem.uri);
					}
				}
			}
			else
			{
				// With no item (for example, after recreation lost it), the progress dialog is
				// closed and a short toast shown.
				if(mainHandler != null)
				{
					mainHandler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									Toast.makeText(
											Radio192216.this,
											R.string.error_no_selection,
											Toast.LENGTH_SHORT
									).show();
								}
							}
					);
				}
			}
		}
		if(id == TRACK_INFO_DIALOG_ID)
		{
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its value is non-empty, and hides all three otherwise.
			if( showingTrackInfo &&
					trackInfoView != null)
			{
				View headerView = null;
				View lineView = null;
				TextView textView = null;
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleView != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				headerView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll restore is posted so it runs after the new description
							// text has been laid out; scrolling earlier would be clamped to the
							// old height.
							scrollView.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
					}
				}
				else
				{
					if(headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues the pending sound request only when the first result is granted; the pending
	 * fields are cleared in every case, denials included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case RINGTONE_PERMISSION_CODE:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_PERMISSION_CODE:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_PERMISSION_CODE:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Back from the stopped state, an expandable list is refreshed again if the manager last
		// expanded it, or reloaded from the cached file if it last saved it.
		if(playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio192216_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylistFromNetwork();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromCache(CACHE_MAX_AGE_MILLIS);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if(gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reads the default play mode each time the activity becomes visible.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with the START action and the radio player type unless a binding exists or is
		// pending; the connection callback then reconciles playlists.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent(
					"com.ralronex.narodnamuzika.audio.action.START",
					null,
					this,
					AudioService.class
			);
			serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop sets the
		// fields back to null after unregistering, so none is registered twice.
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// Writes the list only for expandable playlists and only while the manager is neither
		// saving nor expanding, so two writes of the same file do not overlap.
		super.onStop();
		if(playlistExpandable)
		{
			if(!Radio192216_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistToFile();
			}
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both binding flags so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if(currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if(seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}
		// Cached view references are dropped so later updates look the views up again and
		// setTrackTitle refreshes the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// -1 means no background colour was extracted, and the controls keep their current
		// background; text colours are applied either way.
		if(bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * A null uri counts as not new, so it leads to empty info instead of a lookup.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Clears the task fields at once, then posts the dialog work to the main thread, since task
	 * listeners may call it from elsewhere.
	 */
	private void showTrackInfo(final AudioItem mediaItem, final TrackResult result)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if(mainHandler != null)
		{
			mainHandler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							// A real result adds the song title below the station title with a
							// blank line between them, for example "Station", blank line, "Song";
							// the status text lists online/offline, listener counts and bitrate,
							// one per line.
							if(result != null && result != TrackResult.empty())
							{
								String separator = System.getProperty("line.separator");
								if(result.getSongTitle().length() > 0)
								{
									trackInfoTitle = mediaItem.title + separator + separator + result.getSongTitle();
								}
								else
								{
									trackInfoTitle = mediaItem.title;
								}
								trackInfoShoutcast =
										(result.status != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) +
										separator +
										getString(
												R.string.metadata_current_listeners,
												result.currentListeners,
												result.uniqueListeners
										) +
										separator +
										getString(
												R.string.metadata_peak_listeners,
												result.peakListeners
										) +
										separator +
										getString(
												R.string.metadata_max_listeners,
												result.maxListeners
										) +
										separator +
										getString(
												R.string.metadata_bitrate,
												result.bitrate
										);
							}
							else
							{
								trackInfoTitle = mediaItem.title;
								trackInfoShoutcast = "";
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = mediaItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG_ID);
							isNewHtml(mediaItem.uri);
						}
					}
			);
		}
	}

	/**
	 * Updates the service and the local playlist, then persists the enum name under REPEAT_MODE in
	 * a shared preferences file; commit writes synchronously. Menu calls pass null and so show no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences mediaPrefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity",
				Context.MODE_PRIVATE
		);
		if(mediaPrefs != null)
		{
			SharedPreferences.Editor editor = mediaPrefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both the local list and the service's list get the mode, as they may be different objects,
	 * and the name is persisted under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		if(audioService != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist != null)
			{
				currentPlaylist.shuffleMode = shuffleMode;
			}
		}
		SharedPreferences mediaPrefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity",
				Context.MODE_PRIVATE
		);
		if(mediaPrefs != null)
		{
			SharedPreferences.Editor editor = mediaPrefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Checks the storage permission, asking for it if needed, before setting the sound
	private void handlePermissionRequest(int requestCode, int itemIndex)
	{
		// The request is stored first so onRequestPermissionsResult knows which sound to set. When
		// storage permission is already granted, the sound is set at once and the pending fields
		// are cleared.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog appears only when the system says one is due; its OK button
			// then asks for permission with the stored code, and cancel or the negative button
			// drops the request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio192216.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode
									);
									break;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
			case RINGTONE_PERMISSION_CODE:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_CODE:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_CODE:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Opens the system write-settings page for this package; its return arrives in
	 * onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	private boolean canWriteSettings()
	{
		// Below API 23 (Marshmallow) writing system settings needs no runtime grant, so this
		// returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
		// does.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as the progress indicator.
	 */
	private void startRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			// Started once the menu item exists
			progressPending = true;
		}
	}

	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Stores the first fully visible row, with -1 (none fully visible) saved as 0, in the
	 * activity's own preferences, together with the playback state name and current index;
	 * refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaylistPosition()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshPlaylistFromNetwork()
	{
		// The base playlist is built from the path and modes only and handed over through the
		// static setter; the four resource array ids travel as extras, and the manager is asked to
		// save after expanding. The answer is PLAYLIST_EXPANDED or ERROR.
		Intent serviceIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192216.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio192216_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192216/radio_playlist_687175_236164_192216";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192216_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192216_track_files);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192216_track_titles);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192216_track_descriptions);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192216_track_types);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards just swaps its playlist, then scrolls to the
	 * saved first row.
	 */
	private void refreshPlaylistView()
	{
		if(playlistView != null)
		{
			if(playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192216));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if(refreshPending && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||: playback restarts at track 0 when the service is
				// stopped, or when it is paused on a different list; a list paused on the same
				// playlist is left alone.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Shuffle mode comes from the local playlist first, then from the service, then defaults to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service's playlist matches this screen's, as decided by
		// Playlist.matches.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	// Hands the playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist != null)
			{
				Playlist.prepare();
				// When the service holds a different object, a non-matching list aborts the sync.
				// Otherwise the service's current track is kept: its own index is reused if the
				// item there is the one playing, else the new list is searched by item and then by
				// uri. Example: playing item at index 4 moved to 2 in the new list gives 2.
				if(!currentPlaylist.isSameObject(playlist))
				{
					if(!currentPlaylist.matches(newPlaylist))
					{
						return;
					}
					int position = currentPlaylist.getCurrentIndex();
					if( position == -1 ||
						!AudioItem.sameTrack(
						currentPlaylist.getItem(position),
						audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						position = -1;
						if(current != null)
						{
							position = newPlaylist.indexOf(current);
							if(position == -1)
							{
								position = newPlaylist.indexOfUri(current.uri);
							}
						}
					}
					if(newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new list also takes the service's playback state, so rows show the right
				// marks after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * Runs off the main thread, reconciling cache records with files on disk and with current
	 * playback, reading the activity's fields directly; it returns whether any record changed, and
	 * onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio192216 activity;

		public CacheSyncTask(Radio192216 activity)
		{
			this.activity = activity;
		}

		@Override
		protected Object doInBackground(Object[] p1)
		{
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				boolean checkPlaybackState = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingMediaItem = playingPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int size = activity.playlist.size();
					// isCancelled is checked on every iteration, so a cancelled sync stops at the
					// next track.
					for(int trackIndex=0; (trackIndex < size && !isCancelled()); trackIndex++)
					{
						AudioItem mediaItem = activity.playlist.getItem(trackIndex);
						if(mediaItem != null)
						{
							String uri = mediaItem.uri;
							boolean matchingPlaylistItem =
									mediaItem.isSameAs(playingMediaItem);
							if(activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(
										uri
								);
								if(item.downloaded)
								{
									// A downloaded record keeps its flag only if caching is
									// enabled and the file at the cache path exists; with caching
									// disabled, every downloaded record is marked not downloaded.
									boolean hasFile = (
											checkPlaybackState &&
													activity.audioCacheService != null &&
													uri != null &&
													uri.length() > 0 &&
													new File(
															activity.audioCacheService.getPath(uri)
													).exists()
									);
									if(!hasFile)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = item.state;
								// Queued tracks are re-requested when auto-download is on,
								// skipping streams and non-downloadable items.
								if(autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if( mediaItem.isDownloadable() &&
											!mediaItem.kind.isStream())
									{
										activity.audioCacheService.requestDownload(mediaItem.uri, false, false);
									}
								}
								else if( state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING record for any track other than the
									// one the service plays from this list is set to STOPPED.
									if(!playingPlaylist || !matchingPlaylistItem)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The track the service plays from this list gets STREAMING, PLAYING
							// or PAUSED to match the service.
							if(playingPlaylist && matchingPlaylistItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service, only the file-existence check runs.
					int size = activity.playlist.size();
					for(int trackIndex=0; (trackIndex < size && !isCancelled()); trackIndex++)
					{
						AudioItem mediaItem = activity.playlist.getItem(trackIndex);
						if(mediaItem != null)
						{
							String uri = mediaItem.uri;
							if(activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(
										uri
								);
								if(item.downloaded)
								{
									boolean hasFile = (
											checkPlaybackState &&
													activity.audioCacheService != null &&
													uri != null &&
													uri.length() > 0 &&
													new File(
															activity.audioCacheService.getPath(uri)
													).exists()
									);
									if(!hasFile)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Rows redraw only when something changed and the task was not cancelled meanwhile.
			Boolean changed = (Boolean) result;
			if(!isCancelled() && changed)
			{
				if(activity.playlistView != null)
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAge; the answer is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromCache(long maxAge)
	{
		Intent serviceIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192216.PlaylistManager.action.LOAD",
				null,
				this,
				Radio192216_PlaylistManager.class
		);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge
		);
		startService(serviceIntent);
	}

	private void applyThemeColors(int textColor)
	{
		// -1 takes the text colour from the toolbar theme; any other value is used as given. The
		// accent colour is derived from the theme with the text colour as fallback.
		if(textColor == -1)
		{
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			this.textColor = textColor;
		}
		activeColor = this.textColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(themeResId != 0)
		{
			activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
		}
		// Play, pause, stop, title and time views are tinted with the text colour using SRC_IN,
		// which keeps each icon's shape and replaces its colour.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null)
		{
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null)
		{
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
		{
			titleView.setTextColor(this.textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if(timeView != null)
		{
			timeView.setTextColor(this.textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if(stopView != null)
		{
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Adds album, artist and year in parentheses after the title, in that order: title "Song" with
	 * artist "Band" gives "Song (Band)", and album "Live" plus artist "Band" gives "Song (Live,
	 * Band)". The uri follows when showsUri is true. A blank title uses the uri alone, and the
	 * result is wrapped in the listening-to string.
	 */
	private String buildNowPlayingText(AudioItem mediaItem)
	{
		String nowPlayingText = "";
		if(mediaItem != null)
		{
			nowPlayingText = mediaItem.title;
			if(nowPlayingText != null && nowPlayingText.length() > 0)
			{
				String album = mediaItem.album;
				String artist = mediaItem.artist;
				String year = mediaItem.year;
				boolean hasAlbum =
				(album != null && album.length() > 0);
				boolean hasArtist =
				(artist != null && artist.length() > 0);
				boolean hasYear =
				(year != null && year.length() > 0);
				if( hasAlbum ||
					hasArtist ||
					hasYear)
				{
					String extra = nowPlayingText + " (";
					if(hasAlbum)
					{
						extra += album;
						if(hasArtist)
						{
							extra += ", " + artist;
						}
						if(hasYear)
						{
							extra += ", " + year;
						}
					}
					else if(hasArtist)
					{
						extra += artist;
						if(hasYear)
						{
							extra += ", " + year;
						}
					}
					else if(hasYear)
					{
						extra += year;
					}
					extra += ")";
					nowPlayingText = extra;
				}
				if(mediaItem.showsUri())
				{
					String uri = mediaItem.uri;
					if(nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += uri;
				}
			}
			else
			{
				String uri = mediaItem.uri;
				if(uri != null && uri.length() > 0)
				{
					nowPlayingText = mediaItem.uri;
				}
				else
				{
					nowPlayingText = "";
				}
			}
		}
		else
		{
			nowPlayingText = "";
		}
		String appTitle = getString(R.string.listening_to, nowPlayingText);
		return appTitle;
	}

	/**
	 * Lower-cases the fixed identifier and appends a suffix, so "Radio" yields "radio_event".
	 */
	private static String buildEventName()
	{
		String identifier = "Radio";
		String event = identifier.toLowerCase() + "_event";
		return event;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192216_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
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
}
