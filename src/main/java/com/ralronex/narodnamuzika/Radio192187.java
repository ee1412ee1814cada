/*
 * Runs a radio-style player screen for one fixed playlist, with the audio itself played by
 * AudioService. The playlist is either built at once from resource arrays or loaded and expanded
 * by Radio192187_PlaylistManager, whose results arrive as broadcasts to PlaylistManagerReceiver.
 * The playlist is then handed to the bound AudioService, and that service's broadcasts to
 * AudioServiceReceiver drive the title, time, seek bar, blinking and play/pause buttons. onStart
 * binds the service and registers the receivers, and onStop undoes both, so nothing here reacts to
 * the service while the screen is stopped. The fields playlist, audioService and the
 * pendingPermissionType/pendingTrackIndex pair are shared by the click handlers, the dialogs and
 * the permission callbacks. Track-info lookups go through dialog 3 (progress) and then dialog 2
 * (details).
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

import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button clicks plus the playlist adapter's row-tap and row-context-menu callbacks,
 * so PlaylistAdapter rows call straight back into onTrackSelected and onCreateTrackContextMenu.
 */
public class Radio192187 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean sFirstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * -1 means not resolved yet; onCreate replaces it with StationInfo.getIndex only while it is
	 * still -1, and the value is later passed to StationInfo.getName when building share text.
	 */
	int accentColor = -1;

	/**
	 * Context menu group ids: each menu entry's item id is the track index, so
	 * onContextItemSelected switches on the group and reads the track from getItemId.
	 */
	static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	static final int CONTEXT_MENU_GROUP_ALARM = 3;
	static final int CONTEXT_MENU_GROUP_SHARE = 4;
	static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 11;
	static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
	static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
	static final int CONTEXT_MENU_GROUP_CACHE_PLAY_NO_PROGRESS = 14;
	static final int CONTEXT_MENU_GROUP_CACHE_PLAY_PRESERVE_PROGRESS = 15;
	static final int CONTEXT_MENU_GROUP_QUEUE_PLAY = 16;
	static final int CONTEXT_MENU_GROUP_QUEUE_STREAM = 17;
	static final int CONTEXT_MENU_GROUP_QUEUE_RESET = 18;
	static final int CONTEXT_MENU_GROUP_QUEUE_REMOVE = 19;
	
	/**
	 * Dialog ids for the managed-dialog calls: the progress dialog (3) is shown first, and the
	 * detail dialog (2) replaces it once information is ready.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	/**
	 * These values do three jobs: they are stored in pendingPermissionType, passed as the
	 * requestCode to requestPermissions, and matched again in onRequestPermissionsResult.
	 */
	static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE = 1;
	static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION = 2;
	static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_ALARM = 3;
	
	// Onscreen controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;					// If present in layout, update while playing
	private TextView timeCurrentView;			// Show current position in track
	
	// Activity state/context
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Last text given to setTrackTitleText; it is saved in the bundle so the title can be restored
	 * after recreation, and is compared with the no_track string before the title is cleared.
	 */
	private String statusText;
	/**
	 * -1 in either field means no save is waiting; both are set together by the two
	 * handle...PermissionSave methods and reset together on cancel, refusal or any permission
	 * result.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Cached lookup; setting it to null forces the next setTrackTitleText to find the view again,
	 * and updatePlayerUi only rewrites the title while it is null.
	 */
	private TextView trackTitleView;
	
	// For dealing with colors from Palette.swatch
	private int normalTextColor = 0xDFFFFFFF;
	private int themeTextColor = normalTextColor;
	
	/**
	 * Contents of the detail dialog, filled by showTrackInfo and the listener classes and read by
	 * onPrepareDialog; they are saved in the bundle so the dialog can be rebuilt after a
	 * configuration change.
	 */
	int trackInfoScrollY;
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;				// Temp var for TrackInfoTask
	/**
	 * The lookup that is running, if any; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set to null by whichever callback finishes it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written by StreamResultListener.onError and compared with a stream's uri in hasNewHtml; a
	 * match makes the stream lookup skip the network and show an empty result. Saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager; it
	 * gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView plays track 0 and then clears
	 * it; onCreate resets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean audioBound = false;						// AudioService is bound 
	/**
	 * Set as soon as bindService is issued, so a second onStart before onServiceConnected does not
	 * bind twice; onStop clears it along with audioBound.
	 */
	private boolean audioStarting = false;
	private AudioService audioService;
	/**
	 * The three receivers are registered in onStart only while null and set back to null in onStop
	 * after unregistering, so each start pairs exactly one register with one unregister.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * True while the detail dialog is up; cleared by its OK and cancel handlers, saved in the
	 * bundle, and in onCreate it forces a playlist load with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Cache playlist
	private CacheListener cachePresenter;
	
	// Sharing
	private boolean ringtoneAllowed = false;
	/**
	 * The ringtone, notification and alarm flags start false, so the matching context menu entries
	 * are not added and their handlers do nothing; sharing starts enabled.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the thread that built the activity; used
	 * to move dialog changes out of task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	// Refresh action
	private boolean refreshAvailable;
	private boolean refreshSpinning;			// True when the spinner must start but the menu item is not ready yet
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when refreshAvailable
	 * is false; startRefreshSpinner falls back to the refreshSpinning flag while it is null.
	 */
	private MenuItem refreshMenuItem;
	
	// Layout
	private int toolbarColor;

	// Misc
	private boolean retainedInstance;
	/**
	 * -1 until onCreate reads the rotation from the default display.
	 */
	private int displayRotation = -1;
	
	// ==========================================================================================
	// PRIVATE CONSTANT DEFINITIONS
	// ==========================================================================================
	
	private static final String ANALYTICS_ACTIVITY_TYPE_RADIO = "Radio";
	/**
	 * Preferences file for the shuffle and repeat modes; the list position and playback state go
	 * to getPreferences instead, which is a separate file.
	 */
	static final String PREFS_NAME = "com.ralronex.narodnamuzika.AudioActivity";
	private static final String PLAYLIST_FILENAME = "Radio192187_playlist.json";
	private static final String CACHE_FILENAME = "Radio192187_cache.dat";
	private static final String SOURCE_URI = "Radio192187/radio_playlist_687175_236164_192187";
	
	// ==========================================================================================
	// PRIVATE STATE
	// ==========================================================================================
	
	/**
	 * Called when the activity connects to or disconnects from AudioService
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service whose get() can give null, which is
			// why later steps check audioService before use.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			
			// Update UI
			updatePlayerUi();
			
			// A service already paused on this playlist makes the time blink at once, as the
			// Paused broadcast would.
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}
			
			if ((playlist != null) && (audioService != null))
			{
				// Grab playlist to resume playback
				Playlist servicePlaylist = audioService.getPlaylist(); 
				// A non-empty service playlist that matches ours is adopted, so the service's
				// current index and state carry over; an empty or missing one is replaced by ours.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
	
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Send the playlist we have to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// Initialize by playing the first track
				if (pendingPlaylistRefresh)
				{
					// Called before the flag is cleared; playTrack does not read the flag, so the
					// order only matters if that changes.
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Called when the activity connects to or disconnects from an AudioCacheService
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			
			// Cause interaction with the cache service to first load the cache file
			cacheService.openFile(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cachePresenter = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. Starting with blinkVisible
	 * false, the first tick hides the time and sets the flag true, so the second tick shows it
	 * again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Re-posts itself every 1000 ms while the service is playing and stops re-posting as soon as
	 * it is not, which ends the chain. It posts on the seek bar when one exists and on the time
	 * view otherwise, and onStop removes it from both. A position of -1 means no position: the
	 * time reads "0:00" and ProgressBar clamps the -1 progress to its minimum.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");						
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");						
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	// ==========================================================================================
	// PUBLIC METHODS
	// ==========================================================================================
	
	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for one row. Every entry is added with the track index as its
	 * item id, which is how onContextItemSelected finds the track. The ringtone entry also needs a
	 * phone radio, and an invalid index or missing playlist leaves the menu empty.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				// Track info
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					
					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// Ringtone
				if (ringtoneAllowed)
				{
					if (hasCellularPhone())
					{
						menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
					
				// Notification
				if (notificationAllowed)
				{
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				}

				// Alarm
				if (alarmAllowed)
				{
					menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed)
				{
					menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192187_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_ACTIVITY_TYPE_RADIO;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The switch handles only request code 50; every code, including 50, is then passed on to
		// super.
		switch (requestCode)
		{
			// Returning from the write-settings screen started with request code 50. The save
			// resumes only if both the type and the track index are still set.
			case 50:
				
				// Step 1. See if we got permission
				if (canWriteSettings())
				{
					// Step 2. Do we have a pending save operation?
					if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
					{
						// Write-settings access is granted, but the save still goes through the
						// storage permission check, which either saves now or leaves the pending
						// values for onRequestPermissionsResult.
						handleStoragePermissionSave(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					// Step 2. Nevermind
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	// ==========================================================================================
	// INTERFACE OnClickListener
	// ==========================================================================================

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				// The service is given the playlist before the play intent, so the index sent in
				// TRACK_INDEX refers to that playlist; with no playlist the index sent is 0.
				if (audioService != null)
				{
					// Grab playlist to resume playback
					audioService.setPlaylist(playlist); 
					audioService.playerType = 3;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio192187.this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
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
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio192187.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio192187.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, the service moves tracks. Otherwise
				// only the local playlist cursor moves and the list is redrawn so the highlight
				// follows; with no playlist a toast is shown.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio192187.this, audioService.getClass());
					startService(prevIntent);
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
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio192187.this, audioService.getClass());
					startService(nextIntent);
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
				// Anything other than SEQUENTIAL, including a null mode on the playlist, takes the
				// else branch and becomes SEQUENTIAL.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));						
				}
				else
				{
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// null mode counts as OFF, so the first tap gives ONE_TRACK.
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	// ==========================================================================================
	// INTERFACE OnCreateContextMenuListener
	// ==========================================================================================

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateTrackContextMenu. An id of -1 and any
		// unknown group go to super. Every known group returns true even when its checks let
		// nothing happen.
		int id = item.getItemId();
		boolean done;
		
		if (id != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
				{
					// Ringtone
					if (ringtoneAllowed)
					{
						// Write-settings access is checked before the storage permission. Without
						// it, the user is first sent to the system settings screen, and
						// onActivityResult resumes the save.
						if (canWriteSettings())
						{
							handleStoragePermissionSave(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE, id);
						}
						else
						{
							handleSettingsPermissionSave(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE, id);
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_NOTIFICATION:
				{
					// Notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							handleStoragePermissionSave(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION, id);
						}
						else
						{
							handleSettingsPermissionSave(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION, id);
						}
					}
					break;
				}
					
				case CONTEXT_MENU_GROUP_ALARM:
				{
					// Alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							handleStoragePermissionSave(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_ALARM, id);
						}
						else
						{
							handleSettingsPermissionSave(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_ALARM, id);
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_SHARE:
				{
					// Sends the selected track's listening text to any app that accepts plain
					// text. A missing item or playlist shows a toast instead.
					if (shareAllowed)
					{
						Intent intent = null;
						
						if (playlist != null)
						{
							AudioItem item1 = playlist.getItem(id);
							if (item1 != null)
							{
								String listeningText = buildListeningText(item1);
								if (listeningText.length() == 0)
								{
									String appName = StationInfo.getName(this, accentColor);
									listeningText = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
						{
							startActivity(intent);
						}
					}
					break;
				}
				
				case CONTEXT_MENU_GROUP_TRACK_INFO:
				{
					// Track info
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null)
						{
							// Both branches only record the item and show the progress dialog;
							// onPrepareDialog then picks the kind of lookup from the item, so it
							// can start again after recreation.
							if (item1.kind.isStream())
							{
								// Live stream
								trackInfoItem = item1;
								
								/*
								 * Do everything in onPrepareDialog so that configuration changes work.
								 */
								showDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
							else
							{
								// Must be saved here and set to null when the task is complete:
								trackInfoItem = item1;
									
								/*
								 * Do everything in onPrepareDialog so that configuration changes work: 
								 */
								showDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					}
					break;
				}
				
				case CONTEXT_MENU_GROUP_CACHE_PLAY:
				{
					if (playlist != null)
					{
						// Download and play
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null)
						{
							// Only downloadable, non-stream items are fetched. A bound cache
							// service is called directly; otherwise the cache service is started
							// with a DOWNLOAD intent whose AUTOPLAY extra is true, matching the
							// direct call's last argument.
							if (item1.isDownloadable() && (!item1.kind.isStream()))
							{
								if (cacheService != null)
								{
									cacheService.requestDownload(item1.uri, false, true);
								}
								else
								{
									Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
									cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
									startService(cacheIntent);							
								}
								
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
				{
					if (playlist != null)
					{
						// Download but do not play now:
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null)
						{
							if (item1.isDownloadable() && (!item1.kind.isStream()))
							{
								if (cacheService != null)
								{
									// Same as the download-and-play case, except the direct call's
									// last argument and the AUTOPLAY extra are both false.
									cacheService.requestDownload(item1.uri, false, false);
								}
								else
								{
									Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
									cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				}
				
				case CONTEXT_MENU_GROUP_CACHE_CANCEL:
				{
					// Cancelling needs the bound cache service; no fallback intent is sent.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null)
						{
							cacheService.cancelDownload(item1.uri);							
						}						
					}
					break;
				}
				
				// This case and the next both just play the track at the selected index.
				case CONTEXT_MENU_GROUP_CACHE_PLAY_NO_PROGRESS:
				{
					// Play it right away
					playTrack(id);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case CONTEXT_MENU_GROUP_CACHE_PLAY_PRESERVE_PROGRESS:
				{
					// Play it right away
					playTrack(id);
										
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				
				case CONTEXT_MENU_GROUP_QUEUE_PLAY:
				{
					// Acts only when the selected row is the service's current track in this
					// playlist, and then sends the pause action.
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean match = isPlayingThisPlaylist();
							boolean isCurrent = match && playlist.isCurrent(id);
							if (isCurrent)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio192187.this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				}
					
				case CONTEXT_MENU_GROUP_QUEUE_STREAM:
				{
					// Same guard as the previous case, but sends the stop action.
					if (audioService != null)
					{
						if (playlist != null)
						{							
							boolean match = isPlayingThisPlaylist();
							boolean isCurrent = match && playlist.isCurrent(id);
							if (isCurrent)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								
								Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio192187.this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				}
					
				case CONTEXT_MENU_GROUP_QUEUE_RESET:
				{
					// For the track the service is on, playback is rewound and its stored progress
					// is set to 0. Any other track only has its progress zeroed, and only with a
					// bound cache service. The list is redrawn only when one of these happened.
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean match = isPlayingThisPlaylist();
							boolean isCurrent = match && playlist.isCurrent(id);
							boolean updateAdapter = false;
							if (isCurrent)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								// Rewind to beginning
								audioService.resetPlayback();
								
								// Reset progress
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(id), 0);
								}
								
								updateAdapter = true;
							}
							else if (cacheService != null)
							{
								// Reset progress
								cacheService.setProgress(playlist.getUri(id), 0);
								
								updateAdapter = true;
							}
							
							if (updateAdapter)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_QUEUE_REMOVE:
				{
					// Removes the track's cached file, through the bound cache service or, if none
					// is bound, with a DELETE intent to the cache service.
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(item1.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			done = true;
		}
		else
		{
			done = super.onContextItemSelected(item);
		}
		
		return done;
	}

	// ==========================================================================================
	// INTERFACE CreateView
	// ==========================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: super sets up the layout, then the control stub is inflated before the
		// buttons are looked up, and the recycler exists before any playlist is shown.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192187_activity_title);

		// Use Radio Controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			
			View view = controlsStub.inflate();
			if (view == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Each button is looked up only if not already held, then this activity becomes its click
		// listener.
		if (playButton == null)
		{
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
		
		// The layout must contain the recycler; later code calls it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = StationInfo.getIndex(this);
		}
		
		// Restore state
		boolean gettingTrackInfo = false;
		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True if the detail dialog was showing or a lookup was still running when state was
			// saved.
			gettingTrackInfo = showingTrackInfo || (trackInfoItem != null);
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingPlaylistRefresh = false;
		// If the manager is already loading or expanding, no second load is started; its broadcast
		// will still reach this screen.
		if (!Radio192187_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192187_track_types, R.array.Radio192187_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;
				long expirationTime;
				// Either form of track-info work passes a maximum age of 0 instead of the usual 24
				// * 60 * 60 * 1000 = 86,400,000 ms.
				if (showingTrackInfo)
				{
					expirationTime = 0L;
				}
				else if (gettingTrackInfo)
				{
					expirationTime = 0L;
				}
				else
				{
					// Set cached list to 24 hours
					expirationTime = 24 * 60 * 60 * 1000L;
				}
				startPlaylistLoad(expirationTime);
			}
			else
			{
				// Build the playlist directly from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = SOURCE_URI;
				expander = expander.withResources(this, R.array.Radio192187_track_files, R.array.Radio192187_track_titles, R.array.Radio192187_track_descriptions, R.array.Radio192187_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.className = getClass().getName();
				playlist = expander.build();
				
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the flags are worked out here; on recreation they already came from
			// the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192187_track_types, R.array.Radio192187_track_files);
				refreshAvailable = playlistExpandable;
			}
			
			// The menu is not built yet at this point, so startRefreshSpinner usually just sets
			// refreshSpinning and onCreateOptionsMenu starts the spin later.
			if (Radio192187_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		
		// Volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		/*
		 * Advertisement
		 */
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Display handling
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The rotation is stored only when a default display is returned.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 means take the text color from the toolbar theme rather than from a palette swatch.
		applyToolbarColors(-1);
	}

	// ==========================================================================================
	// INTERFACE CreateDialogHandler
	// ==========================================================================================

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are built here once per id and kept until removeDialog; their contents
		// are filled in onPrepareDialog every time they are shown.
		Dialog dialog;

		LayoutInflater inflater;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag stops onSaveInstanceState and onCreate from treating
						// the dialog as open.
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

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running lookup, drops the item and removes the dialog so
				// the next show builds a fresh one. If no task is running, none of this happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							
							trackInfoItem = null;
							
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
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

	/**
	 * The share item is shown as an action when shareVisible is true and removed otherwise. The
	 * refresh item is kept only when refreshAvailable is true, and a spin deferred by
	 * startRefreshSpinner starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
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
			menu.removeItem(R.id.share);
		}
		
		// Refresh
		if (refreshAvailable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpinner();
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
		
		// Cancelling makes AsyncTask run onCancelled instead of onPostExecute for that task.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean done = false;
		
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// The share text comes from the service's now-playing text, then from the
				// playlist's current item, and finally from the station name.
				String listeningText = "";
				
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackText = audioService.getNowPlayingText();
					// An empty text or the no_track placeholder is not shared. Example: a
					// now-playing text "Song" gives the listening_to string formatted with "Song".
					if ((trackText != null) && (trackText.length() > 0) && (!trackText.equals(getString(R.string.no_track))))
					{
						listeningText = getString(R.string.listening_to, trackText);
					}
										
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null)
					{
						// If the item shows its uri, the uri is appended after a space.
						if (item1.showsUri())
						{
							if (listeningText.length() > 0)
							{
								listeningText += " ";
							}
							listeningText += item1.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Used only when the service has no track but the playlist has a current
					// index.
					listeningText = buildListeningText(playlist.getCurrentItem());
				}

				if (listeningText.length() == 0)
				{
					String appName = StationInfo.getName(this, accentColor);
					listeningText = getString(R.string.listening_to, appName);
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);

	    		done = true;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio192187.this, audioService.getClass());
					startService(stopIntent);
				}
	    		done = true;
				break;
			}
			
			case R.id.refresh:
			{
				// The list position and playback state are saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
	    		done = true;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				// done stays false for both shuffle items, so they are also passed to
				// super.onOptionsItemSelected.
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
				// With no playlist, done stays false and the item goes to super.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
		    		done = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
		    		done = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
		    		done = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		done = true;
				break;
			}
		}
		
		// Items not handled above, or left with done false, are offered to super.
		if ((!done) && super.onOptionsItemSelected(item))
		{
			done = true;
		}
		
		return done;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Runs on every pause, so the list position is stored before the activity can be stopped
		// or killed.
		savePlaybackState();
		
		retainedInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown, including after recreation. Dialog 2 gets its text
	 * from the trackInfo fields. For dialog 3 this method starts the lookup, or posts a toast when
	 * no item was requested.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View labelView;
		View lineView;
		String text;

		if (id == DIALOG_TRACK_INFO)
		{
			// Filled only while the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Artist
				labelView = trackInfoView.findViewById(R.id.artist_heading);
				// Each of the artist, album, year, stream-status and description sections shows
				// its heading, divider and text together, or hides all three when the text is null
				// or empty.
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				text = trackInfoArtist;
				if ((text != null) && (text.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				text = trackInfoAlbum;
				if ((text != null) && (text.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				text = trackInfoYear;
				if ((text != null) && (text.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				text = trackInfoShoutcast;
				if ((text != null) && (text.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				text = trackInfoDescription;
				if ((text != null) && (text.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
						
						// Scroll after draw:
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout, when the description's
						// height is known; it restores the offset saved in onSaveInstanceState.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}); 
						}
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// The item set before showDialog decides which lookup runs.
			if (trackInfoItem != null)
			{
				// Determine stream type and do different things depending
				if (trackInfoItem.kind.isStream())
				{
					// A stream whose uri equals lastBadHtml skips the network lookup and goes
					// straight to showTrackInfo with an empty result, which shows only the title
					// and description.
					if (hasNewHtml(trackInfoItem.uri))
					{
						AudioItem item = trackInfoItem;
						trackInfoItem = item;
						
						// The listener calls showTrackInfo on success and posts NoTrackRunnable on
						// error.
						StreamResultListener l = new StreamResultListener(this, item);
						StreamInfoTask task = new StreamInfoTask(l);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(trackInfoItem, TrackResult.empty());
					}
				}
				else
				{
					// Must be saved here and set to null when the task is complete:
					AudioItem item = trackInfoItem;
					
					trackInfoItem = item;
					TrackInfoResultListener l = new TrackInfoResultListener(this, item);
					// Local assets are opened from the app's assets, under the playlist folder
					// when one is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3";
					// a null or empty folder leaves the uri as it is.
					if (item.isLocalAsset())
					{
						AssetInfoTask task = new AssetInfoTask(l);
						trackInfoTask = task;

						try
						{
							String uri = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && (!"".equals(folder)))
							{
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException exception)
						{
							// If the asset cannot be opened, the task and item are dropped and the
							// detail dialog is posted with only the item's own title and
							// description.
							exception.printStackTrace();

							// Handle error
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null)
							{
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						// Any other item is looked up by uri with RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(l);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Nothing was requested
				if (handler != null)
				{
					// Reached, for example, after recreation when no item was saved; the progress
					// dialog is closed and a toast shown.
					handler.post(new NoTrackRunnable(this));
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
	 * The request code is the sound type chosen in onContextItemSelected. An empty results array,
	 * as when the request is interrupted, counts as refused, and nothing is saved.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionsArray, int[] resultsArray)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE:
			{
				if ((resultsArray.length > 0) && (resultsArray[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted
					saveTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION:
			{
				if ((resultsArray.length > 0) && (resultsArray[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted
					saveTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_ALARM:
			{
				if ((resultsArray.length > 0) && (resultsArray[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted
					saveTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissionsArray, resultsArray);
				break;
			}
		}
		
		// Cleared after every result, granted or not and for any request code, so a stale track can
		// never be saved by a later request.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Only expandable playlists react. EXPANDED starts a new expansion and SAVED reloads the file
	 * with a maximum age of 86,400,000 ms; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			// Get the playlist status to figure out our reaction
			PlaylistStatus status = Radio192187_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(24 * 60 * 60 * 1000L);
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

	/**
	 * The flag is set before super's retained object is returned; onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService and registers the three receivers. updatePlayerUi at the end can use
	 * the audioService reference kept from an earlier binding, since onStop does not clear it;
	 * onServiceConnected then refreshes the UI again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The play mode is read again on every start.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The bind carries the START action and player type 3; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!audioBound)
		{
			if (!audioStarting)
			{
				audioStarting = true;
				
				Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// Receiver listens to AudioService
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
			
		// Receiver listens to set ringtone
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Receiver listens to PlaylistManager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
			
		// Initialize user interface
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio192187_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// The refresh task is cancelled, so the loop in doInBackground stops early and
		// onPostExecute does not run.
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Detach from AudioService
		if (audioBound)
		{
			// Both flags are cleared so the next onStart binds again.
			unbindService(audioConnection);
			audioBound = false;
			audioStarting = false;
		}

		// Detach from AudioService
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Detach from SetRingtoneService
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Detach from PlaylistManager
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(positionUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(positionUpdater);
		}
		if (blinker != null)
		{
			blinker.stop();
		}

		// Dropped so the title and seek bar are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		// Cancel any previous animation in progress
		stopRefreshSpinner();
	}

	/**
	 * -1 for the theme color means no toolbar color was found; the controls bar then keeps its
	 * background. A swatch text color of -1 makes applyToolbarColors use the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int resourceThemeRgb, int swatchTextColor)
	{
		// Toolbar changes
		if (resourceThemeRgb != -1)
		{
			// The control bar gets the same background as the toolbar.
			toolbarColor = resourceThemeRgb;
			
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor); 
			}
		}
		
		applyToolbarColors(swatchTextColor);		
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The layout that onCreate searches for the recycler, the control stub and the ad area.
		setContentView(R.layout.audio_main);
	}

	// ==========================================================================================
	// PRIVATE METHODS
	// ==========================================================================================

	private String buildListeningText(AudioItem item)
	{
		// Builds "title (artist, album, year)" with only the parts that are present, then a space
		// and the uri if the item shows it. Example: title "Song", artist "A", no album, year
		// "1999" gives "Song (A, 1999)". With no title, the uri alone is used.
		String listeningText = "";
		
		if (item != null)
		{
			listeningText = item.title;
			if (listeningText != null && (listeningText.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				
				// The brackets are added only if at least one of artist, album or year is present.
				if (haveArtist || haveAlbum || haveYear)
				{
					// Song title (artist, album, year)
					listeningText += " (";
					
					if (haveArtist)
					{
						listeningText += artist;
						
						if (haveAlbum)
						{
							listeningText += ", " + album;
						}
						
						if (haveYear)
						{
							listeningText += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						listeningText += album;
						
						if (haveYear)
						{
							listeningText += ", " + year;
						}							
					}
					else if (haveYear)
					{
						listeningText += year;
					}				
						
					listeningText += ")";
				}
				
				if (item.showsUri())
				{
					// ...URL
					if (listeningText.length() > 0)
					{
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			}
			else
			{
				// No title, but it may have a URL:
				String uri = item.uri;
				// A missing title and a missing uri leave the text empty.
				if ((uri != null) && (uri.length() > 0))
				{
					listeningText = item.uri;
				}
				else
				{
					listeningText = "";
				}
			}
		}
		
		// Every result, even an empty one or one for a null item, is wrapped in the listening_to
		// string.
		String appName = getString(R.string.listening_to, listeningText);
		
		return appName;
	}
	
	/**
	 * Records which save is waiting, then asks whether to open the system's write-settings screen.
	 * OK opens it with request code 50, and onActivityResult resumes from the pending values. Any
	 * other button or a cancel clears them.
	 */
	private void handleSettingsPermissionSave(int type, int selectedItem)
	{
		pendingPermissionType = type;
		pendingTrackIndex = selectedItem;
	
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Kick user over to settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The screen is opened for this app's own package name.
						intent.setData(Uri.parse("package:" + "com.ralronex.narodnamuzika"));
						startActivityForResult(intent, 50);						
						break;
					}
					
					default:
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Records the pending save, then makes sure storage permission is held before saving. If the
	 * system wants a reason shown, a confirm dialog comes first; otherwise the request goes out at
	 * once. When the permission is already granted, the sound is saved immediately and the pending
	 * values are cleared.
	 */
	private void handleStoragePermissionSave(int type, int selectedItem)
	{
		pendingPermissionType = type;
		pendingTrackIndex = selectedItem;
		
		int hasStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is pendingPermissionType, the same
								// RINGTONE/NOTIFICATION/ALARM value that
								// onRequestPermissionsResult switches on. The track index stays in
								// pendingTrackIndex until that callback runs.
								ActivityCompat.requestPermissions(
										Radio192187.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							}
							
							default:
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});					
			}
			else
			{
				// The type doubles as the request code, so onRequestPermissionsResult knows which
				// sound to set.
				ActivityCompat.requestPermissions(Radio192187.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Just do it now
			switch (type)
			{
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE:
				{
					saveTrackAsSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION:
				{
					saveTrackAsSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_TYPE_ALARM:
				{
					saveTrackAsSound(selectedItem, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist
	 *
	 * @param refreshDelayMillisecs maximum age of the saved playlist
	 */
	private void startPlaylistLoad(long refreshDelayMillisecs)
	{
		// Start loading asynchronously
		Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.action.LOAD", null, this, Radio192187_PlaylistManager.class);
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles.
		loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshDelayMillisecs);
		startService(loadIntent);
	}
			
	/**
	 * Clears the task and item on the calling thread, then posts the dialog work to the handler.
	 * There dialog 3 is removed, the fields are filled and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		// End the progress spinner
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);					
					
					// A null result, or one identical to TrackResult.empty() as passed when the
					// lookup was skipped, takes the else branch and shows only the item's title.
					if ((result != null) && (result != TrackResult.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						
						if (result.getSongTitle().length() > 0)
						{
							// The stream's song title goes below the item title, after a blank
							// line.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						String onlineStatus = "";
						// A nonzero status is shown as online and zero as offline, followed by the
						// listener counts and bitrate, one per line.
						if (result.status != 0)
						{
							onlineStatus = getString(R.string.metadata_status_online);							
						}
						else
						{
							onlineStatus = getString(R.string.metadata_status_offline);
						}								
						onlineStatus += lineSeparator;
						
						onlineStatus += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
						onlineStatus += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
						onlineStatus += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
						onlineStatus += getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = onlineStatus;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Streams have no artist, album or year, so those sections are hidden; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which may be the
	 * same object, and saves the mode name under "PLAYLIST_MODE". Callers from the options menu
	 * pass a null message, so they show no toast.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		
		// Save state in case we quit
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	/**
	 * Sets the mode on the service, on the activity's playlist and under "REPEAT_MODE" in
	 * preferences. A playlist later taken from the manager is reset to OFF by
	 * PlaylistManagerReceiver.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// Update service
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		// Save state in case we quit
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	/**
	 * One click listener serves both buttons and switches on which button was pressed; back or an
	 * outside touch calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click).setOnCancelListener(cancel).create().show();
	}
	
	/**
	 * Exactly one of play and pause is visible when both exist. Pause shows only when partial is
	 * true and the service is playing this playlist. Example: partial true while the service plays
	 * another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean partial)
	{
		boolean showPause = partial && isPlayingThisPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);					
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);					
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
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
	 * Brings the service's playlist position and state over to the newly loaded playlist and hands it to the service
	 */
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// Carries the service's position and state over to a freshly loaded playlist, then gives
		// it to the service. A service without a playlist simply receives the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				
				// If the service still holds this activity's current playlist object, only the
				// playback state is copied.
				if (!servicePlaylist.isSameObject(playlist))
				{
					// A service playlist that does not match the new one ends the method early, so
					// the service keeps its own playlist.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it points at the item the service is
					// actually on; otherwise the item is searched for in the new playlist, first
					// as an item and then by uri.
					if ((trackIndex == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						// Find the service's current track in the new playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					
					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri and a file at the path the cache
	 * service gives for it.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Does nothing when the time view was never found; otherwise it stops blinking and leaves the
	 * time visible.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (timeCurrentView != null))
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar, if one exists, and the time text.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// ==========================================================================================
	// INNER CLASSES
	// ==========================================================================================

	/**
	 * Background task that brings the cache states of the playlist's items in line with the player
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * Read throughout doInBackground and onPostExecute, so it must be set before the task
		 * runs.
		 */
		Radio192187 activity;
		
		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks the playlist and brings each item's cache entry in line with the files on disk and
		 * the player. The loop stops early when the task is cancelled. The result tells
		 * onPostExecute whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean modified = false;
			
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean reclaimOffline = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.isAutoDownloadEnabled();

				// Without a bound service, only the downloaded marks are checked; see the else
				// branch.
				if (activity.audioService != null)
				{						
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, isPlaying is false, and every later
					// use of isCurrentItem is combined with isPlaying.
					AudioItem playbackItem;
					if (isPlaying)
					{
						playbackItem = activity.audioService.getCurrentItem();									
					}
					else
					{
						playbackItem = AudioItem.empty();
					}
					
					int itemCount = activity.playlist.size(); 
					for (int index = 0; (index < itemCount) && (!isCancelled()); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
						{
							continue;
						}
						String key = item.uri;
						boolean isCurrentItem = item.isSameAs(playbackItem);
						
						if (activity.cacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.cacheService.getItem(key);
							// A downloaded mark is cleared unless offline reuse is enabled and the
							// file still exists. Example: with the cache disabled, every
							// downloaded mark is cleared.
							if (cacheItem.downloaded && !(reclaimOffline && activity.isCachedFileAvailable(key)))
							{
								activity.cacheService.setDownloaded(key, false);
								
								modified = true;
							}
						
							CacheItem.CacheState status = cacheItem.state;
							// Items queued earlier are requested now if auto-download is on and
							// the item can be downloaded.
							if (autodownload && (status == CacheItem.CacheState.QUEUED))
							{
								// Begin download as promised
								boolean canDownload = (item.isDownloadable()) && (!item.kind.isStream());							
								if (canDownload)
								{
									activity.cacheService.requestDownload(item.uri, false, false);
								}									
							}
							else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
							{
								// A stale PLAYING or STREAMING mark on any item other than the one
								// playing becomes STOPPED.
								if ((!isPlaying) || (!isCurrentItem))
								{
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}
						
						// Update currently playing
						if (isPlaying && isCurrentItem)
						{
							// The item the service is on gets STREAMING, PLAYING or PAUSED to
							// match the service.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									modified = true;
								}
								else
								{
									activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									modified = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								modified = true;
							}											
						}
					}										
				}
				else
				{
					int itemCount = activity.playlist.size(); 
					for (int index = 0; (index < itemCount) && (!isCancelled()); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
						{
							continue;
						}
						String key = item.uri;
						
						if (activity.cacheService.hasItem(key))
						{
							if (activity.cacheService.getItem(key).downloaded && !(reclaimOffline && activity.isCachedFileAvailable(key)))
							{
								activity.cacheService.setDownloaded(key, false);
								
								modified = true;
							}
						}
					}									
				}
			}
			
			// The flag is boxed because the task uses raw Object types.
			return new Boolean(modified);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean modified = (Boolean) result;
			
			// A cancelled task does not touch the list.
			if (!isCancelled())
			{
				if (modified)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one. A failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
				// Worked out before the playlist field is replaced, so it compares against the old
				// playlist. No service gives false, and a service with no playlist gives true.
				boolean playingThisPlaylist = (audioService == null) ? false : ((servicePlaylist == null) ? true : servicePlaylist.matches(playlist));
				
				// Repeat is reset to OFF, while shuffle keeps the mode from the old playlist or
				// the service, read before the field is replaced.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist playlistRead = Radio192187_PlaylistManager.getCurrentPlaylist();
				if (playlistRead != null)
				{
					playlist = playlistRead;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeServicePlaylist(playlist);

					// Show recyclerView with the fetched data
					refreshPlaylistView();				
					
					// A playlist read from storage is written back through savePlaylist.
					savePlaylist();
					
					// The service is given the new playlist only if it was on the old one or had
					// none.
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlayerUi();
					
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved playlist could not be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, but without saving, since the expansion request asked
				// the manager to save, and without a UI update.
				Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
				boolean playingThisPlaylist = (audioService == null) ? false : ((servicePlaylist == null) ? true : servicePlaylist.matches(playlist));
				
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist playlistRead = Radio192187_PlaylistManager.getCurrentPlaylist();
				if (playlistRead != null)
				{
					playlist = playlistRead;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeServicePlaylist(playlist);

					// Show recyclerView with the fetched data
					refreshPlaylistView();				

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Stop the spinner
				stopRefreshSpinner();
			}
			else if ("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must be the exact name of a PlaylistStatus constant, or valueOf
				// throws; only ERROR_EXPANDING is acted on.
				String mode = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (mode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(mode);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
	 * Updates the screen from the service's broadcasts, and ignores all of them unless the service
	 * is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist())
			{
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
					String name = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must be the exact name of a PlaybackState constant; a null
					// or unknown name makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
					switch (state)
					{
						// A new track is being prepared: its title is shown, pause is offered and
						// the time restarts at 0:00.
						case Preparing:
						{
							// New title
							if (audioService != null)
							{
								setTrackTitleText(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							stopBlinking();
							
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");							
							break;
						}
						
						case Stopped:
						{
							// A stop resets progress and offers play; the title is cleared unless
							// it already reads no_track.
							resetProgress();
							
							updatePlayPauseButtons(false);
							
							stopBlinking();
							
							// If it's not just "No Track" then clear it
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								setTrackTitleText("");
							}
							break;
						}

						// Playing goes through the full UI update, which also starts the
						// one-second position chain.
						case Playing:
						{							
							updatePlayerUi();
							
							updatePlayPauseButtons(true);

							stopBlinking();
							break;
						}
						
						// Paused offers play and makes the time blink.
						case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
						
						default:
							break;
					}
					
					// Visually update the selected track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Redrawn after every state change so the highlighted row follows the service.
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position extra defaults to 0 when it is missing.
					if (seekBar != null)
					{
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
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track. A text sent while the service is
					// stopped is blanked, unless the title already reads no_track.
					if ((text != null) && (text.length() != 0))
					{
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
						{
							// Clear the title once stopped, unless it already says "No Track"
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								text = "";
							}
						}
					}
					else
					{
						text = getString(R.string.no_track);
					}
					
					// Update onscreen title
					setTrackTitleText(text);									
				}
				else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
				{
					// Update onscreen title
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					// A null error message leaves the title as it was.
					if (text != null)
					{
						setTrackTitleText(text);									
					}
				}
			}
		}
	}
	
	private void showToast(final String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// The Toast is created once with empty text and then only has its text replaced.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Works out the text color and tints the player controls with it. Play, pause and stop are
	 * tinted with SRC_IN, so only their shapes take the color; the title and time text are
	 * recolored too.
	 */
	private void applyToolbarColors(int swatchTextColor)
	{
		// Toolbar changes
		if (swatchTextColor == -1)
		{
			// With -1, the color comes from the toolbar theme attribute, and only if that
			// attribute resolves; otherwise the previous normalTextColor stays.
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				Context norm_value = ThemeUtils.getThemedContext(this, themeResId);
				normalTextColor = ThemeUtils.getTextColor(norm_value);
			}
		}
		else
		{
			normalTextColor = swatchTextColor;
		}
		
		/*
		 * Compute a second color from the first
		 */
		themeTextColor = normalTextColor;
		// themeTextColor starts as the normal color and becomes the theme's accent color when the
		// toolbar theme resolves.
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			Context current_value = ThemeUtils.getThemedContext(this, themeResId);
			themeTextColor = ThemeUtils.getAccentColor(current_value, normalTextColor);
		}
		
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
		}
	
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(normalTextColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(normalTextColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a non-stream item
	 * and, for ringtones only, a phone radio. Then it starts SetRingtoneService with the item, the
	 * playlist folder and the RingtoneManager type. Each failed check shows its own toast.
	 */
	private void saveTrackAsSound(int itemId, final int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String soundTypeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemId))
				{
					item = playlist.getItem(itemId);
				}
				
				if (item != null)
				{
					// 1. Streaming tracks can't be set
					if (item.kind.isStream())
					{
						String soundTypeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();							
					}
					else
					{
						// 2. Ringtones require the handset be a cellular phone
						if (hasCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE))
						{
							// The folder is sent so the service can find tracks stored under the
							// playlist's folder.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);							
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
	}
	
	/**
	 * Looks up the time view once and keeps it; nothing happens if the layout has none.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Has the service play the track with the given index in the playlist
	 *
	 * @param trackIndex
	 */
	private void playTrack(int trackIndex)
	{
		// Moves the playlist cursor first, then takes the item from the adapter; the service is
		// only called when the adapter yields an item and audioService is set.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				// Have service play it
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				
				// Clearing the cached title view makes updatePlayerUi fetch the new now-playing
				// text, since it only sets the title while this is null.
				trackTitleView = null;
				
				// When not bound yet, the same play intent is used to bind, and onServiceConnected
				// updates the UI.
				if (!audioBound)
				{
					audioStarting = true;
					
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// Update UI
					updatePlayerUi();
				}
			}
		}
	}
	
	/**
	 * Remembers the status text and shows it in the track title view
	 *
	 * @param text
	 */
	private void setTrackTitleText(String text)
	{
		// Save for later
		statusText = text;
		
		// Update view
		if (trackTitleView == null)
		{
			// The text is stored in statusText even when no title view exists, so it can be saved
			// and restored.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * @param soundType
	 */
	private String getSoundTypeName(int soundType)
	{
		// Only the three RingtoneManager types map to a name; any other value throws
		// IllegalArgumentException.
		String name;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return name;
	}
	
	/**
	 * Produces "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_" + "event"; 
	}
	
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * PLAYLIST_FILENAME. The manager is first given a playlist built from the source path alone,
     * without resource entries, and the resource ids travel in the intent. The result comes back
     * as a PLAYLIST_EXPANDED broadcast, which also stops the spinner started here.
     */
    private void expandPlaylist()
    {
		Intent refreshIntent = new Intent("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192187_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = SOURCE_URI;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = getClass().getName();
		
		Radio192187_PlaylistManager.setCurrentPlaylist(expander.build());
		
		refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192187_track_files);
		refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192187_track_titles);
		refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192187_track_descriptions);
		refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192187_track_types);
		
		refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		refreshIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
    	
		startRefreshSpinner();
    }
	
	/**
	 * Synchronize the recyclerView with the playlist and scroll the list to the last saved position.
	 * Plays the first track when a playlist refresh is pending.
	 */
	private void refreshPlaylistView()
	{
		// The adapter is created on the first call and later only given the new playlist.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192187));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore recyclerView position
        	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        	// Reads "listIndex" from the activity's own preferences, written by savePlaybackState;
        	// the default is the top row, 0.
        	if (preferences != null)
        	{
        		int listTop = preferences.getInt("listIndex", 0);
        		if (layoutManager != null)
        		{
        			layoutManager.scrollToPosition(listTop);
        		}
        	}
			
			// Track 0 is played only when the service is stopped, or paused on another playlist;
			// the flag is cleared either way.
			if (pendingPlaylistRefresh && (playlist != null) && (audioService != null))
			{
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				
				boolean needInitialization = audioService.isStopped();
				if (!needInitialization)
				{
					needInitialization = audioService.isPaused() && !isPlaying;
				}
				
				if (needInitialization)
				{
					playTrack(0);
				}
				
				pendingPlaylistRefresh = false;
			}
		}
	}
	
	/**
	 * Returns the shuffle mode used for this activity's playlist
	 */
	private ShuffleMode getPlaylistMode()
	{
		// Uses the playlist's mode first, then the service's, and SEQUENTIAL when neither exists;
		// a playlist whose mode is null returns null.
		ShuffleMode shuffleMode = null;
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row; -1, as with an empty list or a row taller than
			// the screen, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null)
	        {
	        	SharedPreferences.Editor editor = prefs.edit();
	        	if (editor != null)
	        	{
	        		// Save list index
	        		editor.putInt("listIndex", index);
	  	
	        		// Save playlist state 
	        		if (playlist != null)
	        		{
	        			// The state name and current index are written only when a playlist
	        			// exists, in the same commit as the list index.
	        			editor.putString("playerState", playlist.playbackState.name());
	        			editor.putInt("currentTrack", playlist.getCurrentIndex());
	        		}
	        		
	        		editor.commit();
				}
			}
		}
	}	

	/**
	 * Compares with Playlist.matches, not object identity, so a reloaded copy of the same playlist
	 * still counts.
	 */
	private boolean isPlayingThisPlaylist()
    {
		// Even if service and playlist != null they could be for different albums
		boolean match = false;
		
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.matches(servicePlaylist))
			{
				match = true;
			}
		}
    	
		return match;
    }
	
	private boolean canWriteSettings()
	{
		boolean hasWriteSettingsPermission = true;
		
		// Before Android 6.0 apps hold write-settings access without asking, so the check only
		// runs from M on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasWriteSettingsPermission = Settings.System.canWrite(this);
		}
		
		return hasWriteSettingsPermission;
	}
	
    /**
	 * Determine cellular phone
	 *
	 * @return boolean, conclusion
	 */
	private boolean hasCellularPhone()
	{
		// Defaults to true when no TelephonyManager is returned; a phone type of PHONE_TYPE_NONE,
		// as on devices without a phone radio, gives false.
		boolean result = true;
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return result;
	}
	
	/**
	 * Expands the refresh item's action view when the item exists. Otherwise refreshSpinning
	 * records the request, which onCreateOptionsMenu acts on and the bundle keeps across
	 * recreation.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			// Not ready yet
			refreshSpinning = true;
		}
	}
	
	/**
	 * Clears refreshSpinning even when the item is missing, so a deferred spin is dropped.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}
	
	/**
	 * Does nothing unless the service is playing this playlist. The title is rewritten only when
	 * trackTitleView is null, the time shows the service position or 0:00, and the buttons follow
	 * the service's playing state.
	 */
	private void updatePlayerUi()
	{
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasTrack())
				{
					if (trackTitleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}																						
					else
					{
						setTimeText("0:00");						
					}									

					// Starts the one-second position chain. A pending post is removed first, so one
					// chain runs at a time.
					if (audioService.isPlaying())
					{
						if (timeCurrentView != null)
						{
							timeCurrentView.removeCallbacks(positionUpdater);
							timeCurrentView.postDelayed(positionUpdater, 1000);
						}
					}
				}
				else
				{
					setTimeText("0:00");						
				}
				
				// Update as needed
				updatePlayPauseButtons(audioService.isPlaying());			
			}
		}
	}

	/**
	 * The playlist object is handed to the manager through its static setter, and the SAVE intent
	 * only names the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.action.SAVE", null, this, Radio192187_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		Radio192187_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);		
	}

	private boolean hasNewHtml(String uri)
	{
		// A null uri counts as not new.
		boolean isDifferent = (uri != null) && (uri.equals(lastBadHtml) == false);
		return isDifferent;
	}

	/**
	 * Stream lookup callback for one item (moved in from Radio192187$15.java). Codes -3 and -1 keep
	 * the failing HTML in lastBadHtml; any failure closes dialog 3 with a toast.
	 */
	static final class StreamResultListener implements StreamInfoTask.ResultListener
	{
		/**
		 * Holds the activity and item for the callbacks; both are set in the constructor.
		 */
		final Radio192187 radio;
		final AudioItem item;

		StreamResultListener(final Radio192187 radio, final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onResult(TrackResult trackResult)
		{
			radio.showTrackInfo(item, trackResult);
		}

		/**
		 * Only the two listed codes keep the HTML in lastBadHtml; every error clears the task and
		 * item and posts NoTrackRunnable.
		 */
		@Override
		public final void onError(String html, int status)
		{
			switch (status)
			{
				case StreamInfoTask.ERROR_HTTP:
				case StreamInfoTask.ERROR_NO_STATUS:
					radio.lastBadHtml = html;
					break;

				default:
					break;
			}
			radio.trackInfoTask = null;
			radio.trackInfoItem = null;
			if (radio.handler != null)
			{
				radio.handler.post(new NoTrackRunnable(radio));
			}
		}
	}

	/**
	 * Fills the track-info fields for the item and shows dialog 2 in place of dialog 3 (moved in
	 * from Radio192187$16.java).
	 */
	static final class TrackInfoResultListener implements TrackInfoListener
	{
		final Radio192187 radio;
		final AudioItem item;

		TrackInfoResultListener(final Radio192187 radio, final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		/**
		 * Replaces dialog 3 with dialog 2, using the item's own title and description plus any
		 * artist, album and year found.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			radio.trackInfoTask = null;
			radio.trackInfoTitle = item.title;

			// A null result hides the artist, album and year sections, since they are set to empty
			// strings.
			if (trackInfo != null)
			{
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			}
			else
			{
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}

			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;

			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			// The item is cleared before showDialog, so onSaveInstanceState stops storing it as a
			// lookup in progress.
			radio.trackInfoItem = null;

			radio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Shows the track-info dialog with only the item's own title and description, closing dialog 3
	 * first (moved in from Radio192187$17.java).
	 */
	static final class TrackInfoErrorRunnable implements Runnable
	{
		final Radio192187 radio;
		final AudioItem item;

		TrackInfoErrorRunnable(final Radio192187 radio, final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		/**
		 * Posted when a local asset cannot be opened; it shows the detail dialog with no lookup
		 * results.
		 */
		@Override
		public final void run()
		{
			radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			radio.trackInfoTask = null;
			radio.trackInfoItem = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes dialog 3 and tells the user the track info could not be fetched (moved in from
	 * Radio192187$18.java).
	 */
	static final class NoTrackRunnable implements Runnable
	{
		final Radio192187 radio;

		NoTrackRunnable(final Radio192187 radio)
		{
			this.radio = radio;
		}

		/**
		 * Removes the progress dialog so it is built fresh the next time, then shows a long toast.
		 */
		@Override
		public final void run()
		{
			radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
