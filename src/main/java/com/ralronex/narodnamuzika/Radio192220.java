/*
 * Runs one radio screen: a RecyclerView lists the station's playlist, and the controls and row
 * actions drive a bound AudioService through intents. The service's broadcasts feed back the
 * playback state, position and now-playing text. The playlist either comes from a static build
 * from resource arrays or from Radio192220_PlaylistManager, which loads, expands and saves a JSON
 * file and answers through broadcasts. The activity and the service share a Playlist instance,
 * whose current index, shuffle mode and playback state both sides read. onCreate picks the
 * playlist source, onStart binds the service and registers receivers, onServiceConnected
 * reconciles the two playlists, and onStop undoes the bindings and registrations.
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

public class Radio192220 extends AndromoActivity
						implements	View.OnClickListener,
									PlaylistAdapter.TrackClickListener,
									PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Static helper used only by isParentReachable, which asks it whether the parent screen can be
	 * reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeHelper;
	static {
		themeHelper = new AndromoActivity.ParentChecker();
	}

	/**
	 * Dialog ids passed to showDialog. Showing the progress dialog makes onPrepareDialog start the
	 * track-info lookup, and the lookup's result then shows TRACK_INFO_DIALOG.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Context menu group ids. Each added menu item uses its track position as the item id, and
	 * onContextItemSelected switches on the group to choose the action. The values must stay
	 * distinct.
	 */
	private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
	private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
	private static final int ALARM_CONTEXT_MENU_GROUP = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP = 4;
	private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
	private static final int SAVE_FOR_LATER_CONTEXT_MENU_GROUP = 11;
	private static final int SAVE_FOR_OFFLINE_CONTEXT_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
	private static final int PLAY_FROM_CACHE_CONTEXT_MENU_GROUP = 14;
	private static final int PLAY_FROM_BEGINNING_CONTEXT_MENU_GROUP = 15;
	private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
	private static final int STOP_PLAYBACK_CONTEXT_MENU_GROUP = 17;
	private static final int CLEAR_TRACK_PROGRESS_CONTEXT_MENU_GROUP = 18;
	private static final int DELETE_CACHED_TRACK_CONTEXT_MENU_GROUP = 19;

	/**
	 * Request codes used as permission request codes and as pendingRequestCode values.
	 * onRequestPermissionsResult and startSaveWithPermission turn each one into the matching
	 * RingtoneManager sound type.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;

	private static boolean initialFlag = true;

	/**
	 * Text shown by TRACK_INFO_DIALOG. fillTrackInfo or a track-info listener fills it, and
	 * onPrepareDialog renders it. onSaveInstanceState keeps it, so a recreated activity can show
	 * the dialog again without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog. It is captured in onSaveInstanceState, restored by a
	 * posted scrollTo in onPrepareDialog and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Track whose info lookup is in progress. The context menu sets it before showing the progress
	 * dialog, and it is cleared when the lookup ends or is cancelled. It is saved as a Parcelable,
	 * so a recreated activity still knows a lookup was under way.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the stream-info error callback and read by hasNewHtml on the UI thread. volatile
	 * makes that write visible across threads. When an item's uri equals this value, hasNewHtml
	 * returns false and the network lookup is skipped.
	 */
	volatile String lastBadHtml;

	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Replaced by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
	 * with the toolbar's vibrant color.
	 */
	private int themeColor = -536870913;
	private int resolvedThemeColor = -536870913;
	/**
	 * -1 means not yet resolved. onCreate fills it from StationInfo.getIndex, and the share
	 * actions use it to get the station name when the share text comes out empty.
	 */
	int themeIndex = -1;

	private boolean autoPlayPending;  // whether to start playing as soon as playlist is loaded.

	private boolean playlistExpandable; // whether this activity has a playlist to be expanded.

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set from the display in onCreate. retainingInstance is set true when the activity hands over
	 * a non-configuration instance and false again in onPause.
	 */
	private int displayRotation = -1;
	private boolean retainingInstance;
	/**
	 * The save request waiting on a permission dialog or on the system settings screen, with the
	 * track it applies to. -1 means none is pending, and every outcome (granted, denied,
	 * cancelled) resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps a reference to the running service. audioService may still be null
			// afterwards, which the checks below allow for.
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();

			// If the service is paused on this playlist, blink the play position.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}

			// Reconciles the two playlists. If the service holds a non-empty list matching this
			// one, its instance is adopted, so the current index and state are shared and the
			// adapter shows them. If the service's list is null or empty, this list is handed
			// over. A non-empty, non-matching service list is left alone, so playback from another
			// screen continues.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Use the service's playlist instance so both share the same state.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An auto-play asked for before the binding finished starts from track 0 now that
				// the service exists. Clearing the flag makes it happen only once.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its value until onDestroy sets it to
			// null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// On connect, the cache service opens this screen's own cache record file. On
			// disconnect, any pending loader is dropped.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.openFile("Radio192220_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheCleanupTask cacheCleanupTask;
	private CacheListener pendingLoader;

	/**
	 * Created on the thread that builds the activity, which is the main thread. Track-info
	 * callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and elapsed time once a second, reposting itself only while the
	 * service reports playing. Pausing or stopping therefore ends the loop without any cancel
	 * call. A position of -1 means none and shows "0:00". It posts on the seek bar when present
	 * and on the time view otherwise, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					boolean keepRunning = audioService.isPlaying();
					if (keepRunning) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					boolean keepRunning = audioService.isPlaying();
					if (keepRunning) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Toggles the elapsed-time text between visible and invisible on each tick, so a paused track
	 * blinks. It starts on the Paused state. The Preparing, Playing and Stopped states stop it and
	 * force the text visible, and onStop stops it as well.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * View references looked up lazily. setTimeText, setTrackTitle and updateControlButtons find
	 * them when null. onStop nulls trackTitleView and seekBar so that the next use looks them up
	 * again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last title given to setTrackTitle, kept even when the view is missing. It is saved with the
	 * instance state and compared with the no_track text to decide whether a stopped player blanks
	 * the title.
	 */
	private String statusText;
	/**
	 * Feature switches. Each of the first four gates both its context menu entry and its branch in
	 * onContextItemSelected. shareActionEnabled decides whether the toolbar share action is kept.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private MenuItem refreshMenuItem;
	private boolean progressVisible; // whether progress should be started
			// when the Refresh item is ready.
	private boolean needRefreshAction;

	/**
	 * Receivers registered in onStart and unregistered and nulled in onStop. The null checks in
	 * onStart stop a receiver from being registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Playlist playlist;
	private PlayerMode playerMode = PlayerMode.STREAM;

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, because it compares against the
				// old list. It is true when a service exists and either holds no playlist or holds
				// one matching the old list. In that case the loaded list is pushed to the service
				// below.
				boolean edited = !(audioService == null ||
					(audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist)));

				// Repeat mode is always reset to OFF on load. Shuffle keeps the order returned by
				// getPlaylistOrder.
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the field is replaced, since getPlaylistOrder takes the shuffle mode
				// from the current playlist. The new list thus keeps the user's order.
				Playlist.ShuffleMode oldShuffleMode = getPlaylistOrder();

				Playlist tmpPlaylist = Radio192220_PlaylistManager.getCurrentPlaylist();
				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Runs before the view update so that the new list already carries the
					// service's current track and state when rows are drawn.
					syncServicePlaylist(playlist);

					updatePlaylistView();
					// Writes the loaded list back through the manager, which picks it up from
					// setCurrentPlaylist.
					savePlaylistFile();

					if (edited) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// A paused service on this list makes the position blink again, the same as
					// after a fresh bind.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The load produced no playlist, so a full expand from resources follows. That
				// expand also starts the refresh animation.
				refreshPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same steps as a load, without saving here, because refreshPlaylist asks the
				// manager to save after expanding. The animation stops even when no playlist came
				// back.
				boolean edited = !(audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaylistOrder();

				Playlist tmpPlaylist = Radio192220_PlaylistManager.getCurrentPlaylist();
				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					if (edited) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with Enum.valueOf, so it must be a PlaylistStatus
				// constant name. Only an expand error stops the refresh animation.
				String s = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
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
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts are ignored while the service plays some other playlist, so playback
			// started from another screen never changes this screen's controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

				// The state extra must carry an AudioService.PlaybackState constant name. valueOf
				// is not guarded.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);

				switch (playbackState) {
					case Preparing:
					{
						// A new track is starting. The title comes from the service, the pause
						// button shows, blinking ends and the position resets to zero.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControlButtons(true);

						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Playing:
					{
						updateNowPlayingUi();

						updateControlButtons(true);

						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused:
					{
						// Passing false shows the play button. The blink then marks the position
						// as paused.
						updateControlButtons(false);

						if (blinkRunner != null) {
							blinkRunner.start();
						}

						break;
					}

					case Stopped:
					{
						// onStop nulls seekBar, so it is looked up again before it is reset.
						if (seekBar == null) {
							seekBar = ((SeekBar)findViewById(R.id.seekbar));
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updateControlButtons(false);

						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// A stopped player blanks the title, unless the title already reads as the
						// no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					default:
					{
						break;
					}
				}
				// Rows are redrawn after every state change, so per-row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar and the time text take the same position value. Without a seek
					// bar only the text is updated.
					int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// An empty or missing title shows the no-track text. While stopped, a real title
				// is replaced by a blank unless the current status is already the no-track text.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";  // do not allow track title being shown for stopped playback.
				}
				setTrackTitle(title);
			}
			else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				// A service error message takes the place of the title. A missing message leaves
				// the title unchanged.
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private boolean notEmpty(String s) {
		return (s != null && s.length() > 0);
	}

	/**
	 * Builds share text from a track's fields. A title with artist "A" and year "1999" but no
	 * album gives "Song (A, 1999)", and the uri is appended when showsUri is true. Without a title
	 * the uri alone is used. A null item gives "" before formatting. The result is always wrapped
	 * in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if (item != null) {
			boolean hasTitle = notEmpty(item.title);
			boolean hasArtist = notEmpty(item.artist);
			boolean hasAlbum = notEmpty(item.album);
			boolean hasYear = notEmpty(item.year);

			if (hasTitle) {
				text = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + item.artist;
						if (hasAlbum) {
							text = text + ", " + item.album;
						}
						if (hasYear) {
							text = text + ", " + item.year;
						}
					}
					else if (hasAlbum) {
						text = text + item.album;
						if (hasYear) {
							text = text + ", " + item.year;
						}
					}
					else if (hasYear) {
						text = text + item.year;
					}
					text = text + ")";
				}

				if (item.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else if (notEmpty(item.uri)) {
				text = item.uri;
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192220_activity_title);
	}

	/**
	 * True for any phone radio type other than NONE, and also when no telephony service exists.
	 * Ringtone saving depends on it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}
		int phoneType = tm.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Saving a track as a system sound needs the write-settings grant, which is a run-time
		// setting from API 23 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;  // for earlier API levels, this is not a run-time setting.
	}

	/**
	 * Stores the pending save, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes the save from the
	 * stored values. Cancel, back or any other button clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. A separate
	 * listener handles a dismissal by back or outside touch.
	 */
	private void showConfirmDialog(	String message,
										DialogInterface.OnClickListener listener,
										DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Second step of a sound save, the storage permission. If already granted, the save runs at
	 * once and the pending values are cleared. Otherwise the system request is made directly, or
	 * after a rationale dialog when the user declined before. The request code is one of the three
	 * save codes, so onRequestPermissionsResult knows which sound type to save.
	 */
	private void startSaveWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Explain to the user why the app needs this permission if they had rejected
			// this permission before.
			boolean showRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(
							this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(
									Radio192220.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case RINGTONE_REQUEST: {
					saveItemToSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case NOTIFICATION_REQUEST: {
					saveItemToSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case ALARM_REQUEST: {
					saveItemToSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case RINGTONE_REQUEST: {
				// An empty result array, which happens when the request is interrupted, counts as
				// a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted.
					saveItemToSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted.
					saveItemToSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted.
					saveItemToSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending save is cleared for every request code, including codes handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A single Toast is reused and its text replaced, so rapid toggles don't queue a chain of
	 * toasts. Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Localized name of a sound type for error toasts. Types other than ringtone, notification and
	 * alarm throw, and the callers only pass those three.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
	}

	/**
	 * -1 means take the text color of the toolbar theme, otherwise the given color is used. If the
	 * theme attribute doesn't resolve, -1 leaves the previous color. The accent variant is stored
	 * separately. Play, pause and stop icons are tinted with SRC_IN, and the title and time text
	 * are recolored.
	 */
	private void applyThemeColors(int newThemeColor) {
		if (newThemeColor == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else {
			themeColor = newThemeColor;
		}

		resolvedThemeColor = themeColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			resolvedThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), themeColor);
		}

		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}

		ImageView stopBtn = (ImageView) findViewById(R.id.stop);
		if (stopBtn != null) {
			stopBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			TextView timeCurrent = timeCurrentView;
			timeCurrent.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view can't be found, so the title is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			TextView trackTitleTextView = trackTitleView;
			trackTitleTextView.setText(title);
		}
	}

	/**
	 * Marks the position as current in the local list, then takes the item from the adapter to
	 * check that it exists. Nothing is sent without both an item and a service. The service gets
	 * this list and a play intent with the track index. trackTitleView is nulled so that
	 * updateNowPlayingUi, which only sets the title when that field is null, shows the new track.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem;
		if (adapter != null) {
			selectedItem = adapter.getItem(position);
		}
		else {
			selectedItem = null;
		}

		if (selectedItem != null) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;

				// The play intent also serves for a bind when the service isn't bound yet.
				// onServiceConnected then refreshes the UI.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, connection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Shuffle precedence: the local playlist, then the service, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaylistState() {
		// Stores the first fully visible row, or 0 when none is fully visible, in this activity's
		// own preferences, for updatePlaylistView to scroll back to. The playback state name and
		// current index go in alongside. commit writes synchronously before the activity pauses.
		if (layoutManager != null) {
			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemPosition == RecyclerView.NO_POSITION) {
				firstItemPosition = 0;  // start from beginning if none.
			}

			SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when a service exists and its playlist matches the one shown here. Most UI
		// updates and controls depend on it.
		boolean same =
				audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
		return same;
	}

	private boolean isCachedFilePresent(String uri) {
		// Asks the cache service where a uri would be stored and checks that a file is there. It
		// is false without a bound cache service or with an empty uri.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Sets the shuffle mode on both the local list and the service's list, which may be the same
	 * object. The mode is persisted under PLAYLIST_MODE in the shared audio preferences file, and
	 * a toast follows when a message is given. mode must not be null, because its name is stored.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode, String successMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist svcPlaylist;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		else {
			svcPlaylist = null;
		}

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}

		SharedPreferences settings = getSharedPreferences(
			"com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}

	/**
	 * Same pattern as setPlaybackOrder for the repeat mode. The service applies it through its own
	 * setter, and the mode is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String successMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}

	/**
	 * Hands a fresh playlist to the service while keeping the track it is on. With no service
	 * playlist, the new list is just set. A non-matching service list causes a return with the
	 * service untouched. Otherwise the playback state is copied, and when the lists are separate
	 * objects the current index is carried over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isSameObject(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}

					// Try to keep the service's current track selected in the new playlist.
					int oldPlayerIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only when it still points at the service's current
					// item. Otherwise the item is searched for in the new list, by item and then
					// by uri. Example: the service is on uri X at index 3, and X is at index 5 in
					// the new list, so 5 becomes current.
					if (oldPlayerIndex == -1 ||
						!AudioItem.sameTrack(
								oldPlaylist.getItem(oldPlayerIndex),
								audioService.getCurrentItem())) {
						AudioItem oldServiceItem = audioService.getCurrentItem();
						if (oldServiceItem != null) {
							oldPlayerIndex = newPlaylist.indexOf(oldServiceItem);
							if (oldPlayerIndex == -1) {
								oldPlayerIndex = newPlaylist.indexOfUri(oldServiceItem.uri);
							}
						}
						else {
							oldPlayerIndex = -1;
						}
					}

					// An unresolved index (-1) or an out-of-range one leaves the new list's own
					// current index as it was.
					if (newPlaylist.isValidIndex(oldPlayerIndex)) {
						newPlaylist.setCurrentIndex(oldPlayerIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Brings the cache records of every track in sync with the files on disk and the service's
	 * playback, off the UI thread. The activity field must be set before execute, since
	 * doInBackground dereferences it. The result says whether any record changed, and only then
	 * are the rows redrawn. onStop cancels it, and the loops check for cancellation at each item.
	 */
	final class CacheCleanupTask extends AsyncTask {

		Radio192220 activity;

		@Override
		protected Object doInBackground(Object[] args) {

			boolean changed;

			if (activity.playlist == null ||
					activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				changed = false;
			}
			else {
				// A record marked downloaded keeps that mark only when caching is enabled and the
				// file still exists. For example, with caching off every downloaded mark is
				// cleared.
				boolean cleanupEnabled = CacheSettings.isCacheEnabled();
				boolean requeueEnabled = CacheSettings.isAutoDownloadEnabled();

				changed = false;

				if (activity.audioService != null) {
					boolean sameList =
						activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, a placeholder stands in for the current
					// item. Every use of sameItem is combined with sameList, so the placeholder
					// never marks a row as current.
					AudioItem currentItem = sameList ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean sameItem = item.isSameAs(currentItem);

						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean keepFile = cleanupEnabled && activity.isCachedFilePresent(uri);
								if (!keepFile) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued tracks that are downloadable and not
							// streams are requested again. Tracks still marked playing or
							// streaming that aren't the service's current one are reset to
							// STOPPED, so stale indicators disappear.
							if (requeueEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.kind.isStream()) {
									activity.cacheService.requestDownload(item.uri, false, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								if (!sameList || !sameItem) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and unchanged otherwise.
						if (sameList && sameItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the downloaded marks can be checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean keepFile = cleanupEnabled && activity.isCachedFilePresent(uri);
								if (!keepFile) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled run never touches the views, because the activity may already be
			// stopping.
			if (isCancelled()) {
				return;
			}

			Boolean changed = (Boolean) result;

			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// The item id carries the track index. An id of -1 leaves the item to the superclass.
		int index = item.getItemId();

		if (index != -1) {
			handled = true;

			// The context menu item IDs are the track indexes.
			switch (item.getGroupId()) {
				case TRACK_INFO_CONTEXT_MENU_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.kind.isStream();
							// Only records the track and shows the progress dialog.
							// onPrepareDialog for that dialog starts the actual lookup.
							pendingTrack = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				}

				case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case SAVE_FOR_LATER_CONTEXT_MENU_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
							// Uses the bound cache service when there is one. Otherwise the cache
							// service is started with a DOWNLOAD intent. Both paths carry the same
							// choice, true as the third argument here and an AUTOPLAY extra of
							// true. Streams and non-downloadable items are ignored.
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.uri, false, true);
							}
							else {
								Intent download = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								download.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(download);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case SAVE_FOR_OFFLINE_CONTEXT_MENU_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
							// Offline save: the same two paths as above, with false for both the
							// third argument and the AUTOPLAY extra.
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.uri, false, false);
							}
							else {
								Intent download = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								download.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
					break;
				}

				case PLAY_FROM_CACHE_CONTEXT_MENU_GROUP: {
					// Both play actions go through playTrackAt. Which copy gets played, cached or
					// from the start, is up to the service.
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case PLAY_FROM_BEGINNING_CONTEXT_MENU_GROUP: {
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case PAUSE_CONTEXT_MENU_GROUP: {
					// Pause and stop act only when the service plays this list and the row is
					// playable. Rows of an idle list do nothing.
					if (audioService != null && playlist != null) {
						boolean sameAsService = playlist.matches(audioService.getPlaylist());
						if (sameAsService && playlist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case STOP_PLAYBACK_CONTEXT_MENU_GROUP: {
					if (audioService != null && playlist != null) {
						boolean sameAsService = playlist.matches(audioService.getPlaylist());
						if (sameAsService && playlist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case CLEAR_TRACK_PROGRESS_CONTEXT_MENU_GROUP: {
					if (audioService != null && playlist != null) {
						boolean sameAsService = playlist.matches(audioService.getPlaylist());
						boolean redraw = false;

						// On the list being played, the service's playback is reset as well as the
						// stored progress. On any other list only the stored progress is zeroed,
						// and only with a bound cache service. Rows are redrawn only when
						// something changed.
						if (sameAsService && playlist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							redraw = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								redraw = true;
							}
						}

						if (redraw) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case DELETE_CACHED_TRACK_CONTEXT_MENU_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Deletes through the bound cache service, or through a DELETE intent
							// when it isn't bound.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent delete = new Intent(
										"com.ralronex.narodnamuzika.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(delete);
							}
						}
					}
					break;
				}

				case RINGTONE_CONTEXT_MENU_GROUP: {
					if (ringtoneAllowed) {
						// Saving a sound takes two grants in turn: first the system write-settings
						// grant (API 23+), then the storage permission inside
						// startSaveWithPermission. The save itself follows.
						if (canWriteSettings()) {
							startSaveWithPermission(RINGTONE_REQUEST, index);
						} else {
							requestWriteSettingsPermission(RINGTONE_REQUEST, index);
						}
					}
					break;
				}

				case NOTIFICATION_CONTEXT_MENU_GROUP: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							startSaveWithPermission(NOTIFICATION_REQUEST, index);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
						}
					}
					break;
				}

				case ALARM_CONTEXT_MENU_GROUP: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							startSaveWithPermission(ALARM_REQUEST, index);
						} else {
							requestWriteSettingsPermission(ALARM_REQUEST, index);
						}
					}
					break;
				}

				case SHARE_CONTEXT_MENU_GROUP: {
					if (shareAllowed) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								// A missing item or playlist shows an error toast and nothing is
								// shared.
								String msgText = describeItem(selectedItem);

								// describeItem gave nothing, so the station name is used instead.
								if (msgText.length() == 0) {
									// Add the station name as fallback.
									String stationName = StationInfo.getName(this, themeIndex);
									msgText = getString(R.string.listening_to, stationName);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}

				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any info lookup, so its callbacks don't show dialogs on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, as an adapter reports for an unbound row, are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {

					// Play hands this list to the service and starts at its current index, or at
					// index 0 when there is no playlist. The button does nothing until the service
					// is bound.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (viewId == R.id.prev) {
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the local selection moves and the rows are redrawn, so the chosen
				// row changes without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
				// on and switches to SEQUENTIAL.
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
				// or mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case ALL_TRACKS: {
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					}

					case OFF: {
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Invalid positions produce an empty menu. The ringtone entry is also hidden when
		// hasTelephony is false.
		if (playlist != null && playlist.isValidIndex(position)) {
			// A null item still gets a menu with the generic title but no track-info entry,
			// because that action needs the item.
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(RINGTONE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its own icon, or removed when disabled.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept and remembered only for expandable playlists. If an animation
		// was asked for before the menu existed, progressVisible says so and it starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressVisible) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				savePlaylistState();
				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.share: {
				String msgText = "";

				// Share text prefers the service's now-playing text (unless it is the no-track
				// text), plus the uri when the item shows it. Without a track it describes the
				// list's current item, and the station name covers an empty result. Example: the
				// service plays "Song" with a hidden uri, giving listening_to("Song").
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						msgText = getString(R.string.listening_to, title);
					}
					AudioItem currItem = audioService.getCurrentItem();
					if (currItem != null && currItem.showsUri()) {
						if (msgText.length() > 0) {
							msgText = msgText + " ";
						}
						msgText = msgText + currItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currItem = playlist.getCurrentItem();
					msgText = describeItem(currItem);
				}

				if (msgText.length() == 0) {
					// Use the station name as fallback.
					String stationName = StationInfo.getName(this, themeIndex);
					msgText = getString(R.string.listening_to, stationName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				// Always shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			default: {
				break;
			}
		}

		// Items not marked handled here also go to the superclass.
		handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192220_activity_title);

		// The controls layout replaces the stub. NO_ID as the inflated id lets the inflated root
		// keep the id from its layout. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedControls = stub.inflate();
			if (inflatedControls == null) {
				stub.setVisibility(View.GONE);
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

		// Must be found: several handlers call recyclerView.getAdapter() without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = StationInfo.getIndex(this);
		}

		boolean trackInfoPending;

		// Restores what onSaveInstanceState wrote, and the keys must match there exactly. A
		// pending track or an open info dialog counts as track info being involved, which changes
		// how the playlist is reloaded below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		autoPlayPending = false;

		// With the manager idle, an expandable playlist is requested from the saved file and
		// arrives through the receiver. A fixed playlist is built at once from the resource
		// arrays, with no service round trip.
		if (!Radio192220_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Radio192220_track_types, R.array.Radio192220_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload the saved playlist if it is older than a day, or always while track info is involved.
				long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylistIfStale(maxAgeMillis);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio192220/radio_playlist_687175_236164_192220";
				builder = builder.withResources(
						this,
						R.array.Radio192220_track_files, R.array.Radio192220_track_titles,
						R.array.Radio192220_track_descriptions, R.array.Radio192220_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();

				playlist = builder.build();
				updatePlaylistView();
			}
		}
		else {
			// The manager is already busy, so no new request is made, and its broadcast will
			// deliver the playlist. A fresh start still works out the refresh flags, and a running
			// expand shows the animation.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Radio192220_track_types, R.array.Radio192220_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192220_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The info layout is inflated once per dialog and kept in trackInfoView for
				// onPrepareDialog to fill. OK or cancel clears showingTrackInfo, so the dialog
				// isn't restored after recreation.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder dialogBuilder =
						new android.support.v7.app.AlertDialog.Builder(this);
				dialog = dialogBuilder
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			}

			case TRACK_INFO_PROGRESS_DIALOG: {
				ProgressDialog progDlg = new ProgressDialog(this);
				dialog = progDlg;
				progDlg.setMessage(getString(R.string.getting_track_info));
				progDlg.setIndeterminate(true);

				// Cancelling the spinner aborts the lookup and removes the dialog, so the next
				// showDialog builds it anew and runs the lookup again. With no task in progress,
				// cancelling does nothing extra.
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				};

				progDlg.setOnCancelListener(listener);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG: {
				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when the text is non-empty, and hides all three
				// otherwise. A missing title shows the no-title text.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (notEmpty(trackInfoTitle)) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (notEmpty(trackInfoArtist)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							TextView view = artistTextView;
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (notEmpty(trackInfoAlbum)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							TextView view = albumTextView;
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (notEmpty(trackInfoYear)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							TextView view = yearTextView;
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (notEmpty(trackInfoShoutcast)) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							TextView view = shoutcastTextView;
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (notEmpty(trackInfoDescription)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							TextView view = descriptionTextView;
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after layout, once the
								// description's height is known.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case TRACK_INFO_PROGRESS_DIALOG: {
				final AudioItem currItem = pendingTrack;
				if (currItem != null) {
					// Streams are looked up with StreamInfoTask, unless the uri equals
					// lastBadHtml. In that case the dialog shows base info at once with an empty
					// result. The listener keeps its own copy of the track, because pendingTrack
					// changes before the callbacks run.
					if (currItem.kind.isStream()) {
						if (hasNewHtml(currItem.uri)) {
							pendingTrack = currItem;
							StreamInfoTask.ResultListener l = new StreamInfoTask.ResultListener() {

								final AudioItem track = currItem;

								@Override
								public void onError(String html, int errorCode) {
									// Only codes -3 and -1 keep the response in lastBadHtml.
									switch (errorCode) {
									case StreamInfoTask.ERROR_HTTP:
									case StreamInfoTask.ERROR_NO_STATUS:
										lastBadHtml = html;
										break;
									}
									// Removing the spinner and showing the toast are posted
									// through the handler, so that they run on the main thread.
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(TRACK_INFO_PROGRESS_DIALOG);
												Toast.makeText(Radio192220.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
								}

								@Override
								public void onResult(TrackResult result) {
									showTrackInfo(track, result);
								}
							};

							StreamInfoTask task = new StreamInfoTask(l);
							trackInfoTask = task;
							task.execute(new String[]{currItem.uri});
						}
						else {
							showTrackInfo(currItem, TrackResult.empty());
						}
					}
					else {
						pendingTrack = currItem;
						TrackInfoListener l = new TrackInfoListener() {

							final AudioItem track = currItem;

							@Override
							public void onTrackInfo(TrackInfo info) {
								// fillTrackInfo blanks artist, album and year, so the values from
								// the lookup must be set after it.
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								fillTrackInfo(track, TrackResult.empty());
								if (info != null) {
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
								}
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(TRACK_INFO_DIALOG);
							}
						};

						// Bundled assets are opened from the playlist's folder. With folder
						// "music" and uri "a.mp3" the path is "music/a.mp3", and a null or empty
						// folder leaves "a.mp3".
						if (currItem.isLocalAsset()) {
							AssetInfoTask task = new AssetInfoTask(l);
							trackInfoTask = task;

							try {
								String fileName = currItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = (folder != null && !"".equals(folder)) ?
										folder + "/" + fileName : fileName;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e) {
								// A missing asset still shows the dialog, with only the base info
								// from the item.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;

								if (handler != null) {
									handler.post(new Runnable() {
										final AudioItem track = currItem;

										@Override
										public void run() {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG);
											fillTrackInfo(track, TrackResult.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(l);
							trackInfoTask = task;
							task.execute(new String[]{currItem.uri});
						}
					}
				}
				else if (handler != null) {
					// No track is pending, as after a recreation once the lookup had ended. The
					// spinner is removed by a post, which runs after the current showDialog call
					// returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					});
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and current track so that updatePlaylistView can restore the
		// scroll later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing, because its view exists
		// only then.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from the background, an expanded but unsaved playlist is expanded again. A saved
		// one is reloaded only if it is more than a day old.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio192220_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding stops a second bind while the first hasn't connected yet. onStop clears
		// both flags after unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent =
				new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}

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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing until the service reference is set and plays this list.
		updateNowPlayingUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		Object retain = super.onRetainCustomNonConfigurationInstance();
		return retain;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist file is saved unless the manager is already saving or expanding, since its
		// own work would write the file anyway.
		if (playlistExpandable && !Radio192220_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		// Playback continues in the service. Only this screen's binding, receivers and timers end
		// here.
		if (serviceBound) {
			unbindService(connection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
        // -1 means no color was extracted, and the controls bar keeps its background. The vibrant
        // color is still passed on, where -1 means use the theme's text color.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            LinearLayout statusBar = (LinearLayout) findViewById(R.id.music_controls);
            if (statusBar != null) {
                statusBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

	/**
	 * The pause button shows only when active and the service plays this list. In every other case
	 * play shows and pause hides.
	 */
	private void updateControlButtons(boolean isActive) {
		if (isActive && isPlayingThisPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasNewHtml(String uri) {
		// False for a null uri and for one equal to the stored bad response. The stream lookup is
		// skipped in either case.
		boolean hasIt = (uri != null && !uri.equals(lastBadHtml));
		return hasIt;
	}

	private void showTrackInfo(
			final AudioItem track, final TrackResult result) {
		// Task state is cleared at once, while the dialog work is posted to the main thread.
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					fillTrackInfo(track, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					hasNewHtml(track.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem track, TrackResult result) {
		// A real result appends the song title after a blank line, so "Station" plus song "A - B"
		// gives "Station", an empty line, then "A - B". The stream block lists the online or
		// offline status, current and unique listeners, the peak, the maximum and the bitrate, one
		// per line. The empty result, found by reference, gives the plain title and no block.
		if (result != null && result != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + lineSeparator
						+ lineSeparator + result.getSongTitle();
			}
			else {
				trackInfoTitle = track.title;
			}

			String status =
					result.status != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);

			trackInfoShoutcast =
					status + lineSeparator +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year always start blank, and only the file-info listener fills them
		// afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	private void refreshPlaylist() {
		// Seeds the manager with an empty playlist that carries the path, shuffle mode and owner
		// class. The expand request passes the four resource array ids and the file name, and asks
		// for a save afterwards. The animation runs until the EXPANDED or ERROR broadcast arrives.
		Intent expandIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192220.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio192220_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio192220/radio_playlist_687175_236164_192220";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();

		Radio192220_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192220_track_files);
		expandIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192220_track_titles);
		expandIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192220_track_descriptions);
		expandIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192220_track_types);
		expandIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192220_playlist.json");
		expandIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	private void loadPlaylistIfStale(long maxAgeMillis) {
		// The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a
		// full expand.
		Intent loadIntent = new Intent(
			"com.ralronex.narodnamuzika.Radio192220.PlaylistManager.action.LOAD",
			null, this,
			Radio192220_PlaylistManager.class);
		loadIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
			"Radio192220_playlist.json");
		loadIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void updatePlaylistView() {
		if (recyclerView != null) {
			// The first call creates the adapter, and later calls only swap its playlist. The
			// saved scroll position is applied both times.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192220);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list position saved in onPause.
			SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending auto-play starts track 0 when the service is preparing, or when it is
			// paused on another list. Playback already under way is left alone. The flag is
			// cleared either way.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing()) {
					playTrackAt(0);
				}
				else if (audioService.isPaused()) {
					if (!sameList) {
						playTrackAt(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	private void startRefreshAnimation() {
		// Expands the refresh item's action view to show progress. When the menu isn't built yet,
		// progressVisible asks onCreateOptionsMenu to start it later.
		if (refreshMenuItem != null) {
			MenuItem refreshItem = refreshMenuItem;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressVisible = false;
		}
		else {
			progressVisible = true; // to display the progress bar when the Refresh menu action is ready.
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItem refreshItem = refreshMenuItem;
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressVisible = false;
	}

	private void updateNowPlayingUi() {
		// Acts only when the service plays this list. The title is refreshed only when
		// trackTitleView is null, which playTrackAt and onStop arrange. The progress updater is
		// removed before reposting, so only one copy runs.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					setTimeText("0:00");
				}

				boolean keepRunning = audioService.isPlaying();
				if (keepRunning && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updateControlButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistFile() {
		Intent saveIntent =
				new Intent("com.ralronex.narodnamuzika.Radio192220.PlaylistManager.action.SAVE",
						null, this, Radio192220_PlaylistManager.class);
		saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192220_playlist.json");
		// The manager saves whatever playlist it holds, so this list must be set before the SAVE
		// intent starts it.
		Radio192220_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * and for ringtones, hasTelephony is true. The first failure shows a toast and stops.
	 */
	private void saveItemToSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String infoText =
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(Radio192220.this, infoText, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = playlist.isValidIndex(trackIndex) ?
			playlist.getItem(trackIndex) : null;

		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		boolean isLiveStream = selectedItem.kind.isStream();
		if (isLiveStream) {
			String infoText =
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
			Toast.makeText(this, infoText, Toast.LENGTH_LONG).show();
			return;
		}

		boolean hasPhone = hasTelephony();
		if (!hasPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The save runs in SetRingtoneService, which gets the item, its folder and the sound type
		// as extras. Its outcome comes back through SetRingtoneReceiver.
		Intent setRingtone = new Intent(this, SetRingtoneService.class);
		setRingtone.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
		setRingtone.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtone.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(setRingtone);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = themeHelper.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		boolean enabled = true;
		return enabled;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes back from the write-settings screen. The result code is ignored and the
		// grant is checked again. With the grant, the stored save resumes only when both pending
		// values are set, and without it they are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Returns the class names of this screen's possible parents, from a resource array.
		String[] parentArr = getResources().getStringArray(R.array.activity_000_classes);
		return parentArr;
	}
}
