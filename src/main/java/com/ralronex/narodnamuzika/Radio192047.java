/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by starting it with
 * play, pause, stop, previous and next action intents. The playlist is built from resource arrays
 * in onCreate, or, when it is expandable, obtained from Radio192047_PlaylistManager through load,
 * expand and save intents whose results come back as broadcasts to PlaylistManagerReceiver.
 * onStart binds the audio service and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them. AudioServiceReceiver updates the title, time text, seek bar and
 * play/pause buttons, but only while the service's playlist matches this one. Context menu choices
 * lead to ringtone setting (a two-step permission flow that keeps its request in
 * pendingPermissionType and pendingTrackIndex), sharing, cache actions and a track-info dialog
 * filled by background tasks.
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener; setupAdapter passes this to PlaylistAdapter for all three roles.
 */
public class Radio192047 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Background pass over the playlist that brings cache entries in line with the files on disk
	 * and with the service's playback state. The Boolean it returns tells onPostExecute whether
	 * the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist, services and recycler the task reads; it must be set before
		 * execute, because doInBackground dereferences it with no null check.
		 */
		Radio192047 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set by every change made to a cache entry, so the UI thread redraws the rows only
			// when something moved.
			boolean refreshListView = false;
			// Without both a playlist and a connected cache service the pass changes nothing and
			// returns false.
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				boolean cleanupEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When the service is playing another playlist, currentItem is
					// AudioItem.empty(), so no row counts as the current one.
					boolean playlistMatches = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = (playlistMatches ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = owner.playlist.size();
					// The loop also ends early once cancel() has been called, for example from
					// onStop.
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem ai = owner.playlist.getItem(i);
						if (ai != null) {
							String key = ai.uri;
							boolean isCurrentItem = ai.isSameAs(currentItem);
							// first check if any downloaded items were deleted, subject to filesystem access
							if (owner.audioCacheService.hasItem(key)) {
								CacheItem ci = owner.audioCacheService.getItem(key);
								if (ci.downloaded) {
									boolean fileExists = false;
									// The file is checked only when the cache setting is on; with
									// it off, fileExists stays false and the entry is marked as
									// not downloaded.
									if (cleanupEnabled) {
										fileExists = owner.isCachedFilePresent(key);
									}
									if (!fileExists) {
										owner.audioCacheService.setDownloaded(key, false);
										refreshListView = true;
									}
								}
								// The state is read from ci, which was fetched before
								// setDownloaded ran.
								CacheItem.CacheState cacheState = ci.state;
								// then check if we need to queue
								if ((queueEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (ai.isDownloadable() && !ai.kind.isStream()) {
										owner.audioCacheService.requestDownload(ai.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!playlistMatches || !isCurrentItem) {
										// item is stuck in the playing or streaming state
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										refreshListView = true;
									}
								}
							}
							// then check if this is the current playing item
							if (playlistMatches && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										refreshListView = true;
									} else {
										owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										refreshListView = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									refreshListView = true;
								}
							}
						}
					}
				} else {
					// With no audio service connected, only the downloaded-file check runs.
					int itemCount = owner.playlist.size();
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem ai = owner.playlist.getItem(i);
						if (ai != null) {
							String key = ai.uri;
							if (owner.audioCacheService.hasItem(key)) {
								CacheItem ci = owner.audioCacheService.getItem(key);
								if (ci.downloaded) {
									boolean fileExists = false;
									if (cleanupEnabled) {
										fileExists = owner.isCachedFilePresent(key);
									}
									if (!fileExists) {
										owner.audioCacheService.setDownloaded(key, false);
										refreshListView = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService controller = owner.audioCacheService;
				}
			}
			// Boxed so onPostExecute can unbox it after the cast.
			return new Boolean(refreshListView);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread; the list is redrawn only if the task was not cancelled, something
		 * changed and the recycler still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean)result;
			if (!isCancelled() && refresh.booleanValue() && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	/**
	 * Handles the audio service broadcasts registered in onStart. Every broadcast is dropped
	 * unless the service is playing this screen's playlist, so playback started from another
	 * screen leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) { return; }

			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState and NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// A new track is loading: the title comes from the service, the pause button
					// shows, blinking stops with the time left visible, and the seek bar and time
					// go back to zero.
					case Preparing:
						if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
						updatePlayPauseButtons(true);
						if (blinkTask != null) {
							if (timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again because onStop sets the field to null.
						if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							if (timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// A stopped player blanks a real track title but keeps the no-track text
						// as it is.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlaybackUi also restarts the one-second progressUpdater chain.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTask != null) {
							if (timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the time text blinks until another state stops the timer.
						if (blinkTask != null) { blinkTask.start(); }
						break;
					default:
						break;
				}
				// Every state change redraws the rows so per-row indicators follow the player;
				// recyclerView is set in onCreate before receivers are registered in onStart.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// this sets the progress of the seekbar and the current time text
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; when the service is stopped, a real text
				// is replaced by an empty one unless the title already shows no-track, matching
				// the Stopped branch above.
				if ((text == null) || (text.length() == 0)) { text = getString(R.string.no_track); }
				else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				// Only a non-null error message replaces the title.
				if (errorMessage != null) { setTrackTitle(errorMessage); }
			}
		}

	}

	/**
	 * Receives the results of the work started by loadPlaylist, expandPlaylist and savePlaylist.
	 * Unlike AudioServiceReceiver it acts whatever the service is playing, since it replaces this
	 * screen's own playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the service gets the new list
				// only if it has none or its list matches the old one, so a playlist from another
				// screen is not taken over.
				boolean synchronizeServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(Radio192047.this.playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				// Repeat is forced to OFF, and shuffle comes from getPlaylistMode, which still
				// sees the old playlist at this point.
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				// The loaded playlist is handed over through a static on the manager class, not
				// through the intent.
				Playlist playlist = Radio192047_PlaylistManager.getPlaylist();
				if (playlist != null) {
					Radio192047.this.playlist = playlist;

					Radio192047.this.playlist.repeatMode = repeat;
					Radio192047.this.playlist.shuffleMode = shuffle;
					// if AudioService is playing at this point, synchronize Radio192047 playlist with service
					synchronizeWithService(Radio192047.this.playlist);
					setupAdapter();
					// The loaded list, now carrying the current shuffle and repeat modes, is
					// written back through the manager.
					savePlaylist();
					if (synchronizeServicePlaylist) {
						audioService.setPlaylist(Radio192047.this.playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// A paused service must start the blink here, because the receiver's Paused
					// branch runs only when the state changes.
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) { blinkTask.start(); }
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When loading gives no playlist, the list is expanded from the resource arrays
				// instead; that request also saves, since it sets SAVE_AFTER_EXPANDING.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED without a save here, because the expansion
				// request already asked the manager to save; the refresh progress ends in every
				// case.
				boolean synchronizeServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(Radio192047.this.playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist playlist = Radio192047_PlaylistManager.getPlaylist();
				if (playlist != null) {
					Radio192047.this.playlist = playlist;

					Radio192047.this.playlist.repeatMode = repeat;
					Radio192047.this.playlist.shuffleMode = shuffle;
					synchronizeWithService(Radio192047.this.playlist);
					setupAdapter();
					if (synchronizeServicePlaylist) {
						audioService.setPlaylist(Radio192047.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshMenuItem();
			} else if ("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING needs the refresh progress ended.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenuItem();
							break;
						default:
							break;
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

	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance of this screen and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	protected RecyclerView recyclerView;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set when the activity is handing over a retained instance for a configuration change.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Last text given to setTrackTitle; saved in instance state and compared with the no-track
	 * string by the receiver.
	 */
	private String statusText;
	/**
	 * -1 until onCreate fills it from StationInfo.getIndex; passed to StationInfo.getName for the
	 * fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose details the progress dialog (id 3) is fetching; saved as GettingTrackInfo so the
	 * fetch restarts after a rotation.
	 */
	AudioItem pendingTrack;
	/**
	 * The trackInfo strings fill the info dialog (id 2) and are saved and restored with the
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * volatile because the StreamInfoTask error callback writes it, and that callback posts its UI
	 * work through handler, so it may run off the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist comes from the manager rather than straight from resources; controls
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that expansion began before the menu existed, so onCreateOptionsMenu shows the
	 * progress once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	private boolean cacheBound;
	/**
	 * The running info fetch; cancelled in onDestroy or when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	private int toolbarColor;
	/**
	 * When true, the first service connection or setupAdapter call plays track 0; onCreate clears
	 * it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Built once by audioConnection() so bindService and unbindService receive the same object.
	 */
	private ServiceConnection audioConnection;
	/**
	 * True while the info dialog is open; both of its dismiss paths clear it and it is saved
	 * across rotation.
	 */
	boolean showingTrackInfo;

	/**
	 * Applies the mode to the local and the service playlist, stores its enum name under
	 * PLAYLIST_MODE, and toasts the message only when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) { playlist.shuffleMode = mode; }
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) { serviceList.shuffleMode = mode; }
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Sets the mode on the service, the local playlist and the REPEAT_MODE preference; a null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) { audioService.setRepeatMode(mode); }
		if (playlist != null) { playlist.repeatMode = mode; }
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * A single Toast is reused so repeated taps replace its text instead of queueing new toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Defaults used until applyThemeColors resolves colours from the theme or the toolbar swatch.
	 */
	private int defaultTextColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;
	/**
	 * -1 means no pending request; otherwise 1, 2 or 3 for ringtone, notification or alarm, as
	 * mapped in setRingtoneWithPermission.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Example: title Song, artist A, no album, year 1999 gives Song (A, 1999), with a space and
	 * the uri added when showsUri() is true; with no title the uri alone is used, and a null item
	 * gives an empty title inside the listening_to string.
	 */
	private String listeningToText(AudioItem currentItem) {
		String currentTitle = "";
		if (currentItem != null) {
			if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				currentTitle = currentItem.title;
				if (haveArtist || haveAlbum || haveYear) {
					String posStr = currentTitle + " (";
					if (haveArtist) {
						posStr += artist;
						if (haveAlbum) { posStr += ", " + album; }
						if (haveYear) { posStr += ", " + year; }
					} else if (haveAlbum) {
						posStr += album;
						if (haveYear) { posStr += ", " + year; }
					} else if (haveYear) {
						posStr += year;
					}
					posStr += ")";
					currentTitle = posStr;
				}
				if (currentItem.showsUri()) { if (currentTitle.length() > 0) { currentTitle += " "; } currentTitle = currentTitle + currentItem.uri; }
			} else if ((currentItem.uri != null) && (currentItem.uri.length() > 0)) {
				currentTitle = currentItem.uri;
			}

		}
		String fullText = getString(R.string.listening_to, currentTitle);
		return fullText;
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * Starts false, so the first tick hides the time text and the next one shows it again.
	 */
	private boolean blinkVisible = false;
	// toggles the current time text on and off while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	/**
	 * Created with the activity on the UI thread, so background callbacks that post through it run
	 * their UI work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reads the service position and reschedules itself every 1000 ms only while the service is
	 * playing; a position of -1 shows 0:00. The seek bar carries the chain when present, otherwise
	 * the time view does.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) { timeCurrentView.postDelayed(progressUpdater, 1000); }
				}
			}
		}
	};
	/**
	 * serviceBindRequested stops a second bindService between the request and onServiceConnected;
	 * onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Shared with the service when the two lists match, so index and mode changes then act on the
	 * same object.
	 */
	private Playlist playlist;
	/**
	 * Once connected, the cache service opens this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.openFile("Radio192047_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) { cacheBound = false; ticker = null; }
	};
	private CacheListener ticker;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private int lastRotation = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode streamType = PlayerMode.STREAM;

	/**
	 * Looks up the view lazily and does nothing if the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) { timeCurrentView = (TextView)findViewById(R.id.time_current); }
		if (timeCurrentView != null) { timeCurrentView.setText(text); }
	}

	/**
	 * statusText is stored even when the view is missing, so the text still reaches the saved
	 * instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
		if (trackTitleView != null) { trackTitleView.setText(text); }
	}

	/**
	 * On connection the UI is refreshed, a paused player starts the blink, and the playlists are
	 * reconciled: a non-empty matching service list replaces the local one so both share one
	 * object, while a service with no or an empty list is given the local one. A non-matching
	 * service list is left alone. A pending autoplay then plays track 0.
	 */
	private ServiceConnection audioConnection() {
		if (audioConnection == null) {
			audioConnection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					ServiceBinder binder = (ServiceBinder)service;
					audioService = (AudioService)binder.serviceReference.get();
					serviceBound = true;

					updatePlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist()) {
						AudioService.PlaybackState playerState = audioService.getState();
						if (playerState == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) { blinkTask.start(); }
						}
					}

					if ((playlist != null) && (audioService != null)) {
						Playlist newPlaylist = audioService.getPlaylist();
						if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
							if (playlist.matches(newPlaylist)) {
								Radio192047.this.playlist = newPlaylist;
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								// The adapter can still be null if setupAdapter has not run yet.
								PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
								if (adapter != null) { adapter.setPlaylist(newPlaylist); }
							}
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
						}
						if (pendingAutoPlay) {
							playTrack(0);
							pendingAutoPlay = false;
						}
					}
				}

				@Override
				public final void onServiceDisconnected(ComponentName name) { serviceBound = false; }
			};
		}
		return audioConnection;
	}

	/**
	 * Sets the index locally, then starts the service with the play action and TRACK_INDEX only
	 * when the adapter has that item and the service is connected. trackTitleView is cleared so
	 * updatePlaybackUi, which sets the title only when that field is null, takes the new title.
	 */
	private void playTrack(int index) {
		if (playlist != null) { playlist.setCurrentIndex(index); }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem ai = (adapter != null ? adapter.getItem(index) : null);
		if ((ai != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// Binds with the same intent so a lost connection is restored; the connection
				// callback then refreshes the UI.
				bindService(intent, audioConnection(), Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Acts only while the service plays this playlist. removeCallbacks before postDelayed keeps a
	 * single one-second updater chain even when this method runs again.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) { setTrackTitle(audioService.getNowPlayingText()); }
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) { timeCurrentView.removeCallbacks(progressUpdater); timeCurrentView.postDelayed(progressUpdater, 1000); }
					}
				} else {
					setCurrentTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());

			}
		}
	}

	/**
	 * The pause button shows only when the service is playing and its playlist is this one;
	 * playback of another playlist shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE); }
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE); }
	}

	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * False for a null or empty url or when no cache service is connected; otherwise checks the
	 * file at the path the cache service gives.
	 */
	private boolean isCachedFilePresent(String url) {
		return (audioCacheService != null) && (url != null) && (url.length() > 0)
				&& new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * If the service holds a different playlist object that matches newPlaylist, its current track
	 * is carried over: the service list's index is used when it points at the service's current
	 * item, otherwise the item is looked up in newPlaylist, first as an item and then by uri.
	 * Example: service index 4 naming the playing track sets newPlaylist to 4. A non-matching
	 * service list ends the method without changes.
	 */
	private void synchronizeWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isSameObject(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || !AudioItem.sameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
						// the service playlist does not identify the current track, so look it up on the new playlist
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) { index = newPlaylist.indexOfUri(serviceItem.uri); }
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so savePlaylistState stores the real
				// state for this list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Gives radio_event.
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an expander descriptor with the asset path and modes, publishes it through the
	 * manager's static setPlaylist, and passes the resource array ids and file name to the manager
	 * service. The refresh progress stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192047_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192047/radio_playlist_687175_236164_192047";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Playlist playlist = expander.build();
		Radio192047_PlaylistManager.setPlaylist(playlist);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192047_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192047_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192047_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192047_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192047_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshMenuItem();
	}

	/**
	 * The manager loads the saved JSON under the given maximum age; onCreate passes one day, or 0
	 * when a track-info dialog was open or pending.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.action.LOAD", null, this, Radio192047_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192047_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * With the menu built the refresh item's action view is expanded now; otherwise the flag makes
	 * onCreateOptionsMenu do it later.
	 */
	private void showRefreshMenuItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshMenuItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist goes through the manager's static field before the service starts, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.action.SAVE", null, this, Radio192047_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192047_playlist.json");
		Radio192047_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * False for a null url or one equal to lastBadHtml; onPrepareDialog then shows the stream's
	 * info without a network fetch.
	 */
	private boolean isNewLastBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192047_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else {
				shuffle = (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
			}
		}
		return shuffle;
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * Ringtone is offered only on devices with a phone service.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Share text prefers the service's now-playing text, then the local current item, then the
	 * station name. Shuffle choices leave consumed false, so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean consumed = false;
		switch (itemId) {
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)) {
						if (!title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.showsUri()) { if (shareText.length() > 0) { shareText += " "; } shareText = shareText + item2.uri; }
				} else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
					shareText = listeningToText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(i);

				consumed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position and player state are stored before the list is rebuilt.
				savePlaylistState();
				expandPlaylist();

				String event = buildEventName();
				String activityTitle = getActivityTitleForAnalytics();

				consumed = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			default:
				break;
		}
		// Short-circuit: super is called only when no case consumed the item.
		consumed = consumed || super.onOptionsItemSelected(item);
		return consumed;
	}

	/**
	 * A null TelephonyManager is treated as having a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Keeps the request, then asks the user to open the system write-settings screen for this
	 * package with request code 50, handled in onActivityResult; the negative button or a cancel
	 * clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		String permissionRequest = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}

		};
		showPermissionDialog(permissionRequest, okListener, cancelListener);
	}

	/**
	 * Second step after write-settings access: ensures storage permission, then sets the sound.
	 * The permission request code equals the type, 1 to 3, so onRequestPermissionsResult can map
	 * it back to the sound type.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {

		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		boolean permissionGranted = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!permissionGranted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionRequest = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingPermissionType equals type here, so this request uses the
								// same code as the direct request below.
								ActivityCompat.requestPermissions(Radio192047.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}

				};
				showPermissionDialog(permissionRequest, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Permission was previously granted, continue with current action
			switch (pendingPermissionType) {
				case 1: setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM); break;
				default:
					break;
			}
			// Cleared so a later result cannot replay this request.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Needs mounted external storage, a valid index and a non-stream item, and for TYPE_RINGTONE a
	 * phone; the item, the playlist folder and the type then go to SetRingtoneService. Each
	 * refusal shows its own toast.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isExternalStorageAvailable) {
			AudioItem targetItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					targetItem = playlist.getItem(trackIndex);
				}
				if (targetItem != null) {
					if (targetItem.kind.isStream()) {
						targetItem = null;
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						targetItem = null;
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", targetItem);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws, and the callers
	 * pass only those three.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return ringtoneTypeName;
	}

	/**
	 * The first call creates the adapter with this activity as every listener; later calls swap in
	 * the current playlist. The scroll position saved by savePlaylistState is restored, and
	 * pending autoplay plays track 0 only when the service is stopped or paused on another
	 * playlist.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192047);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) { adapter.setPlaylist(playlist); }
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int firstVisibleItem = preferences.getInt("listIndex", 0);
				if (layoutManager != null) { layoutManager.scrollToPosition(firstVisibleItem); }
			}

			if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
				boolean localIsService = playlist.matches(audioService.getPlaylist());
				if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !localIsService)) {
					// resume autoPlay on new Activity instance
					playTrack(0);
				}
				// Cleared whether or not playback started, so autoplay is tried once.
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) stored as 0, and the playlist's
	 * state and current index in this activity's own preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) { firstVisibleItem = 0; }

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * okListener serves both buttons and tells them apart by the id it receives.
	 */
	private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(permissionRequest)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);

			String eventName = buildEventName();
			String activityTitle = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Clears the fetch state and posts to handler, since the stream callback may arrive off the UI
	 * thread; it closes progress dialog 3 and opens info dialog 2. Example: title Radio X with
	 * song Y gives Radio X, two line breaks, then Y; a non-zero status shows the online text.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// A null result or the TrackResult.empty() instance gives the item title alone
					// and no stream statistics.
					if ((result == null) || (result == TrackResult.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String n = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + n + n + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								(result.status != 0 ?
										getString(R.string.metadata_status_online)
										:
										getString(R.string.metadata_status_offline)) +
									n + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
									n + getString(R.string.metadata_peak_listeners, result.peakListeners) +
									n + getString(R.string.metadata_max_listeners, result.maxListeners) +
									n + getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and the recycler, then restores
	 * saved state. If the manager is busy, its broadcast delivers the playlist later; an
	 * expandable list is loaded through the manager, and otherwise the playlist is built from the
	 * resource arrays at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192047_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) { stub.setVisibility(View.GONE); }
		}
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		if (stopButton == null) { stopButton = (ImageButton)findViewById(R.id.stop); }
		if (stopButton != null) { stopButton.setOnClickListener(this); }
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) { accentColor = StationInfo.getIndex(this); }

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			boolean wasShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch or open dialog from before the rotation counts as pending track info.
			trackInfoPending = (pendingTrack != null ? true : wasShowingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) { setTrackTitle(statusText); }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		pendingAutoPlay = false;
		if (!Radio192047_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192047_track_types, R.array.Radio192047_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With no track info showing or pending a day-old saved list is accepted;
				// otherwise 0 is passed.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192047/radio_playlist_687175_236164_192047";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192047_track_files,
						R.array.Radio192047_track_titles, R.array.Radio192047_track_descriptions, R.array.Radio192047_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				setupAdapter();
			}
		} else {
			// Without saved state the flags are recomputed; with saved state the restored values
			// are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192047_track_types, R.array.Radio192047_track_files);
			}
			// An expansion already running shows the refresh progress again.
			if (Radio192047_PlaylistManager.isExpanding(this)) { showRefreshMenuItem(); }
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { lastRotation = display.getRotation(); }
		// -1 makes applyThemeColors resolve the text colour from the theme.
		applyThemeColors(-1);
	}

	/**
	 * The refresh item is kept only when needRefreshAction is true, and a progress requested
	 * before the menu existed is shown now that refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) { showRefreshMenuItem(); }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running info fetch; the service itself is unbound in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	/**
	 * Id 2 is the info dialog whose inflated view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; id 3 is the progress dialog whose cancel aborts the fetch. Other ids go
	 * to super.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Radio192047.this)
						.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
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
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							// The progress dialog is removed, not only dismissed, so the next
							// showDialog(3) creates a new one.
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * For id 2 each section's heading, rule and text are shown only when its value is non-empty,
	 * and the scroll position is applied after layout through post. For id 3 the fetch starts: a
	 * stream with a new uri uses StreamInfoTask, a repeated one shows its info at once, local
	 * assets use AssetInfoTask and other items RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View rule = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (rule != null) { rule.setVisibility(View.VISIBLE); }
						if (text != null) { text.setText(trackInfoArtist);  text.setVisibility(View.VISIBLE); }
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (rule != null) { rule.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					rule = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (rule != null) { rule.setVisibility(View.VISIBLE); }
						if (text != null) { text.setText(trackInfoAlbum);  text.setVisibility(View.VISIBLE); }
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (rule != null) { rule.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					rule = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (rule != null) { rule.setVisibility(View.VISIBLE); }
						if (text != null) { text.setText(trackInfoYear);  text.setVisibility(View.VISIBLE); }
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (rule != null) { rule.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					rule = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (rule != null) { rule.setVisibility(View.VISIBLE); }
						if (text != null) { text.setText(trackInfoShoutcast);  text.setVisibility(View.VISIBLE); }
					} else {
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (rule != null) { rule.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					rule = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (rule != null) { rule.setVisibility(View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (rule != null) { rule.setVisibility(View.GONE); }
						if (text != null) { text.setVisibility(View.GONE); }
					}

				}
				break;
			}
			case 3: {
				final AudioItem track = pendingTrack;
				if (track != null) {
					if (track.kind.isStream()) {
						if (isNewLastBadHtml(track.uri)) {
							pendingTrack = track;
							StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
								public final void onError(String html, int errorCode) {
									// Only error codes -3 and -1 keep the HTML for later
									// inspection.
									switch (errorCode) {
									case StreamInfoTask.ERROR_HTTP:
									case StreamInfoTask.ERROR_NO_STATUS:
										lastBadHtml = html;
										break;
									}
									trackInfoTask = null;
									pendingTrack = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
												Toast.makeText(Radio192047.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
								}

								public final void onResult(TrackResult response) {
									showTrackInfo(track, response);
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { track.uri });
						} else {
							showTrackInfo(track, TrackResult.empty());
						}
					} else {
						pendingTrack = track;
						TrackInfoListener listener = new TrackInfoListener() {
							public final void onTrackInfo(final TrackInfo response) {
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											// The tags are set even when empty, so values from an
											// earlier track never show.
											if (response != null) {
												trackInfoAlbum = response.album;
												trackInfoArtist = response.artist;
												trackInfoYear = response.year;
											} else {
												trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
											}
											trackInfoTitle = track.title;
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						if (track.isLocalAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String url = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder music and uri a.mp3 give music/a.mp3; a null or
								// empty folder leaves the uri alone.
								String path = ((folder != null) && !"".equals(folder) ? folder + "/" + url : url);
								// If the asset cannot be opened, the dialog shows the item's own
								// title and description.
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											trackInfoTitle = track.title;
											trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { track.uri });
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request 50 returns from the write-settings screen; if access was granted, the stored request
	 * continues with the storage step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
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
	 * Codes 1 to 3 come from setRingtoneWithPermission and equal the sound type; the pending pair
	 * is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, an EXPANDED manager status starts another expansion and SAVED a
	 * load with a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio192047_PlaylistManager.getStatus(this);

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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read at save time, so a rotation reopens it at the same
	 * spot.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) { outState.putParcelable("GettingTrackInfo", pendingTrack); }
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) { trackInfoScrollY = scrollView.getScrollY(); outState.putInt("TrackInfoScrollY", trackInfoScrollY); }
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	/**
	 * Binds to the audio service once, asking for player type 3, and registers each receiver only
	 * if onStop has cleared it, so they stay paired with the unregister calls in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Context context = this;
		streamType = PodcastPreferences.getDefaultPlayMode(context);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection(), Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) { registerReceiver(audioServiceReceiver, filter); }
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) { registerReceiver(setRingtoneReceiver, filter); }
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) { registerReceiver(playlistManagerReceiver, filter); }
		}

		updatePlaybackUi();

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds, unregisters every receiver and stops the timers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio192047_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }

		if (serviceBound) {
			unbindService(audioConnection());
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) { unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }
		if (setRingtoneReceiver != null) { unregisterReceiver(setRingtoneReceiver); setRingtoneReceiver = null; }
		if (playlistManagerReceiver != null) { unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver = null; }

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (blinkTask != null) { blinkTask.stop(); }
		if (seekBar != null) { seekBar.removeCallbacks(progressUpdater); }
		if (timeCurrentView != null) { timeCurrentView.removeCallbacks(progressUpdater); }

		// Cleared so the next onStart looks the views up again and updatePlaybackUi applies the
		// title anew.
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenuItem();

	}

	@Override
	protected boolean isParentReachable() { return sParentChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * A color of -1 means no swatch, and the controls keep their background; the text colour still
	 * goes to applyThemeColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {

		if (color != -1) {
			toolbarColor = color;

			LinearLayout contentLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (contentLayout != null) {
				contentLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * The text colour comes from the argument or, for -1, from the toolbar theme, and tints the
	 * play, pause and stop icons and both text views.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int textsh = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (textsh != 0) {
				defaultTextColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, textsh));
			}
		} else {
			defaultTextColor = textColor;
		}
		toolbarTextColor = defaultTextColor;
		int toolbarsh = ThemeUtils.resolveAttr(this,
			R.attr.toolbar_theme);
		if (toolbarsh != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, toolbarsh),
				defaultTextColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) { play.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN); }
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) { pause.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN); }
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) { trackTitle.setTextColor(defaultTextColor); }
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) { timeCurrent.setTextColor(defaultTextColor); }
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) { stop.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN); }

	}

	/**
	 * The group id picks the action and the item id is the track index. Groups 1 to 3 check their
	 * enabled flag, then write-settings access before storage permission. Download actions use the
	 * cache service when connected and otherwise start it with an intent. Every listed group is
	 * reported as consumed even when it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean consumed = false;
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
				case 2:
				case 3: {
					boolean isEnabled = ((groupId == 1) && ringtoneMenuEnabled)
							|| ((groupId == 2) && notificationMenuEnabled)
							|| ((groupId == 3) && alarmMenuEnabled);
					if (isEnabled) {
						boolean hasWriteSettingsPermission = canWriteSettings();
						if (hasWriteSettingsPermission) {
							setRingtoneWithPermission(groupId, itemId);
						} else {
							requestWriteSettingsPermission(groupId, itemId);
						}
					}
					consumed = true;
					break;
				}
				case 4: {
					Intent i = null;
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String shareText = listeningToText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
								}
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
						}
					}
					consumed = true;
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(itemId);
						if (clickedItem != null) {
							clickedItem.kind.isStream();
							pendingTrack = clickedItem;
							showDialog(3);
						}
					}
					consumed = true;
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(itemId);
						// Only downloadable items that are not live streams are queued; this group
						// asks for autoplay after the download.
						if ((clickedItem != null) && clickedItem.isDownloadable() && !clickedItem.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(clickedItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							}
							String eventName = buildEventName();
							String activityTitle = getActivityTitleForAnalytics();
						}

					}
					consumed = true;
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(itemId);
						if ((clickedItem != null) && clickedItem.isDownloadable() && !clickedItem.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(clickedItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					consumed = true;
					break;
				}
				case 13: {
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem clickedItem = playlist.getItem(itemId);
						if (clickedItem != null) {
							audioCacheService.cancelDownload(clickedItem.uri);
						}
					}
					consumed = true;
					break;
				}
				case 14: {
					playTrack(itemId);

					String eventName = buildEventName();
					String activityTitle = getActivityTitleForAnalytics();

					consumed = true;
					break;
				}
				case 15: {
					playTrack(itemId);

					String eventName = buildEventName();
					String activityTitle = getActivityTitleForAnalytics();

					consumed = true;
					break;
				}
				// Pause and stop act only when the service plays this playlist and the index is
				// playable.
				case 16: {
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						String action = audioService.getPauseAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					}
					consumed = true;
					break;
				}
				case 17: {
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						String action = audioService.getStopAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					}
					consumed = true;
					break;
				}
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean refresh;
						// When the service plays this playlist, playback is reset and the item's
						// cache progress zeroed; otherwise only the cache progress is zeroed, and
						// nothing is redrawn without a cache service.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.resetPlayback();
							if (audioCacheService != null) { audioCacheService.setProgress(playlist.getUri(itemId), 0); }
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							refresh = true;
						} else {
							refresh = false;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) { adapter.notifyDataSetChanged(); }
						}
					}
					consumed = true;
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(itemId);
						if (clickedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(clickedItem.uri);
							} else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", clickedItem.uri);
								startService(intent);
							}
						}
					}
					consumed = true;
					break;
				}
				default: {
					consumed = super.onContextItemSelected(item);
					break;
				}
			}

		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Play gives the service this playlist, even if it was playing another, with the current index
	 * or 0 when there is no playlist. Previous and next go to the service only while it plays this
	 * playlist; otherwise they move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) { return; }
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);

				String eventName = buildEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				String action = audioService.getPauseAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				String action = audioService.getPreviousAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				String action = audioService.getNextAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Reads the live mode through getPlaylistMode rather than the stored preference.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// A tap selects the mode after the playlist's current one.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF; a
			// missing playlist counts as OFF.
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: break;
			}
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
	}

}
