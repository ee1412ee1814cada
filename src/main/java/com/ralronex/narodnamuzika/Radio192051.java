/*
 * Runs a radio playlist screen: it lists the playlist's tracks, drives playback through a bound
 * AudioService, and keeps the play, pause, time and title controls in step with that service. The
 * playlist comes from Radio192051_PlaylistManager, which is started with LOAD, EXPAND or SAVE
 * intents and answers with broadcasts that PlaylistManagerReceiver applies. AudioServiceReceiver
 * updates the controls from state, position and text broadcasts, but only while the service's
 * playlist matches this one. All three receivers and the audio binding are set up in onStart and
 * torn down in onStop, so broadcasts reach the screen only while it is started. Context menu
 * actions either talk to the services, fetch track info through progress dialog 3 and then dialog
 * 2, or run a write-settings and storage permission flow before SetRingtoneService is started.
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

import com.ralronex.narodnamuzika.Playlist.AdvanceReason;
import com.ralronex.narodnamuzika.Playlist.PlaylistSource;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio192051 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
	    PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Static, so a single value is shared by every instance of this activity for the life of the
	 * process.
	 */
	private static boolean firstLaunch = true;

	// Parent checker used by isParentReachable().
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Background color received in onToolbarSwatchReady and painted behind the music controls.
	 */
	private int toolbarSwatch;
	/**
	 * Last text passed to setTrackTitle, even when no title view existed; it is saved in the
	 * instance state, restored in onCreate, and compared with the no_track string to decide
	 * whether a stop clears the title.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
	 * first connection, so nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered: onStart registers only when it is null and onStop
	 * unregisters it and nulls it, which keeps the receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set by cacheConnection; when cacheService is null, the download and delete actions fall back
	 * to sending intents to AudioCacheService instead.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	/**
	 * Same null-while-unregistered pattern as audioServiceReceiver, managed by onStart and onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a background cache scan does not outlive the visible
	 * screen.
	 */
	private CacheStateTask cacheStateTask;

	/**
	 * Inflated when dialog 2 is first created; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, saved across recreation and reapplied by
	 * onPrepareDialog; showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * The track info fields below are written by showTrackInfo and read by onPrepareDialog for
	 * dialog 2; a null or empty value hides that section, heading and divider included.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3), kept as a parcelable across
	 * recreation, and cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background fetch started in onPrepareDialog for dialog 3; cancelled when that dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream's URI in isDifferentFromLastHtml; when they are equal no fetch is
	 * started and an empty result is shown instead. Volatile because it may be read and written
	 * from more than one thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable; when true the playlist goes through the manager service
	 * (load, expand, save), otherwise onCreate builds it in place from resource arrays.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the service connection or refreshList starts track 0 and clears the flag;
	 * onCreate sets it false.
	 */
	private boolean needsRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	// List of the playlist's tracks.
	protected RecyclerView recyclerView;
	/**
	 * Used by refreshList to scroll back to the saved "listIndex" and by savePosition to record
	 * the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only when the options menu kept the refresh item; showRefreshAction and
	 * hideRefreshAction expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh progress request made before the menu existed, so onCreateOptionsMenu can
	 * apply it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true whenever
	 * the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up; cleared by its OK button or by cancelling, and saved so a
	 * recreated activity loads the playlist without delay.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist; replaced by manager broadcasts and, when it matches, by the
	 * service's own instance so the current index and state come from the player.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheListener playTask;
	
	/**
	 * The control views below are looked up lazily; onStop nulls seekBar and trackTitleView so
	 * later calls look them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet set; onCreate fills it from StationInfo.getIndex and it is passed to
	 * StationInfo.getName for the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row a permission
	 * flow is for; -1 means nothing pending, and each outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * Created once by showToast and reused, so each new message replaces the text of the same
	 * Toast.
	 */
	private Toast toast = null;
	
	/**
	 * Starting colors; applyColors overwrites both from the toolbar theme or from the swatch text
	 * color.
	 */
	private int defaultTextColor = -536870913;
	private int toolbarTextColor = -536870913;

	/**
	 * Binding guards: onStart binds only when neither is set, and onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * Toggled on each blink tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created during construction with no Looper argument, so it is tied to the activity's thread
	 * and posted runnables run there.
	 */
	private final android.os.Handler handler = new android.os.Handler();

	// The rotation of the device when this activity was created.
	private int lastRotation = -1;

	/**
	 * Receives the AudioService once bound, reconciles its playlist with this one and refreshes
	 * the controls.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name,
				IBinder binder) {
			// The service comes from the binder's serviceReference; the null checks below cover a
			// reference that yields no service.
			Radio192051.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			Radio192051.this.serviceBound = true;

			updatePlaybackUi();

			// A paused track on this playlist resumes the blinking time display that onStop
			// halted.
			if(Radio192051.this.audioService != null
			&& Radio192051.this.isPlayingThisPlaylist()
			&& Radio192051.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if(Radio192051.this.blinkTimer != null) {
					Radio192051.this.blinkTimer.start();
				}
			}

			// If the service already holds a non-empty playlist that matches this one, the
			// service's instance is adopted so index and playback state follow the player; if it
			// holds none or an empty one, this playlist is handed over. A non-matching service
			// list is left alone.
			if(playlist != null
			&& audioService != null) {
				 Playlist newList = audioService.getPlaylist();
				 if(newList != null
				 && newList.size() != 0) {
					if(playlist.matches(newList)) {
						playlist = newList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(newList);
						}
					}
				 }
				 else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A deferred "play the first track" request runs here once the service is
				// available.
				if(needsRefresh) {
					 playTrackAt(0);
					 needsRefresh = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
		@Override public void onServiceDisconnected(ComponentName name) {
			Radio192051.this.serviceBound = false;
		}
	};

	/**
	 * Gets the cache service and opens this activity's cache data file as soon as the connection
	 * is made.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name,
				IBinder binder) {
			Radio192051.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.openFile("Radio192051_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The pending cache listener is dropped with the connection.
			playTask = null;
		}
	};

	/**
	 * Each tick flips the current time view's visibility, making the time flash; it is started
	 * when playback pauses, and the other states stop it and force the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if(Radio192051.this.currentTimeView != null) {
				if(Radio192051.this.blinkVisible) {
					Radio192051.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Radio192051.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Negate blink visibility.
				Radio192051.this.blinkVisible = !Radio192051.this.blinkVisible;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and time text; a position of -1 shows "0:00". It
	 * reposts itself every 1000 ms only while the service is playing, so the loop ends by itself
	 * after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
		    if(Radio192051.this.audioService != null) {
		        if(Radio192051.this.seekBar != null) {
		            int pos = audioService.getPosition();
		    		if(pos != -1) {
		    			Radio192051.this.seekBar.setProgress(pos);
		    			setCurrentTime(TimeFormatter.format(pos));
		    		}
		    		else {
		    			Radio192051.this.seekBar.setProgress(pos);
		    			setCurrentTime("0:00");
		    		}

		    		if(Radio192051.this.audioService.isPlaying()) {
		                Radio192051.this.seekBar.postDelayed(Radio192051.this.progressUpdater, 1000);
		            }
		        }
		        else {
		            // Without a seek bar only the time text is updated, and the repost goes
		            // through the time view instead.
		            int pos = audioService.getPosition();
		    		if(pos != -1) {
		    			setCurrentTime(TimeFormatter.format(pos));
		    		}
		    		else {
		    			setCurrentTime("0:00");
		    		}

		    		if(Radio192051.this.audioService.isPlaying()) {
		                Radio192051.this.currentTimeView.postDelayed(Radio192051.this.progressUpdater, 1000);
		            }
		        }
		    }
		}
	};
	
	/**
	 * Registered nowhere in this class; its onReceive has an empty body.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) { }
	}

	/**
	 * Turns AudioService broadcasts into UI updates; every action is ignored unless the service's
	 * playlist matches this one, so events from another playlist never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(isPlayingThisPlaylist()) {
                if("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
    				String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
    				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws when the STATE extra is missing or names no
                    // PlaybackState.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets progress and time, shows play, ends the blink with the
                        // time visible, and blanks the title unless it already shows the no-track
                        // text.
                        case Stopped: {
	                    	if(seekBar == null) {
	                    		seekBar = (SeekBar)findViewById(R.id.seekbar);
	                    	}
	                    	
	                    	if(seekBar != null) {
	                    		seekBar.setProgress(0);
	                    	}
	                    	
	                        setCurrentTime("0:00");
	                        updateControls(false);

	                        if(blinkTimer != null
	                        && currentTimeView != null) {
	                        	blinkTimer.stop();
	                        	currentTimeView.setVisibility(View.VISIBLE);
	                        }

							if(statusText != null
							&& !statusText.equals(Radio192051.this.getString(R.string.no_track))) {
								setTrackTitle("");
	                    	}

	                    	break;
	                    }

	                    // Preparing shows the service's now-playing text and the pause button
	                    // while progress restarts from zero.
	                    case Preparing: {
	                    	if(audioService != null) {
	                    		setTrackTitle(audioService.getNowPlayingText());
	                    	}

	                    	updateControls(true);

	                    	if(blinkTimer != null
	                    	&& currentTimeView != null) {
	                    		blinkTimer.stop();
	                    		currentTimeView.setVisibility(View.VISIBLE);
	                    	}

	                    	if(seekBar != null) {
	                    		seekBar.setProgress(0);
	                    	}

	                    	setCurrentTime("0:00");
	                    	break;
	                    }

	                    // Playing goes through updatePlaybackUi, which also restarts the 1000 ms
	                    // progress loop.
	                    case Playing: {
	                    	updatePlaybackUi();
	                    	updateControls(true);

	                    	if(blinkTimer != null
	                    	&& currentTimeView != null) {
	                    		blinkTimer.stop();
	                    		currentTimeView.setVisibility(View.VISIBLE);
	                    	}

	                    	break;
	                    }

	                    // Paused swaps pause for play and starts the blinking time.
	                    case Paused: {
                			updateControls(false);
                			if(blinkTimer != null) {
                				blinkTimer.start();
                			}

	                    	break;
	                    }
	                    
	                    default: break;
                    }
                    
                    // Rows are redrawn after every state change so each row's indicator matches
                    // the player.
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if(rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
    			}
    			else if("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
    				if(seekBar != null) {
    					int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
    					seekBar.setProgress(pos);
    					setCurrentTime(TimeFormatter.format(pos));
    				}
    				else {
    					int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
    					setCurrentTime(TimeFormatter.format(pos));
    				}
    			}
    			else if("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    				String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
    				
    				// An empty text becomes the no-track string; a non-empty text arriving while
    				// stopped is blanked, unless the title already shows no-track.
    				if(text == null || text.length() == 0) {
    					text = getString(R.string.no_track);
    				}
    				else if(audioService != null
    				&& audioService.getState() == AudioService.PlaybackState.Stopped
    				&& statusText != null
    				&& !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

    				setTrackTitle(text);
    			}
    			else if("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
    			}
    			else if("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
    				String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
    				if(message != null) {
    					setTrackTitle(message);
    				}
    			}
			}
		}
	}
	
	/**
	 * Both ringtone result actions are matched, and neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			}
			else if("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}
	
	/**
	 * Applies results from the playlist manager: a loaded or expanded playlist replaces this one,
	 * a missing saved playlist triggers expansion, and an expansion error stops the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and either has no playlist or has one matching
                // this screen's; a bound service playing another list gives false, so it is not
                // handed the new list.
                boolean playing = !(audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().matches(playlist)));

				// A loaded playlist always gets repeat OFF while keeping the shuffle mode from
				// currentPlaylistMode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = currentPlaylistMode();
				// The manager passes the loaded playlist through its static current playlist
				// rather than in the intent.
				Playlist p = Radio192051_PlaylistManager.getCurrentPlaylist();
				
				if(p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced first so the new list carries the service's current
					// index before the adapter shows it; the loaded list is then saved back
					// through the manager.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if(playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if(audioService != null 
					&& isPlayingThisPlaylist() 
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist was not saved previously, so expand it.
				expandPlaylist();
			}
			else if("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = !(audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().matches(playlist)));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = currentPlaylistMode();
				Playlist p = Radio192051_PlaylistManager.getCurrentPlaylist();

				if(p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					if(playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Runs even when no playlist came back, so the refresh progress always stops.
				hideRefreshAction();
			}
			else if("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
				// stopping the refresh progress.
				String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					
					switch(s) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						
						default: break;
					}
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, which the adapter may report for rows without a valid position, are
		// ignored.
		if(position >= 0) {
			playTrackAt(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if(playlist != null
		&& playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 (track info) is offered only when the row has an item; the header falls
				// back to a generic title otherwise.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Group 1 (ringtone) needs both the ringtone flag and phone hardware.
			if(ringtoneEnabled
			&& isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if(notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if(alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192051_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Get the values of parent class names to try.
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ParentChecker with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Request 50 is the return from the system write-settings screen opened by
		// requestWriteSettingsFor.
		switch(requestCode) {
			case 50: {
				// If the permission is now granted and a request is pending, the flow continues to
				// the storage permission step; otherwise the pending request is cleared.
				if(canWriteSettings()) {
					if(pendingRequestCode != -1
					&& pendingPosition != -1) {
						requestSaveForType(pendingRequestCode, pendingPosition);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				
				break;
			}
		}
		

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes control button taps either to AudioService via start intents or, when another
	 * playlist is playing, to this playlist's own cursor.
	 */
	@Override public void onClick(View v) {
		if(v != null) {
			int id = v.getId();

			if(id == R.id.play) {
                // Play hands the service this playlist and the current index (0 when there is no
                // playlist) along with player type 3, the same value written to playerType.
                if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
                }
            }
			else if(id == R.id.pause) {
    			if(audioService != null) {
    				// Pause and stop are sent only as intents; the UI changes when the service
    				// broadcasts its new state.
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
            }
            else if(id == R.id.stop) {				
                if(audioService != null) {
                	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev) {
            	   // When the service is playing this playlist the service moves; otherwise only
            	   // this list's cursor moves and the rows are redrawn, and with no playlist a
            	   // toast appears.
            	   if(isPlayingThisPlaylist()) {
            	        startService(new Intent(audioService.getPreviousAction(),
            	                null, this, audioService.getClass()));
            	   }
                   else if(playlist != null) {
                       playlist.previous();
                       RecyclerView.Adapter adapter = recyclerView.getAdapter();
                       if(adapter != null) {
                           adapter.notifyDataSetChanged();
                       }
                   }
                   else {
                       Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
                   }
            }
            else if(id == R.id.next) {
            	    // Next follows the same rule as previous, advancing the local cursor with a
            	    // MANUAL reason when the service is busy elsewhere.
            	    if(isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                    			null, this, audioService.getClass()));
            	    }
            	    else if(playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
            	    }
            	    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                   }
            }
            else if(id == R.id.indicator_shuffle) {
                ShuffleMode mode = currentPlaylistMode();
                // Any mode other than SEQUENTIAL, null included, switches back to SEQUENTIAL.
                if(mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                // The next mode follows the playlist's current one; an unknown mode counts as OFF.
                RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch(mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: break;
                }
            }
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		final int position = item.getItemId();

		if(position != -1) {
			switch(item.getGroupId()) {
				// Sound types 1 to 3 share one flow: if system settings are writable the storage
				// permission step runs at once, otherwise the user is first asked to allow writing
				// settings.
				case 1: {
					if(ringtoneEnabled) {
						if(canWriteSettings()) {
							requestSaveForType(1, position);
						}
						else {
							requestWriteSettingsFor(1, position);
						}
					}
					
					break;
				}
				
				case 2: { 
					if(notificationSoundEnabled) {
						if(canWriteSettings()) {
							requestSaveForType(2, position);
						}
						else {
							requestWriteSettingsFor(2, position);
						}
					}
					
					break;
				}

				case 3: { 
					if(alarmSoundEnabled) {
						if(canWriteSettings()) {
							requestSaveForType(3, position);
						}
						else {
							requestWriteSettingsFor(3, position);
						}
					}
					
					break;
				}

				// Sharing builds "listening to" text for the row's item, falling back to the
				// station name when that text is empty; a missing item or playlist only shows a
				// toast.
				case 4: {
					Intent intent = null;

					if(shareEnabled) {
						AudioItem shareItem;
						if(playlist != null) {
							shareItem = playlist.getItem(position);
							if(shareItem != null) {
								String listeningString = buildListeningText(shareItem);
								if(listeningString.length() == 0) {
									listeningString = getString(R.string.listening_to, 
									StationInfo.getName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningString);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					
					if(intent != null) {
						startActivity(intent);
					}
					
					break;
				}
				
				// Track info stores the item and shows progress dialog 3; onPrepareDialog then
				// starts the fetch for that item.
				case 6: {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							selectedItem.kind.isStream();
							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				}
				
				// Download and play: skipped for items that are not downloadable or are streams.
				// The bound cache service is asked directly; without it the same request goes out
				// as a DOWNLOAD intent with AUTOPLAY true.
				case 11: {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							// Only downloadable items that are not streams.
							if(!selectedItem.isDownloadable()
							|| selectedItem.kind.isStream()) {
								break;
							}

							if(cacheService != null) {
								cacheService.requestDownload(selectedItem.uri, false, true);
							}
							else {
								Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);

								serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", 
										selectedItem.uri);
								serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
							
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					
					break;
				}

				// Delete removes the cached file directly or through a DELETE intent when the
				// cache service is not bound.
				case 19: {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							if(cacheService != null) {
								cacheService.deleteCachedFile(selectedItem.uri);
							}
							else {
								Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", 
										null, getApplicationContext(), AudioCacheService.class);

								serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", 
										selectedItem.uri);
								startService(serviceIntent);
							}							
						}
					}
					
					break;
				}
				
				// Download only, mirroring group 11 with AUTOPLAY false.
				case 12: {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							// Only downloadable items that are not streams.
							if(!selectedItem.isDownloadable()
							|| selectedItem.kind.isStream()) {
								break;
							}

							if(cacheService != null) {
								cacheService.requestDownload(selectedItem.uri, false, false);
							}
							else {
								Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					
					break;
				}

				// Cancel works only through a bound cache service; there is no intent fallback
				// here.
				case 13: {
					if(playlist != null
					&& cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					
					break;
				}

				// Groups 14 and 15 both play the chosen row.
				case 14: {
					playTrackAt(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 15: {
					playTrackAt(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				
				// Pause acts only when the row is the current track of the playlist the service is
				// playing.
				case 16: {
					if(audioService != null
					&& playlist != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist());
						if(isCurrent && playlist.isCurrent(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					
					break;
				}
				
				// Stop follows the same current-track check as pause.
				case 17: {
					if(audioService != null
					&& playlist != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist());
						if(isCurrent && playlist.isCurrent(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					
					break;
				}
				
				// Restart rewinds playback when the row is the service's current track, and resets
				// the row's cached progress to 0 whenever the cache service is bound; rows are
				// redrawn only if something was reset.
				case 18: {
					if(audioService != null
					&& playlist != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist());
						boolean restarted = false;
						if(isCurrent && playlist.isCurrent(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if(cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							
							restarted = true;
						}
						else if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							restarted = true;
						}
						
						if(restarted) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}

				default: handled = super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the controls and list, restores saved state, then either asks the manager to load or
	 * expand the playlist or builds it directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192051_activity_title);
		// The controls layout is swapped into the stub; NO_ID keeps the inflated view's own id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				// If the music controls were not inflated, hide them.
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up only if not set yet and route clicks to onClick.
		if(playButton == null) {
		    playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
		    playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

		if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when the adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(accentColor == -1) {
			accentColor = StationInfo.getIndex(this);
		}

		// needPlaylist is true when the track info dialog was open or a fetch was pending, so the
		// playlist must be ready right away.
		boolean needPlaylist = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needPlaylist = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			needPlaylist = (needPlaylist || pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefresh = false;
		// When the manager is idle: an expandable playlist is loaded from its saved file (a
		// missing file comes back as PLAYLIST_NOT_LOADED and triggers expansion); otherwise the
		// playlist is built here from the track resource arrays.
		if(!Radio192051_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, 
					R.array.Radio192051_track_types,
					R.array.Radio192051_track_files);
			if(playlistIsExpandable) {
				needRefreshAction = true;
				// The max age sent is 0 ms when track info must be restored and one day otherwise.
				loadPlaylist((showingTrackInfo || needPlaylist ? 0L : DateUtils.DAY_IN_MILLIS));
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same asset path as expandPlaylist uses.
				expander.path = "Radio192051/radio_playlist_687175_236164_192051";
				Playlist.PlaylistExpander tracks = expander
						.withResources(this,
								R.array.Radio192051_track_files,
								R.array.Radio192051_track_titles,
								R.array.Radio192051_track_descriptions,
								R.array.Radio192051_track_types);
				tracks.source = PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = currentPlaylistMode();
				tracks.repeatMode = RepeatMode.OFF;
				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy no new request is sent; the flags are recomputed only on a
			// fresh launch, and an ongoing expansion shows refresh progress.
			if(savedInstanceState == null) {
				// Use the playlistIsExpandable value as the value of the needRefreshAction flag.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, 
						R.array.Radio192051_track_types,
						R.array.Radio192051_track_files);
			}

			if(Radio192051_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation is recorded in lastRotation.
		WindowManager windowService = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyColors to take the text color from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(Radio192051.this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface di, int which) {
								// Either way of closing clears showingTrackInfo so a recreated
								// activity does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling only acts when a fetch is running: the task is cancelled, the
						// pending item is dropped, and removeDialog discards the managed dialog so
						// the next showDialog(3) creates a fresh one.
						if(Radio192051.this.trackInfoTask != null) {
							Radio192051.this.trackInfoTask.cancel(true);
							Radio192051.this.trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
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
		// Share is pinned to the toolbar or removed; the refresh item is kept only when
		// needRefreshAction is set, and progress requested earlier is applied once the item
		// exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if(shareAsAction) {
			MenuItem miRssShare = menu.findItem(R.id.share);
			if(miRssShare != null) {
				miRssShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(miRssShare != null) {
					miRssShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					miRssShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running fetch is cancelled and references are dropped as the activity is destroyed.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items set the mode silently but report unhandled, so the superclass also
		// receives them; repeat items do the same only when there is no playlist.
		boolean handled = true;

		switch(item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();	
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_off: {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				
				break;
			}

			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				
				break;
			}
			
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				
				break;
			}
			
			case R.id.share: {
				// Prefers the service's now-playing text plus the current item's URI when allowed;
				// otherwise uses this playlist's current item; an empty result falls back to the
				// station name.
				String shareText = "";
				
				if(audioService != null
				&& audioService.hasTrack()) {
					// Include the now playing text and the item's link if possible.
					String itemText = audioService.getNowPlayingText();
					if(itemText != null
					&& itemText.length() > 0
					&& !itemText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, itemText);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null
					&& item2.showsUri()) {
						if(shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.uri;
					}
				}
				else {
					// Share the playlist's current item.
					int index;
					if(playlist != null
					&& (index = playlist.getCurrentIndex()) != -1) {
						AudioItem item3 = playlist.getCurrentItem();
						shareText = buildListeningText(item3);
					}
				}
				
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationInfo.getName(this, 
							accentColor));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}

			case R.id.stop: {
				if(audioService != null) {
					// Stop audio playback.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			// Expand the playlist again.
			case R.id.refresh: {
				// The scroll position is saved before re-expanding so refreshList can restore it
				// when the expanded playlist arrives.
				savePosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			default: handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The first fully visible row, playback state and current track are written to preferences
		// when the screen is paused.
		savePosition();
		
		// We're no longer retaining the instance at this point.
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(showingTrackInfo
			&& trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(tv != null) {
					if(trackInfoTitle != null
					&& trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// For each optional section the heading, divider and text are all visible when its
				// text is non-empty and all GONE otherwise.
				View heading, line;
				
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null
				&& trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(artist_text != null) {
						artist_text.setText(trackInfoArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(artist_text != null) {
						artist_text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null
				&& trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(album_text != null) {
						album_text.setText(trackInfoAlbum);
						album_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(album_text != null) {
						album_text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null
				&& trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(year_text != null) {
						year_text.setText(trackInfoYear);
						year_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(year_text != null) {
						year_text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null
				&& trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(shoutcast_text != null) {
						shoutcast_text.setText(trackInfoShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(shoutcast_text != null) {
						shoutcast_text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null
				&& trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(description_text != null) {
						description_text.setText(trackInfoDescription);
						description_text.setVisibility(View.VISIBLE);

						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(sv != null) {
							final ScrollView scrollView = sv;
							// The scroll is posted so it runs after the dialog lays out the new
							// description text.
							sv.post(new Runnable() { public void run() {
								final ScrollView sv = scrollView;
								sv.scrollTo(0, Radio192051.this.trackInfoScrollY);
							}});
						}
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(description_text != null) {
						description_text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) {
			AudioItem item = pendingTrackInfoItem;
			if(item != null) {
				// For a stream, a URI equal to lastBadHtml skips the fetch and shows an empty
				// result straight away.
				if(item.kind.isStream()) {
					if(isDifferentFromLastHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackLoadListener listener = new TrackLoadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, TrackResult.empty());
					}
				}
				// Not a stream: read the track info from the file itself.
				else {
					pendingTrackInfoItem = item;
					ShowTrackInfoListener listener = new ShowTrackInfoListener(this, item);
					if(item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							// Get a file descriptor for the asset in the playlist's folder.
							String assetPath = item.uri;
							// Asset paths are prefixed with the playlist folder when it is
							// non-empty, for example folder "music" and uri "a.mp3" give
							// "music/a.mp3".
							String prefix = (playlist != null ? playlist.folder : null);
							if(prefix != null
							&& !"".equals(prefix)) {
								assetPath = prefix + "/" + assetPath;
							}
							AssetFileDescriptor assetFile = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[] { assetFile });
						}
						catch(IOException exc) {
							// If the asset cannot be opened, the fetch state is cleared and
							// TrackInfoRunnable is posted with the item.
							exc.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null) {
								TrackInfoRunnable runnable = new TrackInfoRunnable(this, item);
								handler.post(runnable);
							}
						}
					}
					else {
						// Items that are neither streams nor local assets are read from their URI
						// by RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// With no pending item the error runnable removes dialog 3 and shows a failure
				// toast.
				if(handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// Handle permission request results.
    // Note: If request is cancelled, the result arrays are empty.
    @Override public void onRequestPermissionsResult(int requestCode, 
    		String permissions[], int[] grantResults) {
    	// Request codes match the sound types from requestSaveForType, and the row comes from
    	// pendingPosition; an empty or denied result does nothing. Pending state is cleared
    	// afterwards in every case.
    	switch(requestCode) {
			case 1: {
				if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case 2: {
				if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case 3: {
				if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, 
						grantResults);
				break;
		}
    	
    	pendingRequestCode = -1;
    	pendingPosition = -1;
    }

	@Override
	protected void onRestart() {
		// For an expandable playlist the manager's saved status decides the reload: EXPANDED
		// re-expands, SAVED reloads with a one-day max age, and any other status does nothing.
		super.onRestart();
		
		if(playlistIsExpandable) {
			AdManager.reload();
			
			PlaylistStatus status = Radio192051_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Recorded so the instance can tell a configuration change from a real exit until onPause
		// resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is saved only when set, so onCreate reads it back as null otherwise.
		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the dialog only while it is showing; otherwise the key is
		// absent and onCreate restores 0.
		if(showingTrackInfo
		&& trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null) {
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onStart() {
		// Binds to AudioService (unless bound or binding), registers the three receivers, then
		// refreshes the controls from whatever state is already known.
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);

        if(!serviceBound
        && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3.
            Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
		
	    if(audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
	    	filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
	    }

	    // Register the receiver for SetRingtoneService.
	    if(setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
	    }
	    
	    // Register the receiver for PlaylistManager.
	    if(playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
	    }
	    
	    updatePlaybackUi();
	}

	@Override protected void onStop() {
		// Saves the expandable playlist unless the manager is already saving or expanding, then
		// cancels the cache scan, unbinds, unregisters the receivers and stops the progress and
		// blink updates.
		super.onStop();

		// Do this before unbinding the receivers and service.
		if(playlistIsExpandable
		&& !Radio192051_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if(cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinding only when bound avoids the IllegalArgumentException unbindService throws for a
		// connection that is not bound.
		if(serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if(blinkTimer != null) {
			blinkTimer.stop();
		}
		if(seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if(currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Nulling these views makes setTrackTitle and updatePlaybackUi look them up again, and
		// makes updatePlaybackUi rewrite the title after the restart.
		trackTitleView = null;
		seekBar = null;
		// The refresh progress stops; the manager's result broadcasts are no longer received after
		// this point.
		hideRefreshAction();
	}

	/**
	 * -1 means no swatch, leaving the background unchanged; the text color is always passed to
	 * applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// Color the music controls with the toolbar swatch.
        if(swatchColor != -1) {
	        toolbarSwatch = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}
        }

        applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Asks the manager to read the saved JSON playlist with the given max age; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.action.LOAD",
				null, this, Radio192051_PlaylistManager.class);
    	
    	String filename = "Radio192051_playlist.json";
    	
    	serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    	serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(serviceIntent);
    }

    /**
     * Applies the shuffle mode to both this playlist and the service's, stores its name under
     * PLAYLIST_MODE, and toasts only for a non-empty message, so menu selections stay silent.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
   		// Set the mode on this playlist and on the service's playlist.
    	if(playlist != null) {
    		playlist.shuffleMode = mode;
    	}
    	Playlist svcList = null;
    	if(audioService != null) {
    		svcList = audioService.getPlaylist();
    	}
    	if(svcList != null) {
    		svcList.shuffleMode = mode;
    	}
    	
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
		    	// commit writes synchronously and returns whether the write succeeded; the result
		    	// is not checked.
		    	editor.commit();
            }
        }

        if(message != null
    	&& message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setter plus this playlist's field, and is stored
     * under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

    	if(playlist != null) {
    		playlist.repeatMode = mode;
    	}

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
		    	editor.commit();
            }
        }

        if(message != null
    	&& message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if(message != null
    	&& message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
    		if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * -1 resolves the text color from the toolbar theme, keeping the previous color when the theme
	 * attribute resolves to 0; any other value is used as is. Play, pause, stop, title and time
	 * are then tinted with it.
	 */
	private void applyColors(int textColor) {
		// Tint the player controls with the toolbar text color.
		if(textColor == -1) {
			int defaultTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(defaultTheme != 0) {
				defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultTheme));
			}
		}
		else {
			defaultTextColor = textColor;
		}
		toolbarTextColor = defaultTextColor;
		int defaultTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(defaultTheme != 0) {
			// toolbarTextColor becomes the theme's accent color with defaultTextColor as the
			// fallback.
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, defaultTheme), defaultTextColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if(icon != null) {
			icon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.pause);
		if(icon != null) {
			icon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(defaultTextColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(defaultTextColor);
		}

		icon = (ImageView)findViewById(R.id.stop);
		if(icon != null) {
			icon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * Acts only when the service plays this playlist: it writes the title when the title view was
     * reset, shows the position or "0:00", and restarts the progress loop if playing.
     */
    private void updatePlaybackUi() {
    	if(audioService != null
    	&& isPlayingThisPlaylist()) {
    		if(audioService.hasTrack()) {
    			if(trackTitleView == null) {
	    			setTrackTitle(audioService.getNowPlayingText());
    			}
    			
    			int position = audioService.getPosition();
    			if(position != -1) {
    				setCurrentTime(TimeFormatter.format(position));
    			}
    			else {
    				setCurrentTime("0:00");
    			}
    			
    			if(audioService.isPlaying()
				&& currentTimeView != null) {
    			    // Removing first leaves at most one pending progress update, so repeated calls
    			    // do not stack loops.
    			    currentTimeView.removeCallbacks(Radio192051.this.progressUpdater);
    			    currentTimeView.postDelayed(Radio192051.this.progressUpdater, 1000);
    			}
     		}
    		else {
    			setCurrentTime("0:00");
    		}

       		// Without a track the time reads "0:00", but the buttons still follow the service's
       		// playing flag.
       		updateControls(audioService.isPlaying());
    	}
    }

    /**
     * Play and pause swap visibility, while stop is left alone; playing is shown only if the
     * service is also on this playlist, so playing=true with another list still shows play.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = (playing
                && isPlayingThisPlaylist());

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is looked up lazily; if the layout lacks it the value is dropped.
     */
    private void setCurrentTime(String value) {
    	if(currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}

    	if(currentTimeView != null) {
    		currentTimeView.setText(value);
    	}
    }

    private void setTrackTitle(String value) {
    	// statusText is set even without a view, so the text survives into the saved instance
    	// state.
    	statusText = value;
    	if(trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}

    	if(trackTitleView != null) {
    		trackTitleView.setText(value);
    	}
    }
    
    // Makes the track at the position current and asks the service to play it.
	 private void playTrackAt(int position) {
       if(playlist != null) {
           playlist.setCurrentIndex(position);
       }

       // The item comes from the adapter; without an adapter or item, the index changes but
       // nothing is sent to the service.
       PlaylistAdapter rvAdapter = (PlaylistAdapter)recyclerView.getAdapter();
       AudioItem item = ((rvAdapter != null
           ? rvAdapter.getItem(position) : null));

       if(item != null
       && audioService != null) {
           audioService.setPlaylist(playlist);
           audioService.playerType = 3;
           audioService.setAutoPlay(false);
           Intent serviceIntent = new Intent(audioService.getPlayAction(),
                   null, this, audioService.getClass());
           serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
           startService(serviceIntent);

           // The title view is reset so updatePlaybackUi writes the new now-playing text.
           trackTitleView = null;
           // If the service is not bound, the play intent doubles as the bind intent;
           // onServiceConnected then refreshes the UI.
           if(!serviceBound) {
               serviceBinding = true;
               bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
           }
           else {
               updatePlaybackUi();
           }
       }
   }

	private boolean isPlayingThisPlaylist() {
		// The service's playlist is compared by Playlist.matches, not by identity.
		return (audioService != null
			&& playlist != null
			&& playlist.matches(audioService.getPlaylist()));
	}

	// Builds the "listening to" share text for an item.
	private String buildListeningText(AudioItem item) {
		// Builds "title (artist, year, album)" from the parts present, for example title "Song",
		// artist "A", album "B" and no year give "Song (A, B)"; the URI is appended when showsUri
		// allows it. Without a title the text is the URI or empty, and the result always goes
		// through the listening_to format.
		String text = "";
		if(item != null) {
			String itemText = item.title;
			if(itemText != null
			&& itemText.length() > 0) {
				String author = item.artist;
				String year = item.year;
				String album = item.album;

				boolean hasAuthor = (author != null
						&& author.length() > 0);
				boolean hasYear = (year != null
						&& year.length() > 0);
				boolean hasAlbum = (album != null
						&& album.length() > 0);

				if(hasAuthor || hasYear || hasAlbum) {
					text = itemText + " (";
					if(hasAuthor) {
						text += author;
						if(hasYear) {
							text += ", " + year;
						}
						if(hasAlbum) {
							text += ", " + album;
						}
					}
					else if(hasYear) {
						text += year;
						if(hasAlbum) {
							text += ", " + album;
						}
					}
					else if(hasAlbum) {
						text += album;
					}
					text += ")";
				}
				else {
					text = itemText;
				}
				
				if(item.showsUri()) {
					if(text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if(uri != null
				&& uri.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private static String analyticsEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Seeds the manager with an empty playlist carrying path, modes and class name, sends the
	 * track resource ids, asks for a save after expanding, and shows refresh progress until
	 * PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio192051_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.path = "Radio192051/radio_playlist_687175_236164_192051";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = getClass().getName();

		// This local playlist shadows the field; the field is only replaced when the expanded
		// result is broadcast.
		Playlist playlist = expander.build();
		Radio192051_PlaylistManager.setCurrentPlaylist(playlist);
    	
    	serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 
    			R.array.Radio192051_track_files);		
    	serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 
    			R.array.Radio192051_track_titles);		
    	serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
    			R.array.Radio192051_track_descriptions);		
    	serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
    			R.array.Radio192051_track_types);
    	
    	String filename = "Radio192051_playlist.json";
    	
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		
		showRefreshAction();
	}
	
	private void refreshList() {
    	// The adapter is created once and later only given the new playlist; the list then scrolls
    	// to the "listIndex" row written by savePosition, or 0.
    	if(recyclerView != null) {
        	if(recyclerView.getAdapter() == null) {
        		recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                            R.layout.audio_list_row_radio192051));
        	}
        	else {
        		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        		if(adapter != null) {
        			adapter.setPlaylist(playlist);
        		}
        	}
        	
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
               int index = prefs.getInt("listIndex", 0);
               if(layoutManager != null) {
               	layoutManager.scrollToPosition(index);
               }
            }
        	
			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different playlist; the flag is cleared either way.
			if(needsRefresh
			&& playlist != null
			&& audioService != null) {
				boolean svcMatch = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped()
				|| (audioService.isPaused() && !svcMatch)) {
					playTrackAt(0);
				}
				needsRefresh = false;
			}
    	}
    }

	// Keeps the service's playlist position in line with the newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null
		&& newPlaylist != null) {
			Playlist sp = audioService.getPlaylist();
			if(sp != null) {
				Playlist.prepare();
				// isSameObject is checked against the playlist field, which still holds the
				// previous list when called from the receivers.
				if(!sp.isSameObject(playlist)) {
					if(!sp.matches(newPlaylist)) {
						return;
					}

					int pos = sp.getCurrentIndex();
					if(pos == -1
					|| !AudioItem.sameTrack(sp.getItem(pos), audioService.getCurrentItem())) {
						// Find the service's current item in the new playlist.
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							pos = newPlaylist.indexOf(item);
							if(pos == -1) {
								pos = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							pos = -1;
						}
					}

					if(newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean cachedFileExists(String uri) {
		// True only with a bound cache service, a non-empty URI, and an existing file at the cache
		// path for it.
		return cacheService != null
			&& uri != null
			&& uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
	}

	// Ringtones can only be set on devices with phone hardware.
    private boolean isPhone() {
        // A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE rules a device
        // out.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null
        || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	private ShuffleMode currentPlaylistMode() {
		ShuffleMode mode = null;
		
		// The mode comes from this playlist, else from the service, else SEQUENTIAL.
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Clears the fetch state and posts the dialog work to the handler, so the fields and dialogs
	 * are changed on the activity's thread whatever thread calls this.
	 */
	void showTrackInfo(AudioItem item, TrackResult trackResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		final TrackResult result = trackResult;
		final AudioItem originalItem = item;
		if(handler != null) {
			handler.post(new Runnable() {
			    @Override public void run() {
			    	Radio192051.this.removeDialog(3);
			    	// The empty result is recognised by identity with TrackResult.empty(), and
			    	// shows just the item title and no station details.
			    	if(result != null
			    	&& result != TrackResult.empty()) {
			    		String lineSeparator = System.getProperty("line.separator");
			    		
			    		// A song title is appended after a blank line, for example item "Radio"
			    		// and song "X" give "Radio", an empty line, then "X".
			    		if(result.getSongTitle().length() > 0) {
			        		Radio192051.this.trackInfoTitle = originalItem.title
			        				+ lineSeparator
			        				+ lineSeparator
			        				+ result.getSongTitle();
			    		}
			    		else {
			        		Radio192051.this.trackInfoTitle = originalItem.title;
			    		}

			    		// A non-zero status reads online; the listener counts and bitrate follow
			    		// on separate lines.
			    		Radio192051.this.trackInfoShoutcast = 
		    					(result.status != 0
	            				 ? Radio192051.this.getString(R.string.metadata_status_online)
	            				 : Radio192051.this.getString(R.string.metadata_status_offline))
	            				+ lineSeparator
		    					+ Radio192051.this.getString(R.string.metadata_current_listeners,
		    							result.currentListeners, result.uniqueListeners)
		    					+ lineSeparator
		    					+ Radio192051.this.getString(R.string.metadata_peak_listeners,
		    							result.peakListeners)
		    					+ lineSeparator
		    					+ Radio192051.this.getString(R.string.metadata_max_listeners,
		    							result.maxListeners)
		    					+ lineSeparator
								+ Radio192051.this.getString(R.string.metadata_bitrate,
			    						result.bitrate);
			    	}
			    	else {
			    		Radio192051.this.trackInfoTitle = originalItem.title;
			    		Radio192051.this.trackInfoShoutcast = "";
	            	}
			    	
			    	// Artist, album and year are cleared so values from an earlier item never
			    	// appear; the description comes from the playlist item.
			    	Radio192051.this.trackInfoArtist = "";
			    	Radio192051.this.trackInfoAlbum = "";
			    	Radio192051.this.trackInfoYear = "";
			    	Radio192051.this.trackInfoDescription = originalItem.description;
			        Radio192051.this.trackInfoScrollY = 0;
			        Radio192051.this.showingTrackInfo = true;
					Radio192051.this.showDialog(2);
					isDifferentFromLastHtml(originalItem.uri);
			    }
			});
		}
	}

	private boolean isDifferentFromLastHtml(String sourceUrl) {
		// A null URL returns false, so onPrepareDialog skips the fetch for it just as for a URL
		// equal to lastBadHtml.
		boolean areDifferent = false;
		if(sourceUrl != null
		&& !sourceUrl.equals(lastBadHtml)) {
			areDifferent = true;
		}

		return areDifferent;
	}
	
	private void savePosition() {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		int index;
		if(layoutManager != null) {
			// -1, returned when no row is fully visible, is stored as 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}
	        prefs = getPreferences(Context.MODE_PRIVATE);
	        if(prefs != null) {
	            editor = prefs.edit();
	            if(editor != null) {
	            	editor.putInt("listIndex", index);
	            	if(playlist != null) {
		            	// Playback state and current track are stored only when there is a
		            	// playlist.
		            	editor.putString("playerState", playlist.playbackState.name());
		            	editor.putInt("currentTrack", playlist.getCurrentIndex());
	            	}
	            	editor.commit();
	            }
	        }
		}
	}

	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.Radio192051.PlaylistManager.action.SAVE",
				null, this, Radio192051_PlaylistManager.class);
    	String filename = "Radio192051_playlist.json";
    	
    	serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    	Radio192051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M the write-settings permission is granted at install time, so this
		// returns true.
		if(Build.VERSION.SDK_INT
		>= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * Records the pending request and asks for confirmation; OK opens the system write-settings
	 * page for this package with request code 50, and Cancel or dismissal clears the pending
	 * request.
	 */
	private void requestWriteSettingsFor(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Let the user grant the write settings permission.
			    		Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    		requestIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
			    		startActivityForResult(requestIntent, 50);
						break;
					}
					
					default: {
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				pl, cancelListener);
	}
	
	/**
	 * Records the pending request, then either runs the ringtone step at once when storage
	 * permission is held, or requests it (after a rationale dialog when Android asks for one) with
	 * the sound type as the request code.
	 */
	private void requestSaveForType(int requestCode, int position) {
		int permissionCheck;
		
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		permissionCheck = ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
					        	// The request code is read from pendingRequestCode when OK is
					        	// pressed, so it matches the sound type recorded above.
					        	ActivityCompat.requestPermissions(Radio192051.this, 
					        			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					        				pendingRequestCode);
								break; 
							}
							
							default: {
								pendingRequestCode = -1;
		   						pendingPosition = -1;
								break;
							}
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
   						pendingPosition = -1;
 					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), 
						pl, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		}
		else {
        	// With the permission already held the sound is set immediately and the pending state
        	// cleared, since no permission callback will follow.
        	switch(requestCode) {
    			case 1: {
    				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
    				break;
    			}
    			
				case 2: {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				
     			default: break;
    		}
			
        	pendingRequestCode = -1;
        	pendingPosition = -1;
       	}
	}
	
	/**
	 * Needs mounted external storage and a valid row; streams are refused, and so is a ringtone on
	 * a device without phone hardware. Otherwise SetRingtoneService gets the item, the playlist
	 * folder and the sound type.
	 */
	private void setAsRingtone(int position, int type) {
		// Permissions have already been approved.
		// Check to see if the external storage is mounted.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
            	AudioItem item = null;
            	if(playlist.isValidIndex(position)) {
            		item = playlist.getItem(position);
            	}
            	if(item != null) {
            		if(item.kind.isStream()) {
            			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
            					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            		}
            		// A ringtone cannot be set on a device without phone hardware.
            		else if(!isPhone()
            		&& type == RingtoneManager.TYPE_RINGTONE) {
            			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            		}
            		else {
    					Intent intent = new Intent(this, SetRingtoneService.class);
    					intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
    					intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                		intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                		startService(intent);
                	}
            	}
            	else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
           		}
            }
            else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used above are accepted; any other value throws.
	 */
	private String ringtoneTypeName(int type) {
		String name;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * The same click listener serves OK and Cancel, telling them apart by which (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE); the cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String messageText, 
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	// Show the refresh progress, or defer it until the menu item exists.
	private void showRefreshAction() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			// The deferred flag is cleared once progress is actually shown.
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	// Stop the refresh progress.
	private void hideRefreshAction() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also cancels any deferred request, so a later onCreateOptionsMenu does not start
		// progress.
		startProgressWhenReady = false;
	}

	// Brings the cache states of the playlist's items in line with the player.
	final class CacheStateTask extends AsyncTask {
		Radio192051 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if(activity.playlist != null
			&& activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for its
					// current item in the comparisons below.
					AudioItem current = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each step so onStop's cancel ends the scan
					// early.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem entry = activity.playlist.getItem(i);
						if(entry != null) {
							String uri = entry.uri;
							boolean isCurrent = entry.isSameAs(current);
							if(activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if(cacheItem.downloaded
								&& !(cachingEnabled && activity.cachedFileExists(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if(autoDownload && state == CacheItem.CacheState.QUEUED) {
									if(entry.isDownloadable() && !entry.kind.isStream()) {
										activity.cacheService.requestDownload(entry.uri, false, false);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isCurrentList || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if(isCurrentList && isCurrent) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the downloaded flags are corrected.
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem entry = activity.playlist.getItem(i);
						if(entry != null) {
							String uri = entry.uri;
							if(activity.cacheService.hasItem(uri)
							&& activity.cacheService.getItem(uri).downloaded
							&& !(cachingEnabled && activity.cachedFileExists(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if(activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows are redrawn only for a finished, uncancelled scan that changed something.
			if(!isCancelled()
			&& changed
			&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Removes dialog 3 and shows a long toast when the track info could not be obtained
	 * (TrackInfoErrorRunnable.5.java, moved in: 192026 has the top-level TrackInfoErrorRunnable).
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		/**
		 * Holds a strong reference to the activity until the runnable runs.
		 */
		final Radio192051 radio;

		TrackInfoErrorRunnable(Radio192051 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			// Removing dialog 3 first makes the next track info request create a fresh progress
			// dialog.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
