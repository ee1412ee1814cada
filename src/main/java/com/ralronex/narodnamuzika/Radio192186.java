/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService using intents. The playlist is either built at once from resource
 * arrays, or loaded and expanded by Radio192186_PlaylistManager, which hands it back through a
 * static holder and a broadcast; the result is then synced with whatever list the service holds.
 * Playback broadcasts update the title, the time, the buttons and the blinking only while the
 * service is playing this activity's playlist. The track context menu offers track info in managed
 * dialogs 2 and 3, sound setting behind a settings step and a storage permission step, sharing,
 * and cache actions. Receivers and the service binding are set up in onStart and released in
 * onStop.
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
 * The activity is its own click listener for the control buttons, and also the track-click and
 * context-menu listener of the list. refreshAdapter passes this for both listeners when it first
 * builds the PlaylistAdapter.
 */
public class Radio192186 extends AndromoActivity implements View.OnClickListener, 
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Background pass that compares the cache service's per-URI records with the files on disk and
	 * with the audio service's live state. It returns whether any record was changed, so
	 * onPostExecute can redraw the list only when needed. It reads the activity's fields directly,
	 * and onStop cancels it through cacheSyncTask.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192186 activity;

		CacheSyncTask(Radio192186 activity) {
			super();
			this.activity = activity;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Without both a playlist and a bound cache service there is nothing to compare, so
			// the result is false.
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// The service's current item only counts when the service holds a matching
					// playlist. Otherwise AudioItem.empty() is compared against each row instead.
					boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// isCancelled is checked on each pass so cancel(true) from onStop ends the
					// loop early; changed keeps whatever was set before the cut.
					for (int k = 0; k < count && !isCancelled(); k++) {
						AudioItem item = this.activity.playlist.getItem(k);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A record marked downloaded is reset when caching is off or its
								// file is no longer at the service's path, so the row stops
								// offering a file that is gone.
								if (cacheItem.downloaded && !(cacheEnabled && this.activity.isCacheFilePresent(uri))) {
									this.activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, queued items are requested unless they
								// are streams or not downloadable. The arguments are the ones used
								// by context group 12, whose intent fallback sends AUTOPLAY false.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream())
										this.activity.cacheService.requestDownload(item.uri, false, false);
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									// A record still marked PLAYING or STREAMING that is not the
									// service's current item in this list is set to STOPPED.
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record is then set from the live service:
							// STREAMING or PLAYING while it plays, PAUSED while it is paused. In
							// any other state the record is left as it was. This step runs even
							// when the cache had no record for the uri.
							if (samePlaylist && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the downloaded flags are checked, and
					// playback statuses are left untouched.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.hasItem(uri)
									&& this.activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && this.activity.isCacheFilePresent(uri))) {
								this.activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// The flag is boxed because this raw AsyncTask passes its result as an Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged set of records skips the redraw.
			// notifyDataSetChanged rebinds every row.
			if (!isCancelled() && changed && this.activity.playlistView != null) {
				RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the bound service holds a playlist matching this one, so
	 * another list playing elsewhere does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Radio192186.this.isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the exact name of a PlaybackState constant.
					// Enum.valueOf throws on any other name, and on null.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the service's now-playing text, switches to the pause
					// button, stops blinking and zeroes the seek bar and the time.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updateControlButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					// Stopped clears the title unless it already shows the no_track text, so that
					// message stays visible.
					case Stopped:
						resetProgress();
						updateControlButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					case Playing:
						updateNowPlaying();
						updateControlButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button again and blinks the time until play or stop
					// arrives.
					case Paused:
						updateControlButtons(false);
						startBlinking();
						break;

					default:
						break;
					}
					// Every state change redraws the rows so their play indicators follow the
					// service. playlistView is set in onCreate and is used here without a check.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0. The seek bar is only moved when it has
					// already been looked up, which resetProgress does.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Missing or empty text shows no_track. Non-empty text is blanked when the
					// service is stopped and the title is not already no_track, so a late text
					// broadcast after stop does not bring the old title back.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
					setTitleText(text);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (message != null)
						setTitleText(message);
				}
			}
		}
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
	 * Receives the results of the load, expand and save requests sent to
	 * Radio192186_PlaylistManager. The playlist itself comes from the manager's static holder, not
	 * from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// updateService ends up true only when the service is bound and either holds no
				// playlist or holds one that matches the activity's playlist from before the load.
				// A different list the service is playing is therefore not replaced.
				if (Radio192186.this.audioService == null
						|| Radio192186.this.audioService.getPlaylist() != null
						&& !Radio192186.this.audioService.getPlaylist().matches(playlist))
					updateService = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio192186.this.getPlaylistMode();
				// The manager hands the loaded list over through its static getter, not through an
				// intent extra.
				Playlist loadedPlaylist = Radio192186_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Repeat is always reset to OFF, while shuffle keeps the mode taken from the
					// current playlist or service.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing runs before the adapter is bound, so the new list already carries
					// the service's current index and playback state when the rows are drawn.
					syncWithService(playlist);
					refreshAdapter();
					// Sends the list back to the manager to be written to
					// Radio192186_playlist.json.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// Blinking is restarted because a paused service should keep the time flashing
					// after the list is swapped.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if ("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the playlist is rebuilt by expansion from
				// the resource arrays.
				refreshPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except that nothing is saved here and the
				// now-playing text is not refreshed. The expand request already asked the manager
				// to save after expanding.
				boolean updateService = true;
				if (Radio192186.this.audioService == null
						|| Radio192186.this.audioService.getPlaylist() != null
						&& !Radio192186.this.audioService.getPlaylist().matches(playlist))
					updateService = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio192186.this.getPlaylistMode();
				Playlist loadedPlaylist = Radio192186_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner is collapsed whether or not a playlist arrived.
				hideRefreshMenu();
			} else if (!"com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	private static boolean firstLaunch = true;
	/**
	 * Shared checker that isParentReachable uses to decide whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTitleText, kept even when the title view is missing. It is saved in
	 * the bundle and compared with no_track by the stop and now-playing-text handling.
	 */
	private String statusText;
	/**
	 * Null until onServiceConnected takes the service from its binder, and set back to null in
	 * onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cache reconciliation task, cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text. It is captured in onSaveInstanceState and restored
	 * by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the content of info dialog 2. showTrackInfo or the
	 * TrackInfoListener fills them, onPrepareDialog copies them into the views, and the bundle
	 * carries them across a restart.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While it is non-null, progress dialog 3 is in use, and it
	 * is saved as GettingTrackInfo so onCreate knows a fetch was running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the stream task's error callback and read by isNewHtml. It is volatile so a write
	 * made on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track types need expansion by the playlist manager. It picks the load
	 * path in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first service connection or adapter refresh starts track 0, and the flag is
	 * then cleared.
	 */
	private boolean needsRefreshOnStart;
	private boolean retainedInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu. It is set for expandable playlists and saved
	 * in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 should show its content. The dialog's OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener cacheCallback;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not read yet. onCreate fills it from StationInfo.getIndex, and the share text
	 * passes it to StationInfo.getName.
	 */
	int defaultAccent = -1;
	/**
	 * A code of 1, 2 or 3 selects ringtone, notification or alarm. Together with pendingTrackIndex
	 * it carries a sound request across the settings screen and the permission dialog, and -1 in
	 * either means no request is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the text of the one already on screen.
	 */
	private Toast toast = null;
	/**
	 * White with alpha 0xdf, used by applyTheme until a theme or swatch colour replaces it.
	 */
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * serviceStarted marks a bind that is already in flight, so onStart does not bind twice before
	 * onServiceConnected sets serviceBound. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * These flags gate the matching context-menu entries and the handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity. Fetch callbacks post their dialog work to
	 * it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance is taken from the binder's reference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			// The time resumes blinking when the service is paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty matching playlist, the activity
				// adopts the service's object, so both share one current index and state. When the
				// service holds nothing, the activity pushes its own list. A non-empty list that
				// does not match is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each hand-over to the service sets player type 3 and turns autoplay off,
						// the same pattern used wherever the playlist is given to the service.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// needsRefreshOnStart asks for track 0 to start as soon as the service is bound
				// with a playlist.
				if (needsRefreshOnStart) {
					playTrack(0);
					needsRefreshOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, the cache service opens Radio192186_cache.dat, where its per-URI records are
	 * kept.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.openFile("Radio192186_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache callback is dropped because it belongs to the lost connection.
			cacheCallback = null;
		}
	};
	// Makes the position text blink while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Visibility follows blinkOn and then the flag flips, so successive ticks alternate
			// visible and invisible. stopBlinking forces the view back to visible.
			if (timeCurrentView != null) {
				if (blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Reposts itself every 1000 ms while the service is playing, so the chain ends by itself when
	 * playback stops. onStop removes any run that is still pending.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the time shows 0:00 while
					// the bar receives -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The next run is posted on the seek bar when it exists and on the time view
					// otherwise. updateNowPlaying always starts the chain on the time view.
					if (audioService.isPlaying())
						seekBar.postDelayed(Radio192186.this.progressUpdater, 1000L);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(Radio192186.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item, wrapped in the listening_to format. A title with tags
	 * becomes, for example, title "Song", artist "A", no album, year "1999" giving "Song (A,
	 * 1999)". With no artist, album "B" and year "1999" it gives "Song (B, 1999)". An item with no
	 * title falls back to its uri, or to an empty string, and the tags are skipped.
	 */
	private String buildNowPlayingText(AudioItem item) {
		StringBuilder builder = new StringBuilder();
		String text = "";
		if (item != null) {
			text = item.title;
			if (text == null || text.length() <= 0) {
				String uri = item.uri;
				if (uri == null || uri.length() <= 0) {
					text = "";
				} else {
					text = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && artist.length() > 0;
				boolean hasAlbum = (album != null) && album.length() > 0;
				boolean hasYear = (year != null) && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					builder.append(text);
					builder.append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ");
							builder.append(album);
						}
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else {
						if (hasAlbum) {
							builder.append(album);
							if (hasYear) {
								builder.append(", ");
								builder.append(year);
							}
						} else {
							if (hasYear)
								builder.append(year);
						}
					}
					builder.append(')');
					text = builder.toString();
					builder.setLength(0);
				}
				// When the item shows its uri, the uri is appended after a space to the titled
				// text.
				if (item.showsUri()) {
					if (text.length() > 0)
						text = (new StringBuilder()).append(text).append(" ")
								.toString();
					builder = new StringBuilder();
					text = builder.append(text).append(item.uri).toString();
					builder.setLength(0);
				}
			}
		}
		return getString(R.string.listening_to, new Object[] { text });
	}

	/**
	 * permissionCode is the request kind: 1 ringtone, 2 notification, 3 alarm. saveAsSound maps
	 * these to sound types 1, 2 and 4. trackIndex is the playlist index of the track.
	 */
	private void requestStoragePermission(int permissionCode, int trackIndex) {
		// The request is stored before asking, because the permission result and the rationale
		// dialog both read these fields.
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog comes first when the system asks for one. Its positive button
			// uses pendingPermissionCode as the request code, so onRequestPermissionsResult maps
			// 1, 2 and 3 back to a sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE"))
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio192186.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingPermissionCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									break;

								default:
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			else
				ActivityCompat.requestPermissions(
						this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						permissionCode);
		} else {
			// With the permission already held, the sound is saved at once and the pending request
			// is cleared.
			switch (permissionCode) {
			case 1:
				saveAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				saveAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				saveAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAgeMillis is the maximum age of the saved playlist file in milliseconds, passed on to the
	 * playlist manager. 0 is passed after a change of state, and 86400000 (24 hours) on a fresh
	 * start.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Explicit intent to the manager service. The result comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192186.PlaylistManager.action.LOAD",
				null,
				this,
				Radio192186_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192186_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once and posts the dialog work to the handler. It is used by the
	 * stream info result and by the repeated-uri path in onPrepareDialog.
	 */
	private void showTrackInfo(AudioItem item, TrackResult trackResult) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next request
					// for id 3 builds a new one and starts a new fetch.
					removeDialog(3);
					
					// With no result, or the empty result, only the item's title is shown and the
					// station block stays empty, which hides its rows.
					if (trackResult == null
							|| trackResult == TrackResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title the heading becomes the item title, a blank line, then
						// the song, each joined by the system line separator.
						if (trackResult.getSongTitle().length() > 0)
							trackInfoTitle = (new StringBuilder()).append(item.title).append(lineSeparator).append(lineSeparator).append(trackResult.getSongTitle()).toString();
						else
							trackInfoTitle = item.title;

						StringBuilder builder = new StringBuilder();
						String status = null;

						// A non-zero status is shown as online and zero as offline.
						if (trackResult.status != 0){
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}

						// Station block: status, current and unique listeners, peak, maximum and
						// bitrate, each on its own line through the formatted resource strings.
						trackInfoShoutcast = builder.append(status).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)})).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackResult.peakListeners)})).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackResult.maxListeners)})).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackResult.bitrate)})).toString();
					}
					// Artist, album and year are blanked for streams, and onPrepareDialog hides
					// any section whose text is empty.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) runs onPrepareDialog, which copies these fields into the
					// dialog's views.
					showDialog(2);
					isNewHtml(item.uri);
				}

			});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * with back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener clickListener,
			android.content.DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * playing asks for the "playing" look. Pause is shown instead of play only when that is asked and
	 * the service is playing this playlist.
	 */
	private void updateControlButtons(boolean playing) {
		boolean showPause = false;
		if (playing)
			showPause = isPlayingThisPlaylist();

		// Button views are looked up lazily and kept in fields, so later calls skip findViewById.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(android.view.View.GONE);
			else
				playButton.setVisibility(android.view.View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(android.view.View.VISIBLE);
			else
				pauseButton.setVisibility(android.view.View.GONE);
		}
	}

	/**
	 * False with no bound cache service or with a null or empty uri. Otherwise it checks for a
	 * file at the path the service reports for that uri.
	 */
	private boolean isCacheFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml. A null uri gives false.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50. onActivityResult then continues with the storage permission when the setting was
	 * granted. Cancel or negative clears the pending request.
	 */
	private void requestSettingsPermission(int permissionCode, int trackIndex) {
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new android.content.DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}

				});
	}

	/**
	 * Hands newPlaylist to the service, carrying over the service's position when the service's
	 * list is a different object that matches. The index is kept when the service's item there is
	 * its current item; otherwise the current item is searched by identity and then by uri. For
	 * example, if the current item sits at 6 in the new list but the old index no longer points at
	 * it, index 6 is used. A service list that does not match stops the method without changing
	 * the service.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
				// The playback state is copied even when the service already holds the activity's
				// own playlist object, in which case the index search is skipped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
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

	/**
	 * color is a colour, or -1 to take the text colour from the toolbar theme. The tint colour starts
	 * as that text colour and is replaced by the theme's tint when a toolbar theme exists.
	 */
	private void applyTheme(int color) {
		// -1 means the colour is resolved from the toolbar theme. When that attribute is missing,
		// textColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		} else {
			textColor = color;
		}
		tintColor = textColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			tintColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarTheme),
					textColor);
		// SRC_IN keeps each icon's shape and alpha but replaces its colour with the text colour.
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		ImageView stopImageView;
		stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null)
			stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * ringtoneType is 1 for ringtone, 2 for notification and 4 for alarm. The work is done by
	 * SetRingtoneService; this method only checks the preconditions and shows a toast on failure.
	 */
	private void saveAsSound(int trackIndex, int ringtoneType) {
		// The string "mounted" is the value of Environment.MEDIA_MOUNTED, so storage must be
		// mounted and writable first.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null) {
					// Streams cannot be saved as a sound, and the toast names the requested sound
					// type.
					if (item.kind.isStream()) {
						Toast toast = Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								new Object[] { soundTypeName(ringtoneType) }),
								Toast.LENGTH_LONG);
						toast.show();
					} else if (hasTelephony()
							|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// The service gets the item, the playlist folder so it can find the asset,
						// and the RingtoneManager type. It reports back with a RINGTONE_SET or
						// ERROR broadcast.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					} else {
						Toast toast = Toast.makeText(
								this,
								com.ralronex.narodnamuzika.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(
							this,
							com.ralronex.narodnamuzika.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(
						this,
						com.ralronex.narodnamuzika.R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							new Object[] { soundTypeName(ringtoneType) }),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * The time view is looked up once and then kept. A missing view makes the call do nothing.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Sets the current index before the hand-over, so the service receives the list already at
	 * this track. The item comes through the adapter, so playlistView must have been created in
	 * onCreate. Nothing is sent when the item or the service is missing.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter;
		AudioItem item;
		adapter = (PlaylistAdapter) playlistView.getAdapter();
		
		item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if (!(item == null || audioService == null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes the next updateNowPlaying reread the
			// now-playing text from the service.
			trackTitleView = null;
			// When not yet bound, it binds with the same play intent, and onServiceConnected
			// refreshes the display. Otherwise the display is refreshed now.
			if (!serviceBound){
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the bundle and the no_track
	 * comparisons still see it.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Applies the mode to the service and the playlist and persists it as REPEAT_MODE in the
	 * shared preferences file. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffle is set on both the activity's and the service's playlist, which may be the same
	 * object, and persisted as PLAYLIST_MODE. The service's list is only changed when one is
	 * bound.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = null;
		if (audioService != null){
			servicePlaylist = audioService.getPlaylist();
		}

		if( servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value. Every caller passes one of those three constants.
	 */
	private String soundTypeName(int type) {
		String name;
		if (type == RingtoneManager.TYPE_RINGTONE)
			name = getString(R.string.ringtone);
		else if (type == RingtoneManager.TYPE_NOTIFICATION)
			name = getString(R.string.notification_sound);
		else if (type == RingtoneManager.TYPE_ALARM)
			name = getString(R.string.alarm_sound);
		else
			throw new IllegalArgumentException((new StringBuilder()).append(
					"Invalid type: ").append(type).toString());

		return name;
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores a seed playlist in the manager's static holder before starting EXPAND. The seed holds
	 * the path, the automatic source, the current shuffle mode, repeat OFF and this class name.
	 * The intent names the four track resource arrays and asks for a save to the JSON file after
	 * expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows
	 * meanwhile.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.action.EXPAND",
				null,getApplicationContext(),
				Radio192186_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192186/radio_playlist_687175_236164_192186";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio192186_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",R.array.Radio192186_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio192186_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio192186_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio192186_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192186_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                ,true);
        startService(intent);
        showRefreshMenu();
	}

	/**
	 * The first call creates the adapter with this as both listeners, and later calls only swap
	 * its playlist. Scrolling restores listIndex from this activity's own preferences, as written
	 * by savePosition.
	 */
	private void refreshAdapter() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this,
						this, this,
						playlist,
						com.ralronex.narodnamuzika.R.layout.audio_list_row_radio192186));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView
						.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// A pending start begins track 0 when the service is stopped, or when it is paused on
			// another list. The flag is cleared either way.
			if (needsRefreshOnStart && (playlist != null) && (audioService != null)){
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				needsRefreshOnStart = false;
			}
		}
	}

	/**
	 * Prefers the playlist's shuffle mode, then the service's, then SEQUENTIAL.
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
	 * Saves the first fully visible row, or 0 when no row is fully visible, along with the
	 * playback state name and the current track index.
	 */
	private void savePosition() {
		SharedPreferences preferences;
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				android.content.SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service and a playlist that Playlist.matches accepts against the
	 * service's list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean matches = false;
		if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()))
			matches = true;
		return matches;
	}

	/**
	 * Below API 23 there is no runtime write-settings check, so the permission counts as held.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			canWrite = true;
		else
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * The time is forced visible so a stop never leaves it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE means the device has no
	 * voice radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager;
		boolean hasPhone;
		hasPhone = true;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			return hasPhone;
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			hasPhone = true;
		else
			hasPhone = false;
		return hasPhone;
	}

	/**
	 * Expanding the refresh item's action view shows progress. Before the menu exists, the request
	 * is only remembered, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is taken from the
	 * service only when trackTitleView is null, which follows playTrack or onStop.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			int position;
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTitleText(audioService.getNowPlayingText());
				position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Any pending updater is removed before reposting, so only one one-second
					// chain runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes through the manager's static holder, then SAVE names the file. The manager
	 * answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.action.SAVE", null,
				this, Radio192186_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192186_playlist.json");

		Radio192186_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id selects the action and its item id carries the list position.
	 * onContextItemSelected decodes both: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info.
	 * Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in saveAsSound.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192186_activity_title);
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
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the setting is now granted and a
	 * request is pending, the storage permission step follows; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingPermissionCode,
							pendingTrackIndex);
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts at its current index, or at 0 without a
	 * playlist. Pause and stop only send the service's action.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				Intent intent;
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					else
						trackIndex = 0;
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent;
						intent = new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(intent);
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent intent;
							intent = new Intent(audioService.getStopAction(),
									null, this,
									audioService.getClass());
							startService(intent);
						}
					} else if (id == R.id.prev) {
						// Previous and next go to the service only while it plays this list.
						// Otherwise they move the local selection and redraw without playing.
						if (isPlayingThisPlaylist()) {
							Intent intent;
							intent = new Intent(audioService.getPreviousAction(),
									null, this,
									audioService.getClass());
							startService(intent);
						} else {
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							} else {
								Toast toast = Toast.makeText(
										this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG);
								toast.show();
							}
						}
					} else {
						if (id == R.id.next) {
							if (isPlayingThisPlaylist()) {
								Intent intent;
								intent = new Intent(
										audioService.getNextAction(),
										null,
										this,
										audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.advance(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = playlistView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								} else {
									Toast toast = Toast.makeText(
											this,
											R.string.error_no_playlist,
											Toast.LENGTH_LONG);
									toast.show();
								}
							}
						} else if (id == R.id.indicator_shuffle) {
							// Shuffle toggles, and any mode other than SEQUENTIAL switches back to
							// SEQUENTIAL.
							if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
								setPlaylistOrder(
										Playlist.ShuffleMode.SHUFFLE,
										getString(R.string.audio_shuffle_is_on));
							} else {
								setPlaylistOrder(
										Playlist.ShuffleMode.SEQUENTIAL,
										getString(R.string.audio_shuffle_is_off));
							}
						} else if (id == R.id.indicator_repeat) {
							// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing
							// playlist or mode counts as OFF.
							Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
							switch (repeatMode) {
							case OFF:
								setRepeatMode(
										Playlist.RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
								break;

							case ONE_TRACK:
								setRepeatMode(
										Playlist.RepeatMode.ALL_TRACKS,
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
		}
	}

	/**
	 * The item id is the list position, and -1 goes straight to the superclass. Known groups
	 * return true even when their guard skipped the action, while unknown groups fall through to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {

			// Without write-settings permission, the settings request runs first, and
			// onActivityResult continues to the storage request with the same code and position.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
						break;
					}
					requestSettingsPermission(1, position);
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
						break;
					}
					requestSettingsPermission(2, position);
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
						break;
					}
					requestSettingsPermission(3, position);
				}
				break;

			// Shares the item's now-playing text, or the station name when that text is empty, as
			// plain text through ACTION_SEND.
			case 4:
				if (shareAllowed) {
					Intent intent;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String nowPlaying = buildNowPlayingText(item);
							String shareText = nowPlaying.length() == 0
									? getString(R.string.listening_to, StationInfo.getName(this, defaultAccent))
									: nowPlaying;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast toast = Toast.makeText(
									this,
									com.ralronex.narodnamuzika.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
							toast.show();
							intent = null;
						}
					} else {
						Toast toast = Toast.makeText(
								this,
								com.ralronex.narodnamuzika.R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
						intent = null;
					}
					if (intent != null)
						startActivity(intent);
				}
				break;

			// The item is stored and progress dialog 3 is shown. onPrepareDialog for id 3 starts
			// the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.kind.isStream();
						pendingTrackItem = item;
						showDialog(3);
					}
				}
				break;

			// Downloads for playback: through the bound cache service with its last argument true,
			// or by a DOWNLOAD intent with AUTOPLAY true when that service is not bound. Streams
			// and non-downloadable items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(
									item.uri, false, true);
						} else {
							Intent intent;
							intent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.ralronex.narodnamuzika.extra.FROM_URI",
									item.uri);
							intent.putExtra(
									"com.ralronex.narodnamuzika.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// The same download without autoplay.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(
									item.uri, false, false);
							break;
						}
						Intent intent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.ralronex.narodnamuzika.extra.FROM_URI",
								item.uri);
						intent.putExtra(
								"com.ralronex.narodnamuzika.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
				break;

			// Cancelling needs the bound cache service, and nothing happens without it.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null)
						cacheService.cancelDownload(item.uri);
				}
				break;

			case 14:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when this position is the current track of the service's
			// matching list.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrent(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrent(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			// For the current track the player is reset as well. Any track's cached progress goes
			// back to 0 when the cache service is bound, and the rows are redrawn only when
			// something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached file through the bound service, or by a DELETE intent to the
			// cache service otherwise.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
							break;
						}
						Intent intent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.ralronex.narodnamuzika.extra.FROM_URI",
								item.uri);
						startService(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Inflates the control bar, wires the buttons and the list, restores dialog and menu state
	 * from the bundle, then starts or resumes getting the playlist.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Radio192186_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root's own id in place instead of giving it a replacement
			// id.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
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
		// audio_main must contain the recycler, because later code uses playlistView without a
		// null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultAccent == -1)
			defaultAccent = StationInfo.getIndex(this);
		boolean trackInfoPending;
		if (bundle != null) {
			// showingTrackInfo is true when the info dialog was open before the restart.
			// trackInfoPending also becomes true while a track-info fetch was in progress.
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		needsRefreshOnStart = false;
		// When the manager is idle, an expandable list is loaded from its saved file, and any
		// other list is built now from the resource arrays and bound at once. When the manager is
		// already loading, the activity waits for its broadcast and shows the spinner again if it
		// is expanding.
		if (!Radio192186_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192186_track_types,
					R.array.Radio192186_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192186/radio_playlist_687175_236164_192186";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192186_track_files,
						R.array.Radio192186_track_titles,
						R.array.Radio192186_track_descriptions,
						R.array.Radio192186_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			// A fresh start while the manager is busy recomputes the flags that a restored bundle
			// would otherwise supply.
			if (bundle == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192186_track_types, R.array.Radio192186_track_files);
			if (Radio192186_PlaylistManager.isExpanding(this))
				showRefreshMenu();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is Context.WINDOW_SERVICE, and the rotation is recorded here.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// Applies the theme's text colour before any toolbar swatch arrives, and
		// onToolbarSwatchReady applies the swatch colour later.
		applyTheme(-1);
	}

	/**
	 * Managed dialogs: each is created once and then refreshed by onPrepareDialog on every show.
	 * Id 2 is the info dialog and id 3 the fetch progress.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// request starts over.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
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

	/**
	 * Share is pinned as an action when visible and removed otherwise. Refresh is kept only for
	 * expandable playlists, and a spinner request stored before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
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
			if (startProgressWhenReady)
				showRefreshMenu();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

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
	 * Share prefers the service's text when it has a track, skipping the no_track text and
	 * appending the uri when the item shows it. Without a service track it uses the playlist's
	 * current item. An empty result falls back to the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.share: {
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {
				String serviceText = audioService.getNowPlayingText();
				if (serviceText != null && serviceText.length() > 0
						&& !serviceText.equals(getString(R.string.no_track)))
					nowPlaying = getString(R.string.listening_to, serviceText);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUri()) {
					if (nowPlaying.length() > 0)
						nowPlaying = nowPlaying + " ";
					nowPlaying = nowPlaying + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = nowPlaying.length() == 0
					? getString(R.string.listening_to, StationInfo.getName(this, defaultAccent))
					: nowPlaying;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;

		case R.id.refresh:
			savePosition();
			refreshPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// The shuffle items return false, so the selection also reaches the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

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

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		// Unhandled items, and those returning false, are passed to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainedInstance = false;
	}

	/**
	 * For id 2, each section is shown only when its text is non-empty. The scroll restore is
	 * posted so it runs after the dialog is laid out.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				View heading =trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(android.view.View.VISIBLE);
					if (line != null)
						line.setVisibility(android.view.View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(android.view.View.GONE);
					if (line != null)
						line.setVisibility(android.view.View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(android.view.View.GONE);
				}
				heading = trackInfoView
						.findViewById(R.id.album_heading);
				line = trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(android.view.View.VISIBLE);
					if (line != null)
						line.setVisibility(android.view.View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(android.view.View.GONE);
					if (line != null)
						line.setVisibility(android.view.View.GONE);
					if (textView != null)
						textView.setVisibility(android.view.View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line =trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(android.view.View.VISIBLE);
					if (line != null)
						line.setVisibility(android.view.View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(android.view.View.GONE);
					if (line != null)
						line.setVisibility(android.view.View.GONE);
					if (textView != null)
						textView.setVisibility(android.view.View.GONE);
				}
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(android.view.View.VISIBLE);
					if (line != null)
						line.setVisibility(android.view.View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(android.view.View.GONE);
					if (line != null)
						line.setVisibility(android.view.View.GONE);
					if (textView != null)
						textView.setVisibility(android.view.View.GONE);
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription
								.length() > 0) {
					if (heading != null)
						heading.setVisibility(android.view.View.VISIBLE);
					if (line != null)
						line.setVisibility(android.view.View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(android.view.View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView
											.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(android.view.View.GONE);
					if (line != null)
						line.setVisibility(android.view.View.GONE);
					if (textView != null)
						textView.setVisibility(android.view.View.GONE);
				}
			}
		} else if (id == 3) {
			// For id 3, a stream uses StreamInfoTask unless its uri equals lastBadHtml, in which
			// case the dialog opens with the empty result. A local asset is read through its file
			// descriptor, and any other item is fetched remotely.
			final AudioItem savedAudioItem = pendingTrackItem;
			if (savedAudioItem != null) {
				if (savedAudioItem.kind.isStream()) {
					if (isNewHtml(savedAudioItem.uri)) {
						pendingTrackItem = savedAudioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(
								new StreamInfoTask.ResultListener() {
									@Override
									public final void onResult(
											TrackResult trackResult) {
										showTrackInfo(savedAudioItem,
												trackResult);
									}

									@Override
									public final void onError(String html, int code) {
										// Codes -3 and -1 keep the page in lastBadHtml.
										switch (code) {
										case StreamInfoTask.ERROR_HTTP:
										case StreamInfoTask.ERROR_NO_STATUS:
											lastBadHtml = html;
											break;

										default:
											break;
										}
										trackInfoTask = null;
										pendingTrackItem = null;
										if (handler != null)
											handler.post(new Runnable() {
												@Override
												public final void run() {
													removeDialog(3);
													Toast.makeText(Radio192186.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
												}
											});
									}

								});
						trackInfoTask = streamInfoTask;
						streamInfoTask
								.execute((new String[] { savedAudioItem.uri }));
					} else {
						showTrackInfo(savedAudioItem,
								TrackResult.empty());
					}
				} else {
					pendingTrackItem = savedAudioItem;
					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							trackInfoTitle = savedAudioItem.title;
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
							trackInfoDescription = savedAudioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}

					};
					if (savedAudioItem.isLocalAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								infoListener);
						trackInfoTask = assetInfoTask;
						try {
							String uri = savedAudioItem.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// With a folder "music" and uri "a.mp3" the asset path is
							// "music/a.mp3". An empty or missing folder uses the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showToast(getString(R.string.metadata_unknown_error));
									}

								});
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
								infoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute((new String[] { savedAudioItem.uri }));
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						showToast(getString(R.string.no_selected_track));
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
	 * Request codes 1, 2 and 3 come from requestStoragePermission. The sound is saved only when
	 * the first result is granted, and the pending request is cleared on every path, including
	 * denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists react here. EXPANDED runs the expansion again, SAVED reloads with
	 * a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio192186_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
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
	 * The keys match those read in onCreate, including LastBad7Html and GettingTrackInfo.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise the key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds once per start using the START action with player type 3. Each receiver is registered
	 * only while its field is null, and onStop unregisters it and clears the field, so each start
	 * registers it exactly once.
	 */
	@Override
	protected void onStart() {
		IntentFilter playlistFilter;
		IntentFilter ringtoneFilter;
		IntentFilter audioFilter;
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		Intent intent;
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			audioFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter
					.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			audioFilter
					.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			audioFilter
					.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, audioFilter);
		}
		if (ringtoneReceiver == null) {
			ringtoneFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			playlistFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds, unregisters the receivers and clears cached views so the next start looks them up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if( playlistExpandable ){
			if( !Radio192186_PlaylistManager.isSaving(this) ){
				savePlaylist();		
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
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
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			blinker.stop();
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	/**
	 * A swatch of -1 leaves the control bar's background unchanged, and the title and icon colour
	 * is applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleAndIconColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyTheme(titleAndIconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
