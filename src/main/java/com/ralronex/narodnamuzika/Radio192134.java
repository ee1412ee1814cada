/*
 * Drives a radio playlist screen. It lists tracks and streams, shows play, pause and stop
 * controls, and leaves playback itself to a bound audio service that it commands with intents.
 * onStart binds the service and registers receivers for player, ringtone and playlist-manager
 * broadcasts; onStop unbinds and unregisters them, so the screen follows playback only while it is
 * visible. The playlist is either built directly from resource arrays or, when it is expandable,
 * loaded, expanded and saved by a separate manager service that hands results back through a
 * static slot. The local playlist, the service reference and the service's own playlist must stay
 * in step, and isPlaylistPlaying, which compares them with matches, gates most UI updates.
 * Context-menu actions cover track info dialogs, cached downloads, and ringtone setting behind a
 * chain of settings and storage permission checks.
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

/** Radio player activity that plays the streams of a playlist. */
public class Radio192134 extends AndromoActivity implements 
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {
	
	// Activity request codes.
	private static final int SETTINGS_REQUEST = 50;
	
	// Dialog ids.
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int FETCHING_TRACK_INFO_DIALOG = 3;
	
	// Settings.
	private static final String PREFS_NAME = "com.ralronex.narodnamuzika.AudioActivity";
	
	// Private constants.
	private final static String PLAYLIST_KEY = "Radio192134/radio_playlist_687175_236164_192134";
	/**
	 * File name sent with every load, expand and save request to the playlist-manager service, so
	 * all three act on the same stored copy of this screen's playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio192134_playlist.json";
	/**
	 * Name the cache service is told to open each time it connects.
	 */
	private static final String CACHE_FILENAME = "Radio192134_cache.dat";
	
	// State.
	private static boolean sFirstRun = true;
	/**
	 * Station index used when share text falls back to the station name. -1 means not yet
	 * resolved, and onCreate fills it from StationInfo.
	 */
	int sourceType = -1;
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * A ringtone request that is waiting on a permission: the request code (1 ringtone, 2
	 * notification, 3 alarm, as mapped in requestFileWritePermission) and the playlist position.
	 * -1 in either field means nothing is pending. Every denial, cancel and completed request
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Default play mode, read again from preferences on every onStart.
	 */
	private PlayerMode streamType = PlayerMode.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Fixed starting values that applyToolbarColors overwrites once the theme or the toolbar
	 * swatch supplies a color.
	 */
	private int toolbarTextColor = -536870913;
	private int themedTextColor = -536870913;
	private AudioService audioService;
	/**
	 * Set once onServiceConnected has run and cleared by onStop after unbinding.
	 * onServiceDisconnected also clears it but leaves audioService in place.
	 */
	private boolean serviceBound = false;
	/**
	 * Prevents a second bindService while one is outstanding. It stays true until onStop resets
	 * it, so onStart binds at most once per start/stop cycle.
	 */
	private boolean serviceStarting = false;
	/**
	 * Feature switches. onCreateTrackContextMenu adds an entry only when its flag is set, and
	 * onContextItemSelected checks the same flag again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is kept as an always-shown icon or
	 * removed from the menu.
	 */
	private boolean shareIconShown = true;
	/**
	 * Playlist shown in the list. It may be swapped for the service's matching instance or for the
	 * manager's loaded one, so code compares playlists with matches rather than by reference.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources must go through the playlist-manager service. It selects
	 * loading at create, reloading on restart and saving on stop, instead of building the list in
	 * place.
	 */
	private boolean playlistExpandable;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheListener cacheListener;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Request to play track 0 as soon as both the playlist and the service exist. onCreate clears
	 * it, and onServiceConnected and refreshPlaylistView reset it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	/**
	 * Flipped on every blink tick. The next tick shows the time view when it is true and hides it
	 * when it is false.
	 */
	private boolean blinkVisible = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * refreshNeeded keeps the refresh action in the menu. progressPending records that the refresh
	 * animation was asked for before the menu item existed, and onCreateOptionsMenu replays it.
	 */
	private boolean refreshNeeded;
	private boolean progressPending;
	private View trackInfoView;
	/**
	 * Track-info dialog state. These fields are filled before showDialog(TRACK_INFO_DIALOG), read
	 * by onPrepareDialog, and saved in onSaveInstanceState so the dialog can be rebuilt after
	 * recreation. pendingTrackInfoItem is the item whose info is being fetched, and trackInfoTask
	 * is the running lookup.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the reason string from a stream lookup that failed with an HTTP or no-status error.
	 * isNewBadHtml treats a uri equal to it as not worth another lookup. It is declared volatile.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Bound to the looper of the thread that constructs the activity, which is the main thread.
	 * Runnables posted here therefore run on the UI thread even when they are posted from task
	 * callbacks.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate; it is -1 until then.
	 */
	private int displayRotation = -1;
	
	/**
	 * Set in onCreate before any playlist is shown. refreshPlaylistView and savePlaybackState use
	 * them to attach the adapter and to read or restore the scroll position.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * View references are looked up lazily and cached. onStop drops the title and seek bar
	 * references, and playTrack drops the title. setTrackTitle, setTimeText and the Stopped branch
	 * of the receiver look them up again.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// Connect to the audio player service.
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Binding callback for the player service. On connect it refreshes the controls, adopts or
		// hands over the playlist, and honours a pending auto-play.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is taken from the binder's reference and may come back null, which is
			// why each later step checks audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			syncPlaybackUi();
			
			if (audioService != null) {
				// A paused player of this playlist restarts the blinking time display, which
				// onStop had stopped.
				if (isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			
			// There are three cases for the service's playlist. If it has none, or it is empty, it
			// receives this one. If it matches, the service's instance replaces the local one, so
			// the list shows the service's current track and state. If it holds a different
			// playlist, it keeps playing that and is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				if ((p == null) || (p.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(p)) {
					playlist = p;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
								
				// Pending auto-play is honoured only when a playlist exists, and it is then
				// cleared so it fires once.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	
		
	// Connect to the cache player service.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Binding callback for the cache service. The cache file is opened on each connect.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.openFile(CACHE_FILENAME);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// The cache listener is dropped together with the connection.
			cacheListener = null;
		}
	};
	
	// Blink timer to provide blinking effect on time indicator.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Blink tick: each call flips the time view between visible and invisible. Callers that
		// stop the blinker set the view back to VISIBLE, because stopping can leave it hidden.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Action that gets run periodically to update the seekbar position.
	private Runnable progressUpdater = new Runnable() {
		// Reads the position from the service and shows it. It posts itself again after one second
		// only while the service reports playing, so one post starts a loop that ends by itself on
		// pause or stop. A position of -1 shows 0:00. The seek bar carries the loop when present;
		// otherwise the time view does.
		@Override
		public void run() {
			// Copied to a local so the checks and calls below all use one reference.
			AudioService as = audioService;
			int position;
						
			if (as != null) {
				if (seekBar != null) {
					position = as.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if (as.isPlaying()) {
						final SeekBar bar = seekBar;
						if (bar != null) {
							bar.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					position = as.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (as.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}					
				}
			}
		}
	};
	
	// Receiver for broadcast intents from the audio player service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds a playlist that matches this one, so
		 * playback of another playlist leaves this screen untouched.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String s;
			String action = intent.getAction();
			
			if (isPlaylistPlaying()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					s = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the name of a PlaybackState constant, because
					// valueOf throws for null or unknown names.
					switch (AudioService.PlaybackState.valueOf(s)) {
					case Stopped:
						// The seek bar is looked up again here because onStop released the
						// reference.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						
						updatePlayPauseButtons(false);
						// Stopping the blinker can leave the time hidden, so it is made visible
						// again. The same pattern repeats for Preparing and Playing.
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
						
							}
						}
						// After a stop the title is blanked, unless it already shows the no-track
						// text, which is kept.
						if (statusText != null) {
							String text = getString(R.string.no_track);
							if (!statusText.equals(text)) {
								setTrackTitle("");
							}
						}
						break;
						
					// Preparing shows the upcoming track title and the pause button, and resets
					// the time and seek bar to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
						
					// Playing restarts the progress loop through syncPlaybackUi and swaps in the
					// pause button.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
						
					// Paused shows the play button and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
						
					default:
						break;
					}
					// Every state change refreshes the list so the rows can show the new state of
					// the current track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
					s = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. Non-empty text is replaced by an
					// empty title when the player is stopped and the current title is something
					// other than the no-track text. For example, a stopped player showing an old
					// track name gets a blank title instead of a new name.
					if ((s == null) || (s.length() == 0)) {
						s = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					    	s = "";
					 }
					
					setTrackTitle(s);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
					// Track has changed.
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// Error during playback.
					s = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					// Playback errors replace the title with the service's message when one is
					// sent.
					if (s != null) {
						setTrackTitle(s);
					}
				}
			}
		}
	}
	
	
	// Receiver for broadcast intents from the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	

	// Receiver for broadcast intents from the SetRingtoneService.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Ringtone service results are received but change nothing on screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Success!
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
				// Failed.
			}
		}
	}
	
	// Receiver for broadcast intents from the playlist manager service.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist-manager service's replies to the load, expand and save requests
		 * sent by loadPlaylist, expandPlaylist and savePlaylist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist loaded.
				boolean changePlaylist = ((audioService != null) &&
										  ((audioService.getPlaylist() == null) ||
										   (audioService.getPlaylist().matches(playlist))));
				
				// Both decisions are made before the playlist field is replaced. changePlaylist is
				// true only when the service has no playlist or is playing the old one. The repeat
				// mode comes from the old playlist and the shuffle mode from preferences, and both
				// are then carried onto the loaded list.
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				// Use playlist from the manager.
				Playlist p = Radio192134_PlaylistManager.getCurrentPlaylist();
				
				// The manager publishes its result in a static slot rather than in the intent. A
				// null slot leaves the current playlist in place.
				if (p != null) {
					playlist = p;
					
					// Apply saved modes and sync to current if needed.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist moves the service's current track and state onto the new list
					// before the view is rebuilt.
					syncPlaylist(playlist);
					
					refreshPlaylistView();
					
					// Save the playlist.
					savePlaylist();
					
					// Only a service with no playlist, or one playing the old list, gets the new
					// list, so playback of some other playlist is not replaced.
					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					// Controls are refreshed after the handover so they reflect the service's
					// state for the new list.
					syncPlaybackUi();
					
					// Resume blinking if the player is paused.
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist not found, so expand.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist expanded.
				boolean changePlaylist = ((audioService != null) &&
										  ((audioService.getPlaylist() == null) ||
										   (audioService.getPlaylist().matches(playlist))));
				
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				// Use playlist from the manager.
				Playlist p = Radio192134_PlaylistManager.getCurrentPlaylist();
				
				// These are the same adoption steps as after a load, except that no save request
				// follows, because expandPlaylist already asked the manager to save after
				// expanding. The refresh animation stops whether or not a playlist came back.
				if (p != null) {
					playlist = p;
					
					// Apply saved modes and sync to current if needed.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					
					refreshPlaylistView();
					
					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Stop the refresh action animation.
				stopRefreshAnimation();
				
			} else if ("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist saved.
				
			} else if ("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Error.
				String s = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				
				// The STATUS extra names a PlaylistStatus constant. Only an expansion failure
				// needs handling here; it ends the refresh animation that expandPlaylist started.
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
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
	
	// Updates the cache state of the playlist's items.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services are reconciled. It must be set before execute,
		 * because doInBackground dereferences it without a check.
		 */
		Radio192134 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Reconciles each playlist entry's cache record with the files on disk and with the
			// player's state, off the UI thread, and reports whether any record changed. Without a
			// playlist or a bound cache service nothing is examined and false is returned. The
			// loop stops early once the task is cancelled.
			boolean changed;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Cache settings are read once per run rather than once per item.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, the empty item stands in for the
					// current track, so no entry counts as current.
					boolean compatible = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = compatible ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							// Entries without a cache record skip the cache checks but can still
							// be marked as the current track below.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked downloaded is reset when caching is off or its
								// file is gone. For example, with caching disabled the flag is
								// cleared even though the file still exists.
								if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items that are downloadable and
								// not streams are requested. Otherwise, an item still marked
								// playing or streaming that is not the service's current track is
								// set to stopped.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!compatible || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the player: streaming or playing
							// while playing, and paused while paused. A stopped player leaves it
							// unchanged.
							if (compatible && isCurrent) {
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
					// Without a player service, only the downloaded flags are checked.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded && !(cacheEnabled && activity.hasCachedFile(uri))) {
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
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when a record changed and the task was not cancelled;
			// onStop cancels it.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	/**
	 * Title and type used when this screen is reported to analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192134_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Class names of the parent activities, read from a string array resource.
	 */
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
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Handles the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing settings is now allowed, the remembered request
	 * moves on to the storage permission step; otherwise it is dropped. Every result also reaches
	 * the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SETTINGS_REQUEST:
			if (canWriteSettings()) {
				// Allow the pending ringtone change.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestFileWritePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Disallow the pending ringtone change.
				pendingRequestCode = -1;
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
	
	// Handle clicks on player controls.
	@Override
	public void onClick(View v) {
		// Transport controls. Play, pause and stop are sent to the service as intents, so they do
		// nothing before the service has connected. Previous and next go to the service while it
		// holds this playlist; otherwise they only move the local selection, so the next play
		// starts there.
		Intent intent;
		
		if (v == null) return;
		
		int id = v.getId();
		if (id == R.id.play) {
			// Play
			if (audioService != null) {
				// The local playlist is handed over first so TRACK_INDEX refers to this list.
				// Index 0 is sent when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int i = 0;
				if (playlist != null) { 
					i = playlist.getCurrentIndex();
				}
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", i);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);
				
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			// Stop
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				// Previous track
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Not yet playing.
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
			if (isPlaylistPlaying()) {
				// Next track
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Not yet playing.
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
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, persisting the choice and showing a
			// toast.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is
			// persisted and shown in a toast.
			switch (repeatMode) {
			case OFF:
				setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setPlaylistRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Context-menu actions for one list row. The item id carries the playlist position and the
	 * group id carries the action. An id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		
		int pos = item.getItemId();
		if (pos != -1) {
			Intent intent;
			Intent share;
			AudioItem audioItem;
			Playlist p;
			
			int group = item.getGroupId();
			switch (group) {
			
			// Groups 1 to 3 double as permission request codes. With settings writable they go
			// straight to the storage permission step; otherwise the user is first sent to the
			// write-settings screen.
			case 1:
				// Set ringtone.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestFileWritePermission(1, pos);
					} else {
						// Show dialog to request permission to write settings.
						requestWriteSettingsPermission(1, pos);
					}
				}
				break;
				
			case 2:
				// Set notification alert.
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestFileWritePermission(2, pos);
					} else {
						// Show dialog to request permission to write settings.
						requestWriteSettingsPermission(2, pos);
					}					
				}
				break;
				
			case 3:
				// Set alarm sound.
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestFileWritePermission(3, pos);
					} else {
						// Show dialog to request permission to write settings.
						requestWriteSettingsPermission(3, pos);
					}
				}
				break;
				
			case 4:
				// Share track as text.
				if (shareAllowed) {
					// Sharing builds text from the row's item and falls back to the station name
					// when the text is empty. A missing item or playlist shows an error toast
					// instead.
					share = null;
					if (playlist != null) {
						audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							String s = buildNowPlayingText(audioItem);
							if ((s.length() == 0)) {
								s = getString(R.string.listening_to, StationInfo.getName(this, sourceType));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, s);							
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (share != null) {
						startActivity(share);
					}
				}
				break;
				
			case 11:
				// Download.
				p = playlist;
				if (p != null) {
					audioItem = p.getItem(pos);
					// Groups 11 and 12 differ only in the autoplay flag. Streams and
					// non-downloadable items are skipped. With the cache service bound, the
					// request goes straight to it; otherwise a DOWNLOAD intent starts the service
					// with the uri and the flag.
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.kind.isStream())) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri, false, true);
						} else {
							// Start download.
							Intent dl = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dl.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							dl.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(dl);
						}
						
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			
			case 12:
				// Start download without playing.
				p = playlist;
				if (p != null) {
					audioItem = p.getItem(pos);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.kind.isStream())) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri, false, false);
						} else {
							// Start download.
							Intent dl = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dl.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							dl.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(dl);
						}
					}
				}
				break;
				
			case 13:
				// Cancel download.
				p = playlist;
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((p != null) && (audioCacheService != null)) {
					audioItem = p.getItem(pos);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				
			case 14:
				// Play selected item, switching playlists as needed.
				playTrack(pos);
				
				analyticsEventName();
				getActivityTitleForAnalytics();
				
				break;
				
			case 15:
				// Play selected item.
				playTrack(pos);
				
				analyticsEventName();
				getActivityTitleForAnalytics();
				
				break;
				
			case 16:
				// Pause selected item, if playing.
				if (audioService != null) {
					p = playlist;
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds, so other rows do nothing.
					if ((p != null) && (p.matches(audioService.getPlaylist())) && (p.isCurrent(pos))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 17:
				// Stop selected item, if playing.
				if (audioService != null) {
					p = playlist;
					if ((p != null) && (p.matches(audioService.getPlaylist())) && (p.isCurrent(pos))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 18:
				// Reset the selected item's progress in the cache, stopping it first if playing.
				boolean handling = false;
				p = playlist;
				// Resetting the current track resets playback and zeroes its cached progress. Any
				// other track only has its cached progress zeroed, which needs the cache service.
				// The list is redrawn only when one of these was done.
				if ((audioService != null) && (p != null)) {
					if ((p.matches(audioService.getPlaylist())) && (p.isCurrent(pos))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						
						// Update the cache if needed.
						if (audioCacheService != null) {
							audioCacheService.setProgress(p.getUri(pos), 0);
						}
						handling = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(p.getUri(pos), 0);
							handling = true;
						}
					}
					
					if (handling) {
						// Force an update of the list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:
				// Delete downloaded file from cache.
				p = playlist;
				// Deleting goes to the bound cache service, or else starts that service with a
				// DELETE intent for the item's uri.
				if (p != null) {
					audioItem = p.getItem(pos);
					if (audioItem != null) {
						// Delete cached file.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							// Start delete.
							Intent dl = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							dl.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(dl);
						}
					}
				}
				break;
				
			case 6:
				// Show track's info
				p = playlist;
				if (p != null) {
					audioItem = p.getItem(pos);
					if (audioItem != null) {
						audioItem.kind.isStream();
						// The item is parked for onPrepareDialog, which starts the lookup when the
						// fetching dialog is shown.
						pendingTrackInfoItem = audioItem;
						showDialog(FETCHING_TRACK_INFO_DIALOG);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the title.
		setToolbarTitle(R.string.Radio192134_activity_title);
		
		// Get controls from the ViewStub.
		ImageButton b;
		// The controls panel is inflated into the stub from radio_controls. If inflation yields
		// nothing, the stub is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated panel's own id instead of giving it a new one.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View actualPanel = viewStub.inflate();
			if (actualPanel == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up after the stub is inflated, so buttons inside the panel are found.
		b = playButton;
		if (b == null) {
			b = (ImageButton)findViewById(R.id.play);
			playButton = b;
		}
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = pauseButton;
		if (b == null) {
			b = (ImageButton)findViewById(R.id.pause);
			pauseButton = b;
		}
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = stopButton;
		if (b == null) {
			b = (ImageButton)findViewById(R.id.stop);
			stopButton = b;
		}
		if (b != null) {
			b.setOnClickListener(this);
		}
		
		// Set up the list.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Initialize data.
		if (sourceType == -1) {
			sourceType = StationInfo.getIndex(this);
		}
		
		// Check if we are restoring state.
		boolean isDownloaded = false;
		// Restoring state. The keys match those written in onSaveInstanceState. isDownloaded
		// becomes true when the info dialog was showing or a lookup was pending, and it then
		// forces a fresh load below.
		if (savedInstanceState != null) {
			// Yes.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must stay identical to the one used in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			isDownloaded = showingTrackInfo;
			if (pendingTrackInfoItem != null) {
				isDownloaded = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Get playlist.
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent; its reply
		// arrives through PlaylistManagerReceiver. The refresh flags are recomputed only on a
		// fresh start, because a restore already brought them back.
		if (Radio192134_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(this, R.array.Radio192134_track_types, R.array.Radio192134_track_files);
				playlistExpandable = refreshNeeded;
			}
			if (Radio192134_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// Expandable playlists are loaded from the saved file through the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192134_track_types, R.array.Radio192134_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Maximum age of the saved copy: one day on a normal start, and 0 when the info
				// dialog was showing or a lookup was pending.
				long age = (showingTrackInfo || isDownloaded) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(age);
			} else {
				// Non-expandable playlists are built from the resource arrays and shown at once,
				// with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_KEY;
				expander = expander.withResources(this, R.array.Radio192134_track_files, R.array.Radio192134_track_titles, R.array.Radio192134_track_descriptions, R.array.Radio192134_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				// Repeat always starts off here.
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = this.getClass().getName();
				playlist = expander.build();
				
				refreshPlaylistView();
			}
		}
		
		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load the ads.
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Save the rotation.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Apply the default colors.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs. The info dialog is created once with an inflated view that onPrepareDialog
	 * fills each time it is shown. The fetching dialog is an indeterminate progress dialog whose
	 * cancel stops the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Create view.
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog clears showingTrackInfo. onPrepareDialog then stops
						// filling the view, and a later restore no longer forces a fresh playlist
						// load.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		case FETCHING_TRACK_INFO_DIALOG:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling has an effect only while a lookup task exists. It cancels the
					// task, forgets the item and removes the dialog, so the dialog is rebuilt next
					// time.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(FETCHING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share action is either pinned as an icon or removed, depending on shareIconShown.
		if (shareIconShown) {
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
		
		// The refresh action is kept only when refreshNeeded is set. A refresh animation requested
		// before the menu existed starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		result = super.onCreateOptionsMenu(inflater, menu, false);
		
		return result;
	}
	
	/**
	 * Cancels any running lookup and drops the service reference, so late callbacks find no
	 * service.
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
	 * Options menu. Items that leave result false here fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.share:
				{
					String s = "";
					// Share text prefers the service's now-playing title plus the item's uri when
					// it shows one, then the selected track's text, then the station name. For
					// example, a playing title and a shown uri yield the listening-to text
					// followed by a space and the uri.
					if ((audioService != null) && (audioService.hasTrack())) {
						String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
							s = getString(R.string.listening_to, title);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if ((audioItem != null) && (audioItem.showsUri())) {
							if (s.length() > 0) {
								s += " ";
							}
							s += audioItem.uri;
						}
						
					} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						// Send info about selected song.
						s = buildNowPlayingText(playlist.getCurrentItem());
					}
					if (s.length() == 0) {
						s = getString(R.string.listening_to, StationInfo.getName(this, sourceType));
					}
			        Intent share = new Intent(Intent.ACTION_SEND);
			        share.setType("text/plain");
			        share.putExtra(Intent.EXTRA_TEXT, s);
			        startActivity(share);
			        
					result = true;
				}
		        break;
		        
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
				
			case R.id.refresh:
				{
					// The list position is saved before the playlist is rebuilt, so
					// refreshPlaylistView can restore it.
					savePlaybackState();
					expandPlaylist();
					
					analyticsEventName();
					getActivityTitleForAnalytics();
					
					result = true;
				}
				break;
			
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			
			// Shuffle items return false, so the base class also sees them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setPlaylistRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
				
			}
		
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves the scroll position and playback state to the activity preferences each time the
		// screen leaves the foreground.
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	/**
	 * Fills dialogs each time they are shown. For the info dialog, each optional field shows its
	 * heading, divider and text together, or hides all three when its value is empty or null. For
	 * the fetching dialog, it starts the lookup that suits the parked item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			// The view is filled only while showingTrackInfo is set and the view exists.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv;
					View labelView;
					View viewLine;
					String title;
					
					// Set up title.
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// A missing title shows the no-title string instead of an empty line.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						tv.setText(title);
					}
					
					// Set up artist.
					labelView = trackInfoView.findViewById(R.id.artist_heading);
					viewLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				
					// Set up album.
					labelView = trackInfoView.findViewById(R.id.album_heading);
					viewLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				
					// Set up year.
					labelView = trackInfoView.findViewById(R.id.year_heading);
					viewLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				
					// Set up shoutcast.
					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				
					// Set up description.
					labelView = trackInfoView.findViewById(R.id.description_heading);
					viewLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							
							// Scroll after the layout settles.
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() { 
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				} 
		} else if (id == FETCHING_TRACK_INFO_DIALOG) {
			// The lookup target is read from pendingTrackInfoItem, which is set by the context
			// menu or restored from saved state.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.kind.isStream()) {
					// Streams are looked up only when the uri differs from the last bad one. A
					// repeat of that uri shows the dialog at once, without stream data.
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						
						// Create and start the track info task.
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult info) {
								// The result is dropped when the parked item was cleared in the
								// meantime, as a cancel of the fetching dialog does.
								AudioItem audioItem = pendingTrackInfoItem;
								if (audioItem != null) {
									showTrackInfo(audioItem, info);
								}
							}

							@Override
							public void onError(String reason, int badness) {
								// Only for -3 and -1 is the page kept in lastBadHtml.
								switch (badness) {
								case StreamInfoTask.ERROR_HTTP:
								case StreamInfoTask.ERROR_NO_STATUS:
									lastBadHtml = reason;
									break;
								default:
									break;
								}
								// A failed lookup closes the fetching dialog with a toast.
								removeDialog(FETCHING_TRACK_INFO_DIALOG);
								Toast.makeText(Radio192134.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					
					// Create and start the track info task.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo track) {
							// The fields are filled before the info dialog replaces the fetching
							// dialog. With no track info they are emptied, so the previous track's
							// values are not shown. This path never has Shoutcast data.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(FETCHING_TRACK_INFO_DIALOG);
							trackInfoTitle = audioItem.title;
							if (track != null) {
								trackInfoArtist = track.artist;
								trackInfoAlbum = track.album;
								trackInfoYear = track.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					
					// Asset paths are relative to the playlist's folder when it has one. With
					// folder music and uri a.mp3, the file opened is music/a.mp3.
					if (audioItem.isLocalAsset()) {
						// File in the app's assets.
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						
						String s;
						try {
							s = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) {
								s = folder + "/" + s;
							}
							AssetFileDescriptor file = getAssets().openFd(s);
							assetTask.execute(new AssetFileDescriptor[] {file});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, TrackResult.empty());
									}
								});
							}
						}
					} else {
						// Internet resource.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						// Any other non-stream item is fetched over the network by its uri.
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {audioItem.uri});
					}
				}
			} else { // audioItem == null
				// With nothing to fetch, the dialog is removed. The removal is posted so it runs
				// after showDialog has finished.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(FETCHING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Storage permission results for request codes 1 to 3 start the matching ringtone type for the
	 * remembered track; denials do nothing. Pending state is cleared after every result, including
	 * codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			} // Else permission denied.
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			} // Else permission denied.
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			} // Else permission denied.
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed according to the
	 * manager status. EXPANDED re-expands, SAVED reloads a copy up to a day old, and other
	 * statuses send nothing. Ads resume only on this path.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.resume();
			
			PlaylistStatus status = Radio192134_PlaylistManager.getStatus(this);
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
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Object o;
		
		retainingInstance = true;
		
		o = super.onRetainCustomNonConfigurationInstance();
		
		return o;
	}
	
	/**
	 * Saves dialog and title state under the keys that onCreate reads back. The info dialog's
	 * scroll offset is captured only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the player service and registers the three broadcast receivers. onStop undoes each
	 * step, so the screen receives updates only between onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Determine stream type (on-demand or live stream).
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Connect to audio player service.
		if (!serviceBound && !serviceStarting) {
			// The bind intent names the START action and player type 3, matching the type the rest
			// of the activity sets on the service.
			serviceStarting = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Connect to the receiver for state changes from the
		// player service.
		if (audioServiceReceiver == null) {
			// Receivers are registered only when their field is null. onStop unregisters them and
			// nulls the fields, so a start after a stop registers fresh ones and none is
			// registered twice.
			IntentFilter audioFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, serviceFilter); 
			}
		}
		
		// Uses a service from an earlier binding if one is still referenced. onServiceConnected
		// syncs again once the new binding is up.
		syncPlaybackUi();
	}

	/**
	 * Undoes onStart in order. It saves the playlist unless the manager is saving or expanding it,
	 * cancels the cache sync, unbinds, unregisters the receivers, stops the progress loop and the
	 * blinker, and releases view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist unless the manager is busy with it.
		if (playlistExpandable && (!Radio192134_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Disconnect from the player.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
				
		// Disconnect from audio intents.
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
		if (blinker != null) {
			blinker.stop();
		}
		
		// Release view references.
		trackTitleView = null;
		seekBar = null;
		
		// Stop the refresh animation.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int lightColor, int textColor) {
		// -1 means no swatch color, which leaves the panel background unchanged.
		if (lightColor != -1) {
			toolbarColor = lightColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds a row's context menu. Group ids are the actions that onContextItemSelected dispatches
	 * on, and item ids carry the position. Invalid positions get no entries. The info entry needs
	 * a real item, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				
				menu.setHeaderTitle(audioItem.title);
				
				// Add "Track Info" item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Share text for one item: the title, then artist, album and year in parentheses when present,
	 * then the uri when the item shows it, all wrapped in the listening-to string. For example,
	 * title Song with artist A and year 1999 gives Song (A, 1999). An empty title falls back to
	 * the uri, and a null item to an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String s = ((audioItem != null) ? audioItem.title : "");
		if (s == null) s = "";
		
		if (audioItem == null) {
			s = "";
		} else if (s.length() == 0) {
			s = audioItem.uri;
			if (s == null) s = "";
		} else {		
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));
			
			// Present fields are joined by commas in the order artist, album, year, so an album
			// alone gives (Album).
			if (hasArtist || hasAlbum || hasYear) {
				s += " (";
				if (hasArtist) {
					s += artist;
					if (hasAlbum) {
						s += ", " + album;
					}
					if (hasYear) {
						s += ", " + year;
					}
				} else if (hasAlbum) {
					s += album;
					if (hasYear) {
						s += ", " + year;
					}
				} else if (hasYear) {
					s += year;
				}
				
				s += ")";
			}
		
			if (audioItem.showsUri()) {
				if (s.length() > 0) {
					s += " ";
				}
				s += audioItem.uri;
			}
		}
		
		return getString(R.string.listening_to, s);
	}
	
	/**
	 * Before Android M, writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Always returns radio_event.
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Second permission step for setting a ringtone. It remembers the request, then either shows a
	 * rationale dialog, asks for storage permission directly, or, when permission is already
	 * granted, starts the ringtone service and clears the pending state. Requests that were asked
	 * for come back through onRequestPermissionsResult with the same code.
	 */
	private void requestFileWritePermission(int requestCode, int trackIndex) {		
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain.
				DialogInterface.OnClickListener buttonListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// Confirming asks again using the remembered code, so the answer
								// reaches onRequestPermissionsResult; any other button drops the
								// request.
								case DialogInterface.BUTTON_POSITIVE:
									// Ask again for permission.
									ActivityCompat.requestPermissions(Radio192134.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						};
				
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
			} else {
				// Ask for permission.
				ActivityCompat.requestPermissions(this, 
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasTelephony() {
		// Check whether the device has a phone radio.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * First permission step. It explains the need, then opens the system screen for this package's
	 * write-settings permission, whose result arrives in onActivityResult under SETTINGS_REQUEST.
	 * Any other answer, or a cancel, drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener buttonListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Show system settings.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							
							// Now request.
							startActivityForResult(intent, SETTINGS_REQUEST);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
		
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		
		// Explain.
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}
	
	// Confirm dialog.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cl) {
		// OK and Cancel share one listener, which tells them apart by the button code.
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this);
		
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cl)
			.create()
			.show();
	}
	
	/**
	 * Shows pause and hides play when playing, and the reverse otherwise. isPlaying is forced to
	 * false unless the service holds this playlist, so playback of another playlist shows the play
	 * button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlaylistPlaying());
		
		ImageButton playButton1 = playButton;
		if (playButton1 == null) {
			playButton1 = (ImageButton)findViewById(R.id.play);
			playButton = playButton1;
		}
		if (playButton1 != null) {
			if (isPlaying) {
				playButton1.setVisibility(View.GONE);
			} else {
				playButton1.setVisibility(View.VISIBLE);
			}
		}
		
		ImageButton pauseButton1 = pauseButton;
		if (pauseButton1 == null) {
			pauseButton1 = (ImageButton)findViewById(R.id.pause);
			pauseButton = pauseButton1;
		}
		if (pauseButton1 != null) {
			if (isPlaying) {
				pauseButton1.setVisibility(View.VISIBLE);
			} else {
				pauseButton1.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * One toast is created once and reused by changing its text; empty or null messages are
	 * ignored.
	 */
	private void showToast(String message) {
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
	 * Applies the shuffle mode to both the local playlist and the service's playlist, then
	 * persists its name under PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p = ((audioService != null) ? audioService.getPlaylist() : null);
		if (p != null) {
			p.shuffleMode = mode;
		}
		
		SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is stored before the toast appears.
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * Resolves the shuffle mode: the stored preference wins, then the local playlist, then the
	 * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (appPrefs != null) {
			String s = appPrefs.getString("PLAYLIST_MODE", null);
			if (s != null) {
				result = Playlist.ShuffleMode.valueOf(s);
			}
		}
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
	 * Applies the repeat mode to the service and the local playlist, and persists its name under
	 * REPEAT_MODE.
	 */
	private void setPlaylistRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}		
		
		SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * OFF when there is no playlist or it has no repeat mode.
	 */
	private Playlist.RepeatMode getPlaylistRepeatMode() {
		return ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
	// Hand the playlist to the player service, keeping the service's current track and state.
	private void syncPlaylist(Playlist p) {
		// With no service or no playlist nothing happens. If the service holds no playlist, p is
		// handed over directly. If it holds a different object that does not match p, the service
		// keeps its own and p is not handed over.
		if ((audioService != null) && (p != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.isSameObject(playlist)) {
					if (!current.matches(p)) {
						return;
					}
					// Finds the service's current track in p. The service playlist's current index
					// is kept when it points at the item the service is playing; otherwise the
					// playing item is searched for in p, first as an item and then by uri. For
					// example, if the playing item's uri sits at index 2 of p, p's current index
					// becomes 2. -1 leaves p's index unchanged.
					int index = current.getCurrentIndex();
					if ((index == -1) || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = p.indexOf(item);
							if (index == -1) {
								index = p.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (p.isValidIndex(index)) {
						p.setCurrentIndex(index);
					}
				}
				// p also takes over the service's playback state, whether or not the two playlists
				// are the same object.
				p.playbackState = audioService.getState();
			}
			audioService.setPlaylist(p);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Looks the time view up on first use and caches it; nothing happens when the layout has none.
	 */
	private void setTimeText(String text) {
		TextView time = timeCurrentView;
		if (time == null) {
			time = (TextView)findViewById(R.id.time_current);
			timeCurrentView = time;
		}
		
		if (time != null) {
			time.setText(text);
		}
	}
	
	/**
	 * -1 asks for the toolbar theme's text color; if the theme attribute cannot be resolved, the
	 * previous toolbarTextColor stays. Any other value is taken as the swatch text color. The
	 * result tints play, pause and stop, and colors the title and time text.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			// Custom color not available, but get color defined by theme if possible.
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			toolbarTextColor = textColor;
		}
		textColor = toolbarTextColor;
		
		themedTextColor = textColor;
		// themedTextColor is the theme's accent color derived from the text color, or the text
		// color itself when the attribute is missing.
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			themedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), textColor);
		}
		
		// Theme the now-playing controls.
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		v = (ImageView)findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and, for the ringtone type only, a phone radio. Each failure shows its own toast. On
	 * success, the item, its folder and the type go to the ringtone service.
	 */
	private void startSetRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {		
			Playlist p = playlist;
			if (p != null) {
				AudioItem item = null;
				
				if (p.isValidIndex(trackIndex)) {
					item = p.getItem(trackIndex);
				}
				
				if (item != null) {
					if (item.kind.isStream()) {
						Toast.makeText(Radio192134.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(Radio192134.this, SetRingtoneService.class);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", p.folder);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(Radio192134.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Radio192134.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio192134.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio192134.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Only the three types mapped in requestFileWritePermission are valid; anything else
			// throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private void loadPlaylist(long maxAgeMillis) {
		// maxAgeMillis limits how old the saved copy may be. The manager answers with
		// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.action.LOAD", null, this, Radio192134_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192134_PlaylistManager.class);
		// The manager's slot is seeded with a playlist built without the resource arrays, which
		// are sent as resource ids instead. Repeat starts OFF and shuffle follows the saved
		// preference. SAVE_AFTER_EXPANDING makes the manager store the result, so the expanded
		// case needs no separate save.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192134_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192134_track_files);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192134_track_titles);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192134_track_descriptions);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192134_track_types);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status comes back.
		startRefreshAnimation();
	}
	
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text still survives
		// recreation.
		statusText = title;
		
		TextView textView = trackTitleView;
		if (textView == null) {
			textView = (TextView)findViewById(R.id.track_title);
			trackTitleView = textView;
		}
		if (textView != null) {
			textView.setText(title);
		}
	}
	
	/**
	 * Attaches a new adapter the first time and afterwards only swaps its playlist. It then
	 * restores the scroll position that savePlaybackState saved under listIndex.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192134);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore the saved list position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int topItem = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topItem);
				}
			}
	
			if (autoPlayPending) {
				if ((playlist != null) && (audioService != null)) {
					boolean compatible = playlist.matches(audioService.getPlaylist());
					// Pending auto-play starts track 0 when the service is preparing, or is paused
					// on a different playlist. Once playlist and service both exist, the request
					// is cleared in every case.
					if (audioService.isPreparing() || (audioService.isPaused() && (!compatible))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192134.PlaylistManager.action.SAVE", null, this, Radio192134_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist from its static slot, so the slot is filled before the
		// SAVE request is sent.
		Radio192134_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	// Called from the PlaylistAdapter when an item is clicked.
	@Override
	public void onTrackSelected(int position) {
		// Row taps play that row; negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Saves the first fully visible row under listIndex, or 0 when none is fully visible, plus the
	 * playlist's state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save the current position.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlaylistPlaying() {
		// True whenever the service holds a playlist that matches this one, whatever its playback
		// state. Most UI updates are gated on it.
		return ((audioService != null) &&
			    (playlist != null) &&
			    (playlist.matches(audioService.getPlaylist())));
	}
	
	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it marks the request so
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		MenuItem mi = refreshItem;
		if (mi != null) {
			MenuItemCompat.expandActionView(mi);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Collapses the action view if present and drops any deferred start.
	 */
	private void stopRefreshAnimation() {
		MenuItem mi = refreshItem;
		if (mi != null) {
			MenuItemCompat.collapseActionView(mi);
		}
		progressPending = false;
	}
	
	/**
	 * Brings the title, time and buttons in line with the service, but only while the service
	 * holds this playlist. The title is refreshed only when the title view reference was released,
	 * as onStop and playTrack do. The progress loop is removed before it is posted again, so
	 * repeated calls never run two loops at once.
	 */
	private void syncPlaybackUi() {
		int position;
		
		if ((audioService != null) && (isPlaylistPlaying())) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					TextView timeText = timeCurrentView;
					if (timeText != null) {
						timeText.removeCallbacks(progressUpdater);
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Plays the track at index. It selects the track locally, takes the item from the adapter,
	 * hands the playlist to the service and sends the play intent. Nothing is sent when the item
	 * or the service is missing.
	 */
	private void playTrack(int index) {
		Playlist p = playlist;
		if (p != null) {
			p.setCurrentIndex(index);
		}
		
		// Start playback of list item.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Released so the next syncPlaybackUi sets the title again.
			trackTitleView = null;
			
			// If the activity is not bound yet, the same play intent is used to bind, and
			// onServiceConnected syncs the UI.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}
	
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		// The task and the parked item are cleared at once. Dialog work is posted to the UI thread
		// because this method is also reached from task callbacks.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(FETCHING_TRACK_INFO_DIALOG);
					
					// An empty or null result shows only the item title and no stream data.
					if ((result == null) || (result == TrackResult.empty())) {
						Radio192134.this.trackInfoTitle = item.title;
						Radio192134.this.trackInfoShoutcast = "";
					} else {
						// With stream data, the title gets the song title after two line
						// separators: for example, the station name, a blank line, then the song.
						// A non-zero status reads online, and the listener counts and bitrate
						// follow on separate lines.
						String separator = java.lang.System.getProperty("line.separator");
						
						if (result.getSongTitle().length() > 0) {
							Radio192134.this.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
						} else {
							Radio192134.this.trackInfoTitle = item.title;
						}
					
						Radio192134.this.trackInfoShoutcast = 
							((result.status != 0) ? getString(R.string.metadata_status_online) : 
												    getString(R.string.metadata_status_offline)) + separator +
							getString(R.string.metadata_current_listeners, 
							          result.currentListeners,
							          result.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, 
									  result.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, 
									  result.maxListeners) + separator +
							getString(R.string.metadata_bitrate, 
									  result.bitrate);
					}
					// Stream lookups carry no artist, album or year, so those rows are hidden.
					Radio192134.this.trackInfoArtist = "";
					Radio192134.this.trackInfoAlbum = "";
					Radio192134.this.trackInfoYear = "";
					Radio192134.this.trackInfoDescription = item.description;
					Radio192134.this.trackInfoScrollY = 0;
					
					Radio192134.this.showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					
					Radio192134.this.isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	private boolean hasCachedFile(String uri) {
		// Needs the bound cache service and a non-empty uri; only then is the cache path checked
		// on disk.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(audioCacheService.getPath(uri)).exists();
	}
	
	private boolean isNewBadHtml(String uri) {
		// False for a null uri, or for a uri equal to the reason recorded from the last failed
		// lookup.
		return ((uri != null) && (!uri.equals(lastBadHtml)));
	}
}
