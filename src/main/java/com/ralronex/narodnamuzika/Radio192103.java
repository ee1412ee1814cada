/*
 * Screen for one radio playlist. It builds the track list from resources, or gets it loaded and
 * expanded by Radio192103_PlaylistManager, and shows it in a RecyclerView. Playback runs in a
 * bound AudioService, which this screen drives with play, pause, stop, previous and next intents.
 * Service state comes back through broadcasts, plus a runnable that polls the position once a
 * second. Manager broadcasts swap each newly loaded playlist into both the list and the service.
 * Receivers and the service binding are set up in onStart and torn down in onStop; track info,
 * cache downloads, sharing and ringtone setting are reached from each row's context menu.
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row-click, row-context-menu and button-click listener, so every tap on a
 * track or a player control arrives at a method of this class.
 */
public class Radio192103 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, View.OnClickListener {
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Stays null until audioConnection reports the bound service, and onDestroy sets it back to
	 * null; every use checks for null first.
	 */
	private AudioService audioService = null;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheListener cacheTracker;
	private CacheStatusTask cacheStatusTask;
	private boolean playlistIsExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * reads it and starts the spinner once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists and survives restarts through saved state.
	 */
	private boolean needRefreshAction;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for the track info dialog. It is saved as
	 * "GettingTrackInfo" so a restart can start the fetch again from onPrepareDialog.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream uri that isNewBadHtml compares against. When a stream's uri equals it,
	 * onPrepareDialog skips the network query and shows the info with an empty result. volatile
	 * makes a write from another thread visible here.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * -1 means not yet read. onCreate fills it once from StationInfo.getIndex, and the share
	 * actions pass it to StationInfo.getName as a fallback title.
	 */
	int listenerCount = -1;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 and clears the
	 * flag; onCreate always resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean retainingConfig;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is in flight,
	 * and -1 when none is pending. The same value doubles as the permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private static boolean sFirstRun = true;
	private static AndromoActivity.ParentChecker sActivityFlags = new AndromoActivity.ParentChecker();
	private PlayerMode streamType = PlayerMode.STREAM;
	private String statusText;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Color.WHITE is 0xffffffff, so masking with 0xdfffffff gives 0xdfffffff: white with alpha
	 * 0xdf (223 of 255). applyToolbarColors replaces it.
	 */
	private int themeColor = Color.WHITE & 0xdfffffff;
	private int accentColor = Color.WHITE & 0xdfffffff;
	/**
	 * serviceBound is set by onServiceConnected; serviceBinding is set when bindService is called.
	 * Together they stop onStart from binding a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These three flags gate both the matching context menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so its runnables run on the UI thread; task callbacks post dialog
	 * changes through it.
	 */
	final Handler uiHandler = new Handler();
	private int displayRotation = -1;

	private View trackInfoView;
	
	private static final int TRACK_INFO_DIALOG =2;
	private static final int GETTING_TRACK_INFO_DIALOG =3;
	
