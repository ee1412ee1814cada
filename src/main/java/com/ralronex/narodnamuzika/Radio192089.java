/*
 * Shows a list of radio streams and controls their playback through a bound AudioService. It sends
 * the service play, pause, stop, previous and next intents, and reflects the service's broadcasts
 * in the title, time text and play/pause buttons. When the playlist resources are not expandable,
 * the playlist is built directly from resource arrays. Otherwise Radio192089_PlaylistManager
 * loads, expands and saves it, and its broadcasts replace the playlist field and reconcile it with
 * the service's playlist. Track context menus lead to ringtone setting (through write-settings and
 * storage permission steps), sharing, cache actions and a track-info dialog filled by background
 * tasks. Binding and receivers are set up in onStart and torn down in onStop, while dialog and
 * refresh flags travel through the saved-instance bundle.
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
 * Activity that lists the radio streams and controls their playback.
 */
public class Radio192089 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.TrackContextMenuListener {

	/** Constant for ringtone set request (no storage permission). */
	private static final int REQUEST_RINGTONE = 1;

	/** Constant for notification sound set request (no storage permission). */
	private static final int REQUEST_NOTIFICATION = 2;

	/** Constant for alarm sound set request (no storage permission). */
	private static final int REQUEST_ALARM = 3;

	/** Request code for the system screen granting the write settings permission. */
	private static final int ALLOW_WRITE_SETTINGS = 50;

	/** Constant for the dialog showing track information. */
	static final int DIALOG_TRACK_INFO = 2;

	/** Constant for progress dialog on cancellable task. */
	static final int DIALOG_PROGRESS = 3;


	private static boolean isFirstLaunch = true;

	/** Decides whether the parent activity can be reached with the theme in use. */
	private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();



	// REFERENCES TO PARTS OF UI

	/** Reference to list of tracks. */
	protected RecyclerView trackList;

	/** Layout manager for list of tracks. */
	protected LinearLayoutManager layoutManager;

	/** Content view of the track information dialog. */
	private View trackInfoView;

	/** Reference to refresh menu item. */
	private MenuItem refreshMenuItem;

	// View references
	private SeekBar seekBar;
	/**
	 * Looked up on first use by setTimeText. The blink timer toggles its visibility, and the
	 * progress updater posts its one-second chain on it when there is no seek bar.
	 */
	private TextView currentTimeView;
	/**
	 * Cleared in onStop and in playTrack. updateNowPlaying writes the now-playing title only while
	 * this reference is null, so clearing it makes the next update rewrite the title.
	 */
	private TextView trackTitleView;
	/**
	 * Found in onCreate, or later by updatePlayPauseButtons if still null. updatePlayPauseButtons
	 * shows either this button or the pause button, never both.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Gets this activity as its click listener in onCreate. Its click sends the service's stop
	 * action, like the stop menu item.
	 */
	private ImageButton stopButton;


	// DATA

	/** Scroll position (in pixels) of the track information dialog. */
	int trackInfoScrollY;

	/** Track information fields. */
	String trackInfoTitle;
	/**
	 * Together with trackInfoTitle, these are saved to and restored from the instance bundle.
	 * onPrepareDialog hides a section whose value is null or empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Audio item whose information is being retrieved. */
	AudioItem gettingTrackItem;

	/** Set when showing dialog with track information. */
	boolean showingTrackInfo;

	/** Currently executing track info task. */
	TrackInfoTask trackInfoTask;

	/** Stream address compared against before stream information is requested. */
	volatile String lastBadHtml;

	/** Flag set when the playlist is loaded and expanded by the playlist manager. */
	private boolean playlistExpandable;

	/** Flag set when the first track should be played once the service connects. */
	private boolean playOnConnect;

	/** CacheListener for pending caching task. */
	private CacheListener pendingCacheTask;

	/** Current playlist. */
	private Playlist playlist;

	/** Flag set when activity destruction is likely caused by configuration change. */
	private boolean retainingInstance;

	/** Value passed to AppUtils when building the default share text. */
	int defaultColor = -1;

	/** Type of pending storage permission request. */
	private int pendingRequestType = -1;

	/** Track for pending storage permission request. */
	private int pendingRequestTrack = -1;

	/** Player mode read from the podcast preferences. */
	private PlayerMode playerType = PlayerMode.STREAM;

	/** Toast object used to display messages. */
	private Toast toast = null;

	/** Color to use for the controls' icons and text. */
	private int contentColor = -536870913;

	/** Color to use for accents. */
	private int accentColor = -536870913;

	/** Background color of the music controls. */
	private int toolbarColor;

	/** Status text, displayed as TextView's text. */
	private String statusText;


	// SERVICE/RECEIVER REFERENCES

	private AudioService audioService;

	/** BroadcastReceiver for player updates. */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set and cleared by cacheServiceConnection.
	 */
	private boolean audioCacheBound;
	/**
	 * Obtained from the binder when the cache service connects. The download, delete and cancel
	 * actions test it for null and, except for cancel, fall back to intents addressed to
	 * AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	/** BroadcastReceiver for setting ringtones. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** BroadcastReceiver for playlist manager. */
	private PlaylistManagerReceiver playlistManagerReceiver;


