/*
 * Drives a radio-station screen that lists stream and file tracks, mirrors a bound audio playback
 * service in its controls, time label and title line, and offers per-track actions such as
 * sharing, track info and setting a ringtone. The list is either built directly from string-array
 * resources or loaded, expanded and saved by a playlist manager service that reports back through
 * broadcasts. onStart binds the audio service and registers three receivers, and onStop releases
 * them. In between, service broadcasts update the controls only while the service plays a list
 * matching the shown one.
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
 * Implements the button-click, track-tap and track context-menu listener interfaces itself, so
 * refreshList passes this activity as those listeners to the PlaylistAdapter and onCreate passes
 * it to the play, pause and stop buttons.
 */
public class Radio192116 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it whether a
	 * parent screen can be reached, passing the string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean firstLaunch = true;
	/**
	 * Display rotation read at the end of onCreate; it stays -1 if no display was available.
	 */
	private int lastRotation = -1;
	/**
	 * Starting values that applyToolbarTheme overwrites once the toolbar theme or the palette
	 * swatch supplies real colors.
	 */
	private int toolbarIconColor = -536870913;
	private int toolbarTextColor = -536870913;
	private int toolbarBgColor;
	/**
	 * Set and cleared by the audioConnection callbacks and cleared again in onStop; onStart and
	 * playTrack test it so they only bind when no binding exists.
	 */
	private boolean serviceBound = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
	 * checks the same flag again before acting, so an entry that is turned off does nothing even
	 * if its group ID arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the toolbar share item; when true, the item is
	 * pinned to the toolbar with the share icon.
	 */
	private boolean shareMenuShown = true;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured from the live view in onSaveInstanceState
	 * and applied again when onPrepareDialog fills the description.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog, written by the asset/remote callback or by fillTrackInfo,
	 * read by onPrepareDialog, and saved in the instance bundle so the dialog can be refilled
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Written by the stream info error callback and compared with item URIs in isNewErrorHtml;
	 * saved under the key LastBad7Html and read back under the same key in onCreate.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details the progress dialog is fetching; a non-null value means a fetch is under
	 * way, and a restored non-null value makes onCreate treat track info as active.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * The pair is -1 when no sound request waits; both are set before any permission prompt so the
	 * dialog buttons, the permission result and onActivityResult know which sound type and which
	 * track to apply, and every outcome path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the resource arrays call for expansion by the playlist manager; then the list is
	 * loaded, saved and refreshed through that service instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshList starts the list at its first track and
	 * then clears the flag; onCreate resets it to false.
	 */
	private boolean needsPlaylistSync;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheListener cacheListener;
	private PlayerMode playerMode = PlayerMode.STREAM;
	private SeekBar seekBar;
	/*
	 * These are used to display the current time and either error messages or
	 * the title of the playing track.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate reads the station index from StationInfo; the share actions pass it to
	 * StationInfo.getName to build the fallback text.
	 */
	int defaultSessionId = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no-track message when playback stops.
	 */
	private String statusText;
	/**
	 * One Toast reused by showToast so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Set when a bind is requested and cleared only in onStop, so onStart does not issue a second
	 * bind while the first connection is still pending.
	 */
	private boolean serviceStarting = false;
	/**
	 * Remembers that the refresh spinner should run while the refresh menu item does not exist
	 * yet; onCreateOptionsMenu starts the spinner when it sees this set, and it is saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean cacheBound;
	private boolean retainingInstance;
	/**
	 * Created on the thread that constructs the activity, so runnables posted here from task
	 * callbacks run on the main thread where dialogs may be removed and shown.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Runs when the audio service binding completes: it records the service, refreshes the
	 * controls, resumes blinking for a paused player and settles which playlist object the service
	 * and the list share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands out the service through a reference whose get() result is stored as
			// is; every use below checks audioService for null first.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// A paused player restarts the blink so the time label flashes again after rebinding,
			// since onStop stopped the timer.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// When the service already holds a non-empty list matching this one, the activity
			// adopts the service's object so both sides see the same current index and state; an
			// empty or missing service list is replaced with the activity's list; a non-empty list
			// that does not match is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist current = audioService.getPlaylist();
				if ((current != null) && (current.size() != 0)) {
					// matches compares list identity, not the object, so a freshly built copy
					// still matches the list the service is playing.
					if (playlist.matches(current)) {
						// Switch to the list the service is playing
						playlist = current;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = ((PlaylistAdapter) trackList
								.getAdapter());
						if (adapter != null) {
							// The adapter is pointed at the adopted object as well, so rows read
							// the current index and state from the list the service is changing.
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (needsPlaylistSync) {
					// Start the list and play the first item
					playTrack(0);
					needsPlaylistSync = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Binding for the cache service; as soon as it connects it opens the cache data file named
	 * after this activity.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.openFile("Radio192116_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the listener together with the binding so nothing keeps calling into a
			// disconnected service.
			cacheListener = null;
		}
	};
	/**
	 * Whether the current time text view should be visible (when blinking).
	 */
	private boolean blinkVisible = false;
	/**
	 * A timer that blinks the time indicator when the player is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the position display and reposts itself one second later only while the service is
	 * playing, so the loop ends by itself after a pause or stop. A position of -1 shows 0:00.
	 * Without a seek bar the repost goes through the time label, which is where updatePlaybackUi
	 * starts the loop and onStop removes it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Managed dialog IDs: the progress dialog starts the info fetch when prepared, and the info
	 * dialog shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it is kept
	 * apart from the runtime permission codes 1 to 3, which double as the sound request types.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Request codes used for the storage permission, one per sound type
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Context-menu group IDs; the group picks the command in onContextItemSelected and the item ID
	 * carries the playlist index.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_PROGRESS = 18;
	private static final int GROUP_DELETE = 19;

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the screens that may act as this activity's parent, read from a string-array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192116_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key each time it is asked.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static String getEventName() {
		// Lower-cases the literal and appends the suffix, yielding radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Updates the track title and the time display.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			boolean hasTrack = audioService.hasTrack();

			if (hasTrack) {
				/*
				 * Pull in the current track name only if the title view has
				 * not been looked up yet.
				 */
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update the current position
				int currentPos = audioService.getPosition();
				if (currentPos != -1) {
					setTimeText(TimeFormatter.format(currentPos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()){
					if (currentTimeView != null) {
						// Removing before posting keeps a single updater loop; two loops would
						// each repost and tick the label twice per second.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			// Runs even when the service has no track, so the buttons always match the service's
			// playing flag.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Turns the play button on and off.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service both plays and holds this list; in every
		// other case the play button shows.
		boolean playingCurrent = playing && isPlayingCurrentPlaylist();
		// Update the play/pause buttons
		if (playButton == null) {
			// Looked up lazily and cached, so a lookup that fails, for example before the controls
			// stub is inflated, is retried on the next call.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the text of the current state (either the playing track title or an
	 * error message)
	 *
	 * @param text
	 *            the message
	 */
	private void setTrackTitle(String text) {
		// Recorded before the view check so the text survives in onSaveInstanceState and the
		// Stopped handling even when no title view exists yet.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the text of the current time.
	 *
	 * @param text
	 *            the playback time as a string
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Plays a track in the current playlist.
	 * @param index
	 *            the index of the track to play
	 */
	private void playTrack(int index) {
		// Sets the list's current index, then asks the service to play that index; the service
		// receives the activity's list object, so both agree on which track is current.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The adapter's item decides whether the index is in range; with a null adapter or an
		// out-of-range index no intent is sent, though the list's current index has already been
		// set.
		PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		/*
		 * If the index is within range, we play the selected file.
		 */
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// The play intent names the service class and carries TRACK_INDEX, so startService
				// delivers the command even before a binding exists.
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
				startService(serviceIntent);
	
				// Nulling the cached view makes the next updatePlaybackUi look it up again and,
				// because it was null, write the now-playing text.
				trackTitleView = null;

				// Without a binding the controls are refreshed by onServiceConnected once the bind
				// completes; with one they are refreshed at once.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Constructs the text to share for the given playlist item.
	 *
	 * @param item
	 *            the playlist item
	 * @return a string that describes the item for the user
	 */
	private String buildTrackLabel(AudioItem item) {
		// Builds "title (artist, album, year)" leaving out empty parts, then appends the URI when
		// the item shows it. Example: title Song, artist A, no album, year 1999 gives "Song (A,
		// 1999)"; title Song alone gives "Song". With an empty title only the URI is used.
		String track = "";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				track = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					track += " (";
					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
				}
				if (item.showsUri()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				track = item.uri;
			}
		}

		// The text is always wrapped in the listening_to format, even when the track part is
		// empty.
		return getString(R.string.listening_to, track);
	}

	/**
	 * Passes the selected item to a {@code SetRingtoneService} intent, which
	 * sets it as the ringtone, notification sound, or alarm sound.
	 *
	 * @param index
	 *            the index of the track in the playlist
	 * @param ringtoneType
	 *            the type of ringtone to set (one of {@code RingtoneManager.TYPE_RINGTONE},
	 *            {@code RingtoneManager.TYPE_NOTIFICATION}, or {@code RingtoneManager.TYPE_ALARM})
	 */
	private void setRingtoneFromItem(int index, int ringtoneType) {
		// Checks run in a fixed order, each failing one ending in a long toast: external storage
		// mounted, a playlist present, a valid index with a non-null item, a file rather than a
		// live stream, and for ringtones a phone; only then is SetRingtoneService started.
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
	
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
	
				if (item != null) {
					if (item.kind.isStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
	
					} else {
						// Only the ringtone type needs a phone; notification and alarm sounds are
						// set on any device.
						boolean noTelephony = !hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE);
						if (noTelephony) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item, the playlist's asset folder and the sound
							// type; its confirmations and errors come back as broadcasts to
							// SetRingtoneReceiver.
							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(service);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Returns a string name for a ringtone type as specified in {@code RingtoneManager}.
	 *
	 * @param ringtoneType
	 *            the type of ringtone to set (one of {@code RingtoneManager.TYPE_RINGTONE},
	 *            {@code RingtoneManager.TYPE_NOTIFICATION}, or {@code RingtoneManager.TYPE_ALARM})
	 * @throws IllegalArgumentException
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Maps the three RingtoneManager types to display strings; any other value throws
		// IllegalArgumentException, so callers must pass one of the three.
		String message;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				message = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				message = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				message = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return message;
	}

	/**
	 * Sends a message to the user.
	 *
	 * @param message
	 *            what to display
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored; otherwise the shared Toast is created once with
		// empty text and then has its text replaced on every call.
		if ((message != null) && (message.length() > 0)) {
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
	 * Plays the track the user tapped.
	 *
	 * @param index
	 *            the track to play
	 */
	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes, such as a tap that resolved to no row, are ignored.
		if (index >= 0) {
			// Start playing the selected track
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here must match the ones onCreate reads back, including LastBad7Html
		// for lastBadHtml and StartProgressWhenActionReady for the spinner flag.
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while the info dialog is
		// showing; otherwise the last stored offset is not saved and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Call upstream
		super.onRestoreInstanceState(state);
	}

	/**
	 * Brings the cache state of the playlist items in line with the files on
	 * disk and the item the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192116 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {	
			boolean changed;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean autodelete = CacheSettings.isCacheEnabled();
				boolean startDownloads = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays a different list, an empty item stands in so no row
					// of this list counts as the playing one.
					AudioItem playingItem = playingCurrent ? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record keeps its downloaded flag only while caching is enabled
								// and its file exists; for example with caching on but the file
								// deleted, the flag is cleared and the row counts as changed.
								if (cacheItem.downloaded
										&& !(autodelete && activity.isCachedFilePresent(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only for downloadable files;
								// streams stay queued.
								if (startDownloads && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.cacheService.requestDownload(item.uri, false, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& (!playingCurrent || !isPlayingItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item's record follows the service: streaming or playing
							// while it plays, paused while paused, and unchanged when stopped.
							if (playingCurrent && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(autodelete && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			// The boxed flag is the only result; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Checks whether the cached file for the given URI exists on disk.
	 */
	private boolean isCachedFilePresent(String uri) {
		// False for a missing service or an empty URI; otherwise asks the cache service for the
		// file path and tests whether that file exists.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Turns audio service broadcasts into control updates. Every broadcast is ignored while the
	 * service plays some other list, so a second player screen cannot overwrite this one's title
	 * or time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
					// a missing or unknown name.
					String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateString);
	
					switch (state) {
						// While a track prepares, the title shows the service's now-playing text,
						// the pause button appears, blinking stops and position and time reset to
						// zero.
						case Preparing:
							// Show the name of the track being prepared
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
	
							updatePlayPauseButtons(true);
	
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
	
							// Show a blank progress bar and zero time
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
	
							break;
	
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
	
						// A paused player keeps its position on screen and starts the blink timer;
						// the updater loop ends by itself because the service no longer plays.
						case Paused:
							updatePlayPauseButtons(false);
	
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
	
						// A stopped player resets the bar and time, shows play, stops blinking and
						// clears the title unless it holds the no-track message; a null status
						// text is left as is.
						case Stopped:
							// Show a blank progress bar and zero time
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if ((statusText != null)
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
	
							break;
	
						default:
							break;
					}
	
					// Every state change redraws the rows so each one's play, pause or stop
					// indicator follows the service.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty or missing text becomes the no-track message. While the service is
					// stopped, non-empty text is replaced by an empty title unless the current
					// status already shows the no-track message, matching the clearing done for
					// Stopped.
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if ((text != null) && (text.length() != 0)) {
						if (audioService != null) {
							AudioService.PlaybackState playbackState = audioService.getState();
							if (playbackState == AudioService.PlaybackState.Stopped) {
								/*
								 * If the player is stopped and a message other
								 * than "no track" is shown, clear it.
								 */
								if ((statusText != null)
										&& !statusText
												.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// Every screen built from the audio_main layout; onCreate then inflates the radio controls
		// into its stub.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setToolbarTitle(R.string.Radio192116_activity_title);

		// The stub slot receives the radio controls layout; NO_ID lets the inflated root keep the
		// ID it has in that layout, and the stub is hidden if inflation yields nothing.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsInflated = controlsStub.inflate();
			if (controlsInflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Get the play, pause and stop buttons and hook up their click handlers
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

		// Prepare the RecyclerView
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// use a linear layout manager
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (defaultSessionId == -1) {
			defaultSessionId = StationInfo.getIndex(this);
		}
		boolean trackInfoActive;
		if (state != null) {
			boolean wasShowingTrackInfo = showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			// Track info counts as active when a fetch was under way or the info dialog was
			// showing.
			trackInfoActive = (pendingInfoItem != null) ? true : wasShowingTrackInfo;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = state.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = state.getBoolean("NeedRefreshAction");

			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		needsPlaylistSync = false;

		// Only when the manager is neither loading nor expanding does this decide how the list is
		// built; otherwise a broadcast from the running job will deliver it.
		if (!Radio192116_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192116_track_types, R.array.Radio192116_track_files);
			if (playlistExpandable) {
				// Load playlist from file (which will be created if necessary)
				needRefreshAction = true;
				// A saved playlist up to a day old is accepted normally; while track info is
				// active the maximum age passed is 0 instead.
				loadPlaylist(((!showingTrackInfo && !trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L));
			} else {
				// Lists that need no expansion are built at once from the four resource arrays and
				// the asset path, with repeat off and the current shuffle mode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192116/radio_playlist_687175_236164_192116";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192116_track_files,
						R.array.Radio192116_track_titles,
						R.array.Radio192116_track_descriptions,
						R.array.Radio192116_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			// With the manager busy and no saved state, only the expandable flag and the refresh
			// item are set up; a busy expansion also starts the spinner.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192116_track_types,
						R.array.Radio192116_track_files);
				needRefreshAction = playlistExpandable;
			}
			/*
			 * If the playlist manager is still expanding the playlist, show
			 * the "working" spinner.
			 */
			if (Radio192116_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// This will make volume controls adjust the music channel.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add banner ad
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner goes into the content ad container found by ID.
		AdManager.addBanner(this, adContainer);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * Colors the player controls; -1 picks a color that contrasts with the
	 * toolbar theme.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			toolbarIconColor = color;
		}
		toolbarTextColor = toolbarIconColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarIconColor);
		}

		ImageView indicator = (ImageView) findViewById(R.id.play);
		if (indicator != null) {
			indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.pause);
		if (indicator != null) {
			indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView) findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(toolbarIconColor);
		}
		label = (TextView) findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(toolbarIconColor);
		}
		indicator = (ImageView) findViewById(R.id.stop);
		if (indicator != null) {
			indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 leaves the player background as it is; any other color is stored and painted on the
		// controls container.
		if (bgColor != -1) {
			toolbarBgColor = bgColor;

			LinearLayout playerContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (playerContainer != null) {
				playerContainer.setBackgroundColor(toolbarBgColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refreshAds();

			PlaylistStatus status = Radio192116_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding uses the START action with the player-type extra; serviceStarting stays set
		// until onStop, so repeated onStart calls before the connection arrives do not bind again.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		/*
		 * Hook up a receiver to pick up messages from the audio service.
		 */
		if (audioReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		/*
		 * Hook up the receiver for ringtone confirmations.
		 */
		if (ringtoneReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		/*
		 * Hook up a receiver to pick up messages from the playlist manager
		 * service.
		 */
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio192116_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Nulling the title view makes the next updatePlaybackUi fill in the now-playing text, and
		// nulling the seek bar makes the Stopped handler look it up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int audioIndex) {
		if (playlist != null && playlist.isValidIndex(audioIndex)) {
			AudioItem item = playlist.getItem(audioIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				menu.add(
						GROUP_TRACK_INFO,
						audioIndex,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone, matching the check setRingtoneFromItem makes
			// later.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(
						GROUP_RINGTONE,
						audioIndex,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(
						GROUP_NOTIFICATION_SOUND,
						audioIndex,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(
						GROUP_ALARM_SOUND,
						audioIndex,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(
						GROUP_SHARE,
						audioIndex,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the command selected from a track's context menu.
	 *
	 * @param item
	 *            the selected menu item
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Commands that find no playlist, item or service do nothing but still count as handled;
		// only an unknown group or an item ID of -1 is passed to the superclass.
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
			/*
			 * The item ID holds the playlist index; the group ID holds the
			 * command.
			 */
			switch (item.getGroupId()) {
				// Sound commands first need permission to change system settings; once it is
				// there, handleExportRequest deals with the storage permission and applies the
				// sound.
				case GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							handleExportRequest(REQUEST_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
						}
					}
					break;
				case GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleExportRequest(REQUEST_SET_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case GROUP_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleExportRequest(REQUEST_SET_ALARM_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
						}
					}
					break;
				case GROUP_SHARE:
					if (shareEnabled) {
						// Shares the row's label as plain text; a missing playlist or item shows a
						// toast instead and no chooser opens.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String description = buildTrackLabel(audioItem);
								// The station name is the fallback when the label comes back
								// empty.
								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											StationInfo.getName(this, defaultSessionId));
								}
		
								// Launch the sharing dialog
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Showing the progress dialog triggers onPrepareDialog, which reads
							// pendingInfoItem and starts the fetch.
							audioItem.kind.isStream();
							pendingInfoItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					}
					break;
				case GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem asset = playlist.getItem(index);
						if (asset != null) {
							// Only downloadable files, not streams, are downloaded. A bound cache
							// service is called directly; otherwise a DOWNLOAD intent starts it
							// with the URI. Here both paths pass autoplay true, while
							// GROUP_DOWNLOAD passes false.
							if (asset.isDownloadable() && !asset.kind.isStream()) {
								if (cacheService != null) {
									cacheService.requestDownload(asset.uri, false, true);
								} else {
									Intent requestDownload = new Intent(
											"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(),
											AudioCacheService.class);
									requestDownload.putExtra(
											"com.ralronex.narodnamuzika.extra.FROM_URI",
											asset.uri);
									requestDownload.putExtra(
											"com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
	
									startService(requestDownload);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem asset = playlist.getItem(index);
						if (asset != null) {
							if (asset.isDownloadable() && !asset.kind.isStream()) {
								if (cacheService != null) {
									cacheService.requestDownload(asset.uri, false, false);
								} else {
									Intent requestDownload = new Intent(
											"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(),
											AudioCacheService.class);
									requestDownload.putExtra(
											"com.ralronex.narodnamuzika.extra.FROM_URI",
											asset.uri);
									requestDownload.putExtra(
											"com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
	
									startService(requestDownload);
								}
							}
						}
					}
					break;
				case GROUP_CANCEL_DOWNLOAD:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem asset = playlist.getItem(index);
							if (asset != null) {
								cacheService.cancelDownload(asset.uri);
							}
						}
					}
					break;
				case GROUP_PLAY:
					// Play and resume both go through playTrack, which restarts the service at
					// this index.
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_RESUME:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_PAUSE:
					// Pause and stop act only when the service plays this list and the row is its
					// current track; other rows are ignored.
					if ((audioService != null) && (playlist != null)) {
						Playlist list = audioService.getPlaylist();
						if (playlist.matches(list)) {
							if (playlist.isCurrent(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				case GROUP_STOP:
					// Shut down playback
					if ((audioService != null) && (playlist != null)) {
						Playlist list = audioService.getPlaylist();
						if (playlist.matches(list)) {
							if (playlist.isCurrent(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								Intent stopIntent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				case GROUP_RESET_PROGRESS:
					// For the current track of the playing list the service playback is reset as
					// well as the cached progress; for any other row only the cached progress is
					// zeroed, which needs a bound cache service.
					if ((audioService != null) && (playlist != null)) {
						boolean changed;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case GROUP_DELETE:
					// Deletes the row's cached file through the bound service or, without a
					// binding, through a DELETE intent carrying the URI.
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item1.uri);
							} else {
								Intent requestDelete = new Intent(
										"com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
										this.getApplicationContext(),
										AudioCacheService.class);
								requestDelete
										.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
								startService(requestDelete);
							}
						}
					}
					break;
				default:
					handled = false;
					break;
			}
		} else {
			handled = false;
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets a track as the ringtone, notification sound, or alarm sound,
	 * asking for the storage permission first if needed.
	 *
	 * @param type
	 *            the request type ({@code REQUEST_SET_RINGTONE},
	 *            {@code REQUEST_SET_NOTIFICATION_SOUND} or {@code REQUEST_SET_ALARM_SOUND})
	 * @param index
	 *            the selected audio file index in the playlist
	 */
	private void handleExportRequest(int type, int index) {
		// Stores the request before any prompt, so the rationale dialog and
		// onRequestPermissionsResult can read it back; the request type itself is used as the
		// permission request code, so the result arrives under the same constant.
		pendingRequestType = type;
		pendingRequestIndex = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for an explanation, a dialog explains first and the positive
			// button sends the request; negative or cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio192116.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingRequestIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingRequestIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// With storage access already granted the sound is applied at once and the pending
			// request is cleared.
			switch (type) {
				case REQUEST_SET_RINGTONE:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED replace the shown list with the
	 * manager's current one, reset repeat to off and keep the shuffle mode; LOADED also saves the
	 * list and resumes blinking for a paused player, EXPANDED stops the spinner, and NOT_LOADED
	 * starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service counts as playing this screen's list when it has no list at all or
				// its list matches the old one, so the new list is handed to it in those cases
				// only.
				boolean oldPlaying = false;

				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					if ((current == null) || current.matches(playlist)) {
						oldPlaying = true;
					}
				}

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				// Read before the list is replaced, so the new list keeps the shuffle mode of the
				// old one.
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newList = Radio192116_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					savePlaylist();

					if (oldPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so expand it anew
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean oldPlaying = false;

				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					if ((current == null) || current.matches(playlist)) {
						oldPlaying = true;
					}
				}

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newList = Radio192116_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (oldPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if (!"com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the
	 * current track and player state when the service plays a matching list.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if ((audioService != null) && (newList != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isSameObject(playlist)) {
					if (!current.matches(newList)) {
						return;
					}
					/*
					 * The old playlist matches the new one, so the index of the
					 * playing item in the old list lines up with the new one.
					 */
					int playingIndex = current.getCurrentIndex();
					if (playingIndex == -1
							|| !AudioItem.sameTrack(current.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = newList.indexOf(playingItem);
							if (playingIndex == -1) {
								playingIndex = newList.indexOfUri(playingItem.uri);
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newList.isValidIndex(playingIndex)) {
						newList.setCurrentIndex(playingIndex);
					}
				}
				// The new list takes over the service's playback state, so rows drawn from it show
				// the right indicator.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives the confirmation and error broadcasts of the ringtone service; neither action
		 * changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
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
			// The refresh item is cached so the spinner can be expanded or collapsed later; a spin
			// requested before the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Receives actions selected from the options menu.
	 *
	 * @param item
	 *            the selected menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items go to the superclass; the repeat items count as handled only when a
		// playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				// Share text comes from the service's now-playing text plus the item URI when it
				// shows one, or else the label of the list's current item, or else the station
				// name. Example: now-playing text X with a non-URI item gives the listening_to
				// text for X.
				String nowPlaying = "";
				// If the audio service has a track, share what it is playing
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0)
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.showsUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += nowPlayingItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Otherwise share the current track of the list
					nowPlaying = buildTrackLabel(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationInfo.getName(this,
							defaultSessionId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.goto_current_track:
				// This item only shows a toast saying there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				// Shut down playback
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// Saving first stores the scroll position, which refreshList restores after the
			// expansion result arrives.
			case R.id.refresh:
				// Save the list position before the playlist is expanded again
				savePlaybackState();

				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAgeMillis
	 *            the maximum age of the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192116.PlaylistManager.action.LOAD", null, this,
				Radio192116_PlaylistManager.class);
		loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192116_playlist.json");
		loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192116.PlaylistManager.action.SAVE", null, this,
				Radio192116_PlaylistManager.class);
		saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192116_playlist.json");
		Radio192116_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resources;
	 * the result comes back as a broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192116.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192116_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Radio192116/radio_playlist_687175_236164_192116";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192116_PlaylistManager
				.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192116_track_files);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192116_track_titles);
		expandIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192116_track_descriptions);
		expandIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192116_track_types);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192116_playlist.json");
		expandIntent
				.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshSpinner();
	}

	/**
	 * Shows the current playlist in the list, restores the saved scroll
	 * position and starts the first track if a sync is pending.
	 */
	private void refreshList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio192116));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
			if (listPrefs != null) {
				int listIndex = listPrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsPlaylistSync && playlist != null && audioService != null) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				// The && binds tighter, so the first track starts when the service is stopped, or
				// when it is paused on a different list.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				needsPlaylistSync = false;
			}
		}
	}

	/**
	 * Returns the shuffle mode for the playlist.
	 *
	 * @return {@code ShuffleMode#SHUFFLE} or {@code ShuffleMode#SEQUENTIAL}
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		// Falls back in order: the shown list's mode, the service's mode, then SEQUENTIAL when
		// neither exists.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Advances the playlist to its next track, or asks the audio service to
	 * do so when it plays this list.
	 */
	private void nextTrack() {
		// When the service plays this list it receives a next command; otherwise only the shown
		// list's current index moves and the rows are redrawn.
		if (isPlayingCurrentPlaylist()) {
			Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
			startService(nextIntent);
		} else if (playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Moves the playlist to its previous track, or asks the audio service to
	 * do so when it plays this list.
	 */
	private void prevTrack() {
		// Mirrors nextTrack but moves backwards.
		if (isPlayingCurrentPlaylist()) {
			Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
					audioService.getClass());
			startService(prevIntent);
		} else if (playlist != null) {
			playlist.previous();

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Checks whether the audio service plays the same list as the one shown
	 * in this activity.
	 *
	 * @return {@code true} if the list player in the service is the same as
	 *         the list in the activity, {@code false} otherwise
	 */
	private boolean isPlayingCurrentPlaylist() {
		// False whenever the service or the shown list is missing; otherwise the result follows
		// Playlist.matches, which compares the lists rather than the objects.
		if ((audioService != null) && (playlist != null)) {
			return playlist.matches(audioService.getPlaylist());
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_GET_TRACK_INFO_PROGRESS:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				(dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a fetch task exists; the dialog is removed so
						// the next showDialog creates and prepares a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								// Closing the info dialog either way clears the flag, so a later
								// recreation does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView title = null;
				View heading = null;
				View line = null;
				TextView body = null;
				title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty title is replaced by the no-title message.
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
						title.setText(getString(R.string.track_has_no_title));
					} else {
						title.setText(trackInfoTitle);
					}
				}
				// Each section, artist, album, year, stream metadata and description, shows its
				// heading, divider and text only when its field is non-empty and hides all three
				// otherwise.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				body = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(trackInfoArtist);
						body.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				body = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(trackInfoAlbum);
						body.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				body = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(trackInfoYear);
						body.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(trackInfoShoutcast);
						body.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				body = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(trackInfoDescription);
						body.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the filled text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
			// Streams query the stream info task unless this URI matches the last failure, in
			// which case the info shows with an empty result; asset files are read by
			// AssetInfoTask; other files by RemoteInfoTask. With no pending item the progress
			// dialog is removed.
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					if (isNewErrorHtml(item.uri)) {
						pendingInfoItem = item;
						StreamInfoTask.ResultListener receiver = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult trackResult) {
								showTrackInfo(item, trackResult);
							}

							@Override
							public void onError(String html, int error) {
								// Only codes -3 and -1 keep the failed response; every failure closes the
								// progress dialog and is told in a long toast.
								if (error == StreamInfoTask.ERROR_HTTP || error == StreamInfoTask.ERROR_NO_STATUS) {
									lastBadHtml = html;
								}
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
											Toast.makeText(Radio192116.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(receiver);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingInfoItem = item;
					TrackInfoListener receiver = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Dismiss the progress dialog and show the tags; missing tags leave artist,
							// album and year empty.
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
							trackInfoTitle = item.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isLocalAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(receiver);
						trackInfoTask = assetTask;
						try {
							String fileUri = item.uri;
							// Asset path example: folder music and URI a.mp3 give music/a.mp3; a
							// null or empty folder uses the URI alone.
							String dir = playlist != null ? playlist.folder : null;
							String assetPath = ((dir != null) && !"".equals(dir)) ? (dir + "/" + fileUri)
									: fileUri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Removal is posted so it runs after the current prepare call has returned.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	private boolean isNewErrorHtml(String fileUri) {
		// True only for a non-null URI that differs from the stored lastBadHtml value.
		boolean newError = ((fileUri != null) && !fileUri.equals(lastBadHtml));
		return newError;
	}

	/**
	 * Replaces the progress dialog with the track info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
		trackInfoTask = null;
		pendingInfoItem = null;
		if ((uiHandler != null)) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);

					fillTrackInfo(item, trackResult);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields from the item and the stream metadata.
	 */
	private void fillTrackInfo(AudioItem item, TrackResult trackResult) {
		// With stream metadata the title gets the current song after two line separators, for
		// example "Station" and song "S" give Station, a blank line, S; the metadata section lists
		// five lines: online or offline (offline when status is 0), current and unique listeners,
		// peak, maximum and bitrate.
		if ((trackResult != null) && (trackResult != TrackResult.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackResult.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator
						+ trackResult.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			String usOnline = ((trackResult.status != 0)
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline));
			String currentListeners = getString(R.string.metadata_current_listeners,
					Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners));
			String peakListeners = getString(R.string.metadata_peak_listeners,
					Integer.valueOf(trackResult.peakListeners));
			String maxListeners = getString(R.string.metadata_max_listeners,
					Integer.valueOf(trackResult.maxListeners));
			String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));
			trackInfoShoutcast = usOnline + lineSeparator + //
					currentListeners + lineSeparator + //
					peakListeners + lineSeparator + //
					maxListeners + lineSeparator + //
					bitRate;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Stream info never carries tags, so artist, album and year are always blanked here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the shown list and to the service's list, stores its name under
	 * PLAYLIST_MODE in the shared audio preferences, and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.shuffleMode = shuffleMode;
		}

		SharedPreferences audioPrefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Like setShuffleMode but for repeat, stored under REPEAT_MODE; the service is told through
	 * setRepeatMode rather than by editing its list.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences audioPrefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Saves the scroll position, the player state and the index of the
	 * current track in the activity's preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int textIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (textIndex == RecyclerView.NO_POSITION) {
				textIndex = 0;
			}
			SharedPreferences downloadPrefs = getPreferences(MODE_PRIVATE);
			if (downloadPrefs != null) {
				SharedPreferences.Editor prefsEditor = downloadPrefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", textIndex);

					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Creates a dialog that explains the reason for asking for the permission.
	 *
	 * @param reason
	 *            the reason for requesting the permission
	 */
	private void showPermissionDialog(String reason,
			final DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button ID it receives;
		// dismissing the dialog goes to the cancel listener instead.
		new AlertDialog.Builder(this)
			.setMessage(reason)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Handles the resolution of the permission request.
	 *
	 * @param requestCode the permission request code
	 * @param permissions the requested permissions
	 * @param grantResults whether the permission was granted or denied
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	private boolean hasTelephony() {
		// Treats a missing telephony manager, or any phone type other than none, as having a
		// phone.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = ((tm == null)
				|| (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return hasPhone;
	}

	/**
	 * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
	 * spinner once the item exists.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Checks whether the app may change system settings.
	 */
	private boolean canWriteSettings() {
		// Before Android 6.0 no separate grant exists, so writing settings is always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Explains why the app needs to write system settings and opens the
	 * settings screen that grants it.
	 * @param requestType the request type
	 * @param index the index of the item in the current playlist
	 */
	private void requestWriteSettingsPermission(int requestType, int index) {
		// Stores the pending request, explains the need, and on OK opens the system screen for
		// this package; the answer returns to onActivityResult under REQUEST_WRITE_SETTINGS.
		pendingRequestType = requestType;
		pendingRequestIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen closes, a granted permission resumes the stored request
		// through handleExportRequest, which then deals with storage access; a refusal drops the
		// request.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					handleExportRequest(pendingRequestType, pendingRequestIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles taps on the player controls.
	 *
	 * @param view
	 *            the view that was tapped
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
							(playlist == null ? 0 : playlist.getCurrentIndex()));
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				prevTrack();
			} else if (id == R.id.next) {
				nextTrack();
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
				// when there is no list or no mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
}
