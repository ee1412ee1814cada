/*
 * Shows a radio playlist screen and drives an AudioService for playback. The playlist is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and
 * saved through Radio192107_PlaylistManager, which hands the result back through a static current
 * playlist and a broadcast. When the service holds a matching playlist the activity adopts the
 * service's instance, so list, buttons, time display and service share one object. Playback
 * commands go to the service as intents; its state, position and title broadcasts update the
 * views. onStart binds and registers receivers and onStop undoes both, so every view update
 * assumes it runs between the two.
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
import java.io.InputStream;

/**
 * The activity listens for its own control buttons and serves as the adapter's track-click and
 * context-menu listener, which is why refreshPlaylistView passes it to PlaylistAdapter more than
 * once.
 */
public class Radio192107 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra every time this
	 * activity gives the service a playlist or a start intent.
	 */
	private static final int PLAYER_TYPE = 3;
	/**
	 * Used as the expander path both in onCreate's direct build and in expandPlaylist, so both
	 * routes describe the same folder.
	 */
	private static final String PLAYLIST_FOLDER = "Radio192107/radio_playlist_687175_236164_192107";
	private static final String PLAYLIST_NAME = "Radio192107_playlist";
	/**
	 * cacheConnection opens this file as soon as the cache service connects, before any other
	 * cache call.
	 */
	private static final String CACHE_FILENAME = "Radio192107_cache.dat";
	private static final String ACTIVITY_TYPE = "Radio";
	/**
	 * File for the PLAYLIST_MODE and REPEAT_MODE preferences; the list scroll position goes to
	 * getPreferences instead, which is private to this activity.
	 */
	private static final String prefsName = "com.ralronex.narodnamuzika.AudioActivity";
	/**
	 * The same file name goes with the load, expand and save requests, so all three manager
	 * actions work on one saved playlist.
	 */
	private static final String playlistFilename = PLAYLIST_NAME + ".json";

	// -1 until the accent color has been resolved
	int accentColor = -1;

	private static boolean sDefaultEnabled = true;

	/**
	 * Static, so all instances share one checker; isParentReachable is its only caller.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Keys of the saved instance state; onSaveInstanceState writes each one and onCreate reads it
	 * back.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	/**
	 * Context-menu group ids. The three sound ids also serve as runtime permission request codes,
	 * so onRequestPermissionsResult can tell which sound was asked for.
	 */
	private static final int RINGTONE_ID = 1;
	private static final int NOTIFICATION_SOUND_ID = 2;
	private static final int ALARM_SOUND_ID = 3;
	private static final int SHARE_ID = 4;
	private static final int TRACK_INFO_ID = 6;
	/**
	 * Further context-menu groups that onContextItemSelected handles; the item id of every entry
	 * carries the track position.
	 */
	private static final int STREAM_CURRENT_ITEM_ID = 11;
	private static final int DOWNLOAD_CURRENT_ITEM_ID = 12;
	private static final int CANCEL_CURRENT_ITEM_ID = 13;
	private static final int PLAY_CURRENT_ITEM_ID = 14;
	private static final int RESUME_CURRENT_ITEM_ID = 15;
	private static final int PAUSE_CURRENT_ITEM_ID = 16;
	private static final int STOP_CURRENT_ITEM_ID = 17;
	private static final int RESET_CURRENT_ITEM_ID = 18;
	private static final int DELETE_CURRENT_ITEM_ID = 19;
	/**
	 * Dialog ids for showDialog and onCreateDialog. They share numbers with menu groups, but the
	 * two kinds of id never meet.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it.
	 */
	private static final int GRANT_SOUND_REQUEST = 50;

	/**
	 * Inflated again each time the track-info dialog is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The track-info dialog content lives in fields, so a recreated activity can rebuild the
	 * dialog from saved state without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null while a metadata fetch is pending or running for this item. It is saved as a
	 * parcelable, so onCreate can see that a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. The progress dialog's cancel handler and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set from StreamInfoTask's error callback and read by isNewHtml; volatile so a write made on
	 * another thread is seen.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the resource arrays need expansion by the playlist manager. It decides whether the
	 * playlist is loaded and saved through the manager and whether the refresh action exists.
	 */
	private boolean playlistExpandable;
	/**
	 * Read and cleared both by onServiceConnected and by refreshPlaylistView, so a pending
	 * auto-play fires at most once, in whichever runs first.
	 */
	private boolean autoPlayPending;

	/**
	 * Set when a non-configuration instance is retained and cleared in onPause.
	 */
	private boolean configurationChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also when that item was removed;
	 * showRefreshAction then records the request instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it
	 * once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation together
	 * with playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the track-info dialog is shown until its OK button or cancel clears it.
	 * While true, onCreate passes 0 as the playlist age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * May be swapped for the service's own Playlist object when the two match, so changes to index
	 * or modes are seen by both.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar progressBar;
	/**
	 * Looked up lazily by setCurrentTimeText; the blink timer and progressUpdater use it only
	 * after that lookup.
	 */
	private TextView currentTimeView;

	/**
	 * Copy of the last title text, kept even when the view is missing, and saved so a recreated
	 * activity shows it again.
	 */
	private String statusText;

	/**
	 * Extra name for the track position in play intents.
	 */
	private static final String TRACK_INDEX = "com.ralronex.narodnamuzika.extra.TRACK_INDEX";

	/**
	 * A sound assignment waiting on permissions. -1 in both means nothing is pending; every grant,
	 * denial, cancel or result path resets them.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * One Toast is reused, so quick mode toggles replace the text instead of stacking new toasts.
	 */
	private Toast toast = null;

	/**
	 * Starting values only; applyThemeColors overwrites them at the end of onCreate.
	 */
	private int themeTextColor = -536870913;
	private int themeToolbarColor = -536870913;
	/**
	 * Set by onToolbarSwatchReady when a swatch color arrives.
	 */
	private int toolbarBackgroundColor;

	/**
	 * Intent Service:
	 */

	private boolean bindRequested = false;
	/**
	 * Direct service reference taken from the binder; null before connection and after onDestroy,
	 * so every use checks it.
	 */
	private AudioService audioService;
	/**
	 * bindRequested stops onStart from issuing a second bindService while the first connection is
	 * pending; onStop clears both flags after unbinding.
	 */
	private boolean playerBound = false;
	/**
	 * Only cacheConnection fills these. When audioCacheService is null, the context-menu actions
	 * fall back to startService intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheListener cacheStatusLoader;

	/**
	 * Gate both the context-menu entries and their handlers; the three sound options start
	 * disabled and share starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Visibility the next blink tick applies to the time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built on the activity's thread, so runnables posted from task callbacks run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver field is non-null only while registered, from onStart to onStop, which lets
	 * onStart register each one once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private TextView trackTitleView;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistCacheSyncTask cacheSyncTask;

	/**
	 * Rotation of the default display at creation time.
	 */
	private int displayRotation = -1;

	/**
	 * On connect: update the display, resume blinking if paused, then reconcile the service's
	 * playlist with this one.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Because it has been running in our same process, we can cast its
			// reference to our service class
			// and get a direct reference to it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Set only after the reference is stored, because updateProgressDisplay below needs
			// audioService.
			playerBound = true;

			updateProgressDisplay();

			// onStop stopped the blink timer, so a paused session has to restart it here.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service receives this playlist with auto-play off, so binding alone
				// starts nothing. A service holding a matching list is adopted instead. A service
				// holding some other, non-matching list is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The current playlist is empty
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// The AudioService is already playing the same playlist
					// as this activity. Share state and resources.
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					// The adapter is switched to the service's instance, so row states follow what
					// the service changes.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Covers the case where the playlist was ready before the service connected;
				// refreshPlaylistView handles the opposite order.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Because it has been running in our same process, we can cast its
			// reference to our service class
			// and get a direct reference to it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// The reference and flag are set before openFile, so the cache can be used as soon as
			// this callback returns.
			cacheBound = true;

			// Initialize the cache
			audioCacheService.openFile(CACHE_FILENAME);

		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			// The loader field is dropped together with the binding.
			cacheBound = false;
			cacheStatusLoader = null;
		}
	};

	/**
	 * Receives broadcasts from AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receives the five AudioService actions registered in onStart and updates title, time,
		 * seek bar, buttons and list rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The service broadcasts for whatever playlist it holds, so nothing is shown unless it
			// matches this activity's playlist.
			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					int type = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant; valueOf throws for a
					// missing or unknown name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
					// Blinking may have left the time view invisible, so leaving the paused state
					// forces it visible.
					case Playing:
						updateProgressDisplay();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// onStop sets progressBar to null, so it is looked up again before being
						// reset to 0.
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The stopped state blanks the title unless it already shows the no_track
						// placeholder, which stays visible.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
						}
						break;
					case Preparing:

						// Preparing shows the service's title and the pause button at once, before
						// any position exists.
						if (Radio192107.this.audioService != null) {
							setTrackTitleText(Radio192107.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
					}

					// Row states depend on playback state, so every state change redraws the whole
					// list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// The time text is updated either way; only the seek bar needs the view to
					// exist.
					if (progressBar != null) {
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						progressBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}

				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. While stopped, any other text
					// is blanked, matching the Stopped branch above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}

					setTrackTitleText(text);
				}

				else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				}

				else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// A null error message leaves the title unchanged.
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitleText(text);
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from SetRingtoneService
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
	 * Receives broadcasts from AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Receives broadcasts from Radio192107_PlaylistManager:
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one,
		 * a missing saved playlist starts expansion, and an expansion error hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced. It is true when the service has no
				// playlist or its playlist matches the old one, so a list from another screen is
				// never overwritten.
				boolean synchronize = (audioService != null) && (audioService.getPlaylist() == null ? true
						: audioService.getPlaylist().matches(playlist));

				// Shuffle mode is carried over from the outgoing playlist; repeat is always reset
				// to OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();

				// The manager hands its result over through a static field, not through the
				// broadcast.
				Playlist newPlaylist = Radio192107_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// playlist already refers to the new list here. If the service holds a
					// different, non-matching list, synchronizeWithService returns without giving
					// it anything.
					synchronizeWithService(playlist);

					refreshPlaylistView();
					// Only a loaded playlist is saved here; an expanded one is saved by the
					// manager itself, because the expand request sets SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (synchronize) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					// Loading can finish after the service connected, so the display and the
					// paused blink are refreshed again.
					updateProgressDisplay();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist was saved, so run the expansion service

				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same takeover as for a loaded playlist, without the save and with the spinner
				// hidden at the end.
				boolean synchronize = (audioService != null) && (audioService.getPlaylist() == null ? true
						: audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();

				Playlist newPlaylist = Radio192107_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					synchronizeWithService(playlist);

					refreshPlaylistView();

					if (synchronize) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}

				hideRefreshAction();
			} else if (!"com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must name a PlaylistStatus constant. Only
						// ERROR_EXPANDING hides the spinner.
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Blinks the current time display while playback is paused.
	 *
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		// Each tick flips the time view's visibility; blinkVisible holds the state the next tick
		// will apply.
		@Override
		public void run() {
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
	 * Updates the current position display in the Activity.
	 *
	 */
	private Runnable progressUpdater = new Runnable() {
		// Posts itself again 1000 ms later only while the service is playing, so the loop ends by
		// itself on pause or stop. A position of -1 shows "0:00".
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Posted on progressBar or currentTimeView; onStop removes the callback
						// from both views, so either loop is cancelled.
						progressBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * ACTIVITY LIFECYCLE METHODS:
	 */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192107_activity_title);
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
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is checked through the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order: inflate the controls, wire the buttons, set up the list, restore saved state, then
	 * choose how the playlist is obtained. Playback and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192107_activity_title);

		// Inflate the UI from XML
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// With NO_ID as inflated id, the inflated root keeps the id from its own layout. If
			// inflate returns null, the stub is hidden.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// UI components:
		if (playButton == null) {
			// Only play, pause and stop are wired here; onClick also handles prev, next, shuffle
			// and repeat ids if other views send them.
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

		// Later code calls recyclerView.getAdapter() without a null check, so the layout must
		// contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance and later passed to StationInfo.getName when share text falls
		// back to the station.
		if (accentColor == -1) {
			accentColor = StationInfo.getIndex(this);
		}

		boolean gettingTrackInfo;

		// Restore dynamic state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// True when a fetch was in flight or the dialog was showing; the playlist age limit
			// below depends on it.
			gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				// Restore status text. This could get reset when an orientation change occurs
				// before the playlist is loaded into the audio service.
				setTrackTitleText(statusText);
			}

			// The menu and spinner flags are restored, so the refresh action looks the same after
			// rotation.
			progressWhenReady = savedInstanceState.getBoolean(PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			gettingTrackInfo = false;
		}

		autoPlayPending = false;

		// If the manager is still loading or expanding for an earlier instance, no new request is
		// made; its broadcast will deliver the playlist to the receiver registered in onStart.
		boolean newInstance = !Radio192107_PlaylistManager.isLoadingOrExpanding(this);
		if (newInstance) {
			// Load the expandability flag.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192107_track_types, R.array.Radio192107_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// The age limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, unless track info was
				// showing or being fetched, in which case 0 is passed.
				loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable playlist is built at once from the resource arrays and shown,
				// with no manager and no saving.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192107_track_files,
						R.array.Radio192107_track_titles, R.array.Radio192107_track_descriptions, R.array.Radio192107_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getCurrentPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			// With saved state the restored flags are kept; a fresh instance works them out again.
			if (savedInstanceState == null) {
				// Load the expandability flag.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192107_track_types, R.array.Radio192107_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The menu does not exist yet, so showRefreshAction normally just sets
			// progressWhenReady for onCreateOptionsMenu.
			if (Radio192107_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no color is given, so the theme's own text color is used.
		applyThemeColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a grant continues with the storage permission
		// for the remembered sound and track; otherwise the pending request is dropped.
		if (requestCode == GRANT_SOUND_REQUEST) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound id that requestSoundPermission passed. The pending fields
		// are cleared afterwards on every path, including codes passed to super.
		switch (requestCode) {
		case RINGTONE_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_SOUND_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are checked again. EXPANDED status triggers a new expansion,
		// SAVED a reload if older than a day; other states do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192107_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll position is read from the live dialog only while it shows. Otherwise the key
		// is left out and onCreate's default of 0 applies.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBad7Html);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(PROGRESS_KEY, progressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag again.
		configurationChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		// Always call the superclass method first
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Always call the superclass method first
		super.onPause();

		// The list position and playback state are saved every time the screen leaves the
		// foreground.
		saveListPosition();
		configurationChanging = false;
	}

	@Override
	protected void onStart() {
		// Always call the superclass method first
		super.onStart();

		// Play mode is read again on each start, so preference changes made elsewhere take effect.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The bind intent carries the START action and this player type; bindRequested blocks a
		// second bind until onStop resets it.
		if (!playerBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if its field is null, so repeated onStart
		// calls never register twice.
		if (audioServiceReceiver == null) {
			// Define a filter for incoming broadcasts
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Has an effect only if the service is already bound; otherwise onServiceConnected does
		// the same.
		updateProgressDisplay();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is not saved while the manager is already saving or expanding, so two
		// writes never overlap.
		if (playlistExpandable && !Radio192107_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only after a completed connection; bindRequested is cleared with it so the next
		// onStart binds again.
		if (playerBound) {
			// Unbind from the service
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}

		// Free the receivers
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
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}
		if (this.progressBar != null) {
			this.progressBar.removeCallbacks(this.progressUpdater);
		}

		// Cleared views are looked up again lazily, which lets updateProgressDisplay refresh the
		// title after restart.
		this.trackTitleView = null;
		this.progressBar = null;

		// Collapses the spinner and clears progressWhenReady, so a stale request is not applied
		// later.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any metadata fetch so its callback does not show dialogs for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * UI EVENT HANDLERS:
	 */

	@Override
	public void onClick(View view) {

		// Play hands the service this playlist and its current index. Prev and next go through the
		// service only when it holds this playlist; otherwise they just move the local selection.
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the index sent is 0.
				int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra(TRACK_INDEX, position);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);

				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				// isPlayingThisPlaylist already ensured audioService is non-null.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
			// getCurrentPlaylistMode reports.
			if (getCurrentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
			// counts as OFF.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is either pinned to the action bar with its icon or removed from the menu.
		if (shareVisible) {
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

		// The refresh item is kept only when needed, and a spinner request made before the menu
		// existed is applied now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}

		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	/**
	 * A handled item returns true; shuffle items return false, so super also sees them.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = false;

		switch (item.getItemId()) {

		case R.id.stop:
			result = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.refresh:
			// The list position is saved before expansion replaces the list and
			// refreshPlaylistView scrolls back to it.
			saveListPosition();
			expandPlaylist();
			result = true;

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_on:
			result = false;
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			result = false;
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			result = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.share:
			String text = "";

			// While playing: "listening to" plus the now-playing title, then the item URI when the
			// item shows it. Example: title T and a shown URI give the formatted T, a space, then
			// the URI. An empty title with a shown URI gives the URI alone.
			if (audioService != null && audioService.isPlaying()) {
				String currentTitle = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, currentTitle);
				}

				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			// With nothing else available, the text names the station.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = text;
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(sharingIntent);
			result = true;
			break;

		default:
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		AudioItem audioItem;

		// onCreateTrackContextMenu stores the track position as the item id and the action as the
		// group id; -1 and unknown groups go to super.
		int position = item.getItemId();

		if (position != -1) {
			Intent intent;
			switch (item.getGroupId()) {
			case RINGTONE_ID:
				// Sound assignment first needs write-settings access, then the storage permission,
				// and each grant continues the chain.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(RINGTONE_ID, position);
					} else {
						requestWriteSettingsPermission(RINGTONE_ID, position);
					}
				}
				break;

			case NOTIFICATION_SOUND_ID:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(NOTIFICATION_SOUND_ID, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_ID, position);
					}
				}
				break;

			case ALARM_SOUND_ID:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(ALARM_SOUND_ID, position);
					} else {
						requestWriteSettingsPermission(ALARM_SOUND_ID, position);
					}
				}
				break;

			case SHARE_ID:
				if (shareEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case TRACK_INFO_ID:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.kind.isStream();

						trackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;

			case STREAM_CURRENT_ITEM_ID:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					// Only downloadable, non-stream items qualify. A bound cache service is called
					// directly; otherwise a DOWNLOAD intent starts it, with AUTOPLAY true here and
					// false for a plain download.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri, false, true);
						} else {
							intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case DOWNLOAD_CURRENT_ITEM_ID:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri, false, false);
						} else {
							intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case CANCEL_CURRENT_ITEM_ID:
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case PLAY_CURRENT_ITEM_ID:
				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case RESUME_CURRENT_ITEM_ID:
				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case PAUSE_CURRENT_ITEM_ID:
				// Pause and stop act only when the service holds this playlist and the position is
				// playable.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isPlayable(position)) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case STOP_CURRENT_ITEM_ID:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isPlayable(position)) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case RESET_CURRENT_ITEM_ID:
				if (audioService != null && playlist != null) {
					boolean changed;

					// If this playlist is in the service, playback is reset there too. In both
					// cases the cached progress of the track goes back to 0 when a cache service
					// exists, and the rows are redrawn only if something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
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

			case DELETE_CURRENT_ITEM_ID:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			// Any known group counts as handled, even when its guards stopped it from doing
			// anything.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * TRACK CONTEXT MENU METHODS:
	 */

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int selectedItem) {
		// Entries are added only for a valid index. Track info needs a non-null item, and the
		// ringtone entry also needs phone service.
		if (playlist != null && playlist.isValidIndex(selectedItem)) {
			AudioItem item = playlist.getItem(selectedItem);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(TRACK_INFO_ID, selectedItem, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(RINGTONE_ID, selectedItem, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				contextMenu.add(NOTIFICATION_SOUND_ID, selectedItem, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(ALARM_SOUND_ID, selectedItem, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(SHARE_ID, selectedItem, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * PRIVATE METHODS:
	 */
	private void applyThemeColors(int textColor) {

		// Picks the text color, derives the toolbar color from it, then tints the play, pause and
		// stop buttons and colors the title and time text.
		if (textColor == -1) {
			// We did not receive a color, so use the default color.

			int mode = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// A resolved theme mode of 0 keeps the previous text color.
			if (mode != 0) {

				themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, mode));
			}
		} else {
			// Use the color we received
			themeTextColor = textColor;
		}

		themeToolbarColor = themeTextColor;
		int mode = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (mode != 0) {
			// The toolbar color falls back to the text color unless the themed context supplies an
			// accent.
			themeToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, mode), themeTextColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color; the controls background changes only for a real color, while
		// the text colors are always applied again.
		if (color != -1) {
			toolbarBackgroundColor = color;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}

		applyThemeColors(textColor);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int index;
			// Saves the first fully visible row, or 0 when none is fully visible, plus the
			// playback state name and current track. commit writes synchronously.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex != RecyclerView.NO_POSITION) {
				index = topIndex;
			} else {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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
	}

	private boolean canWriteSettings() {
		int apiVersion = Build.VERSION.SDK_INT;
		// Below API 23 there is no runtime check and the answer is true.
		return apiVersion < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service holds a matching playlist, whether or not it is playing.
		return audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private String getSoundTypeName(int ringtoneType) {
		// Maps RingtoneManager types to display names; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static String getAnalyticsEventName() {
		// Gives "radio_event".
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	private void showRefreshAction() {
		// Expands the refresh item when it exists, otherwise records the request in
		// progressWhenReady for onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		this.progressWhenReady = false;
	}

	private void setTrackTitleText(String text) {
		// statusText is updated first, so the text is saved even if the view cannot be found.
		statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

		// Set mode in playlist if possible
		if (playlist != null) {
			// The local and service playlists may be one object; each is set when present, then
			// the mode is stored as a preference and a non-empty message is toasted.
			playlist.shuffleMode = shuffleMode;
		}

		// Set shuffle mode in Audio Service, if it exists
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Save as a user preference
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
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

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set repeat mode in AudioService
		if (audioService != null) {
			// Repeat mode goes to the service, the local playlist and the REPEAT_MODE preference;
			// a null or empty message shows no toast.
			audioService.setRepeatMode(repeatMode);
		}
		// Set repeat mode in playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save as a user preference
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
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

	private void showToast(String message) {

		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and then only has its text changed.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isNewHtml(String html) {
		// True for any non-null value that differs from the last recorded failure. Example: with
		// lastBad7Html null, any URI gives true; right after a failure on that URI it gives false.
		return html != null && !html.equals(lastBad7Html);
	}

	private void loadPlaylistIfStale(long maxAge) {
		// Asks the manager to load the saved file, passing the age limit in milliseconds; the
		// answer comes back as a LOADED or NOT_LOADED broadcast.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.action.LOAD", null, this,
				Radio192107_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio192107_PlaylistManager.class);

		// The base playlist is set on the manager before the service starts, so the expand request
		// finds it already there.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_FOLDER;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getCurrentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();

		Radio192107_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192107_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192107_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192107_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192107_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
		// The manager saves after expanding, which is why the EXPANDED handler does not save.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	private Playlist.ShuffleMode getCurrentPlaylistMode() {
		// Order of preference: the local playlist's mode, then the service's, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			// Use the current shuffle mode set by the user for this activity
			// instance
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
	 * Hands a reloaded playlist to the audio service, keeping the service's
	 * current track selected in it.
	 */
	private void synchronizeWithService(Playlist newPlaylist) {
		// When the service holds a different but matching object, the service's current track is
		// carried into the new list, first by identity and then by URI. Example: the service is on
		// a track at index 4 that sits at index 6 after reload, so 6 becomes current. The playback
		// state is copied as well.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist)) {
					// A service holding an unrelated playlist is left alone and gets nothing.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int selIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it is set and still points at the
					// track the service reports as current.
					if (selIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(selIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							selIndex = newPlaylist.indexOf(item);
							if (selIndex == -1) {
								selIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							selIndex = -1;
						}
					}

					// An index not found in the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(selIndex)) {
						newPlaylist.setCurrentIndex(selIndex);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192107.PlaylistManager.action.SAVE", null, this,
				Radio192107_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
		// The playlist reaches the manager through the static field, set before the save intent
		// starts.
		Radio192107_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isCachedFile(String uri) {
		boolean cached = false;

		// True only with a bound cache service, a non-empty URI and an existing file at the path
		// the service maps it to.
		if (audioCacheService != null && uri != null && uri.length() > 0) {
			File file = new File(audioCacheService.getPath(uri));
			cached = file.exists();
		}

		return cached;
	}

	private void updateProgressDisplay() {
		// Nothing happens unless the service holds this playlist.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isPlaying()) {
				// A null title view means the view was cleared by onStop or playTrackAt, so the
				// title is set again once.
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing before posting keeps a single progressUpdater loop running.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Play state counts only for this playlist; exactly one of play and pause is visible.
		playing = (playing && isPlayingThisPlaylist());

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

	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once and afterwards only given the new playlist; then the
			// saved list position is restored.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192107));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore list position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (autoPlayPending && playlist != null && audioService != null) {
				boolean synchronize = playlist.matches(audioService.getPlaylist());
				// Auto-play starts track 0 only if the service is stopped, or is paused on a
				// different playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !synchronize)) {
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void playTrackAt(int position) {
		if (playlist != null) {
			// The index is set even if playback does not start below.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : (AudioItem) null;
		// Playback starts only if the adapter has an item at the position and the service is
		// connected.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX, position);
			startService(intent);

			// Clearing the view makes updateProgressDisplay write the new track's title.
			trackTitleView = null;

			if (!playerBound) {
				bindRequested = true;
				// If not bound yet, the play intent itself is used to bind, and onServiceConnected
				// refreshes the display.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressDisplay();
			}
		}
	}

	private void requestSoundPermission(int soundType, int position) {
		// Remembers the request, then checks the storage permission. If a rationale is due, a
		// dialog explains it first; the request code is the sound type. If already granted, the
		// sound is set at once and the pending values are cleared.
		pendingSoundType = soundType;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio192107.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingSoundType);
							break;
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};

				String permissionMessage = getString(R.string.file_save_permission_request);
				showPermissionDialog(permissionMessage, dialogClickListener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		} else {
			// We already have the permission

			switch (soundType) {
			case RINGTONE_ID:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_ID:
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_ID:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(final int soundType, final int position) {

		// Opens the system write-settings screen for this package; the result arrives in
		// onActivityResult with GRANT_SOUND_REQUEST, which resumes the pending request.
		pendingSoundType = soundType;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingSoundType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent appIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					appIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
					startActivityForResult(appIntent, GRANT_SOUND_REQUEST);
					break;
				default:
					pendingSoundType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};

		String permissionMessage = getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionMessage, dialogClickListener, cancelListener);
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		String text;

		if (audioItem != null) {
			// Example: title Song, artist A, no album, year 1999 gives "Song (A, 1999)", plus a
			// space and the URI if the item shows it. Without a title the URI is used, otherwise
			// "". Every result is then wrapped in the listening_to string.
			text = audioItem.title;

			if (text != null && text.length() > 0) {

				boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
				boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
				boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					text += " (";

					if (hasArtist) {
						text += audioItem.artist;
						if (hasAlbum) {
							text += ", " + audioItem.album;
						}
						if (hasYear) {
							text += ", " + audioItem.year;
						}
					} else if (hasAlbum) {
						text += audioItem.album;
						if (hasYear) {
							text += ", " + audioItem.year;
						}
					} else if (hasYear) {
						text += audioItem.year;
					}

					text += ")";
				}

				if (audioItem.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			} else {
				text = "";
			}
		} else {
			text = "";
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Set the specified track as a sound (ringtone, alarm, or notification) on the device.
	 *
	 * @param position
	 * @param ringtoneType
	 */
	private void setTrackAsSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// External storage must be mounted. Streams are rejected, a ringtone also needs phone
		// service, and otherwise SetRingtoneService gets the item, the playlist folder and the
		// type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					} else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
		// The fields are cleared at once; all dialog work is posted to the UI thread.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);

					String lineSeparator = System.getProperty("line.separator");
					// TrackResult.empty() is compared by identity, so only that instance or null
					// means no metadata.
					if (trackResult == null || trackResult == TrackResult.empty()) {
						// No metadata was obtained
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (trackResult.getSongTitle().length() > 0) {
							// The song title from metadata follows the item title after two line
							// separators.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online; listener counts and bitrate follow on
						// separate lines.
						trackInfoShoutcast = (trackResult.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, trackResult.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// The info dialog inflates a new view each time it is created, and both OK and cancel
		// clear showingTrackInfo. Cancelling the progress dialog cancels the task and removes the
		// dialog, so the next showDialog builds a new one.
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					// Display track info
					.setView(trackInfoView)
					// Dismiss dialog
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Track info: each section's heading, line and text are hidden when empty and shown when
		// filled. Progress dialog: preparing it starts the metadata fetch for trackInfoItem.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}

				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}

				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}

				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);

				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}

				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; it is restored only
							// when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}

		} else if (id == PROGRESS_DIALOG) {
			final AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.kind.isStream()) {
					// Retrieve stream metadata
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.ResultListener streamInfoListener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult response) {
								showTrackInfo(item, response);
							}

							@Override
							public void onError(String html, int errorCode) {
								// Only errors -1 and -3 keep the returned text.
								switch (errorCode) {
								case StreamInfoTask.ERROR_NO_STATUS:
								case StreamInfoTask.ERROR_HTTP:
									// The returned text is kept so isNewHtml skips the same
									// failure next time.
									lastBad7Html = html;
									break;
								}
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(PROGRESS_DIALOG);
											Toast.makeText(Radio192107.this, R.string.status_error_net_down, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						};

						StreamInfoTask task = new StreamInfoTask(streamInfoListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					// Retrieve track metadata

					trackInfoItem = item;
					TrackInfoListener streamInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackinfo) {
							// The progress dialog is dismissed before the info dialog is shown.
							removeDialog(PROGRESS_DIALOG);
							trackInfoTask = null;
							trackInfoItem = null;
							trackInfoTitle = item.title;
							if (trackinfo != null) {
								trackInfoArtist = trackinfo.artist;
								trackInfoAlbum = trackinfo.album;
								trackInfoYear = trackinfo.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};

					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(streamInfoListener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							// Asset paths are prefixed with the playlist folder when one is set.
							// Example: folder music and URI a.mp3 give music/a.mp3.
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG);
										Toast.makeText(Radio192107.this, R.string.error_renderer, Toast.LENGTH_SHORT).show();
										setTrackTitleText(item.title);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(streamInfoListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to fetch, the progress dialog is simply removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's items in line with the files on
	 * disk and the audio service's current track.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Not set by a constructor; it must be assigned before execute, and doInBackground reads
		 * the activity's fields from the worker thread.
		 */
		Radio192107 activity;

		/**
		 * Cancellation is checked before each item. With a service, stale download flags and play
		 * states are corrected and the current item gets STREAMING, PLAYING or PAUSED; without
		 * one, only download flags are checked.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
					// For a different list, AudioItem.empty() is compared instead; every use of
					// isCurrent below is also gated by sameList.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded flag is cleared when caching is off or the file is
								// gone. Example: cache enabled but the file deleted gives cleared
								// flag and changed true.
								if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFile(url))) {
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, a queued download is requested again;
								// otherwise a playing or streaming item that is not the service's
								// current one becomes STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
										activity.audioCacheService.requestDownload(audioItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!sameList || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (sameList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).downloaded
									&& !(cacheEnabled && activity.isCachedFile(url))) {
								activity.audioCacheService.setDownloaded(url, false);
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
			// The Boolean tells onPostExecute whether the rows need redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only if the task was not cancelled and something changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