	// TIMER/STATE REFERENCES

	/** Task used to clean up the cache. */
	private Radio192089.CacheCleanupTask cacheTask;

	/** Flag set when request made to start refresh animation. */
	private boolean startProgressWhenReady;

	/** Flag set to keep refresh action when it becomes ready. */
	private boolean needRefreshAction;

	/** Flag indicating that service has fully connected. */
	private boolean serviceBound = false;

	/** Flag indicating that app has requested service to bind. */
	private boolean serviceBindRequested = false;


	// CONFIGURATION FLAGS

	/** Flag that indicates whether the Ringtone option is enabled. */
	private boolean ringtoneEnabled = false;

	/** Flag that indicates whether the Notification sound option is enabled. */
	private boolean notificationEnabled = false;

	/** Flag that indicates whether the Alarm sound option is enabled. */
	private boolean alarmEnabled = false;

	/** Flag that indicates whether sharing option is enabled. */
	private boolean shareEnabled = true;

	/** Flag indicating whether the share action should be explicitly displayed. */
	private boolean showShareAction = true;

	/** Toggled by the blink timer to show and hide the current time. */
	private boolean isFirstLaunchInstance = false;

	/** Main handler to run tasks on the UI thread. */
	private final Handler handler = new Handler();

	/** Display rotation at creation time. */
	private int displayRotation = -1;

