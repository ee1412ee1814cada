/*
 * Shows one radio station's playlist in a RecyclerView and drives a bound AudioService with play,
 * pause, stop, previous and next intents, following its state through broadcasts. The playlist is
 * either built at once from resource arrays, or loaded or expanded by Radio192040_PlaylistManager,
 * which announces the result by broadcast and hands the playlist over through a static getter. The
 * service binding and the three receivers last from onStart to onStop. Track details go through
 * two managed dialogs: a progress dialog whose preparation starts a lookup task, then an info
 * dialog filled from the trackInfo fields. Setting a track as a phone sound passes write-settings
 * and storage permission checks before SetRingtoneService starts.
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

import java.io.File;
import java.io.IOException;

/** Type of activity that plays tracks fetched as either embedded assets or
 * files from a remote server.
 *
 */
public class Radio192040 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Bundle keys under which onSaveInstanceState stores the track info dialog's state and
	 * onCreate reads it back, so an open dialog and its contents survive recreation.
	 */
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_BAD7_HTML = "LastBad7Html";

	/**
	 * Key for the item whose info was still being fetched. When onCreate finds it, the dialog
	 * counts as showing and the saved playlist is reloaded with a zero age limit.
	 */
	private static final String SAVED_STATE_TRACKINFO_ITEM = "GettingTrackInfo";

	/**
	 * Managed dialog ids for showDialog: DIALOG_PROGRESS is shown while a lookup runs and gives
	 * way to DIALOG_TRACK_INFO once the result is in.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Sound request kinds. Each one is also the storage permission request code, so
	 * onRequestPermissionsResult can tell which sound was asked for. REQUEST_WRITE_SETTINGS is the
	 * activity result code of the system settings screen and lies outside 1 to 3.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. The group picks the action and the item id carries the playlist
	 * position, so onContextItemSelected needs no other lookup to find the track.
	 */
	private static final int CTX_MENU_RINGTONE = 1;
	private static final int CTX_MENU_NOTIFICATION_SOUND = 2;
	private static final int CTX_MENU_ALARM_SOUND = 3;
	private static final int CTX_MENU_SHARE = 4;
	private static final int CTX_MENU_INFO = 6;
	private static final int CTX_MENU_DOWNLOAD = 11;
	private static final int CTX_MENU_DOWNLOAD_NO_PLAY = 12;
	private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CTX_MENU_PLAY = 14;
	private static final int CTX_MENU_PLAY_TRACK = 15;
	private static final int CTX_MENU_SET_PAUSED = 16;
	private static final int CTX_MENU_SET_STOPPED = 17;
	private static final int CTX_MENU_SET_READY = 18;
	private static final int CTX_MENU_DELETE_CACHED_FILE = 19;

	/**
	 * Stays -1 until onCreate fills it from StationInfo. It is used to name the station in share
	 * text when no track title is found.
	 */
	int stationId = -1;

	/**
	 * A sound request held across permission dialogs and the settings screen. A value of -1 in
	 * either field means none is pending, and every outcome resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerMode audioStreamType = PlayerMode.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Shared by every instance. isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Both start at the same fixed value. applyThemeColors replaces themeColor from the theme or
	 * the toolbar swatch and derives resolvedColor from it.
	 */
	private int themeColor = -536870913;
	private int resolvedColor = -536870913;
	private int toolbarColor;

	private Playlist playlist;

	/**
	 * Feature switches. Each one gates both the matching context menu entry and its handler in
	 * onContextItemSelected, so with ringtone, notification and alarm off, only track info and
	 * share are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean showShareAction = true;
	private static boolean sFirstRun = true;

	/**
	 * Set by onServiceConnected and cleared in onDestroy. Most methods check it for null because
	 * the binding may not be ready yet.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True while a bindService call is pending, so onStart does not bind twice. onStop clears it
	 * along with serviceBound.
	 */
	private boolean serviceStarting = false;

	/**
	 * Receives the AudioService binding and reconciles the service's playlist with the one this
	 * activity shows.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service whose get() can yield null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Broadcasts sent before the binding were missed, so the controls are brought up to
			// date at once.
			updatePlaybackUi();

			// When the service is already paused on this playlist, the time starts blinking to
			// show the pause, as the Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// A service with no playlist or an empty one gets this playlist. A service on a
			// matching playlist keeps its copy and this activity adopts it, so both share the
			// current index and state. A service on some other playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// The same player type 3 is used wherever this class sets one.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(audioPlaylist)) {
					// Take over the service's copy of the playlist
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// The adapter must draw from the adopted instance, or its rows would not
					// follow the service's index.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}

				// A refresh waiting on the service starts the first track now and is then cleared.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
		}

		// Only the bound flag drops; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private boolean retainingInstance;
	/**
	 * Whether the track resources can be expanded by the playlist manager. It decides between
	 * loading and building the playlist, keeps the refresh item, and makes onStop save and
	 * onRestart reload. It is saved in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track should play once the playlist and service are both ready.
	 * updateAdapter and onServiceConnected each act on it and clear it.
	 */
	private boolean refreshPending;

	/**
	 * Receives the cache service binding and opens the cache data file named after this activity.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.openFile("Radio192040" + "_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};
	/**
	 * Each is null whenever not registered. onStart registers a receiver only if it is null, and
	 * onStop unregisters it and nulls it, so none is registered twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation then. It is saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until its OK button or a cancel. It is saved
	 * so the dialog reopens after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. It is set from the context menu and cleared when the
	 * result arrives, when the lookup fails, or when it is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the stream whose last status lookup came back null or with status 0. hasNewBadHtml
	 * uses it to skip asking that server again. It is saved in the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Root view of the info dialog. It is set when onCreateDialog inflates it and is searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Texts shown by the info dialog, filled by applyTrackInfo for streams or by the file tag
	 * listener, and saved in the bundle. An empty or null value hides its row.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Views found lazily by id. onStop nulls seekBar and trackTitleView so they are looked up
	 * again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private CacheListener cacheListener;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved in the
	 * bundle and compared with the no-track text to decide when to clear the title.
	 */
	private String statusText;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The refresh item from the current options menu, or null when the menu is not built or has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Drives the blink of the time while paused. Each tick shows the time if timeVisible is set
	 * and hides it otherwise, then flips the flag. Starting from false, the ticks give hidden,
	 * shown, hidden, and so on.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Shows the service's position and reposts itself after 1000 ms while the service is playing,
	 * so the loop ends on its own once playback stops. A position of -1 is shown as 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
		public void run() {
			int position;

			// Without the service there is no position. The loop ends here, and updatePlaybackUi
			// starts it again later.
			if (audioService == null)
				return;

			// With a seek bar the loop runs on it, otherwise on the time view. onStop removes the
			// callback from both.
			if (seekBar != null) {
				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			}
			else {
				position = audioService.getPosition();
				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(positionUpdater, 1000);
			}
		}
	};

	private boolean timeVisible = false;

	/**
	 * Created with the activity on the main thread, so its posts run there. showTrackInfo and the
	 * lookup error paths post dialog work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Fills the info fields for a stream. With no result, or the empty result, only the title is
	 * set and the server block is emptied, which hides its row. Otherwise the song title is
	 * appended after a blank line: "Station" and "Song" give Station, two line separators, then
	 * Song. The server block lists online state, current and unique listeners, peak, maximum and
	 * bitrate, one per line.
	 */
	static void applyTrackInfo(Radio192040 activity, AudioItem item, TrackResult trackResult) {
		if (trackResult == null || trackResult == TrackResult.empty()) {
			activity.trackInfoTitle = item.title;
			activity.trackInfoShoutcast = "";
		}
		else {
			String newLine = System.getProperty("line.separator");

			int status = trackResult.status;
			// An empty song title leaves the plain item title.
			if (trackResult.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.title + newLine + newLine + trackResult.getSongTitle();
			}
			else {
				activity.trackInfoTitle = item.title;
			}

			// Any nonzero status counts as online.
			activity.trackInfoShoutcast = (status != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + newLine
					+ activity.getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + newLine + activity.getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newLine
					+ activity.getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newLine + activity.getString(R.string.metadata_bitrate, trackResult.bitrate);
		}

		// Do not display metadata for this artist/album/year
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * Repeat mode given to every playlist this activity builds or receives from the manager.
	 */
	private static Playlist.RepeatMode RepeatMode_OFF() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Takes the shuffle mode from the local playlist, else from the service, else SEQUENTIAL. The
	 * initial null means the fallback chain always runs.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing an age limit in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.action.LOAD", null, this, Radio192040_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192040" + "_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Returns false without a bound cache service or without a URL. Otherwise it asks the cache
	 * service where the URL is stored and checks that the file exists. CacheSyncTask calls it from
	 * its background work.
	 */
	private static boolean hasCachedFile(Radio192040 activity, String url) {
		if (!(activity.audioCacheService == null || url == null || url.length() == 0)) {
			String path = activity.audioCacheService.getPath(url);
			File file = new File(path);
			return file.exists();
		}

		return false;
	}

	/**
	 * Reports a phone unless the device declares PHONE_TYPE_NONE, and assumes a phone when no
	 * TelephonyManager is available. A false result hides the ringtone menu entry and makes
	 * setTrackAsSound refuse ringtones.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null)
			return true;

		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// True unless the URL is the one whose status lookup last failed
	private boolean hasNewBadHtml(String url) {
		// A null URL counts as the failed one, so onPrepareDialog shows the empty result without a
		// lookup.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state first, so a later cancel of the progress dialog finds no task. It
	 * then posts the dialog work to the UI thread: drop the progress dialog, fill the fields,
	 * reset the scroll, and show the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					applyTrackInfo(Radio192040.this, item, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The playlist itself does not travel in the intent. It is handed over through the manager's
	 * static setter before the service is started with just the file name. The PLAYLIST_SAVED
	 * answer is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.action.SAVE", null, this, Radio192040_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192040" + "_playlist.json");
		Radio192040_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Maps a RingtoneManager type to its label for messages. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	/**
	 * Binds the playlist to the list, creating the adapter the first time and swapping its
	 * playlist after that. It then scrolls to the row saved by savePlaybackState, or to row 0.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192040));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// A pending refresh plays track 0 only if the service is stopped, or is paused on some
			// other playlist, so playback on this playlist is not interrupted.
			if (refreshPending && playlist != null && audioService != null) {
				boolean serviceOwnsPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !serviceOwnsPlaylist))
					playTrackAt(0);

				refreshPending = false;
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return sParentResolver.isReachable(this, "material");
	}

	/**
	 * Plays a row. The playlist's index is set first so the service starts from it. The item comes
	 * from the adapter, and nothing plays if the item or the service is missing.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(position);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The service supplies its own play action. The intent names the track by its index
			// into the playlist just handed over.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Nulling the cached title view makes updatePlaybackUi look it up again and write the
			// new now-playing text.
			trackTitleView = null;

			// If the binding was lost, binding again leads to onServiceConnected, which refreshes
			// the controls.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * Records the request, then makes sure storage can be written. Without the permission it shows
	 * the rationale first when the system asks for one, then requests the permission with the
	 * sound kind as request code, so onRequestPermissionsResult finishes the job. With the
	 * permission, the track is set at once and the request is cleared.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int audioIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = audioIndex;

		if (ContextCompat.checkSelfPermission(Radio192040.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio192040.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType equals ringtoneType here, so the request
								// code is the sound kind.
								ActivityCompat.requestPermissions(Radio192040.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							// Cancel, like dismissing the dialog, drops the request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(Radio192040.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			// The REQUEST_* kinds map to RingtoneManager types: 1 to ringtone, 2 to notification,
			// 3 to alarm.
			switch (ringtoneType) {
				case REQUEST_RINGTONE:
					setTrackAsSound(audioIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION:
					setTrackAsSound(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM:
					setTrackAsSound(audioIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Ignores null or empty messages. The first call creates the shared toast.
	 */
	private void showToast(final String message) {
		if (!(message == null || message.length() == 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds share text. A titled item gives the title plus, in brackets, whichever of artist,
	 * album and year exist, comma separated. For example, "Song" with artist "A" and year "1999"
	 * gives "Song (A, 1999)", and with only album "B" gives "Song (B)". When the item shows its
	 * URI, the URI follows after a space. An untitled item uses the URI alone. The result is
	 * wrapped in the listening_to string.
	 */
	private String buildTrackTitle(AudioItem item) {
		String title = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				boolean artistExists = !(artist == null || artist.length() == 0);
				boolean albumExists = !(album == null || album.length() == 0);
				boolean yearExists = !(year == null || year.length() == 0);

				if (artistExists || albumExists || yearExists) {
					title += " (";
					if (artistExists) {
						// Name (by artist, album, year)
						title += artist;

						if (albumExists)
							title += ", " + album;

						if (yearExists)
							title += ", " + year;
					}
					else {
						// Name (album, year)
						if (albumExists) {
							title += album;
							if (yearExists)
								title += ", " + year;
						}
						else {
							// Name (year)
							if (yearExists)
								title += year;
						}
					}

					title += ")";
				}

				// Name (artist, album, year) Http://url
				if (item.showsUri()) {
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}
			}
			else {
				if (!(item.uri == null || item.uri.length() == 0))
					title = item.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Brings the time, title and buttons up to date from the service. It does nothing when the
	 * service plays another playlist, so that playlist's state never shows here.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (audioService.hasTrack()) {
			// The title is only written when the view is not yet cached, which playTrackAt forces
			// by nulling it.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int position = audioService.getPosition();
			if (position != -1)
				setCurrentTime(TimeFormatter.format(position));
			else
				setCurrentTime("0:00");

			// Removing the callback first keeps a single update loop running, however often this
			// is called.
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.removeCallbacks(positionUpdater);
				currentTimeView.postDelayed(positionUpdater, 1000); // update every 1 sec
			}
		}
		else
			setCurrentTime("0:00");

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Shows pause only while the service is playing this playlist, and play otherwise. For
	 * example, when the service plays another station's playlist, play stays visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist = !(!playing || !isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (playingThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setCurrentTime(String currentTimeString) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTimeString);
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's copy, which may be the
	 * same object. It stores the enum name under PLAYLIST_MODE in the shared AudioActivity
	 * preferences; commit writes it before returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();

		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = shuffleMode;

		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (!(toastMessage == null || toastMessage.length() == 0))
			showToast(toastMessage);
	}

	/**
	 * Follows the same pattern as setShuffleMode for the repeat mode, stored under REPEAT_MODE.
	 * The service is told through its setter.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (!(toastMessage == null || toastMessage.length() == 0))
			showToast(toastMessage);
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state still carries the
	 * title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Compares playlists with matches rather than identity, so a reloaded copy of the same
	 * playlist still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return !(audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Expands the refresh item's action view as a busy indicator. If the menu is not built yet,
	 * the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * From Android 6.0, writing system settings needs the user's grant; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * Stores the request and, on OK, opens the system screen for this package. onActivityResult
	 * resumes the request under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands localPlaylist to the service. When the service holds a different but matching playlist
	 * object, the current track is carried over: the service's index is kept if it still points at
	 * the playing item, else the item is looked up in the new list by item and then by URI. For
	 * example, if the service is on index 3 but that is no longer the playing item, and the item
	 * is found at 5 in the new list, the index becomes 5. The service's state is copied too.
	 */
	static void syncPlaybackPlaylist(Radio192040 activity, Playlist localPlaylist) {
		if (!(activity.audioService == null || localPlaylist == null)) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service's playlist does not match the new one, the method returns here
				// and the service keeps its own playlist.
				if (!servicePlaylist.isSameObject(activity.playlist)) {
					// Carry the current track index over to the updated playlist
					if (!servicePlaylist.matches(localPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();

						if (currentItem != null) {
							index = localPlaylist.indexOf(currentItem);
							if (index == -1)
								index = localPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					// An index not valid in the new list, -1 included, leaves its current index
					// unchanged.
					if (localPlaylist.isValidIndex(index))
						localPlaylist.setCurrentIndex(index);
				}

				localPlaylist.playbackState = activity.audioService.getState();
			}

			activity.audioService.setPlaylist(localPlaylist);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. The
	 * expander settings travel through the static setter and the resource ids through extras. The
	 * manager saves the result and answers with PLAYLIST_EXPANDED or ERROR; both stop the
	 * animation started here.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192040_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192040" + '/' + "radio_playlist_687175_236164_192040";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode_OFF();
		expander.className = getClass().getName();

		Playlist tempPlaylist = expander.build();
		Radio192040_PlaylistManager.setPlaylist(tempPlaylist);

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192040_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192040_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192040_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192040_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192040" + "_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playback state name
	 * and current index, in this activity's preferences. updateAdapter reads the row back.
	 */
	private void savePlaybackState() {
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putInt("listIndex", index);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * -------------------------------- ContextMenu stuff --------------------------------
	 */

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Offers actions for one row; each entry uses its action as group id and the position as
		// item id. An invalid position gets no entries at all, and a missing item gets only the
		// generic header. The ringtone entry also needs a phone.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CTX_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneAllowed && hasPhoneService())
			menu.add(CTX_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			menu.add(CTX_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(CTX_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(CTX_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Handles the control buttons. Play hands the playlist to the service and starts at its
	 * current index, or at 0 without a playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go through the service only while it plays this playlist.
			// Otherwise they just move the local cursor and redraw the list, so the marked row
			// moves.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or repeat mode
			// counts as OFF.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Dispatches a context menu choice by group id, with the item id as the playlist position. An
	 * item id of -1 goes to the superclass. Every handled group returns true, even when nothing
	 * could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean consume = false;
		int position = menuItem.getItemId();

		if (position == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId()) {
			case CTX_MENU_PLAY:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				consume = true;
				break;

			case CTX_MENU_PLAY_TRACK:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				consume = true;
				break;

			// Pause, stop and reset act only when the service plays this playlist and the row is
			// playable.
			case CTX_MENU_SET_PAUSED:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				consume = true;
				break;

			case CTX_MENU_SET_STOPPED:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				consume = true;
				break;

			// Resets playback when the service owns this playlist. Either way, it zeroes the row's
			// cached download progress if the cache service is bound. The list redraws only when
			// something changed.
			case CTX_MENU_SET_READY:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}

						updated = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);

							updated = true;
						}
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				consume = true;
				break;

			// Deleting and downloading call the cache service directly when it is bound, and
			// otherwise send it the same request as an intent.
			case CTX_MENU_DELETE_CACHED_FILE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(item.uri);
						else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				consume = true;
				break;

			case CTX_MENU_DOWNLOAD: // Start downloading and autoplay when ready
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					// Only downloadable items that are not live streams are fetched. The
					// download-only case below passes false for auto play instead of true.
					if (item != null && item.isDownloadable() && !item.kind.isStream()) {
						if (audioCacheService != null)
							audioCacheService.requestDownload(item.uri, false, true);
						else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				consume = true;
				break;

			case CTX_MENU_DOWNLOAD_NO_PLAY: // Download only
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null && item.isDownloadable() && !item.kind.isStream()) {
						if (audioCacheService != null)
							audioCacheService.requestDownload(item.uri, false, false);
						else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				consume = true;
				break;

			case CTX_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null)
						audioCacheService.cancelDownload(item.uri);
				}
				consume = true;
				break;

			// Each sound choice first needs the right to write system settings, then storage.
			// Without the first, the settings screen is offered and the request resumes from
			// onActivityResult.
			case CTX_MENU_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_RINGTONE, position);
					else
						requestWriteSettingsPermission(REQUEST_RINGTONE, position);
				}
				consume = true;
				break;

			case CTX_MENU_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
				}
				consume = true;
				break;

			case CTX_MENU_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_ALARM, position);
					else
						requestWriteSettingsPermission(REQUEST_ALARM, position);
				}
				consume = true;
				break;

			// Shares the row's built title as plain text, falling back to the station name.
			case CTX_MENU_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String title = buildTrackTitle(item);
							if (title.length() == 0)
								title = getString(R.string.listening_to, StationInfo.getName(this, stationId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}

				consume = true;
				break;

			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// lookup.
			case CTX_MENU_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						item.kind.isStream();
						pendingTrackInfoItem = item;
						showDialog(DIALOG_PROGRESS);
					}
				}
				consume = true;
				break;

			default:
				consume = super.onContextItemSelected(menuItem);
				break;
		}

		return consume;
	}

	/**
	 * Follows AudioService broadcasts; every one is ignored unless the service plays this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; valueOf throws on a null or
				// unknown string.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

				// Preparing and Playing show the pause button and a steady time, Paused blinks the
				// time, and Stopped zeroes the position and clears the title.
				switch (playbackState) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;

					case Stopped:
						// onStop nulls the seek bar, so it is looked up again here.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// The no-track text is left in place; any other title is cleared.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}

				// Rows show playback state, so the list redraws after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no-track string. While stopped, any other text is
				// blanked unless the title already shows no-track.
				String trackName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

				if (trackName == null || trackName.length() == 0)
					trackName = getString(R.string.no_track);
				else if (audioService != null) {
					// If the audio is stopped, clear the title unless it already
					// shows the "no track" text.
					if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackName = "";
					}
				}

				setTrackTitle(trackName);
			}
			else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}

	}

	/**
	 * Follows the playlist manager's broadcasts and installs each playlist it delivers.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service owns it when the service is
				// present and holds either no playlist or one matching the current one.
				boolean serviceOwnsPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					serviceOwnsPlaylist = false;

				// The new playlist keeps the current shuffle mode but gets repeat OFF.
				Playlist.RepeatMode previousMode = RepeatMode_OFF();
				Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();

				Playlist tempPlaylist = Radio192040_PlaylistManager.getPlaylist();

				// A null playlist from the manager leaves everything as it is.
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = previousMode;
					playlist.shuffleMode = previousShuffleMode;

					// Sync runs first, so the service's current track is carried into the new list
					// before the adapter and the saved file see it.
					syncPlaybackPlaylist(Radio192040.this, playlist);
					updateAdapter();
					savePlaylist();

					// A service that owned the old playlist is pointed at the new one.
					if (serviceOwnsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist could not be loaded: expand from embedded files
				refreshPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as PLAYLIST_LOADED without the save, which the manager does itself after
				// expanding. The animation stops even if no playlist came back.
				boolean serviceOwnsPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					serviceOwnsPlaylist = false;

				Playlist.RepeatMode previousMode = RepeatMode_OFF();
				Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();

				Playlist tempPlaylist = Radio192040_PlaylistManager.getPlaylist();

				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = previousMode;
					playlist.shuffleMode = previousShuffleMode;

					syncPlaybackPlaylist(Radio192040.this, playlist);
					updateAdapter();

					if (serviceOwnsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if ("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// Only ERROR_EXPANDING is acted on, by stopping the animation. valueOf throws
					// on a status that names no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}

	}

	/**
	 * Reconciles the cache records with the playlist in the background. A downloaded record is
	 * marked not downloaded when caching is off or its file is gone. Queued records are sent for
	 * download when auto download is on. PLAYING or STREAMING records that are not the service's
	 * current item become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED from the
	 * service. It returns true if anything changed. doInBackground dereferences activity, so
	 * activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio192040 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;

			if (!(activity.playlist == null || activity.audioCacheService == null)) {
				boolean autoCleanup = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean serviceOwnsPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is compared instead
					// of the service's track when computing same.
					AudioItem currentItem = serviceOwnsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					// Cancellation is checked before each item, so the cancel in onStop ends the
					// walk at the next row.
					for (int i = 0; i < size; i++) {
						// Stop if the task was cancelled
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							boolean same;

							same = item.isSameAs(currentItem);

							// The cache item exists; check if the cached file still exists
							if (activity.audioCacheService.hasItem(url)) {
								// Cached file no longer exists
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// With caching off the flag is cleared whether or not the file
								// exists; with it on, only a missing file clears it.
								if (cacheItem.downloaded) {
									if (!autoCleanup || !hasCachedFile(activity, url)) {
										activity.audioCacheService.setDownloaded(url, false);
										result = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream())
										activity.audioCacheService.requestDownload(item.uri, false, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A record still marked as playing or streaming is stopped
									// unless it is the service's current item on this playlist.
									if (!serviceOwnsPlaylist || !same) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// Set current playing item status
							if (serviceOwnsPlaylist && same) {
								// The service's current item gets its live status; a stopped
								// service leaves the record as set above.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without the service, only the downloaded flags are checked.
					int size = activity.playlist.size();

					for (int i = 0; i < size; i++) {
						// Stop if the task was cancelled
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							// The cache item exists; check if the cached file still exists
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!autoCleanup || !hasCachedFile(activity, url)) {
										activity.audioCacheService.setDownloaded(url, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected void onCancelled() {
			// Do nothing
		}

		@Override
		protected void onPostExecute(Object result) {
			// The task is cancelled in onStop, and a cancelled task redraws nothing.
			boolean updated = ((Boolean) result).booleanValue();

			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the row is invalid, the item is a
	 * live stream, or a ringtone is asked for without a phone. Otherwise it passes the item,
	 * folder and type to SetRingtoneService.
	 */
	private void setTrackAsSound(int clickIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(clickIndex))
				item = playlist.getItem(clickIndex);

			if (item != null) {
				if (item.kind.isStream())
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				else {
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * -------------------------- Android Lifecycle ---------------------------
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved state, then obtains the playlist. When the
		// manager is already busy, its broadcast will deliver it. An expandable playlist is loaded
		// from the saved file, and any other is built at once from the resource arrays.
		boolean showTrackInfo = false;

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192040_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationInfo.getIndex(this);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_STATE_BAD7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_TRACKINFO_ITEM);
			// A lookup that was still running counts as an open dialog.
			showTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// While the manager is still loading or expanding, no new request is made.
		boolean refreshInProgress = Radio192040_PlaylistManager.isLoadingOrExpanding(this);
		if (!refreshInProgress) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192040_track_types, R.array.Radio192040_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 h in ms is 86,400,000; a dialog to restore sets 0 instead.
				long maxAgeMs = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || showTrackInfo)
					maxAgeMs = 0L;

				loadPlaylist(maxAgeMs);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192040" + '/' + "radio_playlist_687175_236164_192040";

				Playlist.PlaylistExpander playlistExpander =
						expander.
								withResources(this, R.array.Radio192040_track_files, R.array.Radio192040_track_titles, R.array.Radio192040_track_descriptions, R.array.Radio192040_track_types);

				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = RepeatMode_OFF();
				playlistExpander.className = getClass().getName();

				playlist = playlistExpander.build();
				updateAdapter();
			}
		}
		else {
			// A fresh start during a running refresh still needs the flags, which would otherwise
			// come from the bundle.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192040_track_types, R.array.Radio192040_track_files);

			if (Radio192040_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
			lastRotation = disp.getRotation();

		// -1 asks applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Back from the settings screen: if the grant came through, the held request continues to the
	 * storage check; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
				else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192040_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Creates the two managed dialogs. Cancelling the progress dialog cancels the lookup and
	 * removes the dialog, so the next showDialog builds and prepares it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

				dialog = dialogBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each row's heading, divider and text are
	 * shown only when its value is non-empty, and an empty title shows track_has_no_title. For the
	 * progress dialog, it starts the lookup for pendingTrackInfoItem, which after recreation is
	 * the item restored from the bundle.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (!(trackInfoTitle == null || trackInfoTitle.length() == 0))
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (!(trackInfoArtist == null || trackInfoArtist.length() == 0)) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (!(trackInfoAlbum == null || trackInfoAlbum.length() == 0)) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (!(trackInfoYear == null || trackInfoYear.length() == 0)) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (!(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (!(trackInfoDescription == null || trackInfoDescription.length() == 0)) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll is applied through post, so it runs after the dialog
						// has laid out its text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Streams ask the server for status unless this URI's last lookup failed; in that
				// case the empty result is shown straight away.
				if (item.kind.isStream()) {
					// Getting remote track info from shoutcast server
					if (hasNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;

						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							public void onResult(TrackResult trackResult) {
								// Remember the URL whose lookup failed so it is not repeated
								if (trackResult == null || trackResult.status == 0)
									lastBadHtml = item.uri;
								else
									lastBadHtml = null;

								showTrackInfo(item, trackResult);
							}

							// The empty result follows through onResult.
							public void onError(String html, int errorCode) {
								removeDialog(DIALOG_PROGRESS);
								Toast.makeText(Radio192040.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;

						streamInfoTask.execute(item.uri);
					}
					else {
						// Show track info dialog instantly without reloading the playlist
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else {
					// Read the track info from the asset or remote file
					pendingTrackInfoItem = item;

					// For files, the tag listener fills the fields, with missing tags as empty,
					// and shows the dialog.
					TrackInfoListener listener = new TrackInfoListener() {

						// The file's tags, or none (null), with the item's title and description.
						public void onTrackInfo(TrackInfo trackInfo) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
							trackInfoTitle = item.title;
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Assets open through the asset manager, prefixed with the playlist folder
					// when one is set, so folder F and URI a.mp3 give F/a.mp3. Other URIs are read
					// by RemoteInfoTask.
					if (item.isLocalAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String assetName = item.uri;

							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !folder.equals("")) {
								assetName = folder + "/" + assetName;
							}

							AssetFileDescriptor assetFd = getAssets().openFd(assetName);
							assetTask.execute(assetFd);
						}
						catch (IOException ioex) {
							// The asset could not be opened: the lookup is abandoned, and the
							// progress dialog is removed on a later turn of the UI thread, with
							// the URI shown as the toast.
							ioex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										Radio192040.this.removeDialog(DIALOG_PROGRESS);
										Radio192040.this.showToast(item.uri);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else {
				// There is no pending audio item
				if (handler != null) {
					// Posted rather than done inline, so the removal runs after this prepare call
					// returns.
					handler.post(new Runnable() {
						public void run() {
							Radio192040.this.removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * Pins share when showShareAction is set, and removes it otherwise. The refresh item is kept
	 * only when needRefreshAction is set, and a remembered animation request starts now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A lookup still running is cancelled, and the pending item and service reference are dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * The share text prefers the service's now-playing text, skipping the no-track string, plus
	 * the URI when the item shows it. Failing that, it uses the title of the playlist's current
	 * item, and then the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String title = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (!(trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track))))
						title = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (title.length() > 0)
							title += " ";

						title += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					title = buildTrackTitle(playlist.getCurrentItem());

				if (title.length() == 0)
					title = getString(R.string.listening_to, StationInfo.getName(this, stationId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(intent);

				consume = true;
			}
			break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				consume = true;
				break;

			case R.id.refresh: {
				// The scroll position is stored first, so updateAdapter can return to it when the
				// expanded playlist arrives.
				savePlaybackState();
				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				consume = true;
			}
			break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consume = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consume = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consume = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consume = true;
				break;

			default:
				break;
		}

		return consume ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound kind from setRingtoneWithPermission, and a grant sets the held
	 * track. The held request is cleared whatever the outcome, including codes handled by the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
	 * For expandable playlists, refreshes on return: an EXPANDED status re-expands from resources,
	 * and a SAVED status reloads the file with the 24 hour limit. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio192040_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMs);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog fields, flags and title. The scroll offset is read from the live dialog
	 * only while it shows; otherwise it is not written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only written while a lookup is running, so its presence is the signal onCreate reads.
		if (pendingTrackInfoItem != null)
			outState.putParcelable(SAVED_STATE_TRACKINFO_ITEM, pendingTrackInfoItem);

		outState.putString(SAVED_STATE_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with the START action unless it is already bound or binding, registers the
	 * three receivers, and refreshes the controls. Until onServiceConnected runs, the refresh
	 * finds no service and does nothing.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		audioStreamType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is saving or expanding, then releases everything
	 * onStart acquired and stops the time loops.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean refreshing = Radio192040_PlaylistManager.isSavingOrExpanding(this);
			if (!refreshing)
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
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
		if (blinkTimer != null)
			blinkTimer.stop();
		if (seekBar != null)
			seekBar.removeCallbacks(positionUpdater);
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(positionUpdater);

		// Cached views are dropped so they are looked up again next time.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A toolbar color of -1 leaves the controls' background unchanged. The title color is passed
	 * on, where -1 again means take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(titleColor);
	}

	/**
	 * Sets themeColor from the argument, or from the toolbar theme's text color when the argument
	 * is -1. It derives resolvedColor as the theme's accent, then tints the buttons, title and
	 * time with themeColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int attrTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attrTheme != 0)
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrTheme));
		}
		else
			this.themeColor = color;

		resolvedColor = this.themeColor;
		int attrTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrTheme != 0)
			resolvedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrTheme), this.themeColor);

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView track = (TextView) findViewById(R.id.track_title);
		if (track != null)
			track.setTextColor(themeColor);

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(themeColor);

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

}
