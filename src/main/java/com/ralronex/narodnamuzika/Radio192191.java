/*
 * Runs a radio playlist screen. It gets a Playlist from Radio192191_PlaylistManager or builds one
 * from resource arrays, shows it in a RecyclerView, and controls AudioService by sending it start
 * intents with its play, pause, stop, previous and next actions. onStart binds the service and
 * registers receivers for service, ringtone and playlist-manager broadcasts, and onStop undoes
 * each of these. When the service's playlist matches the local one, the code adopts the service's
 * instance. isPlaybackActive then decides whether broadcasts and controls affect this UI. Track
 * details come from background tasks that feed a progress dialog and then a details dialog, whose
 * values survive recreation through the saved instance state.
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
 * Activity that shows the radio playlist, drives AudioService through start intents, and keeps a
 * bound AudioService and AudioCacheService while it is started. The playlist is shared with the
 * service whenever Playlist.matches holds, so changes made here can reach playback.
 */
public class Radio192191 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * onCreateDialog and onPrepareDialog switch on these ids, and any other id falls through to
	 * the superclass, so both values must stay distinct from each other.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance. isParentReachable passes it this activity and the string
	 * "material".
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set up in onCreate. layoutManager also supplies the top visible row that savePlaybackPrefs
	 * stores and refreshPlaylistView scrolls back to.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True while the details dialog should be on screen. It is saved across recreation and gates
	 * onPrepareDialog filling the dialog. It also makes onCreate load the playlist with a max age
	 * of 0.
	 */
	boolean showingTrackInfo;

	private boolean retainingInstance;
	private Playlist playlist;
	/**
	 * Station index, filled once in onCreate while it is still -1. The share actions pass it to
	 * StationInfo.getName when the formatted text is empty.
	 */
	int fallbackText = -1;
	private boolean needRefreshAction; // true if we have a refresh action in the options menu
	private MenuItem refreshItem;

	// Set when the refresh progress should be shown but the Refresh menu item
	// is not available yet.
	private boolean refreshProgressPending;

	/**
	 * The ringtone type code (1 ringtone, 2 notification, 3 alarm) and the list position waiting
	 * for a permission outcome; -1 in both means nothing is pending. The type code doubles as the
	 * permission request code, which is how onRequestPermissionsResult knows which sound to set.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing. It is saved and
	 * restored across recreation and compared with no_track to decide whether a stop or a text
	 * change blanks the title.
	 */
	private String statusText;
	/**
	 * These views are looked up lazily on first use. onStop nulls trackTitleView and seekBar so
	 * they are found again later. Clearing trackTitleView also signals updatePlaybackUi to refetch
	 * the title from the service.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;
	private int toolbarColor;
	/**
	 * themeColor is applied to the control icons and texts; applyToolbarColors overwrites both
	 * fields before anything reads them.
	 */
	private int themeColor = -536870913;
	private int themeColorResolved = -536870913;
	/**
	 * serviceBound is set by playerConnection once connected. serviceStarting marks a bind that
	 * was requested but not yet connected, so onStart does not bind twice. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Read by onServiceConnected and refreshPlaylistView, which start track 0 and then clear it.
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the track resources describe a playlist the manager must expand. It picks loading
	 * through the manager over building locally in onCreate, and it gates saving in onStop and
	 * reloading in onRestart. It is saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Enable flags for the context menu actions. Each flag both decides whether the item is added
	 * and is checked again when the item is chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on every blinker tick. The time view is shown when the flag was true and hidden when
	 * it was false, so the view alternates each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread whichever thread posts them.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;

	private AudioService audioService;
	/**
	 * Each receiver is non-null only while it is registered, between onStart and onStop, and the
	 * null checks in onStart keep registration to one per receiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set by cacheConnection. While it is null, the cache actions in onContextItemSelected fall
	 * back to start intents for AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask metadataTask;
	private CacheListener cacheInfo;

	// Values shown in the track info dialog, kept so that the dialog can be
	// restored when the activity is recreated.
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it and
	 * onPrepareDialog replays it; it is reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The item whose track info is being fetched.
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when its result arrives.
	 */
	TrackInfoTask trackInfoTask;

	// The last stream URI whose metadata could not be parsed.
	volatile String lastBadHtml;

	/**
	 * Takes the AudioService instance from the binder's reference and reconciles playlists. If the
	 * service's playlist matches ours, the code adopts it. If the service has none, it gets ours.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The code below checks audioService for null before using it, so a reference that
			// yields nothing only skips the playlist work.
			Radio192191.this.audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Update the user interface
			Radio192191.this.updatePlaybackUi();
			// Paused playback of our playlist is shown as a blinking time display, the same cue
			// the Paused broadcast gives.
			if (Radio192191.this.audioService != null &&
					Radio192191.this.isPlaybackActive() &&
					Radio192191.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio192191.this.startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service playlist that matches ours wins, and the adapter is
				// repointed to the service's instance so row states follow playback. A
				// non-matching one is left alone, so playback of another list is not replaced.
				if (serviceList != null && serviceList.size() != 0) {
					// The service already has a playlist; if it is the same one,
					// use the service's instance.
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						// The player type here is the same literal value this class sets on the
						// service and puts in every PLAYER_TYPE extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// The service has no playlist yet, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play starts only after the service has our playlist, so track 0
				// refers to this list.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared. audioService keeps its last reference until onDestroy nulls
		// it.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Uses the same binder pattern for the cache service. On connect it opens the cache data file
	 * named for this screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Radio192191.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.openFile("Radio192191_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheInfo = null;
		}
	};

	/**
	 * startBlinking and stopBlinking drive this timer, and stopBlinking also leaves the time view
	 * visible so a stop never strands it hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		}
	);

	/**
	 * Polls the service position once a second while it plays. It reschedules itself on the seek
	 * bar, or on the time view when no seek bar was found, and stops rescheduling once isPlaying
	 * is false. A position of -1 means none and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio192191.this.progressUpdater, 1000L);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(Radio192191.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" with only the non-empty parts, then appends the uri
	 * when the item shows it; an item without a title uses the uri alone. For example, title
	 * "Song", empty artist, album "A" and year "1999" give "Song (A, 1999)". A null item, or one
	 * with neither title nor uri, formats an empty string into listening_to.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String text;
		if (audioItem != null) {
			text = audioItem.title;
			if (text != null && text.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// The uri is appended only in the titled branch, because an untitled item already
				// shows its uri as the text.
				if (audioItem.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then sets the sound at once if external storage write permission is
	 * held. Otherwise it asks for the permission, first through a rationale dialog when the system
	 * says one should be shown. Because the ringtone type is the request code,
	 * onRequestPermissionsResult completes the work for codes 1 to 3.
	 */
	private void ensureStorageAndSetSound(int ringtoneType, int trackIndex) {
		this.pendingPermissionRequest = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							// Only the positive button goes on to request the permission. The
							// negative button, any other button and a cancel all clear the pending
							// request.
							switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Radio192191.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest
								);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else {
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneType
				);
			}
		}
		else {
			// Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
			// Any other code sets nothing, but the pending state is still cleared below.
			switch (ringtoneType) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, with the max age in
	 * milliseconds as an extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to playlistReceiver.
	 */
	private void loadPlaylist(long expirationMillis) {
		Intent intent = new Intent(
			"com.ralronex.narodnamuzika.Radio192191.PlaylistManager.action.LOAD",
			null,
			this,
			Radio192191_PlaylistManager.class
		);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192191_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	/**
	 * The task fields are cleared first, so a later cancel of the progress dialog or onDestroy
	 * does not touch a finished task. Dialog work is posted to uiHandler so it runs on the main
	 * thread whatever thread calls this.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
		trackInfoTask = null;
		pendingTrackItem = null;
		// Show the dialog on the main thread.
		if (uiHandler != null) {
			// The progress dialog is removed before the details are set and shown, so only one of
			// the two dialogs is ever visible.
			uiHandler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						setTrackInfo(audioItem, trackResult);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						hasNewHtml(audioItem.uri);
					}
				}
			);
		}
	}

	/**
	 * Applies the shuffle mode to both the local playlist and the service's playlist, which can be
	 * different objects, then stores it under PLAYLIST_MODE in the AudioActivity preferences.
	 * commit writes synchronously, and a null or empty message shows no toast.
	 */
	private void setPlaylistMode(
		Playlist.ShuffleMode shuffleMode,
		String toastMsg
	) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist tmpList;
		if (audioService != null) {
			tmpList = audioService.getPlaylist();
		}
		else {
			tmpList = null;
		}
		if (tmpList != null) {
			tmpList.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs =
			getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to the local playlist directly, and
	 * it is stored as REPEAT_MODE in the same preferences file. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode repeatMode,
		String toastMsg
	) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs =
			getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	// Fills the track info dialog values from the stream metadata.
	private void setTrackInfo(AudioItem audioItem, TrackResult trackResult) {
		// The result is compared with != , so it counts as empty only when it is the exact object
		// that TrackResult.empty() returns.
		if (trackResult != null && trackResult != TrackResult.empty()) {
			String EOL = System.getProperty("line.separator");
			// When the stream reports a song title, the dialog title becomes the item title, a
			// blank line, then the song title.
			if (trackResult.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + EOL + EOL + trackResult.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			// A status of 0 reads as offline and any other value as online. Current and unique
			// listeners, peak, maximum and bitrate follow, each on its own line.
			trackInfoShoutcast = new StringBuilder()
				.append(trackResult.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(EOL)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners))).append(EOL)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(trackResult.peakListeners))).append(EOL)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(trackResult.maxListeners))).append(EOL)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate)))
				.toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// This path never fills artist, album or year, so they are blanked and onPrepareDialog
		// hides those rows. The description always comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE value it receives. Dismissing the dialog reaches only the cancel listener.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	) {
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is made visible. Pause shows only when the caller reports
	 * playing and the service is playing our playlist, so playback of another list still shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Show the pause button while playing, otherwise the play button.
		boolean activelyPlaying = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activelyPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (activelyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when there is no cache service or no uri. Otherwise it returns true only if a
	 * file exists at the path the cache service gives for the uri.
	 */
	private boolean cacheFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. When it is false, onPrepareDialog
	 * shows empty info instead of starting a stream fetch.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * After the user confirms, this opens the system write-settings screen for this package with
	 * request code 50. onActivityResult then resumes with the remembered type and position if the
	 * permission was granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		this.pendingPermissionRequest = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	// Makes the service use the newly loaded playlist, keeping its current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds some object other than our current playlist, the new list is
		// installed only when it matches the service's list. Its current index comes from the
		// service's index, or, when that index no longer points at the service's current item,
		// from a search of the new list by item and then by uri. The service's playback state is
		// copied over before the list is handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isSameObject(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast so that quick successive messages replace its text instead of queuing. Null
	 * or empty text shows nothing.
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

	/**
	 * -1 means there is no swatch color, so themeColor comes from the toolbar theme's text color,
	 * and it stays as it was when that attribute resolves to 0. themeColorResolved starts as
	 * themeColor and becomes the theme's accent for it when a toolbar theme exists. Only
	 * themeColor is applied to the play, pause and stop icons, the title and the time view.
	 */
	private void applyToolbarColors(int newColor) {
		if (newColor == -1) {
			// No swatch color, take the color from the toolbar theme
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			themeColor = newColor;
		}

		themeColorResolved = themeColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			themeColorResolved = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(themeColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The checks run in order, and each failure ends with a toast: external storage is mounted, a
	 * playlist exists, the index is valid, the item is not a stream, and for the ringtone type the
	 * device has a phone radio. Only then is SetRingtoneService started with the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int i, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String message =
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = null;
		if (playlist.isValidIndex(i)) {
			selectedItem = playlist.getItem(i);
		}
		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (selectedItem.kind.isStream()) {
			String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		// A device without a phone radio cannot take a ringtone, but notification and alarm sounds
		// still pass this check.
		if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the local current index. Then, if the adapter has an item at that position and the
	 * service is known, it hands the playlist to the service and sends the play action with the
	 * index. When not yet bound, binding with the same intent leads to onServiceConnected, which
	 * updates the UI; otherwise the UI is updated at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing text
			// from the service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text can still be saved
	 * and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Accepts only the three RingtoneManager type constants. Any other value throws
	 * IllegalArgumentException, so callers must pass the mapped type, not the 1-to-3 code.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String title;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			title = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			title = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			title = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return title;
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Describes the playlist by path, with the current shuffle mode and repeat off, places it in
	 * the manager's static current-playlist slot, and asks the manager to expand it from the track
	 * resource arrays and save the result. Completion arrives as PLAYLIST_EXPANDED or as an ERROR
	 * with status ERROR_EXPANDING, and both hide the progress shown here.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(
			"com.ralronex.narodnamuzika.Radio192191.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio192191_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.path = "Radio192191/radio_playlist_687175_236164_192191";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		// The manager reads the playlist from this static slot rather than from the intent, so the
		// slot must be set before startService.
		Radio192191_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio192191_track_files
		);
		intent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio192191_track_titles
		);
		intent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio192191_track_descriptions
		);
		intent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio192191_track_types
		);
		intent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
			"Radio192191_playlist.json"
		);
		intent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		// Display the refresh action progress indicator.
		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and otherwise repoints it at the current playlist
	 * object. It then scrolls to the top row that savePlaybackPrefs stored, which defaults to 0.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			// Create and attach an adapter to the playlist
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(
					new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio192191
					)
				);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// get saved position from shared preferences, move to position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// The list position is kept in this activity's own preferences, separate from the
				// shared AudioActivity file that holds the modes.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// Auto-play starts track 0 when the service is stopped, or when it is paused on some
			// other playlist. A service paused on this playlist is left as it is.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean playlistBoundToService =
						playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistBoundToService) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Returns the playlist's shuffle mode, then the service's, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode currentPlaylistMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
	 * preferences, plus the playlist's playback state name and current index. Nothing is saved
	 * before layoutManager exists.
	 */
	private void savePlaybackPrefs() {
		if (layoutManager != null) {
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPosition == RecyclerView.NO_POSITION) {
				topPosition = 0;
			}
			// save position and playback state in shared preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaybackActive() {
		// Playback is ours only if the service plays this playlist.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the method reports
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			result = true;
		}
		else {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
	 * having no radio.
	 */
	private boolean hasCellularRadio() {
		boolean result = true;
		TelephonyManager tPhoneManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tPhoneManager != null) {
			int phoneType = tPhoneManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				// Wifi-only device
				result = false;
			}
		}
		return result;
	}

	/**
	 * If the menu is not built yet, the request is remembered in refreshProgressPending, and
	 * onCreateOptionsMenu replays it once refreshItem exists.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshProgressPending = false;
		}
		else {
			refreshProgressPending = true;
		}
	}

	/**
	 * The pending flag is cleared in either case, so a later menu build does not show stale
	 * progress.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Resets the seek bar to 0 and the time text to 0:00. The seek bar is looked up again if
	 * onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Does nothing unless the service is playing our playlist. The title is taken from the service
	 * only when trackTitleView is null, which happens after playTrackAt or onStop clears it.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					setCurrentTime("0:00");
				}
				// The poller is removed before being posted again, so repeated calls keep a single
				// one-second loop instead of stacking several.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through its static slot, then the manager is asked to write
	 * it to the JSON file named in the extra.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.ralronex.narodnamuzika.Radio192191.PlaylistManager.action.SAVE",
			null,
			this,
			Radio192191_PlaylistManager.class
		);
		intent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
			"Radio192191_playlist.json"
		);
		Radio192191_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The adapter may report negative positions, which are ignored.
	 */
	@Override
	public final void onTrackSelected(int listPosition) {
		if (listPosition >= 0) {
			playTrackAt(listPosition);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each item's group id names its action and its item id carries the list position, which
	 * onContextItemSelected reads back. The ringtone entry also needs a phone radio; the other
	 * entries depend only on their flags.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(
					2,
					position,
					0,
					R.string.audio_context_menu_notification_sound
				);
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
		return getString(R.string.Radio192191_activity_title);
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
		return getResources()
			.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 comes from the write-settings screen opened in requestWriteSettingsPermission.
	 * The result code is not checked, only whether the permission is now granted, and the work
	 * resumes only if a type and a position are both still pending.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent pageParams) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					ensureStorageAndSetSound(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, pageParams);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Actions on the bottom bar.
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play first gives the service this playlist, so pressing play always switches the service
		// to this list. It then resumes at the playlist's current index, or at 0 when there is no
		// playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
				);
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service is playing our playlist, the service moves to the previous track.
			// Otherwise only the local current index moves and the list redraws, so the next play
			// starts from there.
			if (isPlaybackActive()) {
				Intent intent = new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as on,
			// so the next press turns shuffle off.
			if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on)
				);
			}
			else {
				setPlaylistMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off)
				);
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
			// playlist or repeat mode counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song)
				);
				break;
			case ONE_TRACK:
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs)
				);
				break;
			case ALL_TRACKS:
				setRepeatMode(
					Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off)
				);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position set in onCreateTrackContextMenu. -1 marks items that
		// did not come from that menu, and those go to the superclass.
		int listPosition = item.getItemId(); // list position
		boolean handled;
		if (listPosition == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 set a sound. Each needs write-settings permission first, then the storage
		// check in ensureStorageAndSetSound, and each is checked again against its enable flag.
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					ensureStorageAndSetSound(1, listPosition);
				}
				else {
					requestWriteSettingsPermission(1, listPosition);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					ensureStorageAndSetSound(2, listPosition);
				}
				else {
					requestWriteSettingsPermission(2, listPosition);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					ensureStorageAndSetSound(3, listPosition);
				}
				else {
					requestWriteSettingsPermission(3, listPosition);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent intent;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listPosition);
					if (selectedItem != null) {
						String text = formatNowPlaying(selectedItem);
						// Uses the formatted text, or the station name in the listening_to format
						// when that text is empty.
						String shareText = text.length() == 0
							? getString(R.string.listening_to, StationInfo.getName(this, fallbackText))
							: text;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
						).show();
						intent = null;
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					intent = null;
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Only stores the item and opens the progress dialog; onPrepareDialog for that dialog
		// starts the fetch.
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listPosition);
				if (audioItem != null) {
					audioItem.kind.isStream();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;
		// Streams and items that cannot be downloaded are skipped. Without a bound cache service
		// the request goes out as a DOWNLOAD start intent with AUTOPLAY true.
		case 11:
			// Cache and play this track.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listPosition);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(audioItem.uri, false, true);
					}
					else {
						Intent intent = new Intent(
							"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
						startService(intent);
					}
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		// Same as group 11, but with autoplay false in both the direct call and the intent.
		case 12:
			// Cache this track without playing it.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listPosition);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(audioItem.uri, false, false);
					}
					else {
						Intent intent = new Intent(
							"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(listPosition);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Groups 14 and 15 both play the chosen row, the same as tapping it.
		case 14: {
			playTrackAt(listPosition);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case 15: {
			playTrackAt(listPosition);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		}
		// Acts only when the row is the current track of the playlist the service is playing.
		// Other rows are ignored but still count as handled.
		case 16:
			// Pause playing this track.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listPosition)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(
					new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					)
				);
			}
			break;
		case 17:
			// Stop playing this track.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listPosition)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
			break;
		// When the row is the current track of the service's playlist, this resets the service and
		// zeroes the cached progress. For any other row, only the cached progress is zeroed.
		// Without a cache service, such rows change nothing and the list is not redrawn.
		case 18:
			// Reset the playback position of this track.
			if (audioService != null && playlist != null) {
				boolean audioItemListChanged;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(listPosition), 0);
					}
					audioItemListChanged = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(listPosition), 0);
					audioItemListChanged = true;
				}
				else {
					audioItemListChanged = false;
				}
				if (audioItemListChanged) {
					RecyclerView.Adapter trackAdapter = playlistView.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file directly when the cache service is bound, and otherwise through
		// a DELETE start intent.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(listPosition);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent(
							"com.ralronex.narodnamuzika.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every matched group reports handled, even when its enable flag or a null check skipped
		// the action.
		handled = true;
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, and restores dialog and status state.
	 * It then gets a playlist in one of three ways: load it through the manager when the resources
	 * need expanding, build it here from the resources, or wait when the manager is already
	 * loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192191_activity_title);

		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) in
			// onToolbarSwatchReady can still find the panel.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up the button click handlers
		setupButtons();

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (fallbackText == -1) {
			fallbackText = StationInfo.getIndex(this);
		}
		boolean showTrackInfoDialog = false;
		// A restored pending track item means a fetch was in progress, so the progress dialog's
		// fetch is expected again and the playlist must be reloaded freshly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfoDialog = true;
			}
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
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayPending = false;
		// If a load is already running, a second one is not started; the running one reports
		// through playlistReceiver once onStart has registered it.
		if (!Radio192191_PlaylistManager.isLoading(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
						R.array.Radio192191_track_types,
						R.array.Radio192191_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes a max age of 0 when a track info dialog is showing or being restored, and
				// DateUtils.DAY_IN_MILLIS otherwise.
				loadPlaylist(
					showingTrackInfo ||
							showTrackInfoDialog
							? 0L
							: DateUtils.DAY_IN_MILLIS
				);
			}
			else {
				// Playlists that need no expansion are built synchronously from the four resource
				// arrays and shown at once, without the manager.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.path = "Radio192191/radio_playlist_687175_236164_192191";
				Playlist.PlaylistExpander listExpander =
						expander.withResources(
								this,
								R.array.Radio192191_track_files,
								R.array.Radio192191_track_titles,
								R.array.Radio192191_track_descriptions,
								R.array.Radio192191_track_types
						);
				listExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				listExpander.shuffleMode = currentPlaylistMode();
				listExpander.repeatMode = Playlist.RepeatMode.OFF;
				listExpander.className = getClass().getName();
				playlist = listExpander.build();

				refreshPlaylistView();
			}
		}
		// The playlist is being loaded; it is shown once it arrives.
		else {
			// On a fresh start the refresh action follows expandability; after recreation the
			// restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Radio192191_track_types,
							R.array.Radio192191_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expand that is still running gets its progress indicator back, or has it deferred
			// until the menu exists.
			if (Radio192191_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 uses the toolbar theme colors until onToolbarSwatchReady supplies a swatch color.
		applyToolbarColors(-1);
	}

	/**
	 * Makes this activity the click listener for play, pause and stop, which onClick then tells
	 * apart by view id.
	 */
	private void setupButtons() {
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
	}

	/**
	 * The details dialog's view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children. Its OK button and cancel both clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView =
				LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				)
				.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS: {
			// Progress dialog shown while the track info is being fetched.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running fetch and drops the pending item, so a recreated
			// activity does not restart it. Without a running task nothing happens.
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							Radio192191.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				}
			);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the action bar or removed, depending on shareMenuVisible.
	 * Refresh is kept only when needRefreshAction is set, and any deferred progress is applied
	 * once refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Set the refresh action
		if (needRefreshAction) {
			// refreshItem is held so that showRefreshItem and hideRefreshItem can expand or
			// collapse its action view later.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding is done earlier, in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text, skipping the no_track placeholder, plus the
	 * uri when the item shows it. Without a service track it formats the playlist's current item.
	 * An empty result falls back to the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitleText = audioService.getNowPlayingText();
					if (trackTitleText != null &&
							trackTitleText.length() > 0 &&
							!trackTitleText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitleText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = formatNowPlaying(playlist.getCurrentItem());
				}
				// The station-name fallback guarantees the shared text is never empty.
				String shareText = text.length() == 0
					? getString(R.string.listening_to, StationInfo.getName(this, fallbackText))
					: text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(intent);
			}
			handled = true;
			break;
		// The list position is saved first, because the refreshed playlist is shown through
		// refreshPlaylistView, which scrolls back to the saved row.
		case R.id.refresh:
			// Save the list position, then ask the playlist manager to expand the playlist.
			savePlaybackPrefs();
			refreshPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle items report unhandled, so the superclass also sees them after the mode is
		// set.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		// The repeat items act only when a playlist exists; otherwise they fall through to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Always only shows a toast that there is no current track.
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
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPrefs();
		retainingInstance = false;
	}

	/**
	 * For the details dialog, each of five sections shows its heading, line and text only when its
	 * value is non-empty, and hides all three otherwise; the title falls back to
	 * track_has_no_title. For the progress dialog, it starts the fetch that suits the item: stream
	 * metadata, tags from a local asset, or tags from a remote file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The fields are filled only while showingTrackInfo is set and the view exists, so a
		// dialog restored without that state stays as created.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Set title
				TextView view = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(
								R.string.track_has_no_title
						));
					}
				}
				// Set artist
				View headerView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView
						.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (headerView != null) headerView
							.setVisibility(View.VISIBLE);
					if (lineView != null) lineView
							.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) headerView
							.setVisibility(View.GONE);
					if (lineView != null) lineView
							.setVisibility(View.GONE);
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// Set album
				headerView = trackInfoView
						.findViewById(R.id.album_heading);
				lineView = trackInfoView
						.findViewById(R.id.album_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (headerView != null) headerView
							.setVisibility(View.VISIBLE);
					if (lineView != null) lineView
							.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) headerView
							.setVisibility(View.GONE);
					if (lineView != null) lineView
							.setVisibility(View.GONE);
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// Set year
				headerView = trackInfoView
						.findViewById(R.id.year_heading);
				lineView = trackInfoView
						.findViewById(R.id.year_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (headerView != null) headerView
							.setVisibility(View.VISIBLE);
					if (lineView != null) lineView
							.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) headerView
							.setVisibility(View.GONE);
					if (lineView != null) lineView
							.setVisibility(View.GONE);
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// Set shoutcast
				headerView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (headerView != null) headerView
							.setVisibility(View.VISIBLE);
					if (lineView != null) lineView
							.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) headerView
							.setVisibility(View.GONE);
					if (lineView != null) lineView
							.setVisibility(View.GONE);
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// Set description
				headerView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView
						.findViewById(R.id.description_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (headerView != null) headerView
							.setVisibility(View.VISIBLE);
					if (lineView != null) lineView
							.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollViewObj = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollViewObj != null) {
							// The scroll is posted so it runs after layout, when the scroll view
							// knows its content height.
							scrollViewObj.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollViewObj.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
					}
				} else {
					if (headerView != null) headerView
							.setVisibility(View.GONE);
					if (lineView != null) lineView
							.setVisibility(View.GONE);
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// With no pending item there is nothing to fetch, and the last branch just removes the
			// progress dialog through a post.
			final AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				// A stream that failed before is not fetched again; it gets the item's own details
				// through the empty result.
				if (audioItem.kind.isStream()) {
					// Stream metadata; skip streams whose metadata could not be parsed before.
					if (hasNewHtml(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						// The result and error callbacks both end the progress dialog, either
						// through showTrackInfo or through the posted toast.
						StreamInfoTask task = new StreamInfoTask(
							new StreamInfoTask.ResultListener() {
								@Override
								public void onResult(TrackResult trackResult) {
									showTrackInfo(audioItem, trackResult);
								}

								@Override
								public void onError(String reason, int errorStatus) {
									// Only error statuses -1 and -3 keep the reason text. Every
									// failure closes dialog 3 with a toast; the empty result that
									// follows shows the item's own details.
									switch (errorStatus) {
									// Only these two error statuses record the reason text in
									// lastBadHtml; other failures record nothing.
									case StreamInfoTask.ERROR_NO_STATUS:
									case StreamInfoTask.ERROR_HTTP:
										lastBadHtml = reason;
										break;
									default:
										break;
									}
									if (uiHandler != null) {
										uiHandler.post(
											new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_TRACK_INFO_PROGRESS);
													Toast.makeText(Radio192191.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
												}
											}
										);
									}
								}
							}
						);
						// Stored before execution, so a cancel of the progress dialog can reach
						// the task while it runs.
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else {
						// This path shows the dialog without any network call, using only the
						// item's title and description.
						showTrackInfo(audioItem, TrackResult.empty());
					}
				}
				else {
					// The listener always fills and shows the dialog. A null TrackInfo leaves
					// artist, album and year empty, and the shoutcast section is always blank.
					this.pendingTrackItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							trackInfoTitle = audioItem.title;
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Local assets are opened under the playlist folder when it is non-empty. For
					// example, folder "a" and uri "b.mp3" open "a/b.mp3". If the asset cannot be
					// opened, the code falls back to empty info.
					if (audioItem.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = audioItem.uri;
							String folder = (playlist != null ? playlist.folder : null);
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(
									new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, TrackResult.empty());
										}
									}
								);
							}
						}
					}
					else {
						// Any other item is read remotely from its uri; the task reports through
						// the same listener.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else if (uiHandler != null) {
				uiHandler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ringtone types from ensureStorageAndSetSound. A denied or empty result
	 * sets nothing. The pending pair is cleared in every case, including codes handed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the activity returns with an expandable playlist, an EXPANDED manager status starts a
	 * new expand, and SAVED starts a load with a one-day max age. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
				Radio192191_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets the flag
	 * to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is saved so onCreate can tell that a fetch was under way. The dialog texts
	 * are saved whether or not the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// absent and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewObj != null) {
				trackInfoScrollY = scrollViewObj.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService if no bind is in place or in progress. Binding hands the intent to the
	 * service's onBind, not onStartCommand, so nothing starts playing here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent prepareIntent = new Intent(
					"com.ralronex.narodnamuzika.audio.action.START",
					null,
					this,
					AudioService.class
			);
			prepareIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(prepareIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if it is null; onStop unregisters and nulls
		// it, so registration happens once per start.
		if (audioServiceReceiver == null) {
			// Listen to the broadcasts AudioService sends when its state changes.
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
		if (setRingtoneReceiver == null) {
			// Listen to the broadcasts SetRingtoneService sends.
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			// Listen to the broadcasts the playlist manager sends when the playlist
			// has been loaded, not loaded, saved or expanded, or on error.
			IntentFilter filter =
					new IntentFilter("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// May update the UI before the new connection arrives, because onStop leaves the old
		// audioService reference in place.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running. It then unbinds, unregisters
	 * all three receivers, stops the one-second poller and the blinking, and drops the cached
	 * views so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio192191_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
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
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			blinker.stop();
		}
		// With trackTitleView cleared, the next updatePlaybackUi takes the title from the service
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int mutedSwatchColor, int vibrantSwatchColor) {
		// -1 means there is no muted swatch, so the controls background keeps its color. The
		// vibrant color goes to applyToolbarColors, where -1 means fall back to the theme.
		if (mutedSwatchColor != -1) {
			toolbarColor = mutedSwatchColor;
			// Update the background color for the controls panel at bottom
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(vibrantSwatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace the local playlist with the manager's static current playlist,
	 * apply repeat off and the current shuffle mode, and sync it to the service and the view.
	 * LOADED also saves the playlist and refreshes the playback UI; EXPANDED ends the refresh
	 * progress. NOT_LOADED falls back to an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String tmpAction = intent.getAction();
			// The service gets the new list only if it is bound and has no playlist, or has one
			// that matches ours. With audioService null, updateService is false, so the
			// setPlaylist call below never runs on a null service.
			if ("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(tmpAction)) {
				// Only update the service if it has no playlist or plays this one.
				if (Radio192191.this.audioService == null
						|| Radio192191.this.audioService.getPlaylist() != null
						&& !Radio192191.this.audioService.getPlaylist().matches(Radio192191.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read before the playlist is replaced, so the old list's mode
				// carries over to the new one.
				Playlist.ShuffleMode shuffleMode = Radio192191.this.currentPlaylistMode();
				// The manager hands over the playlist through this static slot; a null slot leaves
				// the local playlist and the UI unchanged.
				Playlist libraryList = Radio192191_PlaylistManager.getCurrentPlaylist();
				if (libraryList != null) {
					Radio192191.this.playlist = libraryList;
					Radio192191.this.playlist.repeatMode = repeatMode;
					Radio192191.this.playlist.shuffleMode = shuffleMode;
					Radio192191.this.syncServicePlaylist(Radio192191.this.playlist);
					Radio192191.this.refreshPlaylistView();
					Radio192191.this.savePlaylist();
					if (updateService) {
						Radio192191.this.audioService.setPlaylist(Radio192191.this.playlist);
						Radio192191.this.audioService.playerType = 3;
					}
					Radio192191.this.updatePlaybackUi();
					if (Radio192191.this.audioService != null &&
							Radio192191.this.isPlaybackActive() &&
							Radio192191.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio192191.this.startBlinking();
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(tmpAction)) {
				// A failed load falls back to expanding the playlist from the resources, which
				// shows the refresh progress.
				Radio192191.this.refreshPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(tmpAction)) {
				if (Radio192191.this.audioService == null
						|| Radio192191.this.audioService.getPlaylist() != null
						&& !Radio192191.this.audioService.getPlaylist().matches(Radio192191.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio192191.this.currentPlaylistMode();
				Playlist libraryList = Radio192191_PlaylistManager.getCurrentPlaylist();
				if (libraryList != null) {
					Radio192191.this.playlist = libraryList;
					Radio192191.this.playlist.repeatMode = repeatMode;
					Radio192191.this.playlist.shuffleMode = shuffleMode;
					Radio192191.this.syncServicePlaylist(Radio192191.this.playlist);
					Radio192191.this.refreshPlaylistView();
					if (updateService) {
						Radio192191.this.audioService.setPlaylist(Radio192191.this.playlist);
						Radio192191.this.audioService.playerType = 3;
					}
				}
				Radio192191.this.hideRefreshItem();
			}
			else if (!"com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(tmpAction)
					&& "com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.ERROR".equals(tmpAction)) {
				String tmpStatus = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (tmpStatus != null) {
					// valueOf throws IllegalArgumentException for a status name the enum lacks.
					// Only ERROR_EXPANDING acts, by ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(tmpStatus);
					switch (status) {
					case ERROR_EXPANDING:
						Radio192191.this.hideRefreshItem();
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

	/**
	 * Every broadcast is ignored unless the service is playing our playlist, so playback of
	 * another list never changes this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Radio192191.this.isPlaybackActive()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant. Each state sets the
					// buttons and the blinking, and Stopped also blanks any title other than
					// no_track.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (Radio192191.this.audioService != null) {
							Radio192191.this.setTrackTitle(Radio192191.this.audioService.getNowPlayingText());
						}
						Radio192191.this.updatePlayPauseButtons(true);
						Radio192191.this.stopBlinking();
						if (Radio192191.this.seekBar != null) {
							Radio192191.this.seekBar.setProgress(0);
						}
						Radio192191.this.setCurrentTime("0:00");
						break;
					case Stopped:
						Radio192191.this.resetProgress();
						Radio192191.this.updatePlayPauseButtons(false);
						Radio192191.this.stopBlinking();
						if (Radio192191.this.statusText != null
								&& !Radio192191.this.statusText.equals(Radio192191.this.getString(R.string.no_track))) {
							Radio192191.this.setTrackTitle("");
						}
						break;
					case Playing:
						Radio192191.this.updatePlaybackUi();
						Radio192191.this.updatePlayPauseButtons(true);
						Radio192191.this.stopBlinking();
						break;
					case Paused:
						Radio192191.this.updatePlayPauseButtons(false);
						Radio192191.this.startBlinking();
						break;
					default:
						break;
					}
					// The list is redrawn after every state change so each row's playback
					// indicator follows the service.
					RecyclerView.Adapter adapter = Radio192191.this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// Without the extra, the position defaults to 0, and the time shows that
					// value.
					int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					if (Radio192191.this.seekBar != null) {
						Radio192191.this.seekBar.setProgress(position);
					}
					Radio192191.this.setCurrentTime(TimeFormatter.format(position));
				}
				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						// Empty text shows no_track. Non-empty text is blanked while the service
						// is stopped and the title is not already no_track, matching what the
						// Stopped state does.
						if (Radio192191.this.audioService != null
								&& Radio192191.this.audioService.getState() == AudioService.PlaybackState.Stopped
								&& Radio192191.this.statusText != null
								&& !Radio192191.this.statusText.equals(Radio192191.this.getString(R.string.no_track))) {
							text = "";
						}
					}
					else {
						text = Radio192191.this.getString(R.string.no_track);
					}
					Radio192191.this.setTrackTitle(text);
				}
				else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// A null error message leaves the current title as it is.
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Radio192191.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files
	// and the current playback.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The activity whose playlist and services are read; doInBackground reads these fields on
		 * a worker thread.
		 */
		Radio192191 radio;

		/**
		 * For each item with a cache entry, a downloaded flag without a file, or with caching off,
		 * is cleared. A QUEUED entry is requested again when auto-download is on. A PLAYING or
		 * STREAMING entry that is not the service's current item becomes STOPPED. Then the current
		 * item of the playlist the service plays is marked STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					// When the service plays another list, no item is current, so every PLAYING or
					// STREAMING entry here is set to STOPPED.
					boolean playlistIsCurrent = radio.playlist.matches(radio.audioService.getPlaylist());
					AudioItem currentItem =
							(playlistIsCurrent) ?
									radio.audioService.getCurrentItem() :
									AudioItem.empty();
					int n = radio.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (radio.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								// Items marked as downloaded whose file is gone are reset.
								if (cacheItem.downloaded && !(cacheEnabled && radio.cacheFileExists(uri))) {
									radio.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								// The QUEUED case is tested first, so a QUEUED entry is never also
								// checked for the STOPPED reset.
								CacheItem.CacheState savedState = cacheItem.state;
								if (resumeDownloads && savedState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										radio.audioCacheService.requestDownload(item.uri, false, false);
									}
								}
								else if ((savedState == CacheItem.CacheState.PLAYING ||
										savedState == CacheItem.CacheState.STREAMING)
										&& (!playlistIsCurrent || !isCurrent)) {
									radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// This runs whether or not the item has a cache entry, so the current
							// item always gets the live state from the service.
							if (playlistIsCurrent && isCurrent) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the downloaded flags are checked against the files;
					// the playback states are left untouched.
					int n = radio.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (radio.audioCacheService.hasItem(uri)
									&& radio.audioCacheService.getItem(uri).downloaded
									&& !(cacheEnabled && radio.cacheFileExists(uri))) {
								radio.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && radio.playlistView != null) {
				RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
