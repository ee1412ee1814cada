/*
 * Runs a radio playlist screen: it shows the station's tracks in a list and drives playback
 * through a bound audio service, sending it commands as service intents. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved by a separate playlist manager
 * service, whose results come back as broadcasts to PlaylistManagerReceiver. The audio service is
 * bound in onStart and unbound in onStop. Its state, position and title broadcasts reach
 * AudioServiceReceiver, which updates the title, time and play/pause buttons. The shared
 * `playlist` field may be swapped for the service's or the manager's object so both sides see one
 * current index. Track context menus open a track info dialog filled by background tasks, share a
 * track, or set it as a system sound after a write-settings step and a storage-permission step
 * that carry their request in the pending fields.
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

public class Radio192227 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    
    private static boolean sFirstRun = true;    
    
	/**
	 * Key in the activity's private preferences for the first fully visible list row;
	 * saveListState writes it and refreshPlaylistView scrolls back to it.
	 */
	private static final String sListIndexPref = "listIndex";
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; sLastBad7Html holds
	 * lastFailedUrl so a stream that failed is not queried again after recreation.
	 */
	private static final String sLastBad7Html = "LastBad7Html";
	private static final String sStartProgressWhenActionReady = "StartProgressWhenActionReady";
	private static final String sNeedRefreshAction = "NeedRefreshAction";
	
	/**
	 * Bundle keys for the track info dialog's texts and its scroll offset, so the dialog can be
	 * filled again after the activity is recreated.
	 */
	private static final String sTrackInfoTitle = "TrackInfoTitle";
	private static final String sTrackInfoAlbum = "TrackInfoAlbum";
	private static final String sTrackInfoArtist = "TrackInfoArtist";
	private static final String sTrackInfoYear = "TrackInfoYear";
	private static final String sTrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String sTrackInfoDescription = "TrackInfoDescription";
	private static final String sTrackInfoScrollY = "TrackInfoScrollY";
	
	private static final String sPlaylistIsExpandable = "PlaylistIsExpandable";
	
	private static final String sStatusText = "StatusText";
		
	/**
	 * File name handed to the playlist manager for load, save and expand requests; the cache file
	 * name is opened by the cache service once it connects.
	 */
	private static final String sPlaylistFilename = "Radio192227_playlist.json";
	private static final String sCacheFilename = "Radio192227_cache.dat";
	
	/**
	 * -1 means the station index is not looked up yet; onCreate fills it from StationInfo, and the
	 * share fallbacks use it to name the station.
	 */
	int appNameRes = -1;
	
	/**
	 * These values serve both as request codes for requestPermissions and as the ringtone kind
	 * kept in pendingRingtoneType; onRequestPermissionsResult and requestStoragePermissionAndSet
	 * map each to a RingtoneManager type.
	 */
	private static final int kRingtonePermissionResult = 1;
	private static final int kNotificationPermissionResult = 2;
	private static final int kAlarmPermissionResult = 3;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume or
	 * drop the pending system-sound request.
	 */
	private static final int kWriteSettingsSettingsResult = 50;
	
	/**
	 * -1 in either field means no system-sound request is pending; both are set before a
	 * permission step and reset to -1 when that step ends, whether granted, refused or cancelled.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the first is the
	 * track info dialog, the second the progress dialog shown while info is fetched.
	 */
	private static final int kAlertDialogId = 2;
	private static final int kFindingTrackInfoDialogId = 3;
	
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it.
	 */
	private static AndromoActivity.ParentChecker sParentChecker 
		= new AndromoActivity.ParentChecker();
	
	/**
	 * Null until onServiceConnected and cleared again in onDestroy; every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound and serviceStartRequested together keep onStart from binding twice; onStop
	 * resets both after unbinding so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The list on screen; it may be replaced by the service's matching playlist object or by the
	 * manager's loaded list.
	 */
	private Playlist playlist;
	private CacheListener cacheProgress;
	
	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item and is set when
	 * the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
	 * it; onCreate sets it false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	/**
	 * Remembers a refresh animation asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
	
	/**
	 * Switches for the menus: the first controls the toolbar share action, the others which
	 * entries onCreateTrackContextMenu adds.
	 */
	private boolean shareActionEnabled = true;
	private boolean ringtoneMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Colours set by onToolbarSwatchReady and applyToolbarTheme; accentColor tints the playback
	 * controls and text.
	 */
	private int toolbarSwatchColor;
	private int accentColor = 0xdfffffff;
	private int tintColor = accentColor;
	
	/**
	 * Inflated by onCreateDialog, filled by onPrepareDialog, and read by onSaveInstanceState for
	 * the description's scroll offset.
	 */
	private View trackInfoView;
	
	/**
	 * Texts of the track info dialog; a null or empty value hides that section's heading, divider
	 * and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched; it is saved as a parcelable so a fetch under way is
	 * started again after recreation.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info task; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because the stream task's error callback writes it while the main thread reads it
	 * in isNewFailure.
	 */
	volatile String lastFailedUrl;
	
	/**
	 * Flipped by each blink tick; its value picks whether the next tick shows or hides the time.
	 */
	private boolean blinkVisible = false;	
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;    
	private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the main thread and can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Views looked up on first use; onStop nulls trackTitleView and seekBar, so they are found
	 * again later and updateNowPlayingUi rewrites the title.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Null while the menu is not created or has no refresh item; the refresh animation helpers
	 * check it.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing and saved with the
	 * instance state.
	 */
	String statusText;

	/**
	 * On connection the activity takes the service, refreshes the controls and reconciles
	 * playlists: a non-empty service playlist that matches ours replaces our object, so both share
	 * one current index and state; an empty or missing one is given ours.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; it may yield null, which the checks
			// below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			isLiveRadio();
			updateNowPlayingUi();
			// onStop stopped the blinker, so it is started again here when the service is paused
			// on this playlist.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			
			if (playlist != null && audioService != null) {
				Playlist list = audioService.getPlaylist();
				if (list != null && list.size() != 0) {
					// A service playlist that does not match is left untouched, so a list from
					// another screen keeps playing.
					if (playlist.matches(list)) {
						playlist = list;
						audioService.playerType = 3;
						audioService.setAutoPlay(supportsCaching());
						supportsCaching();
						
						PlaylistAdapter adapter 
								= (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(list);
						}							
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(supportsCaching());
				}
				supportsCaching();
					
				// A refresh that arrived before the service was bound plays the first track now.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service opens this screen's cache file; on disconnection the
	 * progress listener is dropped with it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	cacheServiceBound = true;
        	audioCacheService.openFile(sCacheFilename);
        	supportsCaching();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	cacheServiceBound = false;
        	cacheProgress = null;
        	supportsCaching();
        }
	};
	
	// toggles the visibility of the current time while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// With blinkVisible false a tick hides the time and sets the flag, so successive ticks
			// alternate hidden, shown, hidden while the blinker runs.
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
     * Polls the service once a second: it shows the position, then reposts itself only while the
     * service plays, so polling ends by itself on pause or stop. A position of -1 means none is
     * known and is shown as 0:00; onStop removes pending posts from both views.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					isLiveRadio();
					int position = audioService.getPosition();
					if (position != -1) {									
						setTimeText(formatTime(position));
					} else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192227_activity_title);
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
		// Reachability of the parent screen is answered by the shared static checker.
		return sParentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Returning from the write-settings screen: if writing is now allowed and a request is
	 * pending, the storage step follows; otherwise the pending request is dropped. Every result
	 * still goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		
		if (requestCode == kWriteSettingsSettingsResult) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the control buttons. Play hands the playlist to the service and starts the current
	 * track; pause and stop send service commands. Previous and next go through the service when
	 * it is on this playlist; otherwise they only move the local index and redraw the list,
	 * starting nothing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View v) {		
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// With no playlist the track index falls back to 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					// The command goes through startService, so the service is started as well as
					// bound and playback can outlive the unbind in onStop.
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					
					final int index;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					} else {
						index = 0;
					}
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the first tap turns on
				// ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Negative indexes, such as -1 for no row, are ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names its action and its item id is the track index, which
	 * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
	 * ringtone entry needs phone hardware; an invalid index gives no entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && hasPhoneHardware()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}			
		}
	}

	/**
	 * Dispatches on the group id with the item id as track index; id -1 goes to the superclass.
	 * Groups 1 to 3 take the storage step at once when settings are writable, else ask for
	 * write-settings first. Groups 11 to 19 act on downloads, cache and playback but are not added
	 * by onCreateTrackContextMenu. An unknown group returns the superclass answer; a known one
	 * counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		
		final int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(kRingtonePermissionResult, id);
					} else {
						requestWriteSettingsPermission(kRingtonePermissionResult, id);
					}
				}
				break;
				
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(kNotificationPermissionResult, id);
					} else {
						requestWriteSettingsPermission(kNotificationPermissionResult, id);
					}
				}
				break;
				
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(kAlarmPermissionResult, id);
					} else {
						requestWriteSettingsPermission(kAlarmPermissionResult, id);
					}
				}
				break;
				
			// Shares the track's now-playing text, or the station name, through a plain-text send
			// intent; errors only show a toast.
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String str = buildNowPlayingText(audioItem);
							if (str.length() == 0) {
								str = getString(R.string.listening_to, 
										StationInfo.getName(this, appNameRes));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
					    	intent.setType("text/plain");
					    	intent.putExtra(Intent.EXTRA_TEXT, str);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}		
				}
				break;
				
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.kind.isStream();
						gettingTrackInfoItem = audioItem;
						// showDialog leads to onPrepareDialog, which starts the fetch for
						// gettingTrackInfoItem.
						showDialog(kFindingTrackInfoDialogId);
					}
				}
				break;
				
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// Only downloadable items that are not streams are fetched; with the cache
						// service bound the call is direct, otherwise the service is started with
						// a download intent. Group 11 asks for autoplay, group 12 does not.
						if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, 
										false, true);
							} else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class); 
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
				
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, 
										false, false);
							} else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class); 
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								
								startService(intent);
							}
						}
					}
				}
				break;
				
			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				
			case 14:
				playTrack(id);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 15:
				playTrack(id);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 16:
				// Pause and stop act only when the chosen track is the service's current track on
				// this playlist, with autoplay turned off first.
				if (audioService != null && playlist != null) {
					boolean isCurrent = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrent(id)) {
							isCurrent = true;
						}
					}
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
	
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrent = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrent(id)) {
							isCurrent = true;
						}
					}
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
	
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			// Resets a track's saved progress: on the current track it also resets the service's
			// playback; the list is redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					
					boolean isCurrent = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrent(id)) {
							isCurrent = true;
						}
					}
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
	
						audioService.resetPlayback();
												
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
							changed = true;
						}
					}
					
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// Deletes the cached file directly when the cache service is bound, otherwise by
			// starting it with a delete intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}		
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Builds the screen: inflates the controls, wires the buttons, sets up the list and restores
	 * saved state. It then either asks the playlist manager for the list or builds it straight
	 * from resource arrays, depending on whether the playlist is expandable and whether the
	 * manager is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		        
        setToolbarTitle(R.string.Radio192227_activity_title);
        
        final ViewStub musicControls = 
        			(ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
        	// NO_ID lets the inflated controls keep the id from their own layout; if inflation
        	// yields nothing the stub is hidden.
        	musicControls.setLayoutResource(R.layout.radio_controls);
        	musicControls.setInflatedId(View.NO_ID);
        	final View view = musicControls.inflate();
        	if (view == null) {
        		musicControls.setVisibility(View.GONE);
        	}
        }
        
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
		// Rows do not change the list's size, so the list skips relayout on content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

    	if (appNameRes == -1) {
    		appNameRes = StationInfo.getIndex(this);
    	}
                
		boolean refreshList;
		
		// A fetch in progress (gettingTrackInfoItem restored) sets refreshList, which makes the
		// playlist load below pass a max age of 0 instead of a day.
		if (savedInstanceState != null) {
			showingTrackInfo 
					= savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString(sLastBad7Html);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			refreshList = gettingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(sTrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(sTrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(sTrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(sTrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(sTrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(sTrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(sTrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(sStatusText);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady 
				= savedInstanceState.getBoolean(sStartProgressWhenActionReady);
			needRefreshAction = savedInstanceState.getBoolean(sNeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(sPlaylistIsExpandable);
		} else {
			refreshList = false;
		}
		refreshPending = false;
				
		// Manager idle: an expandable list is loaded through the manager and arrives as a
		// broadcast; any other list is built here from resources with AUTOMATIC source, the
		// current shuffle mode and repeat OFF. With playlist and service both still null,
		// getPlaylistMode gives SEQUENTIAL.
		if (!Radio192227_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio192227_track_types, R.array.Radio192227_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistIfStale((showingTrackInfo || refreshList) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192227/radio_playlist_687175_236164_192227";
				Playlist.PlaylistExpander loaded = expander.withResources(this, 
						R.array.Radio192227_track_files, R.array.Radio192227_track_titles, 
						R.array.Radio192227_track_descriptions, R.array.Radio192227_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.className = getClass().getName();
				playlist = loaded.build();
				
				refreshPlaylistView();
			}
		} else {
			// Manager busy: a fresh start only works out the flags, and the animation shows while
			// expansion runs; the list arrives by broadcast later.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio192227_track_types, R.array.Radio192227_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio192227_PlaylistManager
					.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
               
		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}   
		
		// -1 asks applyToolbarTheme to take the accent from the toolbar theme.
		applyToolbarTheme(-1);
	}
	
	/**
	 * Creates the managed dialogs once; the track info dialog keeps its content view in
	 * trackInfoView. The progress dialog's cancel stops the task and removes the dialog, so the
	 * next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case kAlertDialogId:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		case kFindingTrackInfoDialogId:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(kFindingTrackInfoDialogId);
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
	 * Keeps the share item as a toolbar action or removes it, and keeps the refresh item only when
	 * needRefreshAction; a refresh animation asked for earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (shareItem != null) {
	    			shareItem.setShowAsAction(
	    					MenuItem.SHOW_AS_ACTION_ALWAYS);
    				shareItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;				
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * The task is cancelled so it stops its work after the activity is gone; unbinding already
	 * happened in onStop.
	 */
	@Override
    protected void onDestroy() {
    	super.onDestroy();

    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	gettingTrackInfoItem = null;
    	
    	audioService = null;
    }
	
	/**
	 * Share builds its text from the service's now-playing text and item URI when it has a track,
	 * else from the playlist's current item, and falls back to the station name. The shuffle items
	 * leave handled false, so the superclass also sees them; handled items skip the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
	    switch (item.getItemId()) {
		case R.id.share:
			String shareNote = "";
			
			if (audioService != null && audioService.hasTrack()) {
		    	final String title = audioService.getNowPlayingText();
		    	if (title != null && title.length() > 0 
		    			&& !title.equals(getString(R.string.no_track))) {
		    		final String text = getString(R.string.listening_to, title);
		    		shareNote = text;
		    	}
		    	final AudioItem audioItem = audioService.getCurrentItem(); 
		    	if (audioItem != null && audioItem.showsUri()) {
		    		if (shareNote.length() > 0) {
		    			shareNote += " ";
		    		}
		    		shareNote += audioItem.uri;
		    	}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					final AudioItem item2 = playlist.getCurrentItem();
					shareNote = buildNowPlayingText(item2);
				}
			}
			if (shareNote.length() == 0) {
				shareNote = getString(R.string.listening_to, 
						StationInfo.getName(this, appNameRes));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	intent.putExtra(Intent.EXTRA_TEXT, shareNote);
			startActivity(intent);
			handled = true;
	    	break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
				    		
		case R.id.refresh:
			saveListState();

			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}					
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}					
			break;
		
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}					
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
	
	/**
	 * Saves the list position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
				
		saveListState();

		retainingInstance = false;
	}
			
	/**
	 * Runs on every showDialog. For the info dialog it fills each section and hides empty ones.
	 * For the progress dialog it starts the fetch that suits the item: stream status, tags of a
	 * bundled asset or tags of a remote file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == kAlertDialogId) {
			if (showingTrackInfo && trackInfoView != null) {				
				final TextView titleTextView 
						= (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);			
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);					
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);					
					}
				}
				
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);			
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);					
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);					
					}
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);			
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);					
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);					
					}
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);			
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);					
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);					
					}
				}
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);	
						
						final ScrollView scrollView = (ScrollView) 
								trackInfoView.findViewById(R.id.scrollview);
						// Scrolling is posted so it runs after the new text is laid out; a scroll
						// right away would have nothing to scroll.
						if (scrollView != null) {							
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);								
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);					
					}
				}	
			}
		} else if (id == kFindingTrackInfoDialogId) {
			// A local copy, so the callbacks keep this item after the field is cleared.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					// A stream that failed last time is not queried again: if lastFailedUrl and
					// item.uri are the same, isNewFailure is false and the dialog gets the empty
					// result at once.
					if (isNewFailure(item.uri)) {
						gettingTrackInfoItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								showTrackInfo(item, result);
							}
							
							@Override
							public void onError(String html, int error) {
								// Records the failing stream so isNewFailure returns false for it
								// next time; the task then hands on the empty result. A toast
								// tells of the failure (as in Radio192227$18).
								lastFailedUrl = item.uri;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(kFindingTrackInfoDialogId);
											Toast.makeText(Radio192227.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						// Shows the tags read (as in Radio192227$16); without them the fields
						// stay empty.
						@Override
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(kFindingTrackInfoDialogId);
							// Title and description come from the playlist item; artist, album and
							// year come from the tags, or empty when none were read.
							trackInfoTitle = item.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							showingTrackInfo = true;
							showDialog(kAlertDialogId);
						}
					};
					
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							AssetFileDescriptor fileDescriptor;
							String name = item.uri;
							
							// Assets are opened relative to the playlist folder: folder "music"
							// and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the
							// uri alone.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							
							fileDescriptor = getAssets().openFd(name);
							task.execute(new AssetFileDescriptor[]{fileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();				
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackResult.empty());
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
						removeDialog(kFindingTrackInfoDialogId);
					}
				});
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}
	
	/**
	 * The request code is the ringtone kind from requestStoragePermissionAndSet; only a granted
	 * first result sets the sound. The pending request is cleared whatever the code or outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case kRingtonePermissionResult:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
				setAsSystemSound(pendingTrackIndex, 
						RingtoneManager.TYPE_RINGTONE);
	        }
			break;
			
		case kNotificationPermissionResult:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
				setAsSystemSound(pendingTrackIndex, 
						RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
			
		case kAlarmPermissionResult:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
				setAsSystemSound(pendingTrackIndex, 
						RingtoneManager.TYPE_ALARM);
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
	 * Only an expandable playlist is refreshed on return: an EXPANDED status expands again, a
	 * SAVED one reloads the file if it is over a day old.
	 */
	@Override
    protected void onRestart() {
    	super.onRestart();

    	if (playlistExpandable) {
			AdManager.refreshAds();
    	
	    	final PlaylistStatus status 
				= Radio192227_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
	    	}
    	}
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
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept over a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the in-flight item, last failure, dialog texts and flags that onCreate reads back. The
	 * description's scroll offset is only read while the dialog shows; otherwise the last stored
	 * value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString(sLastBad7Html, lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(sTrackInfoScrollY, trackInfoScrollY);
			}
		}
		
		outState.putString(sTrackInfoTitle, trackInfoTitle);
		outState.putString(sTrackInfoAlbum, trackInfoAlbum);
		outState.putString(sTrackInfoArtist, trackInfoArtist);
		outState.putString(sTrackInfoYear, trackInfoYear);
		outState.putString(sTrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(sTrackInfoDescription, trackInfoDescription);
		
		outState.putBoolean(sStartProgressWhenActionReady, startProgressWhenReady);
		outState.putBoolean(sNeedRefreshAction, needRefreshAction);
		outState.putBoolean(sPlaylistIsExpandable, playlistExpandable);
		
		outState.putString(sStatusText, statusText);
	}
		
	/**
	 * Reads the play mode, binds the audio service once, and registers the three receivers. Each
	 * is guarded by a null check, so a repeated onStart never registers twice; onStop unregisters
	 * and nulls them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// bind to the audio service, creating it if needed
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			
			Intent audioIntent = 
					new Intent("com.ralronex.narodnamuzika.audio.action.START",
							null, this, AudioService.class);
			
			// The same player type value that is assigned to the service's playerType throughout
			// this class.
			audioIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			
	    	bindService(audioIntent, audioConnection, 
	    			Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
        		registerReceiver(audioServiceReceiver, intentFilter);
        	}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter 
					= new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, intentFilter);
        	}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter 
					= new IntentFilter("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, intentFilter);
        	}
		}
		
		updateNowPlayingUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service, unregisters the receivers, and stops polling, blinking and
	 * the refresh animation.
	 */
	@Override
    protected void onStop() {
    	super.onStop();
    	
    	if (playlistExpandable &&
    			!Radio192227_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
    	
    	if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
    	
    	// Resetting serviceStartRequested lets the next onStart bind again.
    	if (serviceBound) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceStartRequested = false;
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
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeBlinker != null) {
			timeBlinker.stop();
		}

		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
    }
	
	/**
	 * A swatch of -1 leaves the controls' background as it is; the accent is applied either way.
	 */
	@Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
		    }
		}
		
		applyToolbarTheme(accentColor);		
	}
	
	@Override
	protected void onUserLeaveHint() {
		
	}
	
	/**
	 * Fixed answers for this radio screen: the event name is "radio_event", there is no seek bar,
	 * playback is live radio, now-playing text is shown, caching is off and repeat defaults to
	 * OFF.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	private static boolean hasSeekBar() {
		return false;
	}
	
	private static boolean isLiveRadio() {
		return true;
	}
	
	private static boolean showsNowPlayingText() {
		return true;
	}
	
	private static boolean supportsCaching() {
		return false;
	}
	
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	
	/**
	 * Below API 23 there is no runtime check for writing system settings, so the answer is true;
	 * later versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
    
	/**
	 * Updates the controls only while the service is on this playlist. The title is written only
	 * when trackTitleView is null, as after onStop or playTrack. A position of -1 shows 0:00, and
	 * while playing, polling restarts with any pending post removed first so two loops never run.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null 
				&& isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
		
	/**
	 * Stores a fresh playlist description built like the one in onCreate on the manager, then asks
	 * it to expand the resource tracks and save the result to the playlist file. The result
	 * arrives as a PLAYLIST_EXPANDED broadcast; the refresh animation shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio192227_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192227/radio_playlist_687175_236164_192227";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192227_PlaylistManager.setCurrentPlaylist(expander.build());
		
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio192227_track_files);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio192227_track_titles);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio192227_track_descriptions);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio192227_track_types);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", sPlaylistFilename);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		startRefreshAnimation();
	}

	/**
	 * Without the menu item the request is remembered in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Asks the manager to load the saved playlist file, accepting it only up to the given age; the
	 * reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to an
	 * expand.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.action.LOAD",
				null, this, Radio192227_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
				sPlaylistFilename);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * The playlist is placed on the manager before the intent goes out, so the service has it to
	 * write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.action.SAVE",
				null, this, Radio192227_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
				sPlaylistFilename);
		Radio192227_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
	 * saved row. A pending refresh plays the first track when the service is stopped, or paused on
	 * another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			 if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this, this, this,
								playlist, R.layout.audio_list_row_radio192227));
			} else {
				PlaylistAdapter adapter = 
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final int index = preferences.getInt(sListIndexPref, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			
			if (refreshPending && playlist != null 
					&& audioService != null) {
				final boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Takes the shuffle mode from the playlist, then from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's playback state name and current index; commit writes at once.
	 */
	private void saveListState() {
		int index;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(sListIndexPref, index);
										
					final Playlist list = playlist;
					if (list != null) {
						editor.putString("playerState", list.playbackState.name());
						editor.putInt("currentTrack", list.getCurrentIndex());						
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service's playlist matches ours, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null 
				&& playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * A missing telephony service counts as phone hardware; PHONE_TYPE_NONE is what devices
	 * without a phone radio report.
	 */
	private boolean hasPhoneHardware() {
		final TelephonyManager tm = 
				(TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Stopping the blink also shows the time, so it is never left hidden mid-blink.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * Sets the index on the local playlist, then looks the item up through the adapter, so with no
	 * adapter or no item at that index nothing plays. The service gets the playlist with autoplay
	 * off and a play command for the index; the title view is dropped so updateNowPlayingUi writes
	 * the new title.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());				
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
				startService(intent);
				
				trackTitleView = null;
				
				// if not yet bound, updateNowPlayingUi() runs from onServiceConnected()
				if (serviceBound) {
					updateNowPlayingUi();
				} else {
					serviceStartRequested = true;
					// Binding with the play intent itself connects the activity, and
					// onServiceConnected then updates the controls.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Carries the service's position over to a new list. If the service holds a different,
	 * matching object, its index is kept when it agrees with the service's current item; otherwise
	 * that item is found in the new list by identity, then by URI. For example, a track at index 4
	 * that moved to 2 gives index 2. A non-matching service list leaves the service untouched.
	 */
	private void updateServicePlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isSameObject(playlist)) {
					if (!serviceList.matches(list)) {
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 
							|| !AudioItem.sameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = list.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = list.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (list.isValidIndex(currentIndex)) {
						list.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state before it is handed over.
				list.playbackState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to the local and service playlists and stores it under PLAYLIST_MODE in
	 * shared preferences; the menu passes null, so only the buttons show a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist list;
		if (audioService != null) {
			list = audioService.getPlaylist();	
		} else {
			list = null;
		}
		if (list != null) {
			list.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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
	 * Applies the mode to the service and the local playlist and stores it under REPEAT_MODE; a
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, 
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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
	
	/**
	 * Both buttons share one listener, which tells them apart by the button constant it gets.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Keeps the request pending and, on OK, opens the system write-settings screen for this
	 * package; the answer comes to onActivityResult. Cancel or the negative button drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() { 
		    @Override 
		    public final void onClick(DialogInterface dialog, int which) {
		    	switch (which){
		    	case DialogInterface.BUTTON_POSITIVE:
		    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    		intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
		    		startActivityForResult(intent, kWriteSettingsSettingsResult);		    
		            break;
		    	
		    	case DialogInterface.BUTTON_NEGATIVE:
		    	default:
		    		pendingRingtoneType = -1;
		    		pendingTrackIndex = -1;
		    		break;
		    	}
		    } 
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
	    		pendingTrackIndex = -1;				
			}
		});
	}
	
	/**
	 * Sets the sound at once when external-storage writing is already granted, else asks for it.
	 * The dialog's OK sends pendingRingtoneType as the request code, which
	 * onRequestPermissionsResult maps back to a sound type.
	 */
	private void requestStoragePermissionAndSet(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) 
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// explain the request first; the dialog asks for the permission again
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() { 
						    @Override 
						    public final void onClick(DialogInterface dialog, int which) {
						    	switch (which){
						    	case DialogInterface.BUTTON_POSITIVE:
						    		ActivityCompat.requestPermissions(Radio192227.this, 
						    			    new String[]{permission}, 
						    			    pendingRingtoneType);
						            break;
						    	
						    	case DialogInterface.BUTTON_NEGATIVE:
						    	default:
						    		pendingRingtoneType = -1;
						    		pendingTrackIndex = -1;
						    		break;
						    	}
						    } 
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
					    		pendingTrackIndex = -1;				
							}
						});
			} else {
				// the result arrives in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, 
					    new String[]{permission}, 
					    ringtoneType);
			}
		} else {
			// permission already granted
			switch (ringtoneType) {
			case kRingtonePermissionResult:
				setAsSystemSound(trackIndex, 
						RingtoneManager.TYPE_RINGTONE);
				break;

			case kNotificationPermissionResult:
				setAsSystemSound(trackIndex, 
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case kAlarmPermissionResult:
				setAsSystemSound(trackIndex, 
						RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
			
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}		
	}
	
	/**
	 * Needs mounted external storage, a playlist and a valid index. Streams are refused, and so
	 * are ringtones without phone hardware. Otherwise the item, folder and type go to
	 * SetRingtoneService, which reports back through SetRingtoneReceiver's broadcasts.
	 */
	private void setAsSystemSound(int index, int settingType) {		
		final String state = Environment.getExternalStorageState(); 
		if (Environment.MEDIA_MOUNTED.equals(state)) { 
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					// live streams can't be used as system sounds
					if (item.kind.isStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, 
								getTypeName(settingType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneHardware() && settingType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					} else {	
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", settingType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();	
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { 
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getTypeName(settingType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types map to names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int settingType) {
		String name;
		switch (settingType) {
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
			throw new IllegalArgumentException("Invalid type: " + settingType);
		}
		return name;
	}
	
	/**
	 * With -1 the accent becomes the toolbar theme's text colour, or stays as it was when the
	 * theme attribute does not resolve; any other value is used as given. tintColor starts as the
	 * accent and is refined from the theme, then the accent tints play, pause, stop, the title and
	 * the time.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			accentColor = color;
		}
		tintColor = accentColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		final TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
		}
		final ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text still survives
	 * recreation.
	 */
	private void setTrackTitle(String text) {	
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = 
				(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = 
				(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Ignores every broadcast unless the service's playlist matches this screen's. State changes
	 * update title, buttons, time and blinking, then redraw the list; position changes update the
	 * time; now-playing text updates the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (isPlayingCurrentPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
						
					// A stop resets the time and buttons and clears the title unless it already
					// reads "no track".
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					case Playing:
						hasSeekBar();
						isLiveRadio();
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					
					// While paused the time blinks instead of counting.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
						
					default:
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {				
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
											
						setTimeText(formatTime(seekPosition));
					} else {
						isLiveRadio();
						final int seekPosition = intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(formatTime(seekPosition));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					showsNowPlayingText();
					String text = intent.getStringExtra(
							"com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null 
								&& audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra(
							"com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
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
			supportsCaching();
		}
	}
	
	/**
	 * Runs in the background over the playlist, bringing cache records in line with files on disk
	 * and with playback. The `radio` field must be set before execute. The result says whether
	 * anything changed, and onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
    	Radio192227 radio;

		@Override
    	protected final Object doInBackground(Object[] args) {
			boolean changed = false;

    		if (radio.playlist != null
				&& radio.audioCacheService != null) {
    			boolean keepFiles = CacheSettings.isCacheEnabled();
    			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
    			
    			if (radio.audioService != null) {
    				final boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
    				final AudioItem mainCurrentItem;
    				if (samePlaylist) {
    					mainCurrentItem = radio.audioService.getCurrentItem();
    				} else {
    					// The empty item stands for no current track, so isSameAs finds none while
    					// another playlist plays.
    					mainCurrentItem = AudioItem.empty();
    				}

    				int count = radio.playlist.size();
    				int i = 0;
    				while (i < count && !isCancelled()) {

    					AudioItem item = radio.playlist.getItem(i);
    					if (item != null) {
    						String key = item.uri;
    						boolean isCurrent = item.isSameAs(mainCurrentItem);
    						
    						if (radio.audioCacheService.hasItem(key)) {
    							CacheItem cacheItem = radio.audioCacheService.getItem(key);
    							
    							// Only items recorded as downloaded are checked. Example: recorded
    							// as downloaded, caching on, but no file at getPath(key), so
    							// downloaded turns false and the record is reset. With caching off
    							// every such record is reset.
    							boolean downloaded = true;
    				    		if (cacheItem.downloaded) {
    				        		if (keepFiles) {
	    			    				if (radio.audioCacheService == null 
	    			    						|| key == null
	    			    						|| key.length() <= 0
	    			    						|| !new File(radio.audioCacheService
	    			    								.getPath(key)).exists()) {
	    			    					downloaded = false;
	    			    				}
    				        		} else {
    				        			downloaded = false;
    				        		}
    				        	}
    				    		if (!downloaded) {
									radio.audioCacheService.setDownloaded(key, false);
									changed = true;
						    	}

        				    	CacheItem.CacheState status = cacheItem.state;
    							// With auto-download on, queued items that are downloadable and
    							// not streams are requested; items marked playing or streaming
    							// that are no longer current become STOPPED.
    							if (autoDownload 
    									&& status == CacheItem.CacheState.QUEUED) {
    								if (item.isDownloadable() && !item.kind.isStream()) {
    									radio.audioCacheService.requestDownload(item.uri, 
    								    		false, false);
    								}
    							} else if (status == CacheItem.CacheState.PLAYING
    									|| status == CacheItem.CacheState.STREAMING) {
    								if (!samePlaylist || !isCurrent) {
										radio.audioCacheService.setStatus(key, 
												CacheItem.CacheState.STOPPED);
										changed = true;
					    			}
    							}	    					
    						}
    						
    						// The current item's record follows the service: STREAMING or PLAYING
    						// while it plays, PAUSED while it is paused.
    						if (samePlaylist && isCurrent) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
	    				    			radio.audioCacheService.setStatus(key, 
	    				    					CacheItem.CacheState.STREAMING);
	    				    			changed = true;
									} else {
	    				    			radio.audioCacheService.setStatus(key, 
	    				    					CacheItem.CacheState.PLAYING);
	    				    			changed = true;
	    				    		}    				    		
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(key, 
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
						    }
    					}
    					i++;
    				}
    			} else {
    				// Without the audio service only the downloaded-file check runs.
    				int count = radio.playlist.size();
    				int i = 0;
    				while (i < count && !isCancelled()) {
    					
    					AudioItem item = radio.playlist.getItem(i);
    					if (item != null) {
    						String key = item.uri;
    						if (radio.audioCacheService.hasItem(key)) {
    							CacheItem cacheItem = radio.audioCacheService.getItem(key);
    							
							    boolean downloaded = true;
					    		if (cacheItem.downloaded) {
					        		if (keepFiles) {
	    			    				if (radio.audioCacheService == null 
	    			    						|| key == null
	    			    						|| key.length() <= 0
	    			    						|| !new File(radio.audioCacheService
	    			    								.getPath(key)).exists()) {
	    			    					downloaded = false;
	    			    				}
					        		} else {
					        			downloaded = false;
					        		}
					        	}
					    		if (!downloaded) {
									radio.audioCacheService.setDownloaded(key, false);
									changed = true;
						    	}
    						}
    					}
						i++;
    				}
    			}
    		}
			
    		return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			
			if (!isCancelled()) {
				if (changed && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = 
						radio.recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
				}
			}
		}
	}
    
	/**
	 * Handles the manager's replies. A loaded or expanded list replaces the current one with the
	 * current shuffle mode and getRepeatMode's OFF, then syncs the service and redraws. NOT_LOADED
	 * starts an expansion, and an ERROR reply with ERROR_EXPANDING stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean same;
				// same is worked out against the old playlist before it is replaced: true when the
				// service has no playlist or its playlist matches ours.
				if (audioService != null) {
					same = (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist));
				} else {
					same = false;
				}
				
				// the loaded playlist gets the current repeat and shuffle modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Read before the playlist field is replaced, so the old list's mode carries over.
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				final Playlist list = Radio192227_PlaylistManager
						.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					updateServicePlaylist(playlist);
					
					refreshPlaylistView();	
					
					// Unlike the expanded case, a loaded list is saved again right away.
					savePlaylist();
					
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					hasSeekBar();
					isLiveRadio();
					updateNowPlayingUi();	

					// The blinker restarts when the service is paused on the new list.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
					
					supportsCaching();
				}
			} else if ("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean same;
				if (audioService != null) {
					same = (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist));
				} else {
					same = false;
				}
				
				// the expanded playlist gets the current repeat and shuffle modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				final Playlist list = Radio192227_PlaylistManager
						.getCurrentPlaylist();
				if (list != null) {
					playlist = list;	
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					updateServicePlaylist(playlist);
					
					refreshPlaylistView();	
					
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					supportsCaching();
				}
				
				// Expansion has ended either way, so the animation stops even when no list came
				// back.
				stopRefreshAnimation();
			} else if (!"com.ralronex.narodnamuzika.Radio192227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192227.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {				
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Builds "title (artist, album, year)" with only the parts present: title "Song", artist "A",
	 * no album, year "1999" gives "Song (A, 1999)". A URI the item shows is appended after a
	 * space; with no title the URI stands alone; a null item gives an empty base. The result is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingBase = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				nowPlayingBase = name;
				
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingBase += " (";
					if (hasArtist) {
						nowPlayingBase += artist;
						if (hasAlbum) {
							nowPlayingBase += ", " + album;
						}
						if (hasYear) {
							nowPlayingBase += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingBase += album;
						if (hasYear) {
							nowPlayingBase += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingBase += year;
					}
					nowPlayingBase += ")";
				}
				
				if (item.showsUri()) {
					if (nowPlayingBase.length() > 0) {
						nowPlayingBase += " ";
					}
					name = item.uri;
					nowPlayingBase += name;
				}								
			} else {
				name = item.uri;
				if (name != null && name.length() > 0) {
					nowPlayingBase = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlayingBase);
	}
	
	/**
	 * Clears the task state at once, then on the main thread closes the progress dialog and fills
	 * the info fields. A result other than TrackResult.empty(), compared by reference, adds its
	 * song title after a blank line and a status block of listeners, peak, max and bitrate. The
	 * tag fields are emptied and the scroll reset.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(kFindingTrackInfoDialogId);
					
					String nl = System.getProperty("line.separator");
					
					if (result != null && result != TrackResult.empty()) {
						StringBuilder builder = new StringBuilder();
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						final String statusTitle;
						// A status of 0 reads as offline; any other value reads as online.
						if (result.status != 0) {
							statusTitle = getString(R.string.metadata_status_online);
						} else {
							statusTitle = getString(R.string.metadata_status_offline);
						}
						
						builder.append(statusTitle).append(nl)
							.append(getString(R.string.metadata_current_listeners, 
									result.currentListeners, result.uniqueListeners))
							.append(nl)
							.append(getString(R.string.metadata_peak_listeners, 
									result.peakListeners)).append(nl)
							.append(getString(R.string.metadata_max_listeners, 
									result.maxListeners))
							.append(nl)
							.append(getString(R.string.metadata_bitrate, 
									result.bitrate));
						trackInfoShoutcast = builder.toString();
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
					
					showDialog(kAlertDialogId);
					isNewFailure(item.uri);
				}
			});
		}
	}
    
    /**
     * False for a null URI or for the URI that failed last; true otherwise.
     */
    private boolean isNewFailure(String uri) {
    	return uri != null && !uri.equals(lastFailedUrl);
    }
    
    /**
     * Playing counts only when the service is on this playlist; exactly one of play and pause is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	playing = playing && isPlayingCurrentPlaylist();
    	
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (playing) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (playing) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * Null or empty text shows nothing; the Toast is made once and then reused with new text.
     */
    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(text);
    			toast.show();
    		}
    	}
    }
}