	/**
	 * On connect, the service is stored and the now-playing UI is refreshed. Time blinking
	 * restarts if this playlist is paused. The two playlists are then reconciled: the activity
	 * adopts the service's playlist when it matches, and hands its own over when the service has
	 * none.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; the service instance is read from the reference
			// it holds.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			updateNowPlaying();

			// The check runs after updateNowPlaying so that a paused track shows the correct time
			// before blinking starts.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// Adopt the service's playlist when it matches, otherwise hand ours over.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist means nothing is queued, so the activity's
				// playlist is handed over in the else branch. A non-empty playlist that does not
				// match is left alone.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						// After adoption, the activity field, the adapter and the service all
						// refer to one Playlist instance, so the list shows the service's current
						// index.
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter plAdapter =
								(PlaylistAdapter) trackList.getAdapter();
						if (plAdapter != null) {
							plAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();

				// This is reached only when both the playlist and the service are present. The
				// flag is cleared after starting track 0, so a later reconnect does not start
				// playback again.
				if (playOnConnect) {
					playTrack(0);
					playOnConnect = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// serviceBindRequested stays set, so onStart does not issue a second bindService while
			// the existing binding can still be reconnected by the system.
			serviceBound = false;
		}
	};


	/**
	 * Opens the cache data file as soon as the cache service connects. A disconnect drops the
	 * reference flag and the pending cache task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true;
			// The file name is tied to this activity's name.
			audioCacheService.openFile("Radio192089_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// A pending cache task cannot complete without the service, so it is dropped together
			// with the binding.
			pendingCacheTask = null;
			isCacheEnabled();
		}
	};


	/** Blinks the current time while playback is paused. */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable(){
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (isFirstLaunchInstance) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after it is applied, so visibility alternates on each tick.
				// It starts false, so the first tick hides the time, the second shows it, and so
				// on.
				isFirstLaunchInstance = isFirstLaunchInstance ? false : true;
			}
		}});


	/** Refreshes the progress UI elements every second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// getPosition reports -1 when there is no position. The seek bar still
					// receives -1, which ProgressBar clamps to its minimum, while the text reads
					// 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					// The runnable re-posts itself only while playing, so pausing or stopping ends
					// the chain after one last refresh. onStop removes any pending post from both
					// views.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Without a seek bar, the chain runs on the time view instead, which
					// setTimeText has just looked up.
					isTimeDisplayEnabled();
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Plays the track that was clicked in the list.
	 *
	 * @param position index of the track in the playlist
	 */
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * Fills the context menu for a track in the list.
	 *
	 * @param menu     the menu to be filled
	 * @param position index of the track in the playlist
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Item ids carry the track index and group ids carry the action, which
		// onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				// Track info is offered only for a non-null item; otherwise the menu keeps a
				// generic header.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone choice needs a device with phone hardware, as reported by hasTelephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		// Used as the activity title and passed with analytics calls.
		return getString(R.string.Radio192089_activity_title);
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
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// The request code marks a return from the system write-settings screen. The result code
		// is ignored and the permission is checked again directly. If it was granted, any pending
		// request goes on to the storage step; if not, the pending request is dropped.
		if (arg0 == ALLOW_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					requestStoragePermissionThenSet(pendingRequestType,
							pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(arg0, arg1, arg2);
	}


	@Override
	public String[] getParentClassNamesArray() {
		// Lists the class names that isParentReachable and the superclass use for up navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Returns whether or not this activity is a detail activity.
	 *
	 * @return false for toolbar-style activity
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		// The check is made for the "material" theme name.
		return parentNavigator.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Handles click events for controls.
	 *
	 * @param view reference to the view that was clicked
	 */
	@Override
	public void onClick(android.view.View view) {
		// Each branch tests the service or playlist for null first, because clicks can arrive
		// before the service connects.
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play always gives the activity's playlist to the service first, so pressing
					// play moves the service off any other playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// With no playlist, index 0 is sent. Otherwise the playlist's current index is
					// sent, which can be -1 before a track has been chosen.
					int startIndex = 0;
					if (playlist != null) {
						startIndex = playlist.getCurrentIndex();
					}
					intent.putExtra(
							"com.ralronex.narodnamuzika.extra.TRACK_INDEX", startIndex);
					intent.putExtra(
							"com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// Pause and stop are sent to the service class as start intents, whatever playlist it
			// is playing.
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// When the service is absent or on another playlist, previous and next only move
				// the local cursor and redraw the list, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Shuffle toggles between two modes. getPlaylistMode takes the current mode from
				// the playlist, then the service, then SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// The repeat mode starts from the playlist's current one.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For
				// example, a null playlist counts as OFF, so the first press sets ONE_TRACK.
				switch (repeatMode) {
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
				break;
			}
		}
	}


	/**
	 * Handles context menu option requests for setting ringtone, notification
	 * sound, alarm sound, sharing, track info, caching and playback.
	 *
	 * @param item	a reference to the menu item that was clicked
	 * @return	  true if the context menu selection was handled
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// onCreateTrackContextMenu stores the track index as the item id. An id of -1 is not one
		// of these track items and is passed to the superclass.
		int selectedListIndex = item.getItemId();
		if (selectedListIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id selects the action. The numbers must match those used when the menu items
		// are added.
		switch(item.getGroupId()) {
		case 1: // ringtone
			if (ringtoneEnabled) {
				// Setting a system sound first needs write-settings permission (always granted
				// below API 23, see canWriteSettings), then storage permission, in that order.
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(REQUEST_RINGTONE, selectedListIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_RINGTONE, selectedListIndex);
				}
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(REQUEST_NOTIFICATION, selectedListIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_NOTIFICATION, selectedListIndex);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(REQUEST_ALARM, selectedListIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_ALARM, selectedListIndex);
				}
			}
			break;
		case 4: // share
			if (shareEnabled) {
				// The share intent is built only when both the playlist and the item exist;
				// otherwise a toast explains which one was missing.
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedListIndex);
					if (audioItem != null) {
						String text = getListeningText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									StationInfo.getName(
											this, defaultColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				// The intent stays null after either error toast, so nothing is launched in that
				// case.
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6: // track info
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(selectedListIndex);
				if (trackItem != null) {
					trackItem.kind.isStream();
					// The item is stored for onPrepareDialog. Showing DIALOG_PROGRESS makes that
					// method start the retrieval task for this item.
					gettingTrackItem = trackItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;
		case 11: // download and play
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(selectedListIndex);
				// Downloads are offered only for downloadable, non-stream items. Live streams have
				// no file to cache.
				if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
					if (audioCacheService != null) {
						// The last argument corresponds to the AUTOPLAY extra on the intent path:
						// true here for download-and-play, false in the download-only case.
						audioCacheService.requestDownload(item2.uri, false, true);
					} else {
						// Without a bound cache service, the request goes out as an intent, which
						// also starts that service.
						Intent intent2 = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent2.putExtra(
								"com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
						intent2.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
						startService(intent2);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12: // download only
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(selectedListIndex);
				if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(item2.uri, false, false);
					} else {
						Intent intent2 = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent2.putExtra(
								"com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
						intent2.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent2);
					}
				}
			}
			break;
		case 13: // cancel download
			if (playlist != null) {
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				if (audioCacheService != null) {
					AudioItem item2 = playlist.getItem(selectedListIndex);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
			}
			break;
		case 14: // listen offline
			// Listening offline and plain play both go through playTrack. Whether a cached copy is
			// used is left to the service.
			playTrack(selectedListIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 15: // play
			playTrack(selectedListIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // resume
			if (audioService != null && playlist != null) {
				// Resume and stop act only on the track the service is currently on, and only when
				// its playlist matches this one.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrent(selectedListIndex);
				if (samePlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent2 = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent2);
				}
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrent(selectedListIndex);
				if (samePlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent2 = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent2);
				}
			}
			break;
		case 18: // dismiss
			if (audioService != null && playlist != null) {
				boolean updateList = false;
				// Dismiss resets playback when the track is current in the same playlist. In every
				// case with a bound cache service, it zeroes the track's stored progress. The list
				// is redrawn only when something changed.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrent(selectedListIndex);
				if (samePlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(selectedListIndex), 0);
					}
					updateList = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getUri(selectedListIndex), 0);
					updateList = true;
				}
				if (updateList) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // remove cached file
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(selectedListIndex);
				if (item2 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(item2.uri);
					} else {
						Intent intent2 = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent2.putExtra(
								"com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
						startService(intent2);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group returns true here. Unknown groups returned through the superclass in
		// the default branch.
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192089_activity_title);

		// The playback controls are inflated into the stub before any button lookups, because the
		// buttons live in radio_controls.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout, instead of
			// overriding it with a stub-defined id.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler. The later calls on trackList do not guard against
		// null.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// The station index is read only once, on the first creation.
		if (defaultColor == -1) {
			defaultColor = StationInfo.getIndex(this);
		}

		// Restore state; a pending or shown track info dialog must not wait for a stale playlist.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Either an unfinished retrieval or a visible dialog counts as restoring track info.
			restoringTrackInfo = gettingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text is written back to the title view right away.
			if (statusText != null) {
				trackTitleStatus(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		playOnConnect = false;

		// When the manager is idle, an expandable playlist is requested from it. Otherwise the
		// playlist is built in place from resource arrays.
		if (!Radio192089_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192089_track_types,
					R.array.Radio192089_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is one day (86,400,000 ms) on a normal start, but 0 when track info
				// is being restored. For example, rotating with the info dialog open passes 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The non-expandable playlist is built synchronously from the files, titles,
				// descriptions and types arrays, so the list can be shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192089/radio_playlist_687175_236164_192089";
				Playlist.PlaylistExpander expander2 = expander.withResources(this,
						R.array.Radio192089_track_files,
						R.array.Radio192089_track_titles,
						R.array.Radio192089_track_descriptions,
						R.array.Radio192089_track_types);
				expander2.source = Playlist.PlaylistSource.AUTOMATIC;
				expander2.shuffleMode = getPlaylistMode();
				expander2.repeatMode = Playlist.RepeatMode.OFF;
				expander2.className = getClass().getName();
				playlist = expander2.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh start. On
			// recreation the bundle values stand, and the manager's broadcast delivers the
			// playlist later.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192089_track_types, R.array.Radio192089_track_files);
			}
			// The refresh spinner is shown only while expanding. startRefreshAnimation defers it
			// if the menu does not exist yet.
			if (Radio192089_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the content color from the toolbar theme.
		applyThemeColor(-1);
	}


	/**
	 * Creates the track information dialog and the progress dialog shown
	 * while the information is retrieved.
	 *
	 * @param id identifier for the dialog to be created
	 * @return reference for the Dialog that was created
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		switch (id) {
		// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
		// read its scroll position.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dlg, int whichButton) {
							// Both OK and cancel clear showingTrackInfo, so a later prepare or
							// save does not bring the dialog back.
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
		case DIALOG_PROGRESS:
			// The progress dialog is indeterminate. Cancelling it stops the running task and
			// forgets the pending item.
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						// removeDialog drops the managed instance, so it is not restored with the
						// activity.
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}

		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is either removed or forced into the toolbar with its own icon.
		if (!showShareAction) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem actionItem = menu.findItem(R.id.share);
			if (actionItem != null) {
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (actionItem != null) {
					actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		// The refresh action exists only for expandable playlists. Keeping the item reference lets
		// the spinner start and stop on it.
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that the item is
			// available.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The running info task is cancelled, so its result does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}


	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			// Share text comes from the service's now-playing text plus the item's URI, or from
			// the local current item, or finally from the station name. Example: text "Song" and a
			// URI-showing item give the listening_to text for "Song", followed by a space and the
			// URI.
			String listeningText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title2 = audioService.getNowPlayingText();
				if (title2 != null && title2.length() > 0
						&& !title2.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, title2);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.showsUri()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += item2.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					listeningText = getListeningText(item2);
				}
			}

			if (listeningText.length() == 0) {
				listeningText = getString(R.string.listening_to,
						StationInfo.getName(this, defaultColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll and playback position are saved before expanding, so refreshPlaylistView
			// can restore the scroll afterwards.
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// handled stays false in both shuffle cases, so the item is also passed to the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items act only with a playlist present; otherwise they fall through to
			// the superclass.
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
			// This item always shows the no-current-track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Saving here keeps the list scroll and current track in preferences before the activity
		// may be killed.
		savePlaylistState();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
		// configuration change follows.
		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// A dialog restored after being closed is left unfilled.
			if (!showingTrackInfo) {
				return;
			}
			if (trackInfoView != null) {
				TextView textView = null;
				View sectionHeading = null;
				View sectionLine = null;
				TextView sectionText = null;

				// Title
				textView = (TextView)trackInfoView.findViewById(
						R.id.title_text);
				// An empty title shows the track_has_no_title text instead of a blank line.
				if (textView != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						String title = getString(R.string.track_has_no_title);
						textView.setText(title);
					}
				}

				// Artist
				sectionHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				sectionLine = trackInfoView.findViewById(
						R.id.artist_line);
				sectionText = (TextView)trackInfoView.findViewById(
						R.id.artist_text);
				// Each section follows one pattern: heading, divider line and text are shown only
				// for a non-empty value, and all three are hidden otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoArtist);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				// Album
				sectionHeading = trackInfoView.findViewById(
						R.id.album_heading);
				sectionLine = trackInfoView.findViewById(
						R.id.album_line);
				sectionText = (TextView)trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoAlbum);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				// Year
				sectionHeading = trackInfoView.findViewById(
						R.id.year_heading);
				sectionLine = trackInfoView.findViewById(
						R.id.year_line);
				sectionText = (TextView)trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoYear);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				sectionHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				sectionLine = trackInfoView.findViewById(
						R.id.shoutcast_line);
				sectionText = (TextView)trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoShoutcast);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				// Description
				sectionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				sectionLine = trackInfoView.findViewById(
						R.id.description_line);
				sectionText = (TextView)trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoDescription);
						sectionText.setVisibility(View.VISIBLE);

						// Restore scroll.
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(
										R.id.scrollview);
						// The scroll is posted, so it runs after the dialog has been laid out with
						// the new text; before layout, scrollTo would have nothing to scroll.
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
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Streams are queried with a StreamInfoTask. Other tracks have their metadata read
			// from an asset file descriptor or from the remote URI.
			final AudioItem trackInfoItem = gettingTrackItem;
			if (trackInfoItem != null) {
				if (trackInfoItem.kind.isStream()) {
					// A stream whose address equals lastBadHtml skips the request and shows the
					// empty result straight away.
					if (differsFromLastBadHtml(trackInfoItem.uri)) {
						gettingTrackItem = trackInfoItem;

						StreamInfoTask.ResultListener listener =
								new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult value) {
								showTrackInfo(trackInfoItem, value);
							}

							// Only status codes -3 and -1 keep the returned HTML (as
							// StreamInfoResultListener does); every failure closes dialog 3 with a
							// long toast (as TrackInfoFailureRunnable does). The empty result
							// follows.
							@Override
							public void onError(String html, int statusCode) {
								switch (statusCode) {
								case StreamInfoTask.ERROR_HTTP:
								case StreamInfoTask.ERROR_NO_STATUS:
									lastBadHtml = html;
									break;
								}
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_PROGRESS);
											Toast.makeText(Radio192089.this, R.string.unable_to_get_track_info,
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						// The task is stored, so the cancel listener and onDestroy can cancel it.
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{trackInfoItem.uri});
					} else {
						showTrackInfo(trackInfoItem, TrackResult.empty());
					}
				} else {
					// Extract the track's metadata.
					gettingTrackItem = trackInfoItem;

					TrackInfoListener listener =
							new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo metadata) {
							// The task fields are cleared first. The dialog changes are then
							// posted to the main handler instead of being made inline.
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
										// Missing metadata falls back to the item's own fields.
										// The shoutcast text is blanked, so that section stays
										// hidden for non-streams.
										trackInfoTitle = metadata != null ? metadata.title : trackInfoItem.title;
										trackInfoAlbum = metadata != null ? metadata.album : trackInfoItem.album;
										trackInfoArtist = metadata != null ? metadata.artist : trackInfoItem.artist;
										trackInfoYear = metadata != null ? metadata.year : trackInfoItem.year;
										trackInfoShoutcast = "";
										trackInfoDescription = trackInfoItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										Radio192089.this.showDialog(
												Radio192089.DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset paths are prefixed with the playlist folder when it is non-empty.
					// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty folder
					// opens "a.mp3".
					if (trackInfoItem.isLocalAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String newLocation = trackInfoItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							String assetPath = assetFolder != null && !"".equals(assetFolder)
									? assetFolder + "/" + newLocation : newLocation;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
										showTrackInfo(trackInfoItem, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{trackInfoItem.uri});
					}
				}
			} else {
				// With no item to query, the progress dialog is closed and an error toast is
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Radio192089.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		// The request code is the pending type passed to requestPermissions. A denied or cancelled
		// request sets nothing, and the pending values are cleared in every case below.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// Clear pending request values.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart. The manager's stored status decides
		// between expanding again and loading the saved copy.
		if (playlistExpandable) {
			AdManager.reload();

			PlaylistStatus playlistStatus = Radio192089_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// A saved copy is loaded only if it is less than one day old.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Marks that destruction is due to a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is written only when present, so a restore reads null otherwise.
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the dialog is shown. Otherwise the key is
		// absent and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onStart() {
		super.onStart();

		// The play mode preference is read again on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the playback service.
		if (!serviceBound && !serviceBindRequested) {
			// The flag is set before binding, so repeated starts do not bind twice before the
			// connection arrives.
			serviceBindRequested = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop. The null checks
		// stop a second registration.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter listFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			listFilter.addAction("com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listFilter.addAction("com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listFilter.addAction("com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listFilter.addAction("com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.ERROR");
			listFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, listFilter);
			}
		}

		// This has no effect until the service has connected, because it needs audioService.
		updateNowPlaying();
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is saving or expanding, so two writes of the same
		// playlist file do not overlap.
		if (playlistExpandable && !Radio192089_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from service (but do not stop service,
		// since it may be running in background).
		if (serviceBound) {
			// Unbinding clears both flags, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Clear references to UI
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed, and any deferred start request is dropped.
		stopRefreshAnimation();
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
			int primaryContentColor) {
		// A background color of -1 leaves the controls' background unchanged. The content color is
		// applied in every case.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout main = (LinearLayout)findViewById(R.id.music_controls);
			if (main != null) {
				main.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(primaryContentColor);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}



	/**
	 * Applies the content color to the music controls.
	 *
	 * @param subColor	the content color, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColor(int subColor) {
		// With -1, the content color comes from the toolbar theme's text color and is left
		// unchanged if no theme is found.
		if (subColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			contentColor = subColor;
		}

		// The accent starts as the content color and is replaced only when a toolbar theme
		// resolves.
		accentColor = contentColor;

		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), contentColor);
		}

		ImageView imgView;
		imgView = (ImageView)findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView)findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txtView = null;
		txtView = (TextView)findViewById(R.id.track_title);
		if (txtView != null) {
			txtView.setTextColor(contentColor);
		}
		txtView = (TextView)findViewById(R.id.time_current);
		if (txtView != null) {
			txtView.setTextColor(contentColor);
		}
		imgView = (ImageView)findViewById(R.id.stop);
		if (imgView != null) {
			imgView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Returns a text value describing what the user is listening to.
	 *
	 * @param item the specific audio item the user is listening to
	 * @return text value
	 */
	private String getListeningText(AudioItem item) {
		// Builds "title (album, artist, year)" with only the present parts, then appends the URI
		// if the item shows it. With no title, the URI alone is used. Example: title "Song", no
		// album, artist "Band", year "1999" gives "Song (Band, 1999)".
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}

				if (item.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Even an empty text goes through the listening_to format.
		text = getString(R.string.listening_to, text);

		return text;
	}


	/**
	 * Records the pending type and track, then takes one of two paths. If the storage permission
	 * is already held, the sound is set now. If not, WRITE_EXTERNAL_STORAGE is requested with the
	 * type as request code, and onRequestPermissionsResult completes the work and clears the
	 * pending values.
	 */
	private void requestStoragePermissionThenSet(int type, int track) {
		pendingRequestType = type;
		pendingRequestTrack = track;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED ) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Only the positive button continues to the permission request. Negative, other
				// buttons and cancel all drop the pending request.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio192089.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);

							// pendingRequestType will be handled in callback.
							break;
						default:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);

				// pendingRequestType will be handled in callback.
			}
		} else {
			// The permission is already held, so the sound is set without any callback.
			switch (type) {
			case REQUEST_RINGTONE:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Clear pending request values. Callback does not handle this case.
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}


	/**
	 * Gives the manager a base playlist (path, automatic source, current shuffle mode, repeat off,
	 * class name) through its static setter. The intent carries the resource array ids and asks
	 * for saving after expansion. The result arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192089.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio192089_PlaylistManager.class);
		Playlist.PlaylistExpander expander2 = new Playlist.PlaylistExpander(this);
		expander2.path = "Radio192089/radio_playlist_687175_236164_192089";
		expander2.source = Playlist.PlaylistSource.AUTOMATIC;
		expander2.shuffleMode = getPlaylistMode();
		expander2.repeatMode = Playlist.RepeatMode.OFF;
		expander2.className = getClass().getName();
		Radio192089_PlaylistManager.setCurrentPlaylist(expander2.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192089_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192089_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192089_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192089_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192089_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}


	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards. The list then
	 * scrolls to the row saved by savePlaylistState, and any pending play request is handled.
	 */
	private void refreshPlaylistView() {
		if (trackList != null) {
			Object adapter = trackList.getAdapter();
			if (adapter == null) {
				int playingItemResId = R.layout.audio_list_row_radio192089;
				trackList.setAdapter(new PlaylistAdapter(this,
						this, this, playlist, playingItemResId));
			} else {
				PlaylistAdapter plAdapter = (PlaylistAdapter) trackList.getAdapter();
				if (plAdapter != null) {
					plAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Defaults to row 0 when nothing was saved.
				int firstItem = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstItem);
				}
			}

			if (playOnConnect && playlist != null && audioService != null) {
				boolean samePl = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. Example: paused on this same playlist
				// does not restart.
				if (audioService.isStopped() || audioService.isPaused() && !samePl) {
					playTrack(0);
				}
				playOnConnect = false;
			}
		}
	}


	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		// Taken from the playlist, else from the service, else SEQUENTIAL.
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}


	/**
	 * Stores the first fully visible row (-1 when none, stored as 0), the playback state name and
	 * the current index in this activity's preferences. commit writes them synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * The playlist reaches the manager through its static setter; the intent carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192089.PlaylistManager.action.SAVE", null, this,
				Radio192089_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192089_playlist.json");
		Radio192089_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads
	 * PlaylistManagerReceiver to expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192089.PlaylistManager.action.LOAD", null, this,
				Radio192089_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192089_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Compares with matches rather than identity, so an equivalent playlist held by the service
	 * counts as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}


	/**
	 * Below API 23, there is no per-app write-settings permission to check, so the result stays
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >=
				android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}


	/**
	 * Checks in order: external storage is mounted, the index is valid, the track is not a live
	 * stream, and a ringtone has phone hardware. Only then is the item, folder and type handed to
	 * SetRingtoneService; each failed check shows its own toast.
	 */
	private void setRingtone(int childPos, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem trackItem = (playlist.isValidIndex(childPos))?
						playlist.getItem(childPos) : null;
				if (trackItem != null) {
					if (trackItem.kind.isStream()) {
						String typeStr = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() &&
								type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
									trackItem);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeStr = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Returns true unless the device reports that it has no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager also counts as telephony being present.
		return manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Maps the three RingtoneManager types to display names. In this code, setRingtone calls it
	 * only with those three types; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String typeStr;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeStr = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStr = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeStr = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeStr;
	}


	/**
	 * Moves the playlist cursor, then reads the item from the adapter. Playback is requested only
	 * when both that item and the service exist, with autoplay off and the index sent in the play
	 * intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter plAdapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem audioItem = null;
		if (plAdapter != null) {
			audioItem = plAdapter.getItem(index);
		}

		// Queue up audio for playback.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the title reference makes updateNowPlaying write the new track's title.
			trackTitleView = null;

			// If the connection has not completed yet, the play intent is also used to bind. The
			// now-playing UI is updated once it connects.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}


	private void trackTitleStatus(String newStatus) {
		// The text is kept for the instance bundle and for the stop-state checks in
		// AudioServiceReceiver.
		statusText = newStatus;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newStatus);
		}
	}


	private void updateNowPlaying() {
		// Runs only when the service is on this playlist, so another playlist's state never shows
		// here.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					trackTitleStatus(audioService.getNowPlayingText());
				}

				int milliseconds = audioService.getPosition();
				if (milliseconds != -1) {
					setTimeText(TimeFormatter.format(milliseconds));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null) {
					// Any pending post is removed before a new one is queued, so only one
					// one-second update chain runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	private void updatePlayPauseButtons(boolean shouldPause) {
		// The pause button is shown only when playing and the service is on this playlist.
		shouldPause = shouldPause && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Stores the pending request and explains the need in a dialog. The positive button opens the
	 * system write-settings screen for this package, and onActivityResult continues with
	 * ALLOW_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestType, final int track) {
		pendingRequestType = requestType;
		pendingRequestTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingRequestTrack = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
							new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
					startActivityForResult(intent, ALLOW_WRITE_SETTINGS);
					// pendingRequestType will be handled in callback.
					break;
				default:
					pendingRequestType = -1;
					pendingRequestTrack = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		});
	}


	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by the which value.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}


	/**
	 * If the menu item does not exist yet, the request is remembered. onCreateOptionsMenu then
	 * starts the spinner once the item is created.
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
	 * The time view is looked up only once; if it is missing, the call does nothing.
	 */
	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}


	/** Resets the seek bar and the current time. */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}


	/** Starts blinking the current time. */
	private void startTimeBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}


	/** Stops blinking and leaves the current time visible. */
	private void stopTimeBlink() {
		// The view is left visible after stopping, because the blink may have stopped while it was
		// hidden.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private static boolean isAlbumArtEnabled() {
		return false;
	}


	private static boolean isTimeDisplayEnabled() {
		return true;
	}


	private static boolean isNowPlayingTextEnabled() {
		return true;
	}


	private static boolean isCacheEnabled() {
		return false;
	}


	/**
	 * Returns whether the cached copy of the given track exists on disk.
	 */
	private boolean isCachedFilePresent(String uri) {
		// The path comes from the cache service, and an empty or null URI counts as absent.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}


	/**
	 * Keeps the new playlist's position in line with the track the service
	 * is playing, then hands the playlist to the service.
	 */
	private void syncWithServicePlaylist(Playlist newPl) {
		// Hands newPl to the service, carrying over the service's position. Positions are carried
		// over only when the service's playlist is a different object that matches newPl. A
		// non-matching service playlist causes a return without any handover.
		if (audioService != null && newPl != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.isSameObject(playlist)) {
					if (!audioServicePlaylist.matches(newPl)) {
						return;
					}
					// Starts from the service playlist's index. If that index does not point at
					// the item actually playing, the item is looked up in newPl by item and then
					// by URI. Example: after reordering, the playing item is found at its new
					// index.
					int newIndex = audioServicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.sameTrack(audioServicePlaylist.getItem(newIndex),
							audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							newIndex = newPl.indexOf(playingItem);
							if (newIndex == -1) {
								newIndex = newPl.indexOfUri(playingItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index not found in newPl (-1) leaves newPl's own current index unchanged.
					if (newPl.isValidIndex(newIndex)) {
						newPl.setCurrentIndex(newIndex);
					}
				}
				// The playback state is copied, so the list shows the same playing or paused state
				// as the service.
				newPl.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPl);
			audioService.playerType = 3;
		}
	}


	/**
	 * Writes the mode to the activity's playlist, to the service's playlist and to the shared
	 * AudioActivity preferences. A toast is shown only when a message is given; menu items pass
	 * null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Updates the service through its setRepeatMode method, then the local playlist and the
	 * AudioActivity preferences. Toast rules match setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	private void showTrackInfo(final AudioItem item,
			final TrackResult result) {
		// The task fields are cleared at once. The dialog swap is posted to the main handler.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					// TrackResult.empty() is compared by identity, so the shared empty result
					// shows only the item's title.
					if (result != null && result != TrackResult.empty()) {
						String nl = System.getProperty("line.separator");

						// A song title is placed two line breaks below the station title. Example:
						// "Station", a blank line, then "Song".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
									nl + nl + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Any non-zero status counts as online.
						String titleString = result.status != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);

						trackInfoShoutcast = titleString + nl +
								getString(R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners,
								result.peakListeners) + nl +
								getString(R.string.metadata_max_listeners,
								result.maxListeners) + nl +
								getString(R.string.metadata_bitrate,
								result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams carry no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio192089.this.showDialog(
							Radio192089.DIALOG_TRACK_INFO);

					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}


	private boolean differsFromLastBadHtml(String location) {
		// A null location never counts as different, so onPrepareDialog shows the empty result for
		// it.
		return location != null && !location.equals(lastBadHtml);
	}


	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				// One Toast is reused, so a new message replaces the one on screen instead of
				// queueing behind it.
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


	private static String getEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}



	// RECEIVER CLASSES - Listen for broadcast messages from the services.

	/**
	 * Listener for updates coming from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}// end class SetRingtoneReceiver

	/**
	 * Listener for updates coming from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the old
				// playlist. It is true when the service has no playlist or matches the old one.
				boolean samePl = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read from the old playlist before the swap, so the user's
				// choice carries over.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPl = Radio192089_PlaylistManager.getCurrentPlaylist();
				if (newPl != null) {
					playlist = newPl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// Saves the loaded playlist again with its new repeat and shuffle settings.
					savePlaylist();

					if (samePl) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isAlbumArtEnabled();
					isTimeDisplayEnabled();
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
					isCacheEnabled();
				}
			} else if ("com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be loaded, so the playlist is expanded from its sources
				// instead.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePl = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPl = Radio192089_PlaylistManager.getCurrentPlaylist();
				if (newPl != null) {
					playlist = newPl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();

					if (samePl) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}
				// The spinner stops after an expansion even if the manager returned no playlist.
				stopRefreshAnimation();
			} else if (!"com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.ERROR".equals(action)) {
				String rawStatus = intent.getStringExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (rawStatus != null) {
					// The status extra must be the name of a PlaylistStatus constant. Only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(rawStatus);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}// end class PlaylistManagerReceiver

	/**
	 * Listener for updates coming from the audio caching service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}// end class AudioCacheServiceReceiver

	/**
	 * Listener for updates coming from the audio player service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is on this playlist, so another screen's
			// playback does not change these controls.
			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra(
							"com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The state extra must name an AudioService.PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							trackTitleStatus(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();

						// Always reset UI.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopping resets the progress and clears the title, unless it already shows
					// the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						if (statusText != null) {
							if (!statusText.equals(
							getString(R.string.no_track))) {
								trackTitleStatus("");
							}
						}
						break;
					case Playing:
						isAlbumArtEnabled();
						isTimeDisplayEnabled();
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
					}

					// The list is redrawn after every state change, so row indicators follow the
					// service.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						isTimeDisplayEnabled();
						int position = intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingTextEnabled();
					String status = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder. While stopped, any other text
					// is blanked unless the title already reads no_track.
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else {
						// Keep the cleared title while playback is stopped.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							String noTrack = getString(R.string.no_track);
							if (statusText != null) {
								if (!statusText.equals(noTrack)) {
									status = "";
								}
							}
						}
					}
					trackTitleStatus(status);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// A service error message replaces the title text.
					String message = intent.getStringExtra(
							"com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (message != null) {
						trackTitleStatus(message);
					}
				}
			}
		}
	}// end class AudioServiceReceiver


	/**
	 * Brings the cache entries of the playlist's tracks in line with the
	 * files on disk and with the player's state.
	 */
	static final class CacheCleanupTask
	extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, since doInBackground dereferences it. onStop cancels the
		 * task.
		 */
		Radio192089 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean changed;

			Radio192089 activity = owner;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// A downloaded entry keeps its flag only when verification is on and
				// isCachedFilePresent finds the file. In every other case it is marked not
				// downloaded.
				boolean verifyCachedFiles = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// On another playlist, an empty item stands in for the playing item, so no
					// entry here is matched as playing.
					AudioItem playingItem
							= isSamePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriText = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(uriText)) {
								CacheItem cachedItem = activity.audioCacheService.getItem(uriText);
								if (cachedItem.downloaded
										&& !(verifyCachedFiles && activity.isCachedFilePresent(uriText))) {
									activity.audioCacheService.setDownloaded(uriText, false);
									changed = true;
								}
								CacheItem.CacheState status = cachedItem.state;
								// With auto-download on, queued downloadable non-stream items are
								// requested. Otherwise, a PLAYING or STREAMING entry that is not
								// the current track of this playlist is set to STOPPED.
								if (autoCache && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isPlayingItem)) {
									activity.audioCacheService.setStatus(uriText, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isSamePlaylist && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uriText, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uriText, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uriText, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the player service, only the downloaded flags are checked.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriText = item.uri;
							if (activity.audioCacheService.hasItem(uriText)
									&& activity.audioCacheService.getItem(uriText).downloaded
									&& !(verifyCachedFiles && activity.isCachedFilePresent(uriText))) {
								activity.audioCacheService.setDownloaded(uriText, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only when an entry changed, the task was not cancelled and the
			// list still exists.
			if (!isCancelled() && changed && owner.trackList != null) {
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
