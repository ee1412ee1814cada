/*
 * Shows one station's list of radio tracks and streams with play, pause and stop controls that
 * drive a separately running playback service. onCreate builds the playlist straight from resource
 * arrays, or asks a playlist manager service to load or expand a saved JSON copy.
 * PlaylistManagerReceiver then adopts the result and hands it to the playback service through
 * merge. onStart binds the playback service and registers three broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them. AudioServiceReceiver keeps the title, time
 * text and buttons in step with the player. The pendingType/pendingIndex pair carries a ringtone
 * request across permission dialogs, and the trackInfo fields feed the info dialog and survive
 * recreation through saved instance state.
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
 * Radio station list with playback controls backed by {@link AudioService}.
 */
public class Radio192084 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen; isParentReachable queries it with the fixed key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background color of the player controls
	 */
	private int controlsBackgroundColor;

	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" and compared with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * Audio service connection
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart only while null, and unregistered and nulled in onStop, so each
	 * start/stop cycle registers it once. The same pattern holds for the two receivers below.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Connected to cache service
	 */
	private boolean cacheBound;

	/**
	 * Audio cache service connection
	 */
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and cleared in onStop so its background loop stops checking isCancelled and its
	 * result is not applied to a hidden screen.
	 */
	private CacheCheckTask cacheCheckTask;

	/**
	 * Display information about track
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view. It is read from the live view in
	 * onSaveInstanceState while the dialog shows, restored in onCreate, and applied after layout
	 * in onPrepareDialog. It is reset to 0 whenever a new track's info is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog (id 2). onPrepareDialog hides the matching heading, separator line
	 * and text view when the value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
	 * parcelable, so after recreation onCreate treats track info as being restored and
	 * onPrepareDialog can start the lookup again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared as soon as a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Written from the stream lookup's error callback for two error codes. Dialog 3 skips a new
	 * stream lookup when the item's URI equals this value. volatile makes a write from another
	 * thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides whether onCreate loads, whether onRestart reloads or re-expands, and whether onStop
	 * saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available,
	 * from updateList or onServiceConnected; either path clears it after trying.
	 */
	private boolean playFirstPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Current view
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Toolbar refresh item. It is null until the options menu is inflated, and stays null when
	 * needRefresh is false because the item is then removed. startProgress expands its action view
	 * to show activity.
	 */
	private MenuItem refreshItem;
	/**
	 * A progress request made before the menu existed; onCreateOptionsMenu honours it. It is saved
	 * across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefresh;

	boolean showingTrackInfo;

	/**
	 * Playlist
	 */
	private Playlist playlist;

	private CacheListener cacheListener;

	/**
	 * Playback controls
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Pending action and intent
	 */
	int themeIndex = -1;
	/**
	 * Ringtone request waiting for a permission: type 1 ringtone, 2 notification, 3 alarm, and -1
	 * for none. The type also serves as the permission request code, and every completion or
	 * refusal path resets both fields to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Refreshed from preferences in each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * A single toast is reused, so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Colors of the player controls
	 */
	private int controlColor = -536870913;
	private int controlHighlightColor = -536870913;

	/**
	 * serviceBinding is set before bindService and guards onStart against a second bind while the
	 * first is pending; serviceBound is set only once the connection callback runs.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the context menu entries and their handlers. With the ringtone,
	 * notification and alarm flags false, only share and track info are offered.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;

	/**
	 * Show share action in toolbar
	 */
	private boolean showShareAction = true;

	/**
	 * Save blink state
	 */
	private boolean blinkOn = false;

	/**
	 * Created on the thread that builds the activity, which is the main thread, so posted
	 * runnables may touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {

		// The binder carries a reference whose get() yields the service. If the service already
		// holds a non-empty list that matches ours, its instance is adopted so the shown current
		// index and state agree with the player. If the service's list is empty or absent, our
		// list is handed over. Either way player type 3 is set and autoplay is turned off.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			//Get service from binder
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// refreshPlayback only acts once audioService is set, so it must follow the assignment
			// above.
			refreshPlayback();

			// Start blinking time text if paused
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Playlist loaded before service was bound
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();

				if (newPlaylist != null && newPlaylist.size() != 0) {

					// A non-empty service list that does not match is left alone; this screen
					// keeps its own list until the user plays a track.
					if (playlist.matches(newPlaylist)) {

						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Update display
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}

					}

				} else {

					// Set playlist for service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				}

				// Start playing when service connected
				if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}

			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the stale reference, and onStart
			// rebinds because serviceBound is false again.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// The cache service opens this screen's own data file as soon as it connects, before any
		// cache call from the menu.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			//Get service from binder
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.openFile("Radio192084_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}

	};

	/**
	 * Each tick flips blinkOn and applies the previous value, so with blinkOn initially false the
	 * first tick hides the time and the next shows it. stopBlinking forces the time visible so it
	 * never stays hidden between ticks.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {

			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}

		}

	});

	/**
	 * Seekbar runnable
	 */
	private Runnable progressRunnable = new Runnable() {

		// Reads the position once and reposts itself every second only while the service reports
		// playing, so a pause or stop ends the loop without removing the callback. A position of
		// -1 shows "0:00", and the seek bar receives the same raw value.
		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {
					int seekPos = audioService.getPosition();

					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}

					//Update again while still playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}

				} else {

					int seekPos = audioService.getPosition();

					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}

					//Update again while still playing
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000L);
					}

				}
			}
		}

	};

	/**
	 * Builds the share text for one item and wraps it in the listening_to string. Title "Song"
	 * with artist "A" and year "1999" but no album gives "Song (A, 1999)". With album "B" as well
	 * it gives "Song (A, B, 1999)". An item without a title falls back to its URI, or to "" when
	 * that is empty too, and a null item gives "".
	 */
	private String describeItem(AudioItem audioItem) {
		String trackTitle;
		String trackAlbum;
		String trackArtist;
		String trackYear;

		if (audioItem != null) {
			trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {

				trackArtist = audioItem.artist;
				trackAlbum = audioItem.album;
				trackYear = audioItem.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";

					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasYear) {
						trackTitle += trackYear;
					}

					trackTitle += ")";

				}

				// Append URI
				if (audioItem.showsUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}

			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = audioItem.uri;
				} else {
					trackTitle = "";
				}

			}

		} else {
			trackTitle = "";
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * With the storage permission already granted, the matching ringtone type is dispatched at
	 * once and the pending pair is cleared. Otherwise the permission is requested with the type as
	 * request code, after an explanatory confirm dialog when the platform asks for a rationale.
	 * onRequestPermissionsResult then finishes using pendingIndex.
	 */
	private void setTrackAs(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;

		// Writing the ringtone file needs external storage permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Describe why permission is needed before asking
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio192084.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;

					}

				}
						);
			} else {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {

			switch (type) {

			case 1:
				startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;

			}

			pendingType = -1;
			pendingIndex = -1;
		}

	}

	/**
	 * Asks the manager service to load the saved JSON copy if it is no older than maxAgeMillis.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * makes PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.action.LOAD", null,
				this, Radio192084_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192084_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Task state is cleared at once, and the dialog work is posted to the handler because the
	 * result may be delivered off the UI thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackResult response) {

		// Clear task state before showing the result
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {

					removeDialog(3);

					// Set text
					if (response != null && response != TrackResult.empty()) {
						String newline = System.getProperty("line.separator");

						// A song title from the stream is placed below the item title after a
						// blank line. Item "Station" with song "X" gives "Station", an empty line,
						// then "X".
						if (response.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + response.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// A non-zero status reads as online; the rest lists current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = (response.status != 0 ?
								getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
								getString(R.string.metadata_current_listeners, response.currentListeners, response.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, response.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, response.maxListeners) + newline +
								getString(R.string.metadata_bitrate, response.bitrate);

					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Stream results have no tags, so artist, album and year are blanked to keep
					// the previous track's values out of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// Show track info dialog
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBad(audioItem.uri);

				}

			});

		}

	}

	/**
	 * The mode goes to the local list and to the service's list, which may be the same object
	 * after merge. It is also stored under "PLAYLIST_MODE", where commit writes synchronously.
	 * Menu callers pass null text, so no toast appears for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist serviceListCopy;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		if (audioService != null) {
			serviceListCopy = audioService.getPlaylist();
		} else {
			serviceListCopy = null;
		}
		if (serviceListCopy != null) {
			serviceListCopy.shuffleMode = shuffleMode;
		}

		//Save user shared preferences
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		//Show toast to let user know picked new value
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}

	/**
	 * The service is told first so the player uses the mode at once. The local list mirrors it,
	 * and the mode name is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		//Save user shared preferences
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		//Show toast to let user know picked new value
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// touching outside goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updateControls(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only while playing a list that is
		// this screen's, so a player busy with another screen's list leaves play showing here.
		boolean controlsActive = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (controlsActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (controlsActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True if the cached copy of the given URI exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		// The short-circuit keeps getPath from running without a bound cache service or with an
		// empty URI.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * True only for a non-null URL different from the last stored error text; while that text is
	 * null, any non-null URL qualifies.
	 */
	private boolean differsFromLastBad(String url) {
		boolean good;

		good = url != null &&
				!url.equals(lastBadHtml);

		return good;
	}

	/**
	 * The positive button opens the system screen that grants this package the write-settings
	 * right, with request code 50. Any other button or a cancel drops the pending request.
	 */
	private void requestWriteSettings(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}

		},
		new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}

		});
	}

	/**
	 * Hands the loaded playlist to the service, keeping the service's current track.
	 */
	private void merge(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The prepare call precedes any comparison between the two lists.
				Playlist.prepare();
				// If the service already holds this same list object, no index remapping is
				// needed.
				if (!servicePlaylist.isSameObject(newPlaylist)) {
					// A list that does not match the service's is not handed over at all, so the
					// service keeps playing its own list.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The stored index is trusted only while the item at that index is what the
					// service plays. Otherwise the playing item is looked up in the new list,
					// first as an item and then by URI. For example, a stale index 4 whose item is
					// found at 2 in the new list gives the new list current index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the player's state, so the UI shows Playing or Paused on
				// the right row.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String toastText) {

		if (toastText != null && toastText.length() > 0) {

			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no explicit color: the text color of the toolbar theme is used when that
	 * attribute resolves, and the field's initial value otherwise. The highlight defaults to the
	 * control color and takes the theme's accent when a toolbar theme exists.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			controlColor = color;
		}
		controlHighlightColor = controlColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			controlHighlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(controlColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone for the ringtone type. Each failure shows its own toast. Only when all
	 * pass does SetRingtoneService receive the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int index, int type) {
		AudioItem audioItem;

		if ("mounted".equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.kind.isStream()) {
						Toast.makeText(Radio192084.this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type is refused on a device without telephony;
						// notification and alarm sounds still go through.
						if (!(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)) {

							Intent intent = new Intent(Radio192084.this, SetRingtoneService.class);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Radio192084.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio192084.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(Radio192084.this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The local current index moves even when nothing is played. Playing needs an adapter item at
	 * that position and a known service. The play intent is sent with the index and, when not yet
	 * bound, also used to bind.
	 */
	private void playTrack(int listPosition) {
		PlaylistAdapter adapter;

		if (playlist != null) {
			playlist.setCurrentIndex(listPosition);
		}

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(listPosition) : null) != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", listPosition);
			startService(intent);

			// Dropping the cached title view makes the next refreshPlayback, whether below or from
			// onServiceConnected, fetch the view again and set the now-playing text.
			trackTitleView = null;

			// Bind the service if not bound
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				//Show playing state/error from service
				refreshPlayback();
			}
		}
	}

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
	 * Fixed at OFF; loaded and expanded playlists receive this value in PlaylistManagerReceiver.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Accepts only the three RingtoneManager types passed by startSetRingtone; any other value
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String typeName;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The manager receives a descriptor through its static current playlist, built with path,
	 * modes and class name but no tracks. It also receives the four resource array ids, the file
	 * name and a request to save after expanding. It answers with PLAYLIST_EXPANDED or an ERROR
	 * broadcast, and both stop the spinner started here.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192084_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio192084/radio_playlist_687175_236164_192084";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.className = getClass().getName();
		Radio192084_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192084_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192084_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192084_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192084_track_types);

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192084_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startProgress();
	}

	/**
	 * The first call creates the adapter with this activity as context and both listeners; later
	 * calls only swap the playlist in. The list then scrolls to the "listIndex" saved by
	 * savePosition, or to 0 when none is stored.
	 */
	private void updateList() {

		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				int itemLayoutResId = R.layout.audio_list_row_radio192084;
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this,
						this,
						playlist,
						itemLayoutResId));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// jump to last position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start playing if waiting for the playlist to load
			if (playFirstPending && playlist != null && audioService != null) {

				boolean active = playlist.matches(audioService.getPlaylist());

				// Since && binds tighter than ||, this plays track 0 when the service is stopped,
				// or when it is paused on a different list; a pause on this list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !active) {
					playTrack(0);
				}
				playFirstPending = false;
			}

		}

	}

	/**
	 * The local playlist's mode wins, then the service's, and SEQUENTIAL is used when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result;

		// Taken from the playlist, else from the service, else SEQUENTIAL.
		result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * The first completely visible row is stored; -1, meaning no row is fully visible, becomes 0.
	 * The playback state name and current index are stored too when a playlist exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True only when both objects exist and the service's list matches this screen's list.
	 * Receivers and controls use it to ignore a player busy with another screen.
	 */
	private boolean isPlaylistActive() {
		boolean active;

		active = (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));

		return active;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the right is granted at install, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone; only a reported type of none
		// blocks the ringtone entries.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows activity in the toolbar. Before the menu
	 * exists the request is only recorded.
	 */
	private void startProgress() {

		// If ActionItem inflated, refresh it now
		if (refreshItem != null) {

			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;

		} else {

			// Otherwise set this so it refreshes on inflate
			startProgressWhenReady = true;
		}

	}

	private void stopProgress() {

		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The deferred flag is cleared too, so a later menu inflation does not restart the
		// spinner.
		startProgressWhenReady = false;

	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Acts only when this screen's list is the service's. The title is set only when the cached
	 * title view is null, which happens after creation, onStop or playTrack. The one-second
	 * updater is removed before reposting so two loops never run.
	 */
	private void refreshPlayback() {

		if (audioService != null && isPlaylistActive()) {

			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					setTimeText("0:00");
				}

				// Update position while still playing
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			// Update player controls
			updateControls(audioService.isPlaying());

		}
	}

	/**
	 * The playlist is published through the manager's static setter before the intent goes out, so
	 * the service finds it when the SAVE action runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.action.SAVE", null,
				this, Radio192084_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192084_playlist.json");
		Radio192084_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions are ignored, so a click reported for a row without a position plays
		// nothing.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id encodes the action and its item id the row position;
	 * onContextItemSelected reads both. Entries for ringtone, notification and alarm appear only
	 * when their flags allow, and the ringtone entry also needs a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;

		if (playlist != null && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192084_activity_title);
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
		String[] classes;

		// Return parent classes
		classes = getResources().getStringArray(R.array.activity_000_classes);

		return classes;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the right was granted, setTrackAs
	 * resumes with the saved pair and may still ask for storage permission. Otherwise the request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Returning from the write settings screen
		if (requestCode == 50) {

			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setTrackAs(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this screen's list to the service and plays its current index, or 0 without a
	 * list. Pause and stop go to whatever the service plays. Previous and next move the service
	 * when its list is this screen's, and otherwise only move the local cursor and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {

			int id = view.getId();
			if (id == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							Radio192084.this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Radio192084.this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Radio192084.this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {

				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio192084.this,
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

				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Radio192084.this, audioService.getClass());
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

				// Shuffle toggles between the two modes, judged by getShuffleMode's view of the
				// current mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				// Each tap moves on from the playlist's current repeat mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

			}
		}

	}

	/**
	 * An item id of -1 carries no row and goes to the base class, as do unknown groups. Handled
	 * groups return true even when their flag blocked the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AudioItem audioItem;
		Intent intent;
		String trackInfo;
		Intent shareIntent;
		boolean result;
		int id;

		id = item.getItemId();
		if (id != -1) {

			switch (item.getGroupId()) {

			case 1: //Set as ringtone
				if (canSetRingtone) {
					// With the write right already held, the break skips the request; otherwise
					// the system screen is offered first.
					if (canWriteSettings()) {
						setTrackAs(1, id);
						break;
					}
					requestWriteSettings(1, id);
				}
				break;

			case 2: //Set as notification sound
				if (canSetNotification) {
					if (canWriteSettings()) {
						setTrackAs(2, id);
						break;
					}
					requestWriteSettings(2, id);
				}
				break;

			case 3: //Set as alarm sound
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setTrackAs(3, id);
						break;
					}
					requestWriteSettings(3, id);
				}
				break;

			case 4:	//Share
				if (canShare) {
					if (playlist != null) {

						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							trackInfo = describeItem(audioItem);
							// An empty description falls back to naming the station picked by
							// themeIndex.
							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}

					// Start activity
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6: //Track info
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.kind.isStream();
						trackInfoItem = audioItem;
						// Dialog 3's onPrepareDialog starts the lookup from trackInfoItem, so the
						// item must be stored before the dialog is shown.
						showDialog(3);
					}
				}
				break;

			case 11: //Download and play
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {

						// The bound cache service is called directly. When it is not bound, the
						// same request goes out as a DOWNLOAD intent, and for this group the
						// intent asks for autoplay.
						if (cacheService != null) {
							cacheService.requestDownload(audioItem.uri, false, true);
						} else {
							intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12: //Download
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(audioItem.uri, false, false);
							break;
						}
						intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;

			case 13: //Cancel download
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			{
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 15:
			{
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: //Pause
				// Pause and stop act only on the row the service is currently playing from this
				// list, so choosing them on another row does nothing.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17: //Stop
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18: //Reset
				if (audioService != null && playlist != null) {
					boolean updateList;
					// A reset of the track that is playing rewinds the player as well as clearing
					// the cached progress. Any other track only has its progress set to 0.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						updateList = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						updateList = true;
					} else {
						updateList = false;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: //Delete cached file
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
							break;
						}
						intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The base class sets up the layout, so views such as the control stub and the recycler
		// are looked up only after this call.
		super.onCreate(savedInstanceState);

		// Set custom title text
		setToolbarTitle(R.string.Radio192084_activity_title);

		// Inflate player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {

			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout, which is what
			// later lookups of play, pause and stop rely on.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}

		}

		// Setup player controls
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

		// Get view of list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Set layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The station index is resolved once and then kept.
		if (themeIndex == -1) {
			themeIndex = StationInfo.getIndex(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts as restoring track info even when the dialog itself was not
			// showing.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			restoringTrackInfo = false;
		}

		// Creation never starts playback by itself.
		playFirstPending = false;

		// If not loading or expanding, check if we can expand
		if (!Radio192084_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192084_track_types, R.array.Radio192084_track_files);
			if (playlistExpandable) {

				needRefresh = true;

				// Use the saved playlist regardless of age while track info is shown or fetched
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

			} else {

				// Build playlist from resources
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio192084/radio_playlist_687175_236164_192084";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this,
						R.array.Radio192084_track_files,
						R.array.Radio192084_track_titles,
						R.array.Radio192084_track_descriptions,
						R.array.Radio192084_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.className = getClass().getName();
				playlist = loadedExpander.build();

				// Display playlist
				updateList();

			}

		} else {

			// If this is a new activity
			if (savedInstanceState == null) {

				// On a fresh start the expandable check also turns on the refresh action, since a
				// restored state already carries both flags.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192084_track_types, R.array.Radio192084_track_files);
			}

			if (Radio192084_PlaylistManager.isExpanding(this)) {
				startProgress();
			}

		}

		//Volume buttons to control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.addContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info, using an inflated view kept in trackInfoView for onPrepareDialog
	 * to fill. Dialog 3 is an indeterminate wait. Cancelling dialog 3 also cancels the lookup and
	 * removes the dialog, so the next showDialog(3) builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

			alertBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);

			alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}

			});

			alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}

			});

			dialog = alertBuilder.create();
			break;

		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}

			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;

		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Add share to toolbar
		if (showShareAction) {
			// The share item is pinned to the toolbar with a share icon.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh action for expandable playlists
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The lookup is cancelled so it cannot reopen dialogs for a destroyed screen, and the service
	 * reference is dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();


		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		String trackInfo;
		Intent shareIntent;
		String audioTitle;
		AudioItem audioItem;
		boolean handled;

		handled = false;
		switch (item.getItemId()) {

		// The service's now-playing text is used unless it is empty or the no_track string, and a
		// URI is appended for items that show it. Without a service track, the list's current item
		// is described. The station name is the final fallback.
		case R.id.share:

			trackInfo = "";
			if (audioService != null && audioService.hasTrack()) {

				// Get now playing text from audio service
				audioTitle = audioService.getNowPlayingText();
				if (audioTitle != null &&
						audioTitle.length() > 0 &&
						!audioTitle.equals(getString(R.string.no_track))) {

					trackInfo = getString(R.string.listening_to, audioTitle);
				}

				// Append URI
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUri()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += audioItem.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackInfo = describeItem(playlist.getCurrentItem());
			}
			if (trackInfo.length() == 0) {
				trackInfo = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));
			}

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);

			// Start activity
			startActivity(shareIntent);

			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {

				intent = new Intent(audioService.getStopAction(), null,
						Radio192084.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// The scroll position is stored first so updateList can return to it after the expanded
		// list arrives.
		case R.id.refresh:
			savePosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		// The shuffle entries leave handled false, so the item also reaches the base class.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
			break;

		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The position is stored each time the screen leaves the foreground, ready for updateList.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		// Mark as not retained
		retainedInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View shoutcastView;
		View shoutcastSeparatorView;
		TextView shoutcastTextView;
		String description;

		if (id == 2) {

			if (showingTrackInfo && trackInfoView != null) {

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistSeparatorView != null) {
						artistSeparatorView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}

				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistSeparatorView != null) {
						artistSeparatorView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumSeparatorView != null) {
						albumSeparatorView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}

				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumSeparatorView != null) {
						albumSeparatorView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearSeparatorView != null) {
						yearSeparatorView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}

				} else {
					if (yearHeadingView != null) {

						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearSeparatorView != null) {

						yearSeparatorView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.VISIBLE);
					}
					if (shoutcastSeparatorView != null) {
						shoutcastSeparatorView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
					if (shoutcastSeparatorView != null) {
						shoutcastSeparatorView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				description = trackInfoDescription;

				if (description != null && description.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionSeparatorView != null) {
						descriptionSeparatorView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(description);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits for the description to be laid out; scrolling earlier
							// would be clamped to a shorter view.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionSeparatorView != null) {
						descriptionSeparatorView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}

				}

			}

		} else if (id == 3) {

			// Start getting track information
			final AudioItem infoItem = trackInfoItem;
			if (infoItem != null) {

				if (infoItem.kind.isStream()) {
					if (differsFromLastBad(infoItem.uri)) {
						trackInfoItem = infoItem;
						StreamInfoListener listener = new StreamInfoListener(infoItem);

						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{infoItem.uri});
					} else {
						// A stream whose URI equals the last error text is not looked up again;
						// the dialog opens with the item's own data.
						showTrackInfo(infoItem, TrackResult.empty());
					}

				} else {

					trackInfoItem = infoItem;
					LocalInfoListener listener = new LocalInfoListener(infoItem);

					if (infoItem.isLocalAsset()) {

						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {

							String assetName = infoItem.uri;

							String folder = playlist != null ? playlist.folder : null;
							// The asset is looked up inside the playlist's folder when one is set:
							// folder "f" with URI "a.mp3" opens "f/a.mp3". A missing file shows
							// the dialog without tags.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ioException){
							ioException.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(3);
										showTrackInfo(infoItem, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{infoItem.uri});
					}
				}

			} else if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
						if (showingTrackInfo) {
							showingTrackInfo = false;
						}
					}
				});
			}

		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending type, and the index comes from pendingIndex. The pair is
	 * cleared whatever the answer, so a refusal needs a new request from the menu.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable list, an EXPANDED status re-expands and a SAVED status reloads a copy
		// at most a day old; other statuses do nothing.
		if (playlistExpandable) {

			// Update ads
			AdManager.refresh();

			PlaylistStatus status = Radio192084_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				// Launch manager to load saved playlist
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys pair one-to-one with the reads in onCreate. The scroll offset is read from the live
	 * dialog only while it shows; otherwise no offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save trackInfoItem so fetching its info can resume
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Start and bind playback service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		// Update views from service
		refreshPlayback();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// If playlist can be expanded and not currently saving or expanding, save
		boolean canSave = playlistExpandable && !Radio192084_PlaylistManager.isSavingOrExpanding(this);
		if (canSave) {
			savePlaylist();
		}

		// Stop cache check
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Unbind but don't stop service
		if (this.serviceBound) {
			// The service is unbound but not stopped, so playback continues while the screen is
			// hidden.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

		// Dropping the cached views forces fresh lookups, and the null title view makes the next
		// refreshPlayback set the title again.
		trackTitleView = null;
		seekBar = null;

		// Stop playlist progress
		stopProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls' background alone. The text color goes to
		// applyToolbarTheme, where -1 selects the theme's own text color.
		if (swatchColor != -1) {
			controlsBackgroundColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * SetRingtoneReceiver
	 */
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
	 * PlaylistManagerReceiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED adopt the manager's list with repeat OFF and the current shuffle
		 * mode, merge it into the service and redraw. Only LOADED saves again, refreshes playback
		 * and may start blinking. NOT_LOADED falls back to expanding. An ERROR stops the spinner
		 * only for ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean equivalent;
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			Playlist newPlaylist;

			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed against the old playlist before it is replaced: the service gets the
				// new list only if it had none or was playing the old one.
				equivalent = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				// getShuffleMode still reads the old playlist here, so the user's mode carries
				// over to the new one.
				shuffleMode = getShuffleMode();

				newPlaylist = Radio192084_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					// Playlist loaded
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					merge(playlist);
					updateList();
					savePlaylist();

					// Set playlist for service
					if (equivalent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlayback();

					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

				}

			} else if ("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Expand playlist and save it
				expandPlaylist();

			} else if ("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				equivalent = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				newPlaylist = Radio192084_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					// Playlist expanded
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					merge(playlist);
					updateList();

					// Set playlist for service
					if (equivalent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}

				// The spinner stops even when the manager produced no playlist.
				stopProgress();

			} else if ("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name the enum lacks.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}

			}

		}

	}

	/**
	 * AudioCacheServiceReceiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * AudioServiceReceiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless this screen's list is the service's. Preparing resets time
		 * and shows the new title. Stopped clears progress and the title. Playing refreshes.
		 * Paused starts the time blinking. The rows are redrawn after each state change.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlaylistActive()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayback();
						updateControls(true);
						stopBlinking();
						break;
					case Paused:
						updateControls(false);
						startBlinking();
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
						int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. Non-empty text that arrives while
					// the player is stopped is blanked, unless the title already reads no_track,
					// so a stopped player keeps an empty title.
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}

	}

	/**
	 * Brings cache states of the playlist items in line with the files and the player.
	 */
	final class CacheCheckTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute; the background loop reads the playlist and both services
		 * through it.
		 */
		Radio192084 radio;

		/**
		 * Reconciles each row's cache record with the disk and the player. A record marked
		 * downloaded whose file is missing, or with caching off, is unmarked. Queued items start
		 * downloading when auto-download is on. PLAYING or STREAMING on a row that is no longer
		 * current becomes STOPPED. The current row gets STREAMING, PLAYING or PAUSED. The loop
		 * stops early once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			AudioItem item;
			int count;
			CacheItem cacheItem;
			CacheItem.CacheState cacheState;
			boolean cacheEnabled;
			boolean autoDownload;
			String uri;
			boolean isCurrent;
			boolean active;
			AudioItem currentItem;
			boolean listChanged;

			if (radio.playlist != null && radio.cacheService != null) {

				cacheEnabled = CacheSettings.isCacheEnabled();
				autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (radio.audioService != null) {

					active = radio.playlist.matches(radio.audioService.getPlaylist());
					// When another list is playing, an empty item stands in, so no row counts as
					// current.
					currentItem = active ? radio.audioService.getCurrentItem() : AudioItem.empty();

					count = radio.playlist.size();
					listChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {

						item = radio.playlist.getItem(i);
						if (item != null) {

							uri = item.uri;
							isCurrent = item.isSameAs(currentItem);

							if (radio.cacheService.hasItem(uri)) {

								cacheItem = radio.cacheService.getItem(uri);

								// Marked as downloaded but file not usable
								if (cacheItem.downloaded && !(cacheEnabled && radio.isCachedFileAvailable(uri))) {
									radio.cacheService.setDownloaded(uri, false);
									listChanged = true;
								}

								cacheState = cacheItem.state;

								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										radio.cacheService.requestDownload(item.uri, false, false);
									}

								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {

									// Not the current track any more
									radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}

							}

							// Update status of current item
							if (active && isCurrent) {

								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										listChanged = true;
									} else {
										radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										listChanged = true;
									}

								} else if (radio.audioService.isPaused()) {

									radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									listChanged = true;

								}

							}

						}
					}

				} else {

					count = radio.playlist.size();
					listChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {

						item = radio.playlist.getItem(i);
						if (item != null) {

							uri = item.uri;

							if (radio.cacheService.hasItem(uri) && radio.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && radio.isCachedFileAvailable(uri))) {
								radio.cacheService.setDownloaded(uri, false);
								listChanged = true;
							}

						}
					}

				}
			} else {
				listChanged = false;
			}

			// True when any record changed, which lets onPostExecute redraw the rows.
			return new Boolean(listChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean listChanged = (Boolean) result;

			// A cancelled task, or a screen without a list view, skips the redraw.
			if (!isCancelled() && listChanged && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Keeps its own item because trackInfoItem is cleared before the dialog is filled.
	 */
	class LocalInfoListener implements TrackInfoListener {
		AudioItem audioItem;

		LocalInfoListener(AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		/**
		 * Fills the fields from the file's tags, as in Radio192084$16. Dialog 3 is closed and the
		 * task state cleared first; with null info the artist, album and year are set to empty
		 * strings, so no values from the previous track remain.
		 */
		@Override
		public void onTrackInfo(TrackInfo info) {
			removeDialog(3);
			trackInfoTask = null;
			trackInfoItem = null;
			trackInfoTitle = audioItem.title;
			if (info != null) {
				trackInfoArtist = info.artist;
				trackInfoAlbum = info.album;
				trackInfoYear = info.year;
			} else {
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
			}
			trackInfoShoutcast = "";
			trackInfoDescription = audioItem.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(2);
		}

	}

	/**
	 * Holds its item for the same reason; both callbacks end by closing the wait dialog.
	 */
	class StreamInfoListener implements StreamInfoTask.ResultListener {
		AudioItem audioItem;

		StreamInfoListener(AudioItem audioItem) {
			this.audioItem = audioItem;
		}

		@Override
		public void onResult(TrackResult response)
		{
			// Remove progress dialog before showing track info. Without a status (the lookup
			// failed) the info dialog still opens with the basic item data.
			removeDialog(3);
			showTrackInfo(audioItem, response);
		}

		/**
		 * Only codes -3 and -1 keep their description in lastBadHtml (Radio192084$15); every
		 * error closes the waiting dialog with a toast (Radio192084$18).
		 */
		@Override
		public void onError(String html, int code) {
			switch (code) {
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_NO_STATUS:
				lastBadHtml = html;
				break;
			}
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(Radio192084.this));
			}
		}

	}

	/**
	 * Closes the loading dialog and tells the user that the track info could not be fetched
	 * (Radio192084$18).
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		/**
		 * The nested class is static, so the activity is passed in explicitly.
		 */
		final Radio192084 radio;

		TrackInfoErrorRunnable(Radio192084 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

}
