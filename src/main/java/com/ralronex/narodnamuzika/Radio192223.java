/*
 * Shows one radio station's track list with a control bar and keeps both in step with a bound
 * audio playback service. The playlist is built from resource arrays or, when those arrays call
 * for expansion, requested from a playlist manager service that loads, expands or saves it and
 * answers by broadcast to PlaylistManagerReceiver. Each arriving playlist is reconciled with the
 * one the audio service holds. AudioServiceReceiver turns the service's state, position, title and
 * error broadcasts into button, time and title updates. Context-menu actions share text, fetch
 * track info for a dialog, manage cached downloads or set system sounds after permission steps.
 * onStart binds and registers receivers; onStop undoes both.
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

import com.ralronex.narodnamuzika.AudioService.PlaybackState;
import com.ralronex.narodnamuzika.CacheItem.CacheState;
import com.ralronex.narodnamuzika.Playlist.AdvanceReason;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistSource;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;
import com.ralronex.narodnamuzika.PlaylistAdapter.TrackClickListener;
import com.ralronex.narodnamuzika.PlaylistAdapter.TrackContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control-bar buttons and as the adapter's track-click and
 * context-menu listener, which is why refreshTrackList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Radio192223 extends AndromoActivity implements View.OnClickListener, TrackClickListener, TrackContextMenuListener {

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean firstRun = true;

	private int toolbarColor;
	/**
	 * Holds the error message last reported by a failed stream lookup at the no-status or HTTP
	 * stage. isNewHtml compares a stream URI against it, and a match makes onPrepareDialog skip
	 * the network lookup and show an empty result. It is saved and restored under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist must be expanded by the manager service. It
	 * decides whether onRestart reloads or re-expands and whether onStop saves the playlist, and
	 * it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshTrackList with a bound service plays track
	 * 0 and then clears the flag; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Records that the refresh progress should appear once the options menu exists.
	 * showRefreshAction sets it when refreshMenuItem is still null, and onCreateOptionsMenu
	 * consumes it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; saved and restored
	 * so a recreated screen keeps the same menu.
	 */
	private boolean needRefreshAction;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * A background cache reconciliation pass; onStop cancels it and drops the reference.
	 */
	private Radio192223.CacheSyncTask cacheTask;
	/**
	 * True while the track info dialog (id 2) is open. The OK button and cancel clear it, and when
	 * set at save time the dialog's scroll offset is stored too.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info lookup is running. A non-null value is saved as a parcelable, and on
	 * recreation it makes onCreate load the playlist with a maximum age of zero.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * ARGB colour, white with a partly transparent alpha; applyToolbarTheme replaces it with a
	 * theme or swatch colour.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested stops onStart
	 * from calling bindService a second time before that callback arrives. onStop clears both
	 * after unbinding, so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These three flags gate both the context-menu entries and the matching actions in
	 * onContextItemSelected, so a disabled sound type is neither offered nor acted on.
	 */
	private boolean alarmEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * The three receivers are created and registered in onStart only while null, and onStop
	 * unregisters them and sets them back to null, so each registration is paired with one
	 * removal.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkOn = false;

	private MenuItem refreshMenuItem;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * One reused toast: showToast creates it on first use and afterwards only changes its text, so
	 * a new message replaces the shown text instead of creating another toast.
	 */
	private Toast toast = null;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Both fields carry a system-sound request across the permission dialog, the system settings
	 * screen and their callbacks; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Built with the no-argument constructor during field initialisation, so it posts to the
	 * looper of the thread that creates the activity, the main thread. Runnables posted here from
	 * track-info callbacks therefore touch views and dialogs on that thread.
	 */
	private final Handler mainHandler = new Handler();
	private boolean cacheBound;

	/**
	 * Station index from StationInfo.getIndex, looked up once in onCreate while still -1.
	 * StationInfo.getName uses it to build share text when nothing better is available.
	 */
	int fallbackName = -1;
	private CacheListener cacheControl;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Screen rotation recorded in onCreate; it stays -1 if the display could not be obtained.
	 */
	private int displayRotation = -1;


	/** Defines callbacks for audioService binding, passed to bindService(). */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName classname, final IBinder service) {
			// The binder carries a reference to the service rather than the service itself; get()
			// may yield null, which is why the steps below test audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// The bar is brought up to date first; if the service is paused on this playlist, the
			// elapsed time starts blinking as the paused cue.
			syncPlaybackUi();
			if (audioService != null && isPlaybackActive() && audioService.getState() == PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// Reconciles playlists: a non-empty service playlist that matches ours replaces our
			// instance, so the list shows the service's current index and state. An empty or
			// missing one is replaced by ours. A non-matching one is left alone, and then
			// isPlaybackActive stays false.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.matches(newPlaylist)) {
						// The audio service has a playlist that matches our own.
						playlist = newPlaylist;
						// The same player type 3 is sent as the PLAYER_TYPE extra when binding in
						// onStart and when pressing play.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A deferred auto-play request is honoured only now that a service exists to play
				// it, and it is cleared so it fires once.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

		}

		@Override
		public final void onServiceDisconnected(final ComponentName classname) {
			// Only the flag changes; audioService keeps the old reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/** Callbacks for the cache service binding. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName classname, final IBinder service) {
			// On connection the cache service is told to open this station's own cache data file,
			// keeping its records apart from other screens.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.openFile("Radio192223_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName classname) {
			cacheBound = false;
			// cacheBound and cacheControl are cleared; audioCacheService keeps its reference.
			cacheControl = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time view between visible and invisible by flipping blinkOn.
	 * It is started when playback pauses and stopped on Playing, Stopped, Preparing and in onStop;
	 * those callers force the view visible again after stopping so it never stays hidden.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}});

	/**
	 * Reads the service position once per run and shows it on the seek bar and time view, then
	 * reposts itself one second later only while the service is playing. The chain therefore ends
	 * by itself once playback halts. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			int pos;
			if (seekBar != null) {
				pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// The repost goes through whichever view exists, so onStop removes callbacks
					// from both the time view and the seek bar.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}};

	/**
	 * Builds the text to share for one item. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)"; with showsUri the URI follows after a space. With no title
	 * only the URI is used, and a null item gives an empty string.
	 */
	private String buildListeningText(final AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				result = title;

				String artistName = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Inside the brackets artist comes first, then album, then year, comma-separated;
				// the brackets are added only when at least one of the three is non-empty.
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artistName;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}

					result += ")";
				}

				if (item.showsUri()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}

			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		// The result is always passed through the listening_to format string, even when it is
		// empty.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Sets a track as a system sound once WRITE_EXTERNAL_STORAGE is held. The request code selects
	 * the sound: 1 ringtone, 2 notification, 3 alarm. trackIndex picks the track. Both are kept
	 * in fields because the permission dialog and its callback arrive later. They are reset to -1
	 * when the request completes or is declined, which marks "nothing pending".
	 */
	private void saveWithPermission(final int requestCode, final int trackIndex) {
		// Stored before the permission check because the rationale dialog and the permission
		// callback only arrive after this method has returned.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested
				// again once the user agrees.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored pendingRequestCode, rather than the parameter, becomes
							// the request code, so onRequestPermissionsResult sees the same 1 to 3
							// value and maps it back to the sound type.
							ActivityCompat.requestPermissions(Radio192223.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Declining, or any other button, abandons the request so a later
							// permission result does not act on a stale track.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

			}
		} else {
			//finish actions associated with this ContextMenu action
			// Request codes: 1 ringtone, 2 notification sound, 3 alarm sound.
			switch (requestCode) {
			// The permission is already held, so the sound is set at once and the pending pair is
			// cleared.
			case 1:
				setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * PlaylistManagerReceiver answers the second by expanding the playlist afresh.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent managerIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192223.PlaylistManager.action.LOAD", 
				null,
				this,
				Radio192223_PlaylistManager.class);

		// Playlist file name
		managerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
				"Radio192223_playlist.json");

		managerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);

		startService(managerIntent);
	}

	/**
	 * Negative indexes, such as -1 for no position, are ignored; any other index is played at
	 * once.
	 */
	@Override
	public final void onTrackSelected(final int index) {
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the track position and its group id is the action, so
	 * onContextItemSelected reads the track from getItemId and the action from getGroupId. An
	 * invalid position adds nothing, and the ringtone entry also needs telephony support.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		// Menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192223_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the one requestWriteSettings uses to open the system write-settings
	 * screen. If writing is now allowed and a request is still pending, saveWithPermission resumes
	 * it and handles the storage permission next; otherwise the request is abandoned. The result
	 * always goes on to super.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Retry whatever we were trying to do.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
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
	 * Start, pause and stop are sent to the service as intents through startService rather than as
	 * direct calls.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play first hands this screen's playlist to the service, so pressing play
				// switches the service to this station. It starts at the playlist's current index,
				// or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				play.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
				play.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(play);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, previous and next go to the service;
			// otherwise only the local current index moves and the rows are redrawn, without
			// starting playback.
			if (isPlaybackActive()) {
				Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prev);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaybackActive()) {
				Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(next);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes and announces the new state in a toast.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// repeat mode counts as OFF.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}


	/**
	 * The item id carries the track position set in onCreateTrackContextMenu; -1 marks an item
	 * that is not a track action and goes to super, as do unknown group ids.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			handled = true;
			switch (item.getGroupId()) {
			case 1: // ringtone
				// On Android 6 and later, changing a system sound also needs write-settings
				// access. When it is missing, requestWriteSettings asks for it, and
				// onActivityResult later resumes through saveWithPermission.
				if (ringtoneEnabled) {
					//do the stuff needed for this ContextMenu action
					if (canWriteSettings()) {
						saveWithPermission(1, trackIndex);
					} else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					//do the stuff needed for this ContextMenu action
					if (canWriteSettings()) {
						saveWithPermission(2, trackIndex);
					} else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					//do the stuff needed for this ContextMenu action
					if (canWriteSettings()) {
						saveWithPermission(3, trackIndex);
					} else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			// Shares the selected track's listening text as plain text; the station name is the
			// fallback when that text is empty.
			case 4: // share
				if (shareContextEnabled) {
					//do the stuff needed for this ContextMenu action
					Intent share = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String listeningTo = buildListeningText(selectedItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, StationInfo.getName(this, fallbackName));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this,R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			case 6: // track info
				//do the stuff needed for this ContextMenu action
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(trackIndex);
					if (infoItem != null) {
						infoItem.kind.isStream();
						pendingTrackInfoItem = infoItem;
						showDialog(3);
					}
				}
				break;
			case 11: // download and play
				//do the stuff needed for this ContextMenu action
				AudioItem songToDownloadAndPlay = null;
				if (playlist != null) {
					songToDownloadAndPlay = playlist.getItem(trackIndex);
					if (songToDownloadAndPlay != null && 
							songToDownloadAndPlay.isDownloadable() &&
							!songToDownloadAndPlay.kind.isStream()) {

						if (audioCacheService != null) {
							audioCacheService.requestDownload(songToDownloadAndPlay.uri, false, true);
						} else {
							Intent cacheService = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							cacheService.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", songToDownloadAndPlay.uri);
							cacheService.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(cacheService);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // download now
				//do the stuff needed for this ContextMenu action
				AudioItem songToDownload = null;
				if (playlist != null) {
					songToDownload = playlist.getItem(trackIndex);
					if (songToDownload != null && 
							songToDownload.isDownloadable() &&
							!songToDownload.kind.isStream()) {

						if (audioCacheService != null) {
							audioCacheService.requestDownload(songToDownload.uri, false, false);
						} else {
							Intent cacheService = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							cacheService.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", songToDownload.uri);
							cacheService.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(cacheService);
						}
					}
				}
				break;
			case 13: // cancel download
				//do the stuff needed for this ContextMenu action
				AudioItem songToCancel = null;
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					songToCancel = playlist.getItem(trackIndex);
					if (songToCancel != null) {
						audioCacheService.cancelDownload(songToCancel.uri);
					}
				}
				break;
			case 14: // play next
				//do the stuff needed for this ContextMenu action
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // play last
				//do the stuff needed for this ContextMenu action
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only when the service is playing this playlist and the index
				// is playable; otherwise the selection is ignored.
				if (audioService != null && playlist != null) {
					boolean isNow = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex);
					if (isNow) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean isNow = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex);
					if (isNow) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
					}
				}
				break;
			case 18: // reset progress
				// Resets the saved listening progress to 0 in the cache. When the track belongs to
				// the active playlist, the service's playback is reset first. The rows are redrawn
				// only if something was reset.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					boolean isNow = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex);
					if (isNow) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete cached file
				//do the stuff needed for this ContextMenu action
				AudioItem songToDelete = null;
				if (playlist != null) {
					songToDelete = playlist.getItem(trackIndex);
					if (songToDelete != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(songToDelete.uri);
						} else {
							Intent cacheService = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							cacheService.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", songToDelete.uri);
							startService(cacheService);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192223_activity_title);

		// The control bar is a stub: the layout must be set before inflate, and NO_ID keeps the
		// stub's own id on the inflated layout so findViewById(R.id.music_controls) still finds it
		// later.
		ViewStub stub = ((ViewStub)findViewById(R.id.music_controls));
		if (stub != null) {
			// Must set the layout before inflating.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control button is looked up only while still null and registered with this activity
		// as its click listener.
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

		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Looked up only once per instance, while still -1.
		if (fallbackName == -1) {
			fallbackName = StationInfo.getIndex(this);
		}

		boolean havePendingTrackInfo = false;
		// Restores the track info dialog's contents and the refresh-action flags so a recreated
		// screen looks the same; the status text is put back on the title view at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				havePendingTrackInfo = true;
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

			// Show a progress action?
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Add a progress action at all?
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		// Three paths: the manager is idle and the arrays call for expansion, so the playlist is
		// loaded in the background; the manager is idle and no expansion is needed, so the
		// playlist is built now from resource arrays; or the manager is busy and its broadcast
		// will deliver the playlist.
		if (!Radio192223_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192223_track_types, R.array.Radio192223_track_files);
			if (playlistExpandable) {
				// Show a refresh menu action.
				needRefreshAction = true;

				// The playlist manager loads the playlist in the background
				// and passes it back via a broadcast. A maximum age of one day,
				// or none while track info is being shown.
				loadPlaylist(showingTrackInfo || havePendingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// The synchronous path: the expander reads titles, files, descriptions and types
				// from the station's resource arrays, starting with repeat off and the current
				// shuffle mode, and the list is filled at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Radio192223/radio_playlist_687175_236164_192223";
				PlaylistExpander withTracks = expander.withResources(this, R.array.Radio192223_track_files, R.array.Radio192223_track_titles, R.array.Radio192223_track_descriptions, R.array.Radio192223_track_types);
				withTracks.source = PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistMode();
				withTracks.repeatMode = RepeatMode.OFF;
				withTracks.className = getClass().getName();
				playlist = withTracks.build();


				refreshTrackList();
			}
		} else {
			// The playlist manager is still busy; its broadcast delivers the playlist.
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start; after recreation the saved value stands. A
				// running expansion shows the refresh progress straight away.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192223_track_types, R.array.Radio192223_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192223_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}


		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no suggested colour, so the toolbar text colour comes from the theme.
		applyToolbarTheme(-1);
	}


	/**
	 * Dialog 3 is an indeterminate progress dialog; cancelling it stops the lookup and removes the
	 * dialog so the next showDialog(3) builds it again. Dialog 2 inflates the info layout into
	 * trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * offset.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		// Dialog ids: 2 shows track info, 3 shows progress while getting it.
		switch (id) {
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface arg0) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			dialog = builder
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Closing the info dialog clears the flag, so onSaveInstanceState stops
					// storing its scroll offset.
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
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is forced onto the toolbar with its icon; when sharing is disabled the
		// item is removed.
		if (shareMenuEnabled) {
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

		// The refresh item is kept only when needed and its reference stored, because
		// showRefreshAction and hideRefreshAction expand and collapse its action view as a
		// progress cue. A progress request made before the menu existed is carried out here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running track-info lookup and drops the service reference; unbinding and
	 * unregistering already happen in onStop.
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

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share: {
			String listeningTo = "";
			// Prefer the service here.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUri()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += audioItem.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = buildListeningText(playlist.getCurrentItem());
			}

			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, StationInfo.getName(this, fallbackName));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(share);

			handled = true;
			break; }
		case R.id.stop: {
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
			handled = true;
			break; }
		case R.id.refresh: {
			// Refresh saves the list position and playback state, then asks the manager to expand
			// the playlist anew.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break; }
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		// The repeat items count as handled only when a playlist exists; otherwise they fall
		// through to super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so refreshTrackList can return the list to the same row later.
		savePlaybackState();
		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the trackInfo fields each time it is shown. A section whose
		// text is null or empty has its heading, divider line and text hidden; a non-empty one
		// shows all three.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View detail, line;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				detail = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (detail != null) {
						detail.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}  else {
					if (detail != null) {
						detail.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				detail = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (detail != null) {
						detail.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}  else {
					if (detail != null) {
						detail.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				detail = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (detail != null) {
						detail.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}  else {
					if (detail != null) {
						detail.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				detail = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (detail != null) {
						detail.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}  else {
					if (detail != null) {
						detail.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				detail = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (detail != null) {
						detail.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; trackInfoScrollY is 0 for a fresh lookup or the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (detail != null) {
						detail.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Picks the lookup by item kind: streams use StreamInfoTask, local assets
			// AssetInfoTask, and anything else RemoteInfoTask. Each task is stored in
			// trackInfoTask so cancelling dialog 3 or onDestroy can stop it.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					// A stream whose URI equals lastBadHtml is not queried again; the dialog shows
					// the item with an empty result at once.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamTrackInfoListener listener = new StreamTrackInfoListener(this, item);
						StreamInfoTask streamTrackInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamTrackInfoTask;
						streamTrackInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					ItemTrackInfoListener listener = new ItemTrackInfoListener(this, item);
					if (item.isLocalAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String uri = item.uri;
							// The asset path is the playlist folder joined to the item URI.
							// Example: folder "songs" and URI "a.mp3" give "songs/a.mp3"; a null
							// or empty folder leaves the URI alone.
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder)
									? folder + "/" + uri : uri;

							AssetFileDescriptor assetFile = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{assetFile});

						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoFailureRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item there is nothing to look up, so the progress dialog is closed and
				// an error toast shown.
				if (mainHandler != null) {
					mainHandler.post(new NoItemRunnable(this));
				}
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match those passed by saveWithPermission and map to ringtone, notification and
	 * alarm. An empty grant array, as on cancellation, sets nothing. The pending pair is cleared
	 * after every code, including those handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

			}
			break; }
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

			}
			break; }
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

			}
			break; }

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break; }
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. EXPANDED status triggers a fresh
		// expansion, SAVED a reload of the file if no older than a day, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio192223_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// One day
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration change retains this instance; onPause resets it to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is open;
		// otherwise the last stored offset is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the audio service if needed; the START action and
		// PLAYER_TYPE extra travel with the binding intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The audio receiver listens for state, title, position, track and error broadcasts; each
		// receiver is registered only when none is registered yet.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// audioService may still hold the reference from an earlier binding, because unbinding in
		// onStop does not clear it, so the bar can be synced before the new connection arrives.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on leaving unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio192223_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (blinkTask != null) {
			blinkTask.stop();
		}

		// Nulling the title view makes syncPlaybackUi and setTrackTitle look it up again and
		// refresh the title on the next sync.
		trackTitleView = null;
		seekBar = null;

		// Collapses any refresh progress and clears the pending request for it.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int background, final int text) {
		// -1 means no swatch colour; otherwise the control bar takes the toolbar colour, and the
		// text colour goes on to applyToolbarTheme, which also treats -1 as "use the theme".
		if (background != -1) {
			toolbarColor = background;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(text);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Precedence: the local playlist's shuffle mode, then the service's, then SEQUENTIAL when
	 * neither exists.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * and current index, in this activity's private preferences. refreshTrackList reads listIndex
	 * back to restore the scroll position.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	}

	/**
	 * Builds the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row. A pending auto-play starts track 0 only if the service is stopped, or paused on a
	 * different playlist; the flag is cleared either way.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192223));
			} else {
				PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * True only when the bound service is playing a playlist that matches this screen's; most UI
	 * updates and broadcasts are gated on it.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/** Starts playback of the track at the given index. */
	private void playTrack(final int index) {
		// The local index moves even when nothing is played, for example when the service is
		// unbound or the adapter has no item at that index.
		if (playlist != null) {
			playlist.setCurrentIndex(index);

		}
		PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
		AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Playback starts through a PLAY intent carrying the track index. Nulling
			// trackTitleView makes the next sync refresh the title; if the service is not bound
			// yet, the same intent is used to bind it.
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(i);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Set the device ringtone/notification sound/alarm sound.
	 */
	private void setSystemSound(final int position, final int ringtoneType) {
		boolean mExternalStorageAvailable;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else {
			// Read-only or otherwise unusable.
			mExternalStorageAvailable = false;
		}

		if (mExternalStorageAvailable) {
			// We can read and write the media
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null) {
					if (selectedItem.kind.isStream()) {
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent settingsService = new Intent(this, SetRingtoneService.class);
						settingsService.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
						settingsService.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						settingsService.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(settingsService);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(final int ringtoneType) {
		String ringtoneLabel;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneLabel;
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist, not the intent, so
	 * it must be set before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192223.PlaylistManager.action.SAVE", 
				null,
				this,
				Radio192223_PlaylistManager.class);

		// Where to save the playlist
		managerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
				"Radio192223_playlist.json");
		Radio192223_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Records the text even when the title view cannot be found, so it is still saved and compared
	 * later.
	 */
	private void setTrackTitle(final String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Expands the refresh item's action view as a progress cue. Before the menu exists, it only
	 * records the request, and onCreateOptionsMenu carries it out.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/** Asks the playlist manager to expand the playlist. */
	private void expandPlaylist() {
		Intent managerIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192223.PlaylistManager.action.EXPAND", 
				null,
				getApplicationContext(),
				Radio192223_PlaylistManager.class);

		// The expander is given no resource arrays; it only sets the path, source, modes and class
		// name of the playlist placed in the manager. The array ids travel as extras, and
		// SAVE_AFTER_EXPANDING has the manager write the JSON file itself.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio192223/radio_playlist_687175_236164_192223";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192223_PlaylistManager.setCurrentPlaylist(expander.build());

		managerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192223_track_files);
		managerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192223_track_titles);
		managerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192223_track_descriptions);
		managerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192223_track_types);

		// Where to save the playlist
		managerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
				"Radio192223_playlist.json");

		managerIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		showRefreshAction();
	}

	/** Hands a newly loaded playlist to the audio service, keeping its current track. */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. If the service has no playlist, the
		// new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a different playlist object, it must match the new one,
				// or the service is left untouched because it is playing other content.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if its item is the same track the
					// service is playing. Otherwise the playing item is searched for in the new
					// playlist, first as an item, then by URI. Example: index 4 holds another
					// track, and the playing track sits at 2 in the new list, so 2 becomes
					// current.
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
				// The new playlist takes on the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Clears the lookup fields at once, then posts the dialog work through mainHandler so it runs
	 * on the main thread whichever thread delivered the result. The progress dialog is removed and
	 * the fields filled before dialog 2 is shown, because onPrepareDialog reads them.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(final AudioItem item, final TrackResult result) {
		// TrackResult.empty() is compared by identity, so only that shared instance counts as no
		// result. A real result appends its song title after a blank line and builds a
		// newline-separated status block: online or offline, current and unique listeners, peak,
		// maximum and bitrate.
		if (result != null && result != TrackResult.empty()) {
			String newline = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(result.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, result.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Streams carry no artist, album or year, so those sections are always hidden for them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * cache service gives for it.
	 */
	private boolean isCachedFilePresent(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	private boolean canWriteSettings() {
		// Before Android 6 no runtime check exists, so writing settings counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
		// no phone.
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, where onActivityResult picks it up; Cancel, any other
	 * button or dismissal abandons it.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The time view is looked up once and cached.
	 */
	private void setCurrentTime(final String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object, then persists it under PLAYLIST_MODE in the shared preference file. A null or empty
	 * message, as from the menu, changes the mode silently.
	 */
	private void setPlaylistMode(final ShuffleMode shuffleMode, final String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePl = null;
		if (audioService != null) {
			servicePl = audioService.getPlaylist();
		}
		if (servicePl != null) {
			servicePl.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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
	 * The service gets the mode through its setter and the local playlist directly; it is
	 * persisted under REPEAT_MODE, and a toast appears only with a non-empty message.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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


	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which value; the
	 * cancel listener covers back and outside touches.
	 */
	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void showToast(final String toastMsg) {
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the text colour comes from the theme's toolbar_theme attribute, and keeps its
	 * previous value if that attribute does not resolve. The accent colour falls back to the text
	 * colour. Buttons are tinted with SRC_IN, so their shapes keep while their colour becomes the
	 * text colour.
	 */
	private void applyToolbarTheme(final int suggestedColor) {
		if (suggestedColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarTextColor = suggestedColor;
		}

		accentColor = toolbarTextColor;
		int overlay = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (overlay != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, overlay), toolbarTextColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarTextColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarTextColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void syncPlaybackUi() {
		// Does nothing unless the service is playing this playlist.
		if (audioService != null && isPlaybackActive()) {
			boolean isActive = audioService.hasTrack();
			if (isActive) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing any queued updater before posting keeps a single one-second chain
					// running, however often this method is called.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
	 * play in every other case.
	 */
	private void updatePlayControls(final boolean isPlaying) {
		// Play and pause act oppositely on me, because I show playButton
		// only when not playing, when its click action is to start playing.
		int playVisibility = View.GONE;
		int pauseVisibility = View.VISIBLE;
		if (isPlaying && isPlaybackActive()) {
			playVisibility = View.GONE;
			pauseVisibility = View.VISIBLE;
		} else {
			playVisibility = View.VISIBLE;
			pauseVisibility = View.GONE;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playVisibility);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(pauseVisibility);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			// Broadcasts are dropped unless the service is playing this screen's playlist, since
			// they may concern another station.
			if (!isPlaybackActive()) {
				// Ignore broadcasts meant for other playlists.
				return;
			}

			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String setName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name. Playing and Preparing show
				// pause and steady time; Paused shows play and blinks the time; Stopped zeroes the
				// seek bar and time.
				switch (PlaybackState.valueOf(setName)) {
				case Playing:
					syncPlaybackUi();
					updatePlayControls(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					break;
				case Paused:
					updatePlayControls(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayControls(false);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clear the title unless it shows "no track".
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;

				}
				// Update all rows.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track. While stopped, any other title is blanked unless
				// the title already shows no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
						statusText != null && ! statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a missing message leaves the title as it is.
				String errorMsg = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with files and playback in the background. Downloaded items whose
	 * file is gone, or all of them when caching is disabled, lose their downloaded mark. Queued
	 * items start when auto-download is on, and stale PLAYING or STREAMING records become STOPPED.
	 * The current item of the active playlist gets STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio192223 activity;

		@Override
		protected final Object doInBackground(final Object[] notUsed) {

			boolean changed = false;
			boolean isNow;
			int count;
			String uri;
			boolean gone;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					isNow = activity.playlist.matches(activity.audioService.getPlaylist());
					// Outside the active playlist, a placeholder item stands in as the current
					// item.
					AudioItem currentItem = isNow ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel ends it early.
					for (int i = 0; i < count && ! isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// Example: caching disabled and file present gives gone true,
									// so the record is marked not downloaded.
									gone = !(deleteEnabled && activity.isCachedFilePresent(uri));
									if (gone) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheState status = cacheItem.state;
								if (downloadEnabled && status == CacheState.QUEUED) {
									// Start the queued download.
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (! isNow || ! isCurrent)) {
									// No longer the track being played.
									activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							if (isNow && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audio service: only check the downloaded files.
					count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (activity.audioCacheService.hasItem(uri) &&
									activity.audioCacheService.getItem(uri).downloaded) {
								gone = !(deleteEnabled && activity.isCachedFilePresent(uri));
								if (gone) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}

			}
			else {
				isNow = false;
				if (activity.playlist != null) {
					AudioCacheService temp = activity.audioCacheService;
				}
			}

			// The boxed flag reaches onPostExecute, which redraws the rows only if something
			// changed and the task was not cancelled.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object changedObj) {
			Boolean change = (Boolean)changedObj;
			if (!isCancelled() && change && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean updateService;
			String action = intent.getAction();
			// updateService is decided before playlist is replaced: true when the service exists
			// and has no playlist or one matching the old local playlist. The shuffle mode is
			// likewise read from the old playlist, so the user's choice carries over.
			if ("com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				updateService = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio192223_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					// The manager's playlist becomes the local one with repeat off, is reconciled
					// with the service, shown, and saved so the next start can load instead of
					// expand.
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					// Save the playlist in a file so I don't have to expand it next time I need it.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlaybackActive() && audioService.getState() == PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built afresh by expanding.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same adoption as for a loaded playlist, without saving, because the expand
				// request already asked the manager to save; the refresh progress is then hidden.
				updateService = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio192223_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses, only ERROR_EXPANDING is acted on, by hiding the refresh
				// progress.
				String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						// Not the error I'm looking for.
						break;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	// The track-info listeners and runnables the lookup in onPrepareDialog uses (moved in from the
	// pieces Radio192223$15 to $18).
	static final class StreamTrackInfoListener implements StreamInfoTask.ResultListener {
		/**
		 * Holds the activity and the item looked up; onResult hands the result to showTrackInfo.
		 */
		final Radio192223 owner;
		final AudioItem item;

		StreamTrackInfoListener(Radio192223 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(TrackResult trackResult) {
			owner.showTrackInfo(item, trackResult);
		}

		@Override
		public final void onError(String errorMsg, int stage) {
			switch(stage) {
			case StreamInfoTask.ERROR_NO_STATUS:
			case StreamInfoTask.ERROR_HTTP:
				// Only failures at the no-status or HTTP stage are remembered, which makes
				// isNewHtml reject that value next time.
				owner.lastBadHtml = errorMsg;
				break;
			default:
				break;
			}
			// Any failure closes the waiting dialog and tells the user.
			owner.mainHandler.post(new NoItemRunnable(owner));
		}
	}

	/**
	 * Fills the dialog fields on the thread that calls onTrackInfo, without posting. A null track
	 * leaves artist, album and year empty, and dialog 2 replaces the progress dialog.
	 */
	static final class ItemTrackInfoListener implements TrackInfoListener {
		final Radio192223 owner;
		final AudioItem item;

		ItemTrackInfoListener(Radio192223 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo track) {
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.pendingTrackInfoItem = null;
			owner.trackInfoTitle = item.title;

			if(track != null) {
				owner.trackInfoArtist = track.artist;
				owner.trackInfoAlbum = track.album;
				owner.trackInfoYear = track.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}

			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;

			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Used when the asset could not be opened: shows dialog 2 with only the item's own title and
	 * description.
	 */
	static final class TrackInfoFailureRunnable implements Runnable {
		final Radio192223 owner;
		final AudioItem item;

		TrackInfoFailureRunnable(Radio192223 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.pendingTrackInfoItem = null;

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";

			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;

			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and reports in a toast that no track info could be obtained.
	 */
	static final class NoItemRunnable implements Runnable {
		final Radio192223 owner;

		NoItemRunnable(Radio192223 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(
					owner,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG
			).show();
		}
	}
}