	/**
	 * Binding callbacks for AudioService, bound in onStart and in playTrack and unbound in onStop.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service paused on this playlist makes the time text blink again after
			// reconnecting, since onStop stopped the blinking.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused)
					startBlinking();
			}
			// Reconciles the two playlists. If the service already holds a matching non-empty
			// playlist, the screen adopts that object so both share one current index. If the
			// service's playlist is null or empty, the service is given the screen's playlist.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.matches(currentPlaylist)) {
						// Use the service's copy of the same playlist
						playlist = currentPlaylist;
						// 3 is the same player type value that onStart and the play button send as
						// the PLAYER_TYPE extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A refresh requested before the service was bound starts track 0 here, then
				// clears the flag so it runs once.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache service keeps its state for this screen in its own file name, so cache
			// entries are not mixed with other screens.
			audioCacheService.openFile("Radio192103_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache listener is dropped with the connection, so a later connection must set up
			// its own.
			cacheTracker = null;
		}
	};

	/**
	 * Mirrors service broadcasts into the player controls. Every action is ignored unless the
	 * service is playing this screen's playlist, so another screen's playback never changes these
	 * views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateAsString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					PlaybackState playerState;
					// The STATE extra must be the name of a PlaybackState constant, because
					// valueOf accepts nothing else.
					playerState = PlaybackState.valueOf(stateAsString);
					switch (playerState) {
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayerControls(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							break;
						case Playing:
							updatePlaybackUi();
							updatePlayerControls(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayerControls(false);
							startBlinking();
							break;
						case Stopped:
							resetSeekBar();
							updatePlayerControls(false);
							stopBlinking();
							// On stop, the title is cleared unless it already shows the no-track
							// message, so a stopped player shows either nothing or that message.
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						default:
							break;
					}
					// Rows show per-track playback state, so every state change redraws the whole
					// list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(pos));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no-track message. While the service is
					// stopped, any other text is blanked, unless the title currently shows the
					// no-track message.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMsg != null)
						setTrackTitle(errorMsg);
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
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles replies from Radio192103_PlaylistManager, which is started by savePlaylist,
	 * expandPlaylist and requestPlaylistLoad.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean serviceWasPlaying = false;
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or holds one matching the old list, so the service is moved to the
				// new list only in those cases.
				serviceWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// A loaded playlist always starts with repeat off but keeps the shuffle mode of
				// the list it replaces.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio192103_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the list first, keeping its current track where
					// swapPlaylist can find it. Then the adapter shows it, and the result is
					// written back through the manager.
					swapPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (serviceWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused)
							startBlinking();
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy was found, so the playlist is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				serviceWasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio192103_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					swapPlaylist(playlist);
					refreshAdapter();
					if (serviceWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Expansion has ended either way, so the refresh spinner started by expandPlaylist
				// is collapsed even when no playlist came back.
				hideRefreshProgress();
			} else if ("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// needs handling, because it ends a refresh that showed the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * the service's playback. The radio field must be assigned before execute, because
	 * doInBackground dereferences it. It returns true when any record changed, and onPostExecute
	 * then redraws the list.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {
		Radio192103 radio;

		@Override
		protected final Boolean doInBackground(Object... args) {
			boolean needAdpaterRefresh = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean serviceRunning = false;
				boolean clearBadFiles = CacheSettings.isCacheEnabled();
				boolean startWaitingDownloads = CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					// serviceRunning means the service holds a playlist matching this one.
					// Otherwise the current-item sentinel is AudioItem.empty(), so isCurrentTrack
					// is false for every real item.
					serviceRunning = (radio.playlist.matches(radio.audioService.getPlaylist()));
					AudioItem serviceItem = (serviceRunning ? radio.audioService.getCurrentItem() : AudioItem.empty());
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(serviceItem);
							if (radio.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// The downloaded mark is cleared when cache clearing is off,
									// when the uri is null or empty, or when no file exists at the
									// cache path. For example, with the cache enabled and the file
									// present, the record keeps its mark.
									if (!clearBadFiles || radio.audioCacheService == null || (uri == null || uri.length() <= 0 || !(new File(radio.audioCacheService.getPath(uri)).exists()))) {
										radio.audioCacheService.setDownloaded(uri, false);
										needAdpaterRefresh = true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is on,
								// and only if they are downloadable and not live streams.
								if (startWaitingDownloads && state == CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!(item.kind.isStream())) {
											radio.audioCacheService.requestDownload(
												item.uri, false, false);
										}
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// A record still marked playing or streaming that is not the
									// service's current track is reset to STOPPED.
									if (!serviceRunning || !isCurrentTrack) {
										radio.audioCacheService.setStatus(uri, CacheState.STOPPED);
										needAdpaterRefresh = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (serviceRunning && isCurrentTrack) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(uri, CacheState.STREAMING);
										needAdpaterRefresh = true;
									} else {
										radio.audioCacheService.setStatus(uri, CacheState.PLAYING);
										needAdpaterRefresh = true;
									}
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(uri, CacheState.PAUSED);
									needAdpaterRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a bound service there is no playback to mirror, so only the
					// downloaded-file check runs.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (radio.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!clearBadFiles || radio.audioCacheService == null || (uri == null || uri.length() <= 0 || !(new File(radio.audioCacheService.getPath(uri)).exists()))) {
										radio.audioCacheService.setDownloaded(uri, false);
										needAdpaterRefresh = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(needAdpaterRefresh);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean needAdapterRefresh) {
			// Skips the redraw after cancellation, because onStop cancels the task while the views
			// are being released.
			if (!isCancelled() && needAdapterRefresh.booleanValue() && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each tick flips the time text's visibility, so successive ticks alternate visible and
	 * invisible while playback is paused.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/*
	 * Runnable that updates the SeekBar as the current audio track is playing
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means there is none, so the text falls back to "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. With title "Song", artist "A", no album and year "1999",
	 * it gives "Song (A, 1999)". With no artist, album or year it is just "Song". If showsUri
	 * holds, a space and the uri follow. Without a title, the uri alone is used. The result is
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackName = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			trackName = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean first = true;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				if (first)
					trackName += " (";
				first = false;
				if (hasArtist) {
					trackName += artist;
					if (hasAlbum) {
						trackName += ", " + album;
					}
					if (hasYear) {
						trackName += ", " + year;
					}
				} else if (hasAlbum) {
					trackName += album;
					if (hasYear) {
						trackName += ", " + year;
					}
				} else if (hasYear) {
					trackName += year;
				}
				if (!first)
					trackName += ")";
			}
			if (item.showsUri()) {
				if (trackName.length() > 0)
					trackName += " ";
				trackName += item.uri;
			}
		} else {
			if (item != null && item.uri != null && item.uri.length() > 0)
				trackName = item.uri;
		}
		return getString(R.string.listening_to, trackName);
	}

	@Override
	public void onTrackSelected(final int index) {
		// Negative indexes, which the adapter can report for no row, are ignored.
		if (index >= 0) {
			playTrack(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the ringtone-type codes passed as request codes by
		// requestPermissionAndSet, so each grant resumes the matching action for
		// pendingTrackIndex.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared whether the permission was granted or refused, so a later
		// result cannot replay an old request.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
			// 50 is the request code used by requestWriteSettingsAndSet. On return, write access
			// is checked again: if granted, the storage permission step runs for the remembered
			// track; if not, the pending request is dropped.
			case 50:
				if (canWriteSettings()) {
					// Got the permission, try the operation that failed
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestPermissionAndSet(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					// Nope: abandon operation that failed
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this screen's playlist to the service, then asks it to play the list's
			// current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Radio192103.this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, previous and next go to the service.
				// Otherwise only the local selection moves, and the list redraws to show it.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new mode.
				if (currentShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
				// null mode or a missing playlist counts as OFF.
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean pendingNetworkTaskAlert = false;
		setToolbarTitle(R.string.Radio192103_activity_title);
		// The control bar comes from a stub. With the inflated id set to NO_ID, the inflated
		// layout keeps its own ids, so the button lookups below find play, pause and stop.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		if (listenerCount == -1)
			listenerCount = StationInfo.getIndex(this);
		// Restores what onSaveInstanceState wrote; the keys, including "LastBad7Html", must match
		// those used there. A shown dialog or a pending info item marks a network task as pending,
		// which changes how the playlist is loaded below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingNetworkTaskAlert = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				pendingNetworkTaskAlert = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// When the manager is idle, an expandable playlist is loaded from its saved copy, while a
		// fixed playlist is built here from the resource arrays and shown right away.
		if (!Radio192103_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192103_track_types, R.array.Radio192103_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Skip the cached copy while track info is being shown or fetched
				requestPlaylistLoad(!showingTrackInfo && !pendingNetworkTaskAlert ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Radio192103/radio_playlist_687175_236164_192103";
				expander = expander.withResources(this, R.array.Radio192103_track_files, R.array.Radio192103_track_titles, R.array.Radio192103_track_descriptions, R.array.Radio192103_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// The manager is already busy. Only a fresh start decides whether a refresh item is
			// needed; a restart keeps the restored flag.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192103_track_types, R.array.Radio192103_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// An expansion that is still running gets its spinner back after a restart.
			if (Radio192103_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 tells applyToolbarColors to take the color from the toolbar theme rather than from a
		// swatch.
		applyToolbarColors(-1);
	}

	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// The OK button and cancel both clear showingTrackInfo, so a later restart does not
			// reopen a dismissed dialog.
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			// Cancelling the progress dialog also cancels the fetch task and forgets the pending
			// item, so no info dialog appears later.
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = pdialog;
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
		// Share is shown as an always-visible action with its icon when showShareAction is set,
		// and removed from the menu otherwise.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh makes sense. If a refresh started before
		// the menu existed, its spinner is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only when hasTelephony holds. Notification and alarm
			// entries do not depend on it.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
			menu.add(3, index, 0,
					R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any running track info fetch so its callback does not show a dialog for a
		// destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean performed = false;
		switch (item.getItemId()) {
			// The share text is chosen in order: the service's now-playing text with the item's
			// uri if it shows one, then a description of the list's current item, then the station
			// name.
			case R.id.share:
				performed = true;
				String titleString = "";
				if (audioService != null && audioService.hasTrack()) {
					String service = audioService.getNowPlayingText();
					if (service != null && service.length() > 0 && !service.equals(getString(R.string.no_track)))
						titleString = getString(R.string.listening_to, service);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (titleString.length() > 0)
							titleString += " ";
						titleString += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					titleString = describeTrack(playlist.getCurrentItem());
				}
				if (titleString.length() == 0)
					titleString = getString(R.string.listening_to, StationInfo.getName(this, listenerCount));
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, titleString);
				startActivity(sendIntent);
				break;
			case R.id.stop:
				performed = true;
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			// The scroll position is saved before the list is rebuilt, so refreshAdapter can
			// scroll back to it.
			case R.id.refresh:
				performed = true;
				savePlaylistPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// performed stays false for the shuffle items, so the base class also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					performed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					performed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					performed = true;
				}
				break;
			// Always answers with a toast saying there is no current track.
			case R.id.goto_current_track:
				performed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
		}
		return performed || super.onOptionsItemSelected(item);
	}

	@Override protected void onPause() {
		super.onPause();
		// Leaving the screen stores the top visible row, playback state and current index in this
		// activity's preferences.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the trackInfo fields. Each section's heading, divider and
		// text are shown together when its value is non-empty and hidden together otherwise.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View labelView, lineView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				labelView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (a != null) {
							// The scroll is posted so it runs after the dialog's layout, restoring
							// the position saved before a restart.
							a.post(new Runnable() {
								@Override
								public void run() {
									a.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Preparing the progress dialog is what starts the fetch, so a dialog restored after
			// rotation restarts the task for the saved item.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					// A stream is queried only when its uri differs from lastBadHtml; otherwise
					// the dialog opens with an empty result and no network call.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio192103ResultListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					Radio192103TrackInfoListener callback = new Radio192103TrackInfoListener(this, item);
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String base = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the item uri; for
							// example, folder "music" and uri "a.mp3" give "music/a.mp3". With no
							// folder, the uri is used as is.
							String path = (base != null && !"".equals(base)) ? base + "/" + fileName : fileName;
							task.execute(getAssets().openFd(path));
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// If the asset cannot be opened, the fetch is dropped and the dialog
							// is still shown, with a null result and the item's own title and
							// description.
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, such as after a cancel, the progress dialog is removed by
				// a posted runnable that runs after this prepare call returns.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to an expandable playlist: a playlist left expanded is expanded again, and
		// one left saved is reloaded from a copy up to a day old.
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192103_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS); // 24 hours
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

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when present, and onCreate reads a missing key as null.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					// The scroll offset is read from the live dialog view, because
					// trackInfoScrollY alone would still hold the value from the last restore.
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Playback mode is read again on each start, so a changed preference takes effect without
		// recreating the screen.
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action with player type 3 is sent through bindService, and
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent audioIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so the next onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved before the screen goes away, unless the manager is
		// already saving or expanding it.
		if (playlistIsExpandable) {
			if (!Radio192103_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		// Cancelling with interrupt stops the cache pass early, and onPostExecute then skips its
		// redraw.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// Unbinding also clears serviceBinding, so the next onStart can bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (blinkTask != null)
			blinkTask.stop();
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// Cached views are dropped so later calls look them up again, and updatePlaybackUi
		// rewrites the title on its next run.
		trackTitleView = null;
		seekBar = null;
		// Any expansion spinner is collapsed while hidden; onCreate shows it again if the manager
		// is still expanding.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int tag) {
		// -1 means the swatch has no color, so the control bar keeps its background and only the
		// tint is recomputed.
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(tag);
	}

	@Override protected boolean isToolbarEnabled() { return true; }

	@Override protected boolean isDetailActivity() { return false; }

	@Override protected boolean isParentReachable() {
		return sActivityFlags.isReachable(this, "material"); }

	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio192103_activity_title); }

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does not call the base implementation
	}

	@Override public boolean onContextItemSelected(final MenuItem item)
	{
		boolean handled = false;
		// The item id is the track index from onCreateTrackContextMenu, and the group id selects
		// the action; -1 means no track.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.kind.isStream();
							pendingTrackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both play the chosen track.
				case 14: // play track
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15: // play track
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
							// Without a bound cache service, the download goes as an intent that
							// starts the service, carrying the uri and an autoplay flag. With a
							// bound service, it calls the service directly with the same choice.
							if (audioCacheService == null) {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							} else {
								audioCacheService.requestDownload(audioItem.uri, false, true);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12: // download without playing
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.requestDownload(audioItem.uri, false, false);
							}
						}
					}
					handled = true;
					break;
				case 13: // cancel download
					// Cancelling needs the bound cache service; without it, the request is
					// dropped.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case 19: // delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deleting works bound or unbound, like downloading: a direct call
							// when bound, a DELETE intent otherwise.
							if (audioCacheService == null) {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				// If system settings are writable, the flow goes straight to the storage
				// permission step. Otherwise write-settings access is asked for first, and
				// onActivityResult resumes the flow from there.
				case 1: // ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSet(1, position);
						} else {
							requestWriteSettingsAndSet(1, position);
						}
					}
					handled = true;
					break;
				case 2: // notification sound
				{
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSet(2, position);
						} else {
							requestWriteSettingsAndSet(2, position);
						}
					}
					handled = true;
					break;
				}
				case 3: // alarm sound
				{
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSet(3, position);
						} else {
							requestWriteSettingsAndSet(3, position);
						}
					}
					handled = true;
					break;
				}
				case 4: { // share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String titleString = describeTrack(audioItem);
								if (titleString.length() == 0)
									titleString = getString(R.string.listening_to, StationInfo.getName(this, listenerCount));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, titleString);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					handled = true;
					break;
				}
				// Pause and stop act only when the row is the current track of this playlist
				// inside the service, so a row from another list cannot stop unrelated playback.
				case 16: // pause current item
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
					}
					handled = true;
					break;
				case 17: // stop current item
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
					}
					handled = true;
					break;
				// Resetting the current track also resets the service's playback. For any other
				// row, only the cache progress is set to 0, and only when the cache service is
				// bound.
				case 18: // reset item progress
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							needRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							needRefresh = true;
						}
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
			}
		}
		return handled || super.onContextItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void applyToolbarColors(int tag) {
		// -1 resolves the title color from the toolbar theme, leaving the previous color when the
		// theme attribute is missing. Any other tag is used as the color itself.
		if (tag == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			themeColor = tag;
		}
		// The accent starts as the theme color and is replaced only when the toolbar theme
		// resolves.
		accentColor = themeColor;
		int attrTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrTheme), themeColor);
		}
		View view;
		// Tint the player controls with the theme color
		if ((view = findViewById(R.id.play)) != null) {
			((ImageView) view).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((view = findViewById(R.id.pause)) != null) {
			((ImageView) view).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		if ((view = findViewById(R.id.track_title)) != null) {
			((TextView) view).setTextColor(themeColor);
		}
		if ((view = findViewById(R.id.time_current)) != null) {
			((TextView) view).setTextColor(themeColor);
		}
		if ((view = findViewById(R.id.stop)) != null) {
			((ImageView) view).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.action.SAVE", null, Radio192103.this, Radio192103_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192103_playlist.json");
		// The manager reads the playlist from its static holder rather than from the intent, so
		// the holder must be set before the service starts.
		Radio192103_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so 0 is stored instead. refreshAdapter reads
			// "listIndex" back to restore the scroll.
			int topVisibleListPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topVisibleListPosition == -1) {
				topVisibleListPosition = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor sharedPrefsEd = sharedPrefs.edit();
				if (sharedPrefsEd != null) {
					sharedPrefsEd.putInt("listIndex", topVisibleListPosition);
					if (playlist != null) {
						sharedPrefsEd.putString("playerState", playlist.playbackState.name());
						sharedPrefsEd.putInt("currentTrack", playlist.getCurrentIndex());
					}
					sharedPrefsEd.commit();
				}
			}
		}
	}

	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist matches this screen's, which is what every
		// receiver and control checks before following service state.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192103_PlaylistManager.class);
		// The manager's holder is seeded with a playlist that carries only the path, mode and
		// class settings. The resource ids travel as extras, so the manager fills in the tracks
		// and saves the result as JSON when done.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio192103/radio_playlist_687175_236164_192103";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192103_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192103_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192103_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192103_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192103_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192103_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives in
		// PlaylistManagerReceiver.
		showRefreshProgress();
	}

	/**
	 * maxAge is in milliseconds; a saved copy older than that is not used. The manager replies
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.action.LOAD", null, this, Radio192103_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192103_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void refreshAdapter() {
		if (recyclerView != null) {
			// The first call creates the adapter and later calls only swap its playlist, so the
			// RecyclerView keeps its adapter across reloads.
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192103));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				int listIndex = sharedPrefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			// A pending refresh starts track 0 when the service is stopped, or when it is paused
			// on a different playlist; in every other case it only clears the flag.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isPlayingSamePlaylist = (playlist.matches(audioService.getPlaylist()));
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingSamePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void swapPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a different object with the same tracks, its current
				// track is carried over by index. If that index is -1 or no longer points at the
				// service's current item, the item is looked up in the new list by identity, then
				// by uri; for example, a stale index 4 becomes the item's new index or stays -1.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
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
				// The new list takes the service's playback state, and the service is then
				// switched to it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setAsRingtoneOrSound(int track, int ringtoneType) {
		// External storage must be mounted, and live streams are refused. A ringtone additionally
		// needs telephony, while notification and alarm sounds do not.
		boolean storageAvailable = "mounted".equals(Environment.getExternalStorageState());
		if (storageAvailable) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track))
					item = playlist.getItem(track);
				if (item != null) {
					if (item.kind.isStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Radio192103.this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Gives the display name for the three RingtoneManager types and throws for any other value.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void requestPermissionAndSet(final int ringtoneType, int trackIndex)
	{
		// The choice is stored before asking, because a grant arrives later in a callback that
		// reads these fields.
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;
		int permit = ContextCompat.checkSelfPermission(Radio192103.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int granted = PackageManager.PERMISSION_GRANTED;
		if (permit != granted) {
			// When a rationale should be shown, the system request is sent only after the user
			// confirms. Declining or cancelling clears the pending choice.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio192103.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type (1 to 3) is used as the request code, which is
								// how onRequestPermissionsResult knows which action to resume.
								ActivityCompat.requestPermissions(Radio192103.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio192103.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Permission is already held, so types 1, 2 and 3 map straight to ringtone,
			// notification and alarm, and the pending state is cleared.
			switch (ringtoneType)
			{
				case 1:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean haveAccess = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				haveAccess = false;
			}
		}
		return haveAccess;
	}

	/**
	 * The parameters share the field names, which is why the fields are written through this and
	 * Radio192103.this.
	 */
	private void requestWriteSettingsAndSet(final int pendingPermissionType, int pendingTrackIndex)
	{
		this.pendingPermissionType = pendingPermissionType;
		this.pendingTrackIndex = pendingTrackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						// Opens the system screen for this package; the result returns to
						// onActivityResult with request code 50.
						startActivityForResult(intent, 50);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
						Radio192103.this.pendingPermissionType = -1;
						Radio192103.this.pendingTrackIndex = -1;
						break;
					default:
						Radio192103.this.pendingPermissionType = -1;
						Radio192103.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio192103.this.pendingPermissionType = -1;
				Radio192103.this.pendingTrackIndex = -1;
			}
		});
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only a reported phone type of
		// NONE counts as absent.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshProgress() {
		// Without a menu item yet, the request is remembered in startProgressWhenReady, and
		// onCreateOptionsMenu starts the spinner once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTask != null)
			blinkTask.start();
	}

	private void stopBlinking() {
		// Blinking can stop on an invisible phase, so the time text is forced visible afterwards.
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is written only while no title view is cached. setTrackTitle caches
				// it, so playTrack and onStop null the field to get a fresh title on the next
				// update.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int pos = audioService.getPosition();
				if (pos != -1)
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");

				// Removing before posting keeps a single update chain running, even when this runs
				// several times while playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else
				setTimeText("0:00");

			updatePlayerControls(audioService.isPlaying());
		}
	}

	private void setTimeText(String timeString) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeString);
	}

	private void setTrackTitle(String title) {
		// statusText is saved and restored, so the title survives a restart even before the
		// service reconnects.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Null is never new. Any other uri counts as new unless it equals lastBadHtml exactly.
	 */
	private boolean isNewBadHtml(String tagSoup) {
		boolean newHtml = false;
		if (tagSoup != null)
			newHtml = !tagSoup.equals(lastBadHtml);
		return newHtml;
	}

	private void playTrack(final int track) {
		if (playlist != null) {
			// The index is set on the playlist first, so the service starts from it when it
			// receives the playlist.
			playlist.setCurrentIndex(track);
		}
		AudioItem item = null;
		// The item is read through the adapter, so nothing is played when the adapter has no row
		// at that index.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(track);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", track);
				startService(intent);
				trackTitleView = null;
				// If the service is not bound yet, the same play intent is used to bind, and
				// onServiceConnected then refreshes the UI.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void updatePlayerControls(boolean playing) {
		// Pause shows and play hides only while this playlist is the one playing; otherwise play
		// shows and pause hides.
		boolean isPlayingHere = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingHere)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingHere)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	void showTrackInfo(AudioItem audioItem, TrackResult shoutcastInfo) {
		// The task and pending item are cleared at once, so a restart from here on does not start
		// another fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			final AudioItem item = audioItem;
			final TrackResult info = shoutcastInfo;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					// A null or empty result shows only the item's title; the status section is
					// then empty and therefore hidden.
					if (info == null || (info != null && info == TrackResult.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// We will try to display the title returned with the Shoutcast stats.
						String newLine = System.getProperty("line.separator");
						// A non-empty song title is appended after a blank line; for example,
						// title "Station" and song "Tune" give "Station", an empty line, then
						// "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else
							trackInfoTitle = item.title;
						// A nonzero status counts as online, and 0 counts as offline.
						String statusStatus = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						trackInfoShoutcast = statusStatus
								+ newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are always blanked here, so those sections stay
					// hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a new message replaces the one on screen instead of
			// queueing behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// OK and Cancel share one listener, which tells them apart by the button id it receives.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The mode goes to this playlist and to the service's playlist, and is stored under
	 * PLAYLIST_MODE in the shared "AudioActivity" preferences. A null or empty message shows no
	 * toast.
	 */
	private void setShuffleMode(final ShuffleMode mode, String message) {	
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (currentPlaylist != null)
			currentPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Unlike shuffle, repeat reaches the service through its setter. The mode is stored under
	 * REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs =
		getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
}
