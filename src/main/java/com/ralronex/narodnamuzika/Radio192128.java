/*
 * An Android screen that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with an optional AudioCacheService for downloads. onCreate either builds the
 * playlist directly from resource arrays or asks Radio192128_PlaylistManager to load or expand it.
 * The manager's answers come back as broadcasts to PlaylistManagerReceiver, which swaps in the new
 * playlist and hands it to the player. onStart binds the player and registers three receivers, and
 * onStop saves, unbinds and unregisters them. Player broadcasts and the progressUpdater and
 * progressBlinker timers keep the buttons, title, seek bar and elapsed time in step. Context-menu
 * actions set tones through a chain of permission dialogs, share text, manage cached downloads or
 * show track details through dialogs 3 (waiting) and 2 (details).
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

public class Radio192128 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {

	// constants
	private static final String FILENAME_PLAYLIST = "Radio192128_playlist.json";
	/**
	 * The cache file name goes to AudioCacheService.openFile as soon as cacheConnection is up. The
	 * playlist file name above goes into every load, expand and save intent sent to the playlist
	 * manager, so all three work on the same stored file.
	 */
	private static final String FILENAME_CACHE = "Radio192128_cache.dat";

	/**
	 * Background colour received in onToolbarSwatchReady and applied to the music_controls layout.
	 * It is kept only when the swatch gives a colour other than -1.
	 */
	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * -1 means not yet resolved. onCreate fills it from StationInfo.getIndex, and the share
	 * actions pass it to StationInfo.getName for the fallback "listening to" text.
	 */
	int themeColor = -1;
	/**
	 * Together with pendingItemIndex this remembers a tone request across permission dialogs and
	 * the system settings screen. -1 means nothing is pending; codes 1, 2 and 3 select ringtone,
	 * notification and alarm. Every outcome (cancel, deny, grant, done) resets both back to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Filled by cacheConnection and null until then. Download and delete actions call it directly
	 * when it is present, and otherwise send an intent to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Starts at STREAM but is overwritten from PodcastPreferences.getDefaultPlayMode on every
	 * onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start from the same fixed value and are replaced by applyColors once the
	 * toolbar theme or swatch is known.
	 */
	private int textColor = -536870913;
	private int toolbarTextColor = -536870913;

	// audio service connection
	private boolean playerBound = false;
	/**
	 * Set before bindService so that a second onStart, or playTrack, does not bind again while a
	 * connection is still pending. onStop clears it together with playerBound.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// features
	private boolean playlistExpandable;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which
	 * onContextItemSelected acts on. The three tone flags start false, so the tone entries stay
	 * hidden unless they are switched on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	// activity state
	private boolean pendingRefresh;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshMenuItem is found, and the flag is saved across
	 * recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true only for expandable
	 * playlists and is saved in the instance state.
	 */
	private boolean needRefreshAction;
	private int lastRotation = -1;

	// track info
	boolean showingTrackInfo;
	/**
	 * Together with the title, album, artist, year, shoutcast and description strings below, this
	 * holds the contents of info dialog 2. All of them are written to the instance state, so the
	 * dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info lookup is running behind waiting dialog 3. It is saved as a parcelable,
	 * so that onCreate knows a lookup was under way and asks for a fresh playlist load with age 0.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup, if any. It is cancelled when the waiting dialog is cancelled or the
	 * activity is destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose info lookup came back empty. isNewBadHtml compares against it,
	 * so that the same stream is not queried again. Being volatile, a write made on one thread is
	 * seen by reads on another.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// playlist state
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener pendingPlaylistTask;
	/**
	 * Cancelled and dropped in onStop so a background scan does not outlive the visible screen.
	 */
	private CacheRefreshTask cacheTask;

	// player state
	private SeekBar seekBar;
	/**
	 * The seek bar, time text, title and button views are looked up lazily where they are used.
	 * trackTitleView and seekBar are nulled in onStop and playTrack so the next update finds them
	 * again.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Once bound, this reconciles the activity's playlist with the one the service is already
	 * holding, resumes the paused blink and starts a queued first track.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over a reference that may already be empty, which is why
			// audioService is null-checked below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			playerBound = true;
			updatePlayerUi();
			if (audioService != null) {
				// A paused session that was already going when the screen came back starts the
				// elapsed-time blink again.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}
			// When the service already holds a non-empty playlist that matches this one, the
			// activity adopts the service's instance, so both share one current index and state.
			// When the service has none, it takes this one. The value 3 is written to playerType
			// next to every setPlaylist call in this class.
			if (playlist != null && audioService != null) {
				Playlist sp = audioService.getPlaylist();
				if (sp != null && sp.size() != 0) {
					if (playlist.matches(sp)) {
						playlist = sp;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(sp);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A refresh queued before the player was bound starts the first track now that the
				// service exists.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			playerBound = false;
		}
	};

	/**
	 * When bound, the cache service opens the cache file at once. On disconnect both the bound
	 * flag and the pending playlist listener are dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder s) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) s).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.openFile(FILENAME_CACHE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			cacheServiceBound = false;
			pendingPlaylistTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every player broadcast is ignored unless the service is holding this screen's playlist, so
	 * playback started from another screen leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The state extra must be an exact PlaybackState name; Enum.valueOf throws on
					// a missing or unknown one.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updatePlayerUi();
						updateControls(true);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// When paused, the play button shows again and the elapsed time starts
					// blinking to mark the pause.
					case Paused:
						updateControls(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// A stop rewinds the seek bar and time to 0:00 and ends the blink with the
					// time left visible. The title is blanked unless it already reads the "no
					// track" text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// While a track prepares, the title switches to the service's now-playing text
					// and the position resets to zero before any progress arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
					}
					// Rows are redrawn after each state change so that their per-track playing
					// marks follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty now-playing text shows the "no track" string. A non-empty text is
					// replaced by a blank while the player is stopped, unless the status line
					// already reads "no track".
					String npText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if (npText == null || npText.length() == 0) {
						npText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								npText = "";
							}
						}
					}
					setTrackTitle(npText);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// A player error message takes the title line; a broadcast with no message
					// changes nothing.
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Finishes the asynchronous loads and expansions started by loadPlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced. It is true when the service
				// has no playlist or holds one matching the old list, and in that case the service
				// is moved onto the new instance below.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// A freshly loaded list always starts with repeat off but keeps the current
				// shuffle choice.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes the loaded list through its static holder rather than through
				// the intent.
				Playlist p = Radio192128_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(Radio192128.this, playlist);
					refreshAdapter();
					// Only the loaded path saves from here. The expand request already asks the
					// manager to save through SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no stored copy could be loaded, the list is rebuilt by expanding the
				// resource definition.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio192128_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(Radio192128.this, playlist);
					refreshAdapter();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the holder had no playlist, so a failed expansion
				// does not leave it spinning.
				stopRefreshAnimation();
			} else if ("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The status extra has to be an exact PlaylistStatus name, or valueOf throws.
					// Only ERROR_EXPANDING gets a reaction, which is stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws, so
	 * callers pass only the three constants handled here.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Looks the time view up on first use and silently does nothing when the layout lacks it.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Before Android M no special permission is needed to write system settings, so the answer
	 * there is true without asking.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A device counts as having a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing manager also counts as a phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Runs its checks in order: storage mounted, playlist present, index valid, item not a live
	 * stream, and no ringtone on a phone-less device. Each failed check shows its own toast. Only
	 * when all pass does it start SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int itemIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
			String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * type is one of the codes 1, 2 or 3 and is also used as the permission request code, so
	 * onRequestPermissionsResult can tell which tone was asked for. The pending pair is stored
	 * first because the grant may come back in a later callback.
	 */
	private void setAsSoundWithPermission(int type, int itemIndex) {
		permissionRequestCode = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the user has refused before, a rationale dialog is shown first; only its OK
			// button goes on to the system permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									pendingItemIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored code rather than type, since the click
									// arrives later through the dialog listener.
									ActivityCompat.requestPermissions(Radio192128.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;
								default:
									permissionRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// The permission is already held, so the code is mapped straight to a RingtoneManager
			// type. Example: code 2 gives TYPE_NOTIFICATION. The pending pair is then cleared.
			switch (type) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value. Cancelling the
	 * dialog by back or an outside tap goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks before sending the user to the system write-settings screen. The launch uses request
	 * code 50, and onActivityResult picks the remembered type and index back up from there.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		permissionRequestCode = type;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Points the settings screen at this app's own package.
							intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(intent, 50);
							break;
						default:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Returns from request 50. Without the grant the pending tone request is dropped. With it, the
	 * flow goes on to the storage-permission step with the type and index stored before leaving.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// back from the system write-settings screen
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			} else {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					setAsSoundWithPermission(permissionRequestCode, pendingItemIndex);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks the track as current, hands the playlist to the service and sends a play intent
	 * carrying the index. Nothing is sent when the adapter has no item at that index or the player
	 * is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Nulling the cached title view makes updatePlayerUi write the new now-playing
				// text instead of skipping it.
				trackTitleView = null;
				if (!playerBound) {
					bindRequested = true;
					// The play intent doubles as the bind intent when no connection exists; the
					// title and time then update in onServiceConnected.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Sends the LOAD action with the playlist file name and a maximum age in milliseconds.
	 * onCreate passes 0 while a track-info dialog is showing or pending, and
	 * DateUtils.DAY_IN_MILLIS (86,400,000) otherwise. The result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.action.LOAD", null, this,
				Radio192128_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The shuffle mode is taken from the local playlist first, then from the player service, and
	 * falls back to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Writes the mode into both the local and the service playlist, since they may be separate
	 * objects. It then stores the mode's name under PLAYLIST_MODE with a synchronous commit, and
	 * shows the message only when it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist sp = audioService != null ? audioService.getPlaylist() : null;
		if (sp != null) {
			sp.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes to the service through its setter and to the local playlist as a field, then is
	 * stored under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses a single Toast, so rapid toggles replace the text on screen instead of queuing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			Context context = this;
			if (toast == null) {
				toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192128_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Static helper that hands a new playlist to the service without losing its place. If the
	 * service holds a different list that does not match, it returns and the service keeps its own
	 * list. If it matches, the current index comes from the service when the item there is still
	 * the one playing. Otherwise the playing item is searched for in the new list, first as an
	 * item and then by URI; for example, a playing item found at row 2 makes 2 current. The
	 * playback state is copied over in both cases.
	 */
	private static void applyPlaylist(Radio192128 helper, Playlist playlist) {
		if (helper.audioService != null && playlist != null) {
			Playlist servicePlaylist = helper.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(helper.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// -1 or a mismatch means the service's own index can no longer be trusted, so
					// the position is found again from the item that is actually playing.
					if (trackIndex == -1
							|| !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), helper.audioService.getCurrentItem())) {
						AudioItem audioItem = helper.audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = playlist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				playlist.playbackState = helper.audioService.getState();
			}
			helper.audioService.setPlaylist(playlist);
			helper.audioService.playerType = 3;
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file the service
	 * maps it to exists on disk.
	 */
	private static boolean isCachedFileExisting(Radio192128 helper, String uri) {
		return helper.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(helper.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * -1 means no colour was given, so the text colour is read from the toolbar theme, if it has
	 * one. The toolbar colour becomes that theme's accent, based on the text colour. Play, pause
	 * and stop icons are tinted and the title and time text recoloured with textColor.
	 */
	private void applyColors(int newToolbarTextColor) {
		if (newToolbarTextColor == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		} else {
			textColor = newToolbarTextColor;
		}
		toolbarTextColor = textColor;
		int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), textColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * statusText keeps the title even when no view is found, and is saved in the instance state so
	 * onCreate can restore it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds "title (album, artist, year)" with empty parts left out, then appends the URI when
	 * the item shows it. Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
	 * 1999)". An item without a title falls back to its URI or an empty string. The result is
	 * wrapped in the listening_to resource string.
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				int albumLength = trackAlbum != null ? trackAlbum.length() : 0;
				boolean hasAlbum = albumLength > 0;
				albumLength = trackArtist != null ? trackArtist.length() : 0;
				boolean hasArtist = albumLength > 0;
				albumLength = trackYear != null ? trackYear.length() : 0;
				boolean hasYear = albumLength > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasAlbum) {
						trackTitle = trackTitle + trackAlbum;
						if (hasArtist) {
							trackTitle = trackTitle + ", " + trackArtist;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + trackYear;
						}
					} else {
						if (hasArtist) {
							trackTitle = trackTitle + trackArtist;
							if (hasYear) {
								trackTitle = trackTitle + ", " + trackYear;
							}
						} else {
							if (hasYear) {
								trackTitle = trackTitle + trackYear;
							}
						}
					}
					trackTitle = trackTitle + ")";
				}
				if (item.showsUri()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + item.uri;
				}
			} else {
				trackTitle = item.uri;
				trackTitle = trackTitle != null && trackTitle.length() > 0 ? item.uri : "";
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Row taps arrive through the adapter's listener; negative indices are ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play resumes at the playlist's current index, or 0 without a playlist. Pause and stop only
	 * send service actions. Previous and next go through the service while it holds this playlist;
	 * otherwise they just move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vid = v.getId();
			if (vid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					Context context = this;
					Class<?> serviceClass = audioService.getClass();

					Intent intent = new Intent(audioService.getPauseAction(), null, context, serviceClass);

					startService(intent);
				}
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					Context context = this;
					Class<?> serviceClass = audioService.getClass();

					Intent intent = new Intent(audioService.getStopAction(), null, context, serviceClass);

					startService(intent);
				}
			} else if (vid == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Context context = this;
					Class<?> serviceClass = audioService.getClass();
					Intent intent = new Intent(audioService.getPreviousAction(), null, context, serviceClass);
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView rv = recyclerView;
						RecyclerView.Adapter adapter = rv.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Context context = this;
					Class<?> serviceClass = audioService.getClass();

					Intent intent = new Intent(audioService.getNextAction(), null, context, serviceClass);

					startService(intent);
				} else {
					if (playlist != null) {
						Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
						playlist.advance(advanceReason);
						RecyclerView rv = recyclerView;
						RecyclerView.Adapter adapter = rv.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.indicator_shuffle) {
				// Shuffle flips between SEQUENTIAL and SHUFFLE and announces the new state in a
				// toast.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
				if (shuffleMode == sequential) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (vid == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF. A missing
				// playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item id carries the row index and the group id picks the action: 1 to 3 tones, 4
	 * share, 6 info, 11 and 12 download with and without autoplay, 13 cancel download, 14 and 15
	 * play, 16 pause, 17 stop, 18 reset progress, 19 delete cached file. Unknown groups are passed
	 * to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		boolean handled = false;
		if (itemIndex != -1) {
			handled = true;
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				// Each tone type first needs permission to write system settings, then storage
				// permission, and only then is the sound set.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (shareContextEnabled) {
					// The share intent is only started when an item was found; each failure shows
					// a toast instead.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							text = text.length() == 0 ? getString(R.string.listening_to,
									StationInfo.getName(this, themeColor)) : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							String extra = "android.intent.extra.TEXT";
							intent.putExtra(extra, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.kind.isStream();
						// The item is stored first because dialog 3's onPrepareDialog reads
						// pendingInfoItem to start the lookup.
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Only downloadable, non-stream items are fetched, through the bound cache
						// service or, when it is unbound, through a DOWNLOAD intent with the
						// AUTOPLAY extra set to true here.
						if (audioItem.isDownloadable()) {
							if (!audioItem.kind.isStream()) {
								if (audioCacheService != null) {
									audioCacheService.requestDownload(audioItem.uri, false, true);
								} else {
									Context context = getApplicationContext();
									Class<?> serviceClass = AudioCacheService.class;

									Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, context,
											serviceClass);
									intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.kind.isStream()) {
								if (audioCacheService != null) {
									audioCacheService.requestDownload(audioItem.uri, false, false);
								} else {
									Context context = getApplicationContext();
									Class<?> serviceClass = AudioCacheService.class;

									Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, context,
											serviceClass);
									intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Cancelling needs the bound cache service; without it the choice does
						// nothing.
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null) {
					boolean isCurrent = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrent(itemIndex)) {
							isCurrent = true;
						}
					}
					// Pausing and stopping from a row act only when that row is the current track
					// of the playlist the service is holding.
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Context context = this;
						Class<?> serviceClass = audioService.getClass();

						Intent intent = new Intent(audioService.getPauseAction(), null, context, serviceClass);

						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrent = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrent(itemIndex)) {
							isCurrent = true;
						}
					}
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Context context = this;
						Class<?> serviceClass = audioService.getClass();
						Intent intent = new Intent(audioService.getStopAction(), null, context, serviceClass);
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean isCurrent = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrent(itemIndex)) {
							isCurrent = true;
						}
					}
					// On the current track, playback is reset and the cached progress zeroed; on
					// another row, only the cached progress is zeroed, which needs the cache
					// service. The rows are redrawn only when something changed.
					boolean changed;
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletes through the bound cache service, or sends a DELETE intent
							// when it is not bound.
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Context context = getApplicationContext();
							Class<?> serviceClass = AudioCacheService.class;
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, context, serviceClass);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Inflates the control bar into its stub, wires the buttons and sets up the list, then
	 * restores the saved track-info and menu state. After that it either asks the manager to load
	 * an expandable playlist, builds a fixed playlist at once from resource arrays, or, if the
	 * manager is already busy, only shows the refresh animation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192128_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			// When the stub produced no view, the control area is hidden.
			if (view == null) {
				viewStub.setVisibility(View.GONE);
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = StationInfo.getIndex(this);
		}
		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isGettingTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, or the restored
			// values come back null or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				isGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			String title = statusText;
			if (title != null) {
				setTrackTitle(title);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// While the manager is still loading or expanding from a previous instance, no new request
		// is sent; its broadcast will deliver the list.
		if (!Radio192128_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = (Playlist.isExpandable(this, R.array.Radio192128_track_types, R.array.Radio192128_track_files));
			if (playlistExpandable) {
				needRefreshAction = true;
				long age = 0;
				// A showing or pending info dialog asks for age 0; otherwise a day-old stored
				// playlist is accepted.
				if (!showingTrackInfo && !isGettingTrackInfo) {
					age = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(age);
			} else {
				// A non-expandable list comes straight from the resource arrays, with repeat off
				// and the current shuffle mode, and is shown without waiting for the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192128/radio_playlist_687175_236164_192128";
				expander = expander.withResources(this, R.array.Radio192128_track_files, R.array.Radio192128_track_titles,
						R.array.Radio192128_track_descriptions, R.array.Radio192128_track_types);
				expander.source = (Playlist.PlaylistSource.AUTOMATIC);
				expander.shuffleMode = (getPlaylistMode());
				expander.repeatMode = (Playlist.RepeatMode.OFF);
				expander.className = (getClass().getName());
				playlist = (expander.build());
				refreshAdapter();
			}
		} else {
			// After a fresh start the expandable flag is worked out again; after recreation the
			// saved one is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192128_track_types, R.array.Radio192128_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192128_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is the WINDOW_SERVICE name; the rotation at creation is kept in lastRotation.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyColors take its colours from the toolbar theme until a swatch arrives.
		applyColors(-1);
	}

	/**
	 * A running info lookup is cancelled so its callback does not touch a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	/**
	 * The share text is the service's now-playing text plus the URI when a track is loaded;
	 * otherwise describeTrack of the playlist's current item; otherwise the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		boolean isPlaying = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String text = "";
			if (audioService != null) {
				if (audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
					isPlaying = true;
				}
			}
			if (!isPlaying && playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
			}
			text = text.length() == 0 ? getString(R.string.listening_to, StationInfo.getName(this, themeColor)) : text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			String extra = "android.intent.extra.TEXT";
			intent.putExtra(extra, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Context context = this;
				Class<?> serviceClass = audioService.getClass();
				Intent intent = new Intent(audioService.getStopAction(), null, context, serviceClass);
				startService(intent);
			}
			handled = true;
			break;
		}
		// Saves the list position before expanding, so refreshAdapter can scroll back to it when
		// the new list arrives.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle entries leave handled false, so super.onOptionsItemSelected also receives
		// them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
		// This entry only shows the "no current track" toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it fills the five detail sections, hiding a section's
	 * heading, line and text when its value is empty. For dialog 3 it starts the lookup for
	 * pendingInfoItem, or closes with a toast when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View heading;
		View line;
		if (id == 2) {
			if (showingTrackInfo) {
				View view = trackInfoView;
				if (view != null) {
					textView = (TextView) view.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						if (title != null && title.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String details = trackInfoArtist;
					if (details != null && details.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					details = trackInfoAlbum;
					if (details != null && details.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					details = trackInfoYear;
					if (details != null && details.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					details = trackInfoShoutcast;
					if (details != null && details.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					details = trackInfoDescription;
					if (details != null && details.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a post, after the scroll view
							// has laid out the new text.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Streams use StreamInfoTask unless the same URI came back empty last time, in which
			// case only the item's own fields are shown. Local assets are read with AssetInfoTask
			// from an asset file descriptor. Anything else goes to RemoteInfoTask.
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingInfoItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public final void onResult(TrackResult info) {
								// An empty result is remembered by URI, so asking again for the
								// same stream skips the lookup.
								if (info == null || info == TrackResult.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}

							@Override
							public final void onError(String html, int errorCode) {
								// The lookup failed: the waiting dialog closes with a toast.
								removeDialog(3);
								Toast.makeText(Radio192128.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
							// Resetting with a null result clears artist, album and year before
							// the file's tags fill them.
							updateTrackInfoFields(Radio192128.this, item, null);
							// The file's tags, where it has them, fill artist, album and year.
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isLocalAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null) {
								// A non-empty playlist folder is put in front of the asset name.
								// Example: folder "f" and uri "a.mp3" open "f/a.mp3".
								if (!"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
							}
							AssetFileDescriptor descriptor = getAssets().openFd(assetName);
							assetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										updateTrackInfoFields(Radio192128.this, item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no item to look up, the waiting dialog is removed and a toast is shown.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Radio192128.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Clears the lookup state at once, then swaps the waiting dialog for the details dialog
	 * through the activity's handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult info) {
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					updateTrackInfoFields(Radio192128.this, item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI that differs from the last one with an empty result; null gives
	 * false.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNew = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * With a real stream result, the title gets the current song after a blank line, and the
	 * shoutcast text gets five lines: status, listeners, peak, max and bitrate. Otherwise only the
	 * item title is kept. Artist, album and year are cleared in both cases, and the description
	 * comes from the item.
	 */
	private static void updateTrackInfoFields(Radio192128 helper, AudioItem item, TrackResult info) {
		if (info != null && info != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				helper.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				helper.trackInfoTitle = item.title;
			}
			// A non-zero status reads as online, zero as offline.
			String status = info.status != 0 ? helper.getString(R.string.metadata_status_online)
					: helper.getString(R.string.metadata_status_offline);
			String currentListeners = helper.getString(R.string.metadata_current_listeners, info.currentListeners,
					info.uniqueListeners);
			String peakListeners = helper.getString(R.string.metadata_peak_listeners, info.peakListeners);
			String maxListeners = helper.getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitrate = helper.getString(R.string.metadata_bitrate, info.bitrate);
			helper.trackInfoShoutcast = status + lineSeparator + currentListeners + lineSeparator + peakListeners
					+ lineSeparator + maxListeners + lineSeparator + bitrate;
		} else {
			helper.trackInfoTitle = item.title;
			helper.trackInfoShoutcast = "";
		}
		helper.trackInfoArtist = "";
		helper.trackInfoAlbum = "";
		helper.trackInfoYear = "";
		helper.trackInfoDescription = item.description;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the tone requests sent by setAsSoundWithPermission; a grant sets the sound
	 * for the stored index. Other codes go to super. The pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return to an expandable screen, ads are refreshed and the manager's stored status picks
	 * the step: EXPANDED expands again, SAVED loads anything up to a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Radio192128_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read from its live view here, because trackInfoScrollY is
	 * not updated while the user scrolls.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with a START intent instead of starting the service. Each receiver is registered only
	 * while its field is null, so a repeated onStart does not register it twice; onStop
	 * unregisters and nulls them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!playerBound && !bindRequested) {
			bindRequested = true;
			Context context = this;
			Class<?> serviceClass = AudioService.class;
			Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, context, serviceClass);
			startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			String[] actions = new String[] { "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED",
					"com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED",
					"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED",
					"com.ralronex.narodnamuzika.broadcast.ERROR" };
			// The filter is built from the first action and extended with the rest, plus the
			// DEFAULT category.
			IntentFilter intentFilter = new IntentFilter(actions[0]);
			int length = actions.length;
			for (int ii = 1; ii < length; ++ii) {
				intentFilter.addAction(actions[ii]);
			}
			String category = "android.intent.category.DEFAULT";
			intentFilter.addCategory(category);
			audioServiceReceiver = new AudioServiceReceiver();
			BroadcastReceiver receiver = audioServiceReceiver;
			if (receiver != null) {
				registerReceiver(receiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			String[] actions = new String[] { "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET",
					"com.ralronex.narodnamuzika.SetRingtoneService.ERROR" };
			IntentFilter intentFilter = new IntentFilter(actions[0]);
			int length = actions.length;
			for (int ii = 1; ii < length; ++ii) {
				intentFilter.addAction(actions[ii]);
			}
			String category = "android.intent.category.DEFAULT";
			intentFilter.addCategory(category);
			setRingtoneReceiver = new SetRingtoneReceiver();
			BroadcastReceiver receiver = setRingtoneReceiver;
			if (receiver != null) {
				registerReceiver(receiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			String[] actions = new String[] {
					"com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_LOADED",
					"com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.ERROR" };
			IntentFilter intentFilter = new IntentFilter(actions[0]);
			int length = actions.length;
			for (int ii = 1; ii < length; ++ii) {
				intentFilter.addAction(actions[ii]);
			}
			String category = "android.intent.category.DEFAULT";
			intentFilter.addCategory(category);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			BroadcastReceiver receiver = playlistManagerReceiver;
			if (receiver != null) {
				registerReceiver(receiver, intentFilter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * The playlist is saved only when the manager is not already saving or expanding. The cache
	 * scan is cancelled, the player unbound and all three receivers unregistered.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio192128_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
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
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		// The cached views are dropped so that the next updates look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Pause shows only while playing and the service holds this playlist; in every other case play
	 * shows.
	 */
	private void updateControls(boolean playing) {
		boolean isThisPlaying = false;
		if (playing) {
			if (isPlayingThisPlaylist()) {
				isThisPlaying = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service holds a playlist matching this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	// blinks the elapsed time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips the flag, so the time view alternates between visible and
				// invisible.
				blinkVisible = blinkVisible ^ true;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted work runs on the activity's thread; the info dialogs
	 * are swapped through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reads the service position once a second and reschedules itself only while the service is
	 * playing. It is posted on the seek bar when one exists and on the time view otherwise. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Does nothing unless the service holds this playlist. The title is written only when
	 * trackTitleView is null, which happens after playTrack or onStop. The progress poll is
	 * (re)scheduled one second out while playing, and the buttons are set last.
	 */
	private void updatePlayerUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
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
		updateControls(audioService.isPlaying());
	}

	/**
	 * Builds a playlist shell with the asset path, current shuffle mode and repeat off, and puts
	 * it in the manager's static holder before sending EXPAND with the resource array ids.
	 * SAVE_AFTER_EXPANDING makes the manager store the result. The expanded list comes back
	 * through PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Class<?> serviceClass = Radio192128_PlaylistManager.class;
		String action = "com.ralronex.narodnamuzika.Radio192128.PlaylistManager.action.EXPAND";
		Intent intent = new Intent(action, null, context, serviceClass);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192128/radio_playlist_687175_236164_192128";
		expander.source = (Playlist.PlaylistSource.AUTOMATIC);
		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = (Playlist.RepeatMode.OFF);
		String className = getClass().getName();
		expander.className = className;
		Playlist playlist = expander.build();
		Radio192128_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192128_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192128_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192128_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192128_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The playlist travels through the manager's static holder, so it is set there before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist() {
		Context context = this;
		Class<?> serviceClass = Radio192128_PlaylistManager.class;
		String action = "com.ralronex.narodnamuzika.Radio192128.PlaylistManager.action.SAVE";
		Intent intent = new Intent(action, null, context, serviceClass);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		Radio192128_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (-1, as in an empty list, becomes 0), plus the playlist's
	 * playback state name and current index, in this activity's own preferences.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * When the refresh item does not exist yet, the request is only recorded, and
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		MenuItem item = refreshMenuItem;
		if (item != null) {
			MenuItemCompat.expandActionView(item);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		MenuItem item = refreshMenuItem;
		if (item != null) {
			MenuItemCompat.collapseActionView(item);
		}
		startProgressPending = false;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * listIndex row. A queued refresh starts the first track when the service is stopped, or
	 * paused on another playlist. The queue stays open until the service is bound.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				Context context = this;
				int resource = R.layout.audio_list_row_radio192128;
				PlaylistAdapter.TrackClickListener itemListener = this;
				PlaylistAdapter.TrackContextMenuListener contextMenuListener = this;
				PlaylistAdapter adapter = new PlaylistAdapter(context, itemListener, contextMenuListener, playlist,
						resource);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			if (pendingRefresh) {
				if (playlist != null) {
					if (audioService != null) {
						boolean isThisList = playlist.matches(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !isThisList)) {
							playTrack(0);
						}
						pendingRefresh = false;
					}
				}
			}
		}
	}

	/**
	 * Adds the group ids that onContextItemSelected handles, with the row index as the item id.
	 * Track info is added only for an existing item, and the ringtone entry needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled) {
					if (hasTelephony()) {
						menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareContextEnabled) {
					menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A background of -1 means no swatch colour, so only the text colours are updated.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
		if (swatchBackgroundColor != -1) {
			toolbarSwatchColor = swatchBackgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColors(swatchTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 3 is an indeterminate wait whose cancel stops the lookup. Dialog 2 inflates
	 * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads. Closing it by OK
	 * or cancel clears showingTrackInfo, so it is not brought back after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface thisDialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
		} else if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface thisDialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface thisDialog) {
							showingTrackInfo = false;
						}
					}).create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Shows share as an action when enabled and otherwise removes it. The refresh item is kept
	 * only when needRefreshAction is set, and a queued animation is started on it here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// checks the cached state of every playlist item against the player and the files on disk
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Must be set before execute. doInBackground reads the activity's playlist and services
		 * from the background thread.
		 */
		Radio192128 activity;

		/**
		 * Returns true when any cache entry was changed. Downloaded flags are cleared when caching
		 * is off or the file is gone. Queued entries are requested again when auto-download is on.
		 * Playing or streaming marks move to the current track of this playlist.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, rows are compared against
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded && !(cacheEnabled && isCachedFileExisting(activity, uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isCurrent)) {
									// A stale playing or streaming mark on a row that is no longer
									// current is reset to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row gets STREAMING or PLAYING from the service while
							// playing, or PAUSED while paused.
							if (isThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the downloaded flags are checked against the files on
					// disk.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(cacheEnabled && isCachedFileExisting(activity, uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The rows are redrawn only when the scan finished without cancelling and reported a
		 * change.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
