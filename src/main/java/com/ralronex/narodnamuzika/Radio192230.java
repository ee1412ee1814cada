/*
 * Runs a radio screen. It shows a playlist of stations in a RecyclerView and mirrors a bound
 * AudioService in play/pause buttons, a title line and a position clock. User actions reach that
 * service as start-service intents. The playlist is built straight from resource arrays, or by
 * Radio192230_PlaylistManager, which loads, expands and saves it in the background and answers
 * through broadcasts. Binding and the three receivers are set up in onStart and undone in onStop,
 * and most UI updates first check that the service is playing this activity's own playlist.
 * Context-menu actions cover track details (a progress dialog plus background info tasks),
 * sharing, cache downloads through AudioCacheService, and setting a track as a system sound once
 * the needed permissions are granted.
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
import com.ralronex.narodnamuzika.Playlist.AdvanceReason;
import com.ralronex.narodnamuzika.Playlist.PlaylistSource;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio192230 extends AndromoActivity
        implements android.view.View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the playback broadcasts registered in onStart (state, position, now-playing text,
	 * track change, error) into updates of the buttons, the clock, the seek bar and the title
	 * line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service's playlist matches this activity's
			// playlist, so playback of a different playlist leaves this screen unchanged.
			if (!isPlaylistPlaying())
				return;
			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the STATE extra is
				// missing.
				switch (PlaybackState.valueOf(state)) {
				// Paused: the play button returns and the clock starts blinking to mark the pause.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// A new track is being prepared: the title comes from the service, the pause
				// button shows, blinking stops, and the clock and seek bar go back to the start.
				case Preparing:
					if (mAudioService != null)
						setTrackTitle(mAudioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					Radio192230.this.setCurrentTimeText("0:00");
					break;
				case Playing:
					// syncPlayerUi refreshes the clock from the service and restarts the
					// once-a-second progress updater, which stops itself while nothing plays.
					syncPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is cleared unless it already shows the no-track
					// placeholder, which is kept.
					if (statusText != null && !statusText.equals(Radio192230.this
							.getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}
				// The rows are redrawn after each state broadcast so they can reflect the new
				// playback state; position and text broadcasts do not redraw them.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				// A position broadcast sets the clock text in both branches; the seek bar moves
				// only while its field is set, and onStop clears that field.
				if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						Radio192230.this.setCurrentTimeText(TimeFormatter
								.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						Radio192230.this.setCurrentTimeText(TimeFormatter
								.format(seekPosition));
					}
				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no-track placeholder. While the service
					// is stopped, any other text becomes an empty title unless the placeholder is
					// already showing.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (mAudioService != null && mAudioService.getState() == PlaybackState.Stopped && statusText != null
							&& !statusText.equals(Radio192230.this
							.getString(R.string.no_track)))
						nowPlayingText = "";
					setTrackTitle(nowPlayingText);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED"
						.equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR"
						.equals(action)) {
					// Only ERROR broadcasts get here, since TRACK_CHANGED fails the first test. A
					// missing message leaves the title as it was.
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the per-uri entries of AudioCacheService in line with the files on disk and with the
	 * service's playback, off the UI thread. The list is then redrawn on the UI thread when
	 * anything changed. doInBackground reaches the activity's playlist and service fields through
	 * the activity field.
	 */
	final class CacheStateTask extends AsyncTask {

		protected final Object doInBackground(Object params[]) {
			boolean changed;
			// With no playlist or no bound cache service there is nothing to check, and the result
			// is false.
			if (activity.playlist != null && activity.mAudioCacheService != null) {
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.mAudioService != null) {
					// When another playlist is playing, currentItem is AudioItem.empty(), and rows
					// are compared against that empty item instead of the service's track.
					boolean playingThisPlaylist = activity.playlist
							.matches(activity.mAudioService.getPlaylist());
					AudioItem currentItem;
					if (playingThisPlaylist)
						currentItem = activity.mAudioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked for every row, so onStop's cancel(true) ends the loop
					// early. AsyncTask then calls onCancelled instead of onPostExecute, and the
					// partial result is dropped.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSelected = item.isSameAs(currentItem);
							if (activity.mAudioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
								// A cached entry whose file is gone (or caching is off) is no longer cached.
								if (cacheItem.downloaded && !(keepDownloads && activity.isCachedFilePresent(uri))) {
									activity.mAudioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED entry for a downloadable,
								// non-stream item is requested again with the same flags as the
								// plain download of menu group 12.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream())
										activity.mAudioCacheService.requestDownload(item.uri, false, false);
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isSelected)) {
									activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row is set to STREAMING or PLAYING while the service
							// plays, and to PAUSED while it is paused; in other states it keeps
							// its entry. changed is set even when the status was already the same,
							// so every pass during playback ends in a redraw.
							if (playingThisPlaylist && isSelected) {
								if (activity.mAudioService.isPlaying()) {
									if (activity.mAudioService.isStreaming()) {
										activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.mAudioService.isPaused()) {
									activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no playback service only the downloaded flags are checked, with the
					// same test as in the loop above.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.mAudioCacheService.hasItem(uri)
									&& activity.mAudioCacheService.getItem(uri).downloaded
									&& !(keepDownloads && activity.isCachedFilePresent(uri))) {
								activity.mAudioCacheService.setDownloaded(uri, false);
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

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Nothing is redrawn when the task was cancelled, nothing changed, or the list view is
			// gone.
			if (isCancelled() || !changed.booleanValue() || activity.recyclerView == null)
				return;
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		/**
		 * Activity the task reads from. doInBackground dereferences it without a null check, so it
		 * has to be set before execute.
		 */
		Radio192230 activity;
	}

	/**
	 * Handles the manager broadcasts that follow loadPlaylist, expandPlaylist and savePlaylist,
	 * and installs the resulting playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced. It is false when no service is bound or
				// the service holds a playlist that does not match the old one, and true when the
				// service holds none at all.
				boolean isAudioPlayingPlaylist = true;
				if (mAudioService == null
						|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(playlist))
					isAudioPlayingPlaylist = false;
				// The incoming playlist gets repeat OFF and the shuffle mode of the playlist it
				// replaces, through getPlaylistOrder's precedence.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistOrder();
				// This local shadows the field. The manager hands over its result through its
				// static current playlist, not through the intent.
				Playlist playlist = Radio192230_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio192230.this.playlist = playlist;
					Radio192230.this.playlist.repeatMode = repeatMode;
					Radio192230.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist copies the service's current index and playback state
					// onto the new playlist before the list is rebuilt, so the playing row stays
					// marked.
					syncServicePlaylist(Radio192230.this.playlist);
					updateTrackList();
					// A loaded playlist is written straight back through the manager. For an
					// expansion, saving is requested up front with SAVE_AFTER_EXPANDING instead.
					savePlaylist();
					if (isAudioPlayingPlaylist) {
						mAudioService.setPlaylist(Radio192230.this.playlist);
						// Player type 3 is the value this screen sets on every hand-over to the
						// service.
						mAudioService.playerType = 3;
					}
					syncPlayerUi();
					if (mAudioService != null && isPlaylistPlaying()
							&& mAudioService.getState() == PlaybackState.Paused)
						startBlinking();
				}
			} else {
				if ("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
					// When no playlist could be loaded, it is built anew by expansion, which also
					// starts the refresh spinner.
					expandPlaylist();
				} else if ("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
					// Same hand-over as for a loaded playlist, except that nothing is saved here
					// and the spinner started by expandPlaylist is stopped afterwards.
					boolean isAudioPlayingPlaylist = true;
					if (mAudioService == null
							|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(playlist))
						isAudioPlayingPlaylist = false;
					RepeatMode repeatMode = RepeatMode.OFF;
					ShuffleMode shuffleMode = getPlaylistOrder();
					Playlist newPlaylist = Radio192230_PlaylistManager.getCurrentPlaylist();
					if (newPlaylist != null) {
						Radio192230.this.playlist = newPlaylist;
						Radio192230.this.playlist.repeatMode = repeatMode;
						Radio192230.this.playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(Radio192230.this.playlist);
						updateTrackList();
						if (isAudioPlayingPlaylist) {
							mAudioService.setPlaylist(Radio192230.this.playlist);
							mAudioService.playerType = 3;
						}
					}
					stopRefreshAnimation();
				} else {
					// PLAYLIST_SAVED needs no action. Among errors only ERROR_EXPANDING is
					// handled, by stopping the spinner; valueOf throws on a status name that
					// PlaylistStatus lacks.
					if (!"com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_SAVED"
							.equals(action)) {
						if ("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.ERROR"
								.equals(action)) {
							String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
							if (statusName != null) {
								PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)
					|| "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	private static boolean sFirstRun;
	/**
	 * Shared checker that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker helper;
	private AudioService mAudioService;
	private AudioServiceReceiver mAudioServiceReceiver;
	private AudioCacheService mAudioCacheService;
	/**
	 * True between the cache service's connect and disconnect callbacks.
	 */
	private boolean mAudioCacheServiceOk;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	/**
	 * A task is cancelled and cleared in onStop.
	 */
	private CacheStateTask mCacheStateTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the details dialog. onSaveInstanceState captures it while the dialog is
	 * open, and onPrepareDialog reapplies it.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the sections of details dialog 2 and survive recreation through the saved
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while progress dialog 3 shows; non-null means a
	 * lookup is pending. It is saved as GettingTrackInfo, and onCreate treats a restored value
	 * like an open details dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, kept so that the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under the key LastBad7Html; onCreate and onSaveInstanceState have to
	 * spell it the same way.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource playlist has to be expanded by the manager. It decides whether the
	 * refresh action is offered, whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or track-list update starts track 0; onCreate sets it
	 * to false.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * A spin request stored while the refresh menu item does not exist yet; onCreateOptionsMenu
	 * starts the animation once it does. It is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item in the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while details dialog 2 is open; its OK and cancel handlers set it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, and
	 * restored after recreation.
	 */
	private String statusText;
	private int toolbarColor;
	private Playlist playlist;
	private CacheListener expandedPlaylistHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	int accentColor;
	/**
	 * pendingRequestCode and pendingTrackIndex hold a sound request waiting for a permission
	 * answer; -1 in both means none is waiting.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerMode playbackMode;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen.
	 */
	private Toast toast;
	private int defaultColor;
	private int toolbarTextColor;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind again
	 * before the connection callback sets serviceBound. onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean showRingtoneItem;
	private boolean showNotificationItem;
	private boolean showAlarmItem;
	private boolean showShareItem;
	private boolean showShareAction;
	private boolean textVisible;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
	 * and the dialog-3 paths post their UI work through it.
	 */
	private final Handler handler;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation;

	private ServiceConnection playbackConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The null checks that follow cover serviceReference.get() returning null.
			mAudioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI sync and the blink check come first; each does nothing unless the service is
			// playing this playlist.
			syncPlayerUi();
			if (mAudioService != null && isPlaylistPlaying()
					&& mAudioService.getState() == PlaybackState.Paused)
				startBlinking();
			if (playlist == null || mAudioService == null)
				return;
			Playlist servicePlaylist = mAudioService.getPlaylist();
			// A service with no playlist, or an empty one, gets this screen's playlist without
			// auto-play.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				mAudioService.setPlaylist(playlist);
				mAudioService.playerType = 3;
				mAudioService.setAutoPlay(false);
			} else {
				// When both describe the same list, the activity switches to the service's own
				// object, so the adapter shows the index and state the service keeps.
				boolean samePlaylist = playlist.matches(servicePlaylist);
				if (samePlaylist) {
					playlist = servicePlaylist;
					mAudioService.playerType = 3;
					mAudioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}
			// A refresh requested before binding finished starts the first track now.
			if (pendingRefresh) {
				playTrack(0);
				pendingRefresh = false;
			}
		}

		// Only the flag is cleared here; mAudioService keeps its last value until onDestroy.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			mAudioCacheServiceOk = true;
			// This screen's cache data file is opened as soon as the cache service is available.
			mAudioCacheService.openFile("Radio192230_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			mAudioCacheServiceOk = false;
			// The holder is dropped together with the connection.
			expandedPlaylistHolder = null;
		}
	};

	/**
	 * Each BlinkTimer tick flips the clock between visible and invisible to mark a pause.
	 */
	private BlinkTimer textBlinker;
	/**
	 * Refreshes the seek bar and clock from the service once a second.
	 */
	private Runnable progressUpdater;

	static {
		sFirstRun = true;
		helper = new AndromoActivity.ParentChecker();
	}

	/**
	 * Sets the field defaults before onCreate. accentColor -1 means not chosen yet, and onCreate
	 * then replaces it with StationInfo.getIndex; the -1 in pendingRequestCode and
	 * pendingTrackIndex means no request is waiting.
	 */
	public Radio192230() {
		showingTrackInfo = false;
		accentColor = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		playbackMode = PlayerMode.STREAM;
		toast = null;
		defaultColor = 0xdfffffff;
		toolbarTextColor = 0xdfffffff;
		serviceBound = false;
		serviceBinding = false;
		showRingtoneItem = false;
		showNotificationItem = false;
		showAlarmItem = false;
		showShareItem = true;
		showShareAction = true;
		textVisible = false;
		handler = new Handler();
		lastRotation = -1;
		textBlinker = new BlinkTimer(new Runnable() {

			// textVisible is read before it is flipped, so each tick applies the state chosen by
			// the tick before; two ticks make one full blink.
			public final void run() {
				if (currentTimeView != null) {
					if (textVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					textVisible = !textVisible;
				}
			}
		});
		progressUpdater = new Runnable() {

			public final void run() {
				// The updater reposts itself only while the service reports playing, so a pause or
				// stop ends the loop until syncPlayerUi starts it again.
				if (mAudioService != null)
					if (seekBar != null) {
						int progressPosition = mAudioService.getPosition();
						// A position of -1 shows as 0:00.
						if (progressPosition != -1) {
							seekBar.setProgress(progressPosition);
							setCurrentTimeText(TimeFormatter.format(progressPosition));
						} else {
							seekBar.setProgress(progressPosition);
							setCurrentTimeText("0:00");
						}
						if (mAudioService.isPlaying())
							seekBar.postDelayed(this, 1000L);
					} else {
						int progressPosition = mAudioService.getPosition();
						if (progressPosition != -1) {
							setCurrentTimeText(TimeFormatter.format(progressPosition));
						} else {
							setCurrentTimeText("0:00");
						}
						if (mAudioService.isPlaying())
							currentTimeView.postDelayed(this, 1000L);
					}
			}
		};
	}

	/**
	 * Builds the share text for one item. For example, title "Song", album "", artist "Band" and
	 * year "1999" give "Song (Band, 1999)"; an item whose showsUri is true also gets a space and
	 * its uri. An untitled item uses its uri alone, or "" when that is empty. Every result is
	 * passed through the listening_to template, including an empty one.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			description = audioItem.title;
			if (description == null || description.length() <= 0) {
				String previewText = audioItem.uri;
				if (previewText == null || previewText.length() <= 0)
					description = "";
				else
					description = audioItem.uri;
			} else {
				String albumTitle = audioItem.album;
				String artistName = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one detail is present. The details are
				// joined with commas in the order album, artist, year.
				if (hasAlbumTitle || hasArtistName || hasYear) {
					description = description + " (";
					if (hasAlbumTitle) {
						description = description + albumTitle;
						if (hasArtistName)
							description = description + ", " + artistName;
						if (hasYear)
							description = description + ", " + year;
					} else
					if (hasArtistName) {
						description = description + artistName;
						if (hasYear)
							description = description + ", " + year;
					} else
					if (hasYear)
						description = description + year;
					description = description + ")";
				}
				if (audioItem.showsUri()) {
					if (description.length() > 0)
						description = description + " ";
					description = description + audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Builds a placeholder playlist (shuffle from getPlaylistOrder, repeat OFF) and publishes it
	 * as the manager's static current playlist. It then starts the manager's EXPAND action, which
	 * receives the four resource array ids. The outcome arrives as PLAYLIST_EXPANDED or as an
	 * ERROR broadcast, and either one stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192230.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192230_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Radio192230/radio_playlist_687175_236164_192230";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = getClass().getName();
		// Set before startService, so the placeholder is already in place when the manager handles
		// the intent.
		Radio192230_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192230_track_files);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192230_track_titles);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192230_track_descriptions);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192230_track_types);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192230_playlist.json");
		// After expanding, the manager is asked to save the result under the JSON file name given
		// above.
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Precedence: this playlist's mode first, then the service's mode, then SEQUENTIAL. The local
	 * starts as null, so the inner branch runs on every call.
	 */
	private ShuffleMode getPlaylistOrder() {
		ShuffleMode playlistShuffleMode = null;
		if (playlistShuffleMode == null) {
			if (playlist != null)
				playlistShuffleMode = playlist.shuffleMode;
			else if (mAudioService != null)
				playlistShuffleMode = mAudioService.getShuffleMode();
			else
				playlistShuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return playlistShuffleMode;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false. The ringtone
	 * menu item and setAsSound both depend on this.
	 */
	private boolean hasCellularPhone() {
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			hasPhone = false;
		return hasPhone;
	}

	/**
	 * True only for a non-null uri different from lastBadHtml, which a failed stream lookup sets
	 * (codes -1 and -3) and state restore brings back.
	 */
	private boolean isNewBadHtml(String url) {
		boolean isNew;
		if (url != null && !url.equals(lastBadHtml))
			isNew = true;
		else
			isNew = false;
		return isNew;
	}

	/**
	 * True only with a bound service and a local playlist that matches the service's playlist.
	 * Most UI updates and the prev/next routing depend on this test.
	 */
	private boolean isPlaylistPlaying() {
		boolean playlistPlaying = false;
		if (mAudioService != null && playlist != null) {
			Playlist audioServicePlaylist = mAudioService.getPlaylist();
			playlistPlaying = playlist.matches(audioServicePlaylist);
		}
		return playlistPlaying;
	}

	/**
	 * Checks the disk for the cache file of uri. It is false without a cache service, or for a
	 * null or empty uri.
	 */
	private boolean isCachedFilePresent(String uri) {
		return mAudioCacheService != null && uri != null && uri.length() > 0
				&& new File(mAudioCacheService.getPath(uri)).exists();
	}

	/**
	 * onCreate passes one day as MAX_AGE_MILLISECS, or 0 when track info was showing or pending;
	 * onRestart passes one day. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.action.LOAD", null, this, Radio192230_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192230_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Moves the playlist cursor to index, hands the playlist to the service and starts its play
	 * action for that index. When the adapter has no item there, or no service is bound, nothing
	 * is sent, but the cursor has already moved.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			audioItem = adapter.getItem(index);
		if (audioItem != null && mAudioService != null) {
			mAudioService.setPlaylist(playlist);
			mAudioService.playerType = 3;
			mAudioService.setAutoPlay(false);
			Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			// syncPlayerUi writes the title only while this field is null, so clearing it makes
			// the next sync look up the view again and show the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Not yet bound: the play intent is also used to bind, and the connection callback
				// then syncs the UI.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * Asks the user to allow writing system settings. OK opens the system screen for this package
	 * with request code 50, and onActivityResult continues with the stored request code and track
	 * index. Cancel or back clears both.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 there is no separate grant, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * requestCode is the menu group (1 ringtone, 2 notification, 3 alarm). It maps to sound
	 * types 1, 2 and 4, and the same number is also used as the permission request code that
	 * onRequestPermissionsResult switches on.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Radio192230.this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			// Storage access already granted: the sound is set at once and the pending pair is
			// cleared. Otherwise the pair stays set until onRequestPermissionsResult or a dialog
			// answer clears it.
			switch (requestCode) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			// When the system asks for a rationale, the request is made only after the user
			// confirms, and it reuses the stored request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio192230.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio192230.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio192230.this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, requestCode);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for a ringtone that the device has a phone. Each failed check
	 * shows its own toast. On success SetRingtoneService receives the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					if (audioItem.kind.isStream())
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								new Object[] {
									soundTypeName(soundType)
								}), Toast.LENGTH_LONG).show();
					else
					if (hasCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					} else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
				soundTypeName(soundType)
			}), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		// The clock view is looked up on first use, and again after onStop clears the cached
		// views.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, which may be the same object.
	 * The mode name is stored under PLAYLIST_MODE in the shared AudioActivity preferences, and
	 * commit writes synchronously. No toast appears for a null or empty message, which the
	 * options-menu path passes.
	 */
	private void setPlaylistOrder(ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (mAudioService != null)
			servicePlaylist = mAudioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences settings = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Like setPlaylistOrder, but the service gets the mode through setRepeatMode, and the name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (mAudioService != null)
			mAudioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setTrackTitle(String title) {
		// The text goes into statusText first, so it is kept when the view is missing and reaches
		// onSaveInstanceState.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by which. Cancelling by back
		// or an outside tap goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		// The pending lookup is cleared first, so a state save no longer records it. The dialog
		// work is posted, which lets callers run off the UI thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler == null)
			return;
		handler.post(new Runnable() {

			public final void run() {
				// Progress dialog 3 is removed before details dialog 2 opens at the top with the
				// new fields.
				removeDialog(3);
				fillTrackInfo(item, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewBadHtml(item.uri);
			}
		});
	}

	/**
	 * For a non-empty stream result, the title is the item title, a blank line and the current
	 * song, when there is one. The station section lists status, current and unique listeners,
	 * peak, maximum and bitrate, one per line. Artist, album and year are blanked here; only the
	 * tag path in onPrepareDialog fills them.
	 */
	private void fillTrackInfo(AudioItem item, TrackResult result) {
		if (result != null && result != TrackResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A status of 0 shows offline; any other value shows online.
			trackInfoShoutcast = (result.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					+ lineSep
					+ getString(R.string.metadata_current_listeners,
					new Object[] {
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
					})
					+ lineSep
					+ getString(R.string.metadata_peak_listeners, new Object[] {
							Integer.valueOf(result.peakListeners)
					})
					+ lineSep
					+ getString(R.string.metadata_max_listeners, new Object[] {
							Integer.valueOf(result.maxListeners)
					})
					+ lineSep
					+ getString(R.string.metadata_bitrate, new Object[] {
							Integer.valueOf(result.bitrate)
					});
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands newPlaylist to the service after copying the service's current position and playback
	 * state onto it. If the service holds a playlist other than this.playlist that does not match
	 * newPlaylist, the method returns without handing anything over. A service with no playlist
	 * just receives newPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (mAudioService != null && newPlaylist != null) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// When the service's stored index is -1, or no longer points at its current
					// item, the item is looked up in newPlaylist, first as an item and then by
					// uri. If both give -1, newPlaylist's own index is left as it was.
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
						AudioItem currentItem = mAudioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The state is copied even when the service's playlist is this.playlist itself, so
				// a reloaded list keeps showing playing or paused.
				newPlaylist.playbackState = mAudioService.getState();
			}
			mAudioService.setPlaylist(newPlaylist);
			mAudioService.playerType = 3;
		}
	}

	private void startBlinking() {
		if (textBlinker != null)
			textBlinker.start();
	}

	private void stopBlinking() {
		// The clock is left visible, so stopping in the middle of a blink does not leave it
		// hidden. Nothing happens before the clock view has been looked up.
		if (textBlinker != null && currentTimeView != null) {
			textBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startRefreshAnimation() {
		// Before the menu exists, the request is stored in refreshSpinning and onCreateOptionsMenu
		// starts the animation later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * Brings the controls in line with the service, but only when it plays this playlist;
	 * otherwise they are left as they are. The title is written only while the title view field is
	 * null: before the first lookup, or after playTrack or onStop cleared it.
	 */
	private void syncPlayerUi() {
		if (mAudioService != null && isPlaylistPlaying()) {
			if (mAudioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(mAudioService.getNowPlayingText());
				int progressPosition = mAudioService.getPosition();
				if (progressPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(progressPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (mAudioService.isPlaying() && currentTimeView != null) {
					// Any pending update is removed before posting, so repeated syncs keep a
					// single update loop instead of stacking several.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(mAudioService.isPlaying());
		}
	}

	/**
	 * Any type other than these three throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		switch (type) {

		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = true;
		if (playing) {
			// The pause button shows only while the service plays and the playlist is this one. A
			// playing service on a different playlist leaves the play button visible.
			isPlaying = isPlaylistPlaying();
		} else {
			isPlaying = false;
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
	 * that savePosition stored under listIndex, or row 0 when nothing is stored.
	 */
	private void updateTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio192230));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			int index = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				index = settings.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			if (pendingRefresh && playlist != null && mAudioService != null) {
				boolean samePlaylist = playlist.matches(mAudioService.getPlaylist());
				// && binds tighter than ||. A stopped service therefore starts track 0, while a
				// paused one starts it only when it is paused on a different playlist. A service
				// paused on this playlist is not restarted.
				if (mAudioService.isStopped() || mAudioService.isPaused()
						&& !samePlaylist)
					playTrack(0);
				pendingRefresh = false;
			}
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// A negative index means no row, and nothing is played.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// The group id carries the action and the item id the track index, and
		// onContextItemSelected reads both back. Group 6 opens the details. Groups 1 to 4 depend
		// on the show flags, and the ringtone item also needs a phone.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneItem && hasCellularPhone())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationItem)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmItem)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareItem)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192230_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			// Code 50 returns from the write-settings screen. If access is now allowed, the
			// waiting sound request continues with the storage-permission step; otherwise it is
			// dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				} else{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the whole playlist to the service with its current index, or 0 without a
			// playlist, and starts the play action.
			if (id == R.id.play) {
				if (mAudioService != null) {
					mAudioService.setPlaylist(playlist);
					mAudioService.playerType = 3;
					Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					intent.putExtra(
							"com.ralronex.narodnamuzika.extra.TRACK_INDEX",
							playlist == null ? 0 : playlist.getCurrentIndex());
					intent.putExtra(
							"com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				if (id == R.id.pause) {
					if (mAudioService != null) {
						Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
						startService(intent);
					}
				} else {
					if (id == R.id.stop) {
						if (mAudioService != null) {
							Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
							startService(intent);
						}
					} else {
						if (id == R.id.prev) {
							// If the service plays this playlist, prev and next go to the service.
							// Otherwise only the local cursor moves, and the list is redrawn to
							// mark the new current row.
							if (isPlaylistPlaying()) {
								Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
								startService(intent);
							} else
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						} else if (id == R.id.next) {
							if (isPlaylistPlaying()) {
								Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
								startService(intent);
							} else
							if (playlist != null) {
								playlist.advance(AdvanceReason.MANUAL);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						} else if (id == R.id.indicator_shuffle) {
							// Any mode other than SEQUENTIAL switches to SEQUENTIAL; SEQUENTIAL
							// switches to SHUFFLE.
							ShuffleMode shuffleMode = getPlaylistOrder();
							if (shuffleMode == ShuffleMode.SEQUENTIAL)
								setPlaylistOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
							else
								setPlaylistOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						} else if (id == R.id.indicator_repeat) {
							// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
							// playlist or repeat mode counts as OFF.
							RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
							switch (repeatMode) {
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
				}
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the track index set when the menu was built. An id of -1 and any group
		// not listed go to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);

			case 1:
				// Sound groups 1 to 3 reach the permission steps only when their show flag is set,
				// write-settings access first if needed. The selection counts as handled either
				// way.
				if (showRingtoneItem) {
					if (canWriteSettings())
						handleStoragePermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				handled = true;
				break;

			case 2:
				if (showNotificationItem) {
					if (canWriteSettings())
						handleStoragePermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				handled = true;
				break;

			case 3:
				if (showAlarmItem) {
					if (canWriteSettings())
						handleStoragePermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				handled = true;
				break;

			case 4:
				if (showShareItem) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// An empty text falls back to the station name from StationInfo.
							String text = describeItem(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										new Object[] {
											StationInfo.getName(this, accentColor)
										});
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				handled = true;
				break;

			case 11:
				// Group 11 downloads and then plays, group 12 only downloads; both skip streams
				// and items that are not downloadable. Without a bound cache service the same
				// request goes out as a DOWNLOAD intent, with AUTOPLAY matching the group.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						if (mAudioCacheService != null) {
							mAudioCacheService.requestDownload(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream())
						if (mAudioCacheService != null) {
							mAudioCacheService.requestDownload(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
				}
				handled = true;
				break;

			case 13:
				// Cancelling a download needs the bound cache service; without it nothing is sent.
				if (playlist != null && mAudioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						mAudioCacheService.cancelDownload(audioItem.uri);
				}
				handled = true;
				break;

			case 14:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case 16:
				// Pause (16) and stop (17) act only on the row that is the service's current item
				// on this playlist; other rows are ignored.
				if (mAudioService != null && playlist != null) {
					boolean isSelectedTrackPlaying = false;
					if (playlist.matches(mAudioService.getPlaylist()) && playlist.isCurrent(index)) {
						isSelectedTrackPlaying = true;
					}
					if (isSelectedTrackPlaying) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;

			case 17:
				if (mAudioService != null && playlist != null) {
					boolean isSelectedTrackPlaying = false;
					if (playlist.matches(mAudioService.getPlaylist()) && playlist.isCurrent(index)) {
						isSelectedTrackPlaying = true;
					}
					if (isSelectedTrackPlaying) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;

			case 18:
				// Reset (18): on the current row, playback is reset and the stored progress goes
				// to 0. On other rows only the stored progress is zeroed, which needs the cache
				// service. The list is redrawn only when something was done.
				if (mAudioService != null && playlist != null) {
					boolean listChanged;
					if (playlist.matches(mAudioService.getPlaylist()) && playlist.isCurrent(index)) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						mAudioService.resetPlayback();
						if (mAudioCacheService != null)
							mAudioCacheService.setProgress(playlist.getUri(index), 0);
						listChanged = true;
					} else if (mAudioCacheService != null) {
						mAudioCacheService.setProgress(playlist.getUri(index), 0);
						listChanged = true;
					} else {
						listChanged = false;
					}
					if (listChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;

			case 19:
				// The cached copy is deleted through the bound cache service, or with a DELETE
				// intent when it is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (mAudioCacheService != null) {
							mAudioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.ralronex.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.kind.isStream();
						// Storing the item and showing progress dialog 3 lets onPrepareDialog
						// start the lookup for it.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean gettingTrackInfo = false;
		setToolbarTitle(R.string.Radio192230_activity_title);
		// The radio control bar is inflated into the music_controls stub. NO_ID leaves the
		// inflated root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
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
		// The layout has to contain R.id.recycler, since the list view is used without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
			accentColor = StationInfo.getIndex(this);
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts like an open details dialog, which later changes the load
			// age passed to loadPlaylist.
			gettingTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// A restored spin request is picked up when onCreateOptionsMenu finds the refresh
			// item.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// When the manager is not already loading, an expandable playlist is loaded from the JSON
		// file, and the answer arrives through the receiver registered in onStart. A fixed
		// playlist is built from the four resource arrays at once and shown.
		if (!Radio192230_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192230_track_types, R.array.Radio192230_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192230/radio_playlist_687175_236164_192230";
				Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Radio192230_track_files,
						R.array.Radio192230_track_titles,
						R.array.Radio192230_track_descriptions,
						R.array.Radio192230_track_types);
				filledExpander.source = PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getPlaylistOrder();
				filledExpander.repeatMode = RepeatMode.OFF;
				filledExpander.className = getClass().getName();
				playlist = filledExpander.build();
				updateTrackList();
			}
		} else {
			// While the manager is busy, a fresh start only recomputes the refresh flags, and a
			// running expansion restarts the spinner.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Radio192230_track_types, R.array.Radio192230_track_files);
			if (Radio192230_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// On this screen the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Object windowService = getSystemService("window");
		Display display = ((WindowManager) windowService).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 makes applyThemeColors take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 3 is the indeterminate progress shown while track info is fetched. Cancelling it
		// cancels the task and removes the dialog, so it is built again next time.
		case 3:
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

		case 2:
			// The inflated view is kept in trackInfoView for onPrepareDialog and for saving the
			// scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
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

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		// The refresh item stays only for expandable playlists. A spin requested earlier starts
		// now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	protected void onDestroy() {
		super.onDestroy();
		// A running lookup is cancelled and the service reference dropped; onStop has already
		// unbound when it was bound.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		mAudioService = null;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share: {
			// The share text is the service's now-playing text, unless that is the no-track
			// placeholder, plus the uri when the item shows one. Otherwise it is the description
			// of the playlist's current item; as a last resort, the station name.
			String text = "";
			if (mAudioService != null && mAudioService.hasTrack()) {
				String nowPlaying = mAudioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, nowPlaying);
				AudioItem audioItem = mAudioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUri()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.stop:
			if (mAudioService != null) {
				Intent intent = new Intent(
						mAudioService.getStopAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before expanding, so updateTrackList can scroll back to
			// it afterwards.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// The shuffle entries leave handled false, so the item is also passed to the
			// superclass.
			setPlaylistOrder(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistOrder(ShuffleMode.SEQUENTIAL, null);
			break;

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
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	protected void onPause()
	{
		super.onPause();
		// The scroll position and the playlist's playback state are saved on every pause.
		savePosition();
		retainingInstance = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, station, description) shows its heading, divider
			// and text only when its string is non-empty. The title falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
							scrollview.post(new Runnable() {
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// For dialog 3 the lookup depends on the item: streams use StreamInfoTask, local
			// assets AssetInfoTask, and other items RemoteInfoTask.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					// A stream whose uri is the one stored in lastBadHtml is not queried again;
					// the details open with the title and description only.
					boolean needTrackInfo = isNewBadHtml(item.uri);
					if (needTrackInfo) {
						trackInfoItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

							public void onResult(TrackResult trackResult) {
								showTrackInfo(item, trackResult);
							}

							public void onError(String html, int code) {
								// Only codes -3 and -1 mark the uri as bad (Radio192230$15); the
								// failure closes dialog 3 with a toast (Radio192230$18).
								if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NO_STATUS)
									lastBadHtml = item.uri;
								removeDialog(3);
								Toast.makeText(Radio192230.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {
							item.uri
						});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					trackInfoItem = item;
					final TrackInfoListener listener = new TrackInfoListener() {

						public void onTrackInfo(TrackInfo trackInfo) {
							// The tags fill the details dialog 2 (Radio192230$16); a null result
							// still opens it, with empty artist, album and year.
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = item.title;
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					boolean isLocal = item.isLocalAsset();
					if (isLocal) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String osPath = item.uri;
							// Asset paths are relative to the playlist folder when one is set; for
							// example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								osPath = folder + "/" + osPath;
							AssetFileDescriptor fd = getAssets().openFd(osPath);
							assetTask.execute(new AssetFileDescriptor[] {
								fd
							});
						} catch (IOException e) {

							// If the asset cannot be opened, the details open with title and
							// description only.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									public final void run() {
										removeDialog(3);
										showTrackInfo(item, TrackResult.empty());
									}
								});
							}
						}


					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {
							item.uri
						});
					}
				}
			} else if (handler != null)
				handler.post(new Runnable() {

					// With no item to look up, the progress dialog is removed on the next turn of
					// the handler's loop.
					public final void run() {
						removeDialog(3);
					}
				});
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu group from handleStoragePermission. The track index comes from
	 * pendingTrackIndex, and both fields are cleared whatever the result.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, one left EXPANDED is expanded again and a SAVED one is
		// reloaded with a one-day age; other statuses change nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio192230_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration change and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// GettingTrackInfo is written only while a lookup is pending; onCreate reads a missing key
		// as null.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the details dialog is open.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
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

	protected void onStart() {
		super.onStart();
		// The default play mode is read again on each start.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with the START action and player type 3 unless a binding is already in place or
		// under way.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, so repeated starts do not
		// register twice; onStop unregisters it and clears the field.
		if (mAudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
				registerReceiver(mAudioServiceReceiver, filter);
		}
		if (mSetRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null)
				registerReceiver(mSetRingtoneReceiver,
						filter);
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null)
				registerReceiver(mPlaylistManagerReceiver, filter);
		}
		// The sync does nothing until the connection callback has set mAudioService and the
		// service plays this playlist.
		syncPlayerUi();
	}

	protected void onStop() {
		super.onStop();
		// The playlist is saved through the manager unless the manager is already saving.
		if (playlistExpandable && !Radio192230_PlaylistManager.isSaving(this))
			savePlaylist();
		if (mCacheStateTask != null) {
			mCacheStateTask.cancel(true);
			mCacheStateTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (mAudioServiceReceiver != null) {
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}

		if (mSetRingtoneReceiver != null) {
			unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}

		if (mPlaylistManagerReceiver != null) {
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (textBlinker != null) {
			textBlinker.stop();
		}
		// The cleared view fields are looked up again on next use, which also lets syncPlayerUi
		// reset the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	protected void onToolbarSwatchReady(int toolbarColor, int fallbackColor) {
		// -1 means there is no swatch colour; fallbackColor is passed to applyThemeColors either
		// way.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(fallbackColor);
	}

	protected void onUserLeaveHint()
	{
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the first completely visible row (0 when there is none), plus the playlist's playback
	 * state name and current index under playerState and currentTrack. commit writes
	 * synchronously.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = 0;
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						PlaybackState playerState = playlist.playbackState;
						editor.putString("playerState", playerState.name());
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192230.PlaylistManager.action.SAVE", null, this,
				Radio192230_PlaylistManager.class);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192230_playlist.json");
		// The playlist reaches the manager through its static current playlist, set before the
		// SAVE action starts.
		Radio192230_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * With -1 the text colour comes from the toolbar theme attribute, and the default stays when
	 * the attribute is missing; any other value is used as given. The play, pause and stop icons
	 * are tinted, and the title and clock text are coloured with it.
	 */
	private void applyThemeColors(int textColor) {
		int theme = 0;
		if (textColor == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0)
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
						this, attr));
		} else {
			defaultColor = textColor;
		}
		toolbarTextColor = defaultColor;
		theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			toolbarTextColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, theme),
					defaultColor);
		ImageView tintablePlayButton = (ImageView) findViewById(R.id.play);
		if (tintablePlayButton != null) {
			tintablePlayButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView tintablePauseButton = (ImageView) findViewById(R.id.pause);
		if (tintablePauseButton != null) {
			tintablePauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(defaultColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(defaultColor);
		}
		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

}
