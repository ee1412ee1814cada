/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built from resource arrays on the spot or
 * loaded and expanded by the Radio192055_PlaylistManager service, whose results come back as
 * broadcasts to PlaylistManagerReceiver. Broadcasts from the audio service, handled only while
 * that service holds a playlist matching this one, update the title, elapsed time, blinking and
 * play/pause buttons. The `playlist` field and the service's playlist are kept in step by
 * onServiceConnected and applyPlaylistToService. A track's context menu leads into ringtone
 * permission flows, sharing, cache downloads and a track-info dialog filled by background tasks.
 * onStart binds the service and registers the receivers; onStop undoes both.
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

public class Radio192055 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Swatch colour from onToolbarSwatchReady, painted as the background of the music controls
	 * block.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from StationInfo.getIndex, and share actions
	 * use it to look up the station name when there is no track text.
	 */
	int toolbarThemeId = -1;

	/**
	 * Request codes 1 to 3 go to requestPermissions and are mapped back in
	 * onRequestPermissionsResult to the ringtone, notification and alarm types, in that order.
	 */
	private static final int PLAYLIST_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved,
	 * restored and compared with the no_track string.
	 */
	private String statusText;

	/**
	 * Permission flow in progress and the playlist position it applies to; -1 in either means
	 * none. They are set before any dialog or system request and reset to -1 on cancel, on refusal
	 * and after every permission result.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;

	private CacheListener cacheLoader;
	/**
	 * A single toast is reused by showToast, so a new message replaces the text of the current
	 * one.
	 */
	private Toast toast = null;

	/**
	 * Default white at alpha 0xDF until applyThemeColor replaces it with the theme or swatch text
	 * colour.
	 */
	private int textColor = 0xDFFFFFFF;
	private int themedTextColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindingRequested covers the gap
	 * between bindService and that callback, so onStart does not bind twice. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindingRequested = false;

	/**
	 * These flags decide which context-menu entries are added, and onContextItemSelected checks
	 * them again; only sharing starts enabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, which happens only when
	 * needRefreshAction is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * the spinner once refreshMenuItem is set.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private boolean shareActionVisible = true;

	private Playlist playlist;

	/**
	 * True when the playlist is loaded and expanded through the playlist manager service rather
	 * than built directly from resources; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started once both the playlist and the service are available;
	 * it is consumed either in onServiceConnected or in refreshPlaylistView.
	 */
	private boolean pendingAutoPlay;

	private boolean retainingInstance;

	private int lastRotation = -1;

	// track info dialog state
	private View trackInfoView;
	/**
	 * Track-info dialog content and scroll offset, saved in onSaveInstanceState and read back in
	 * onCreate so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is shown; after recreation, a saved
	 * value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, cancelled from the progress dialog's cancel listener and in
	 * onDestroy, and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose info fetch failed with an HTTP or no-status error; isNewContent
	 * compares against it to skip refetching. It is written in the stream task's error callback,
	 * which posts its UI work through handler.
	 */
	volatile String lastBadContent;
	boolean showingTrackInfo;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs when the bind from onStart or playTrackAt completes. The UI is refreshed first,
		// then the service's playlist is reconciled with this one, then any pending autoplay
		// starts.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through a reference, which can yield null, so every
			// later use checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			updatePlaybackUi();

			// onStop stops the blinker, so coming back while this playlist is paused restarts it
			// here.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			//check if current service playlist is different
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				// An empty service takes this playlist as its own. If the service holds a matching
				// playlist, this screen adopts that instance instead, so current index and state
				// are shared, and the adapter is pointed at it. A service playing some other list
				// keeps it.
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(oldPlaylist)) {
					playlist = oldPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(oldPlaylist);
					}
				}

				// Autoplay waits for both the playlist and the service; refreshPlaylistView
				// handles the case where the playlist arrives second.
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;

	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Cache service binding; once connected it opens this screen's own cache file.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheServiceBound = true;

			audioCacheService.openFile("Radio192055_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	//UI controls and listeners
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time view between visible and invisible, so the elapsed time blinks
	 * while paused. Other playback states stop it and set the view visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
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
	 * Created with the activity on the main thread; background task callbacks post dialog work
	 * through it so that work runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shows the service position and re-posts itself every 1000 ms while the service is playing,
	 * so the chain ends by itself when playback stops. A position of -1 shows 0:00. It posts on
	 * the seek bar when there is one, otherwise on the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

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
					seekBar.postDelayed(progressUpdater, 1000);
				}

			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Updates the controls from audio-service broadcasts. Every action is ignored unless the
	 * service's playlist matches this one, so playback started from another screen leaves these
	 * controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unpack intent
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant, because valueOf throws
					// for null or unknown names.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is being prepared: the title changes to the service's text, the
					// pause button shows, blinking stops and the time resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// The seek bar is looked up again because onStop clears it. The title is
					// cleared unless statusText is null or the no_track message.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// updatePlaybackUi restarts the one-second progress updater for the new
					// playback.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					default:
						break;
					}

					// Redraw all rows so the per-track play state follows the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position comes in the broadcast itself, in the same units TimeFormatter
						// formats; a missing extra reads as 0.
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track message, so the title never goes blank
					// just because the service has nothing to show.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						//ignore now playing text if StatusText has been set to a meaningful value
						text = "";
					}

					setTrackTitle(text);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// Service errors replace the title text; a broadcast without a message leaves
					// the title unchanged.
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that brings cache entries in line with the files on disk and with the
	 * service's playback state. It returns a Boolean that is true when any entry changed. The
	 * activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Radio192055 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object... arg0) {
			boolean changed = false;

			// Without a playlist or a bound cache service there is nothing to check, so it reports
			// no change.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return (Boolean)changed;
			}

			// When caching is disabled, no file check is made, so every downloaded mark is
			// cleared.
			boolean keepPartialCacheFiles = CacheSettings.isCacheEnabled();
			boolean autoDownloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();

			// With no audio service only downloaded marks are checked; playback states can only
			// be reconciled when the current item is known.
			if (activity.audioService == null) {
				int count = activity.playlist.size();
				// Each loop stops early once the task is cancelled, which onStop does.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;

					if (activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.downloaded) {
							//it's marked downloaded
							boolean keep = false;
							// The downloaded mark is kept only while the cache is usable and the
							// file really exists on disk; otherwise it is cleared so the entry does
							// not claim cached content.
							if (keepPartialCacheFiles && activity.audioCacheService != null && uri != null
									&& uri.length() > 0) {
								keep = new File(activity.audioCacheService.getPath(uri)).exists();
							}

							if (!keep) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
							continue;
						}
					}
				}
			} else {
				// For a playlist other than the service's, an empty placeholder stands in for the
				// current item, so no row is treated as current.
				boolean listMatchesPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

				AudioItem currentItem = listMatchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();

				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;

					boolean isCurrentItem = item.isSameAs(currentItem);

					if (activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.downloaded) {
							boolean keep = false;
							if (keepPartialCacheFiles && activity.audioCacheService != null && uri != null
									&& uri.length() > 0) {
								keep = new File(activity.audioCacheService.getPath(uri)).exists();
							}

							if (!keep) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}

						CacheItem.CacheState cacheState = cacheItem.state;

						// With auto-download on, queued non-stream entries are requested again.
						// Otherwise, entries still marked playing or streaming that are not the
						// service's current item are set to STOPPED.
						if (autoDownloadQueuedFiles && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable()) {
								if (!item.kind.isStream()) {
									activity.audioCacheService.requestDownload(item.uri, false, false);
								}
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							if (!listMatchesPlaylist || !isCurrentItem) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The current item's status is set from the service even when it had no cache
					// entry. For example, if the item at index 2 is current and the service is
					// streaming, its status becomes STREAMING and changed becomes true. A stopped
					// service sets nothing here.
					if (listMatchesPlaylist) {
						if (isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}

			return (Boolean)changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Rows are redrawn only for a pass that finished uncancelled and changed something.
			boolean changed = (Boolean)result;

			if (isCancelled() || !changed) {
				return;
			}

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds share text as the title followed by whichever of artist, album and year are present,
	 * comma-separated in brackets. For example, title "Song", no artist, album "A" and year "1999"
	 * give "Song (A, 1999)". If showsUri is set, a space and the URI follow. Without a title, the
	 * URI or an empty string is used. The result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;

				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += item.artist;
						if (hasAlbum) {
							nowPlayingText += ", " + item.album;
						}
						if (hasYear) {
							nowPlayingText += ", " + item.year;
						}
					} else if (hasAlbum) {
						nowPlayingText += item.album;
						if (hasYear) {
							nowPlayingText += ", " + item.year;
						}
					} else if (hasYear) {
						nowPlayingText += item.year;
					}
					nowPlayingText += ")";
				}

				if (item.showsUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				} else {
					nowPlayingText = "";
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Stores the request first, because the outcome can arrive later in
	 * onRequestPermissionsResult. There are three paths: a rationale dialog whose OK asks the
	 * system, a direct system request, or an immediate start of the ringtone service when storage
	 * writing is already granted.
	 */
	private void requestStoragePermissionAndSet(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//alert the user and ask them
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								//expected result is onRequestPermissionResult
								ActivityCompat.requestPermissions(Radio192055.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);

				//after the user makes their choice, onRequestPermissionResult will
				//be called, handled below
			} else {
				//not showing alert, so just ask right away
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			//permission has already been granted
			switch (type) {
				// Type 1 sets a ringtone, 2 a notification sound and 3 an alarm sound.
				case PLAYLIST_PERMISSION_REQUEST:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_PERMISSION_REQUEST:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSION_REQUEST:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The immediate path completes here, so nothing is left pending.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read this screen's saved JSON playlist, passing the max
	 * age given. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * onCreate passes 0 when a track-info dialog is showing or pending, otherwise one day.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.action.LOAD", null, this, Radio192055_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192055_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Applies the manager service's results. A loaded or expanded playlist replaces the field, is
	 * reconciled with the audio service and is shown. A missing saved playlist triggers expansion,
	 * and expansion results or errors end the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unpack intent
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one. It is false when there is no service, true when the service
				// has no playlist, and otherwise equal to whether the two match.
				boolean listMatchesPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)) {
					listMatchesPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Repeat is reset to OFF on every load. Shuffle comes from getPlaylistMode, which
				// at this point still reads the old playlist, then the service, then SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio192055_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: the service's current index and state are copied onto the new
					// list before the view shows it, and the list is written back through the
					// manager.
					applyPlaylistToService(playlist);

					refreshPlaylistView();

					savePlaylist();

					// Only reached with a non-null service, because a null service sets
					// listMatchesPlaylist to false.
					if (listMatchesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}

				}
			} else if ("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so it is rebuilt from resources; expandPlaylist shows the
				// spinner until PLAYLIST_EXPANDED or ERROR arrives.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that nothing is saved here, since expandPlaylist
				// asked the manager to save after expanding. The spinner is hidden even when no
				// playlist came back.
				boolean listMatchesPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)) {
					listMatchesPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio192055_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);
					refreshPlaylistView();
					if (listMatchesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshSpinner();
			} else if ("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING ends the
					// spinner, and other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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
			// Unpack intent
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The task is finished, so its state is cleared at once. Dialog changes are posted to the UI
	 * thread: the progress dialog 3 is removed, the fields are filled, scroll is reset to the top
	 * and the info dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewContent(item.uri);
				}
			});
		}
	}

	/**
	 * True whenever the service holds a playlist matching this one, whatever its playback state;
	 * "playing" here means ownership, not that audio is running.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean matchingPlaylist = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
		return matchingPlaylist;
	}

	/**
	 * The adapter is created once and later only given the new playlist. The list then scrolls to
	 * the position savePlaylistState stored in this activity's preferences, 0 if none.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio192055));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		//set last viewed position after refreshing the adapter
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay starts the first track only when the service is stopped, or paused on a
		// different playlist. The pending flag is dropped once both playlist and service exist,
		// even if nothing was started.
		if (pendingAutoPlay && playlist != null && audioService != null) {
			boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !matchingPlaylist)) {
				playTrackAt(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
	 * state name and current index. commit writes synchronously, so the values are in place before
	 * the activity goes further in onPause or a refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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

	/**
	 * Below API 23 writing system settings needs no runtime grant, so true; from API 23 the user
	 * must have allowed it in system settings.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as lacking telephony; a
	 * missing manager counts as having it. The ringtone menu entry and the ringtone type both
	 * depend on this.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
		{
			result = true;
		}
		else
		{
			int phoneType = telephonyManager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Expanding the refresh item's action view shows the progress. If the menu is not built yet,
	 * the request is remembered and onCreateOptionsMenu replays it.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any remembered request, so a later menu build does not start the spinner again.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when
	 * trackTitleView has been cleared, by onStop or playTrackAt, so a fresh title is pulled in
	 * after returning or starting a track. The elapsed time shows -1 as 0:00. The buttons follow
	 * the service's playing state.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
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
					if (currentTimeView != null) {
						// setTimeText above has already looked up currentTimeView. Removing before
						// posting keeps a single updater chain instead of stacking one per call.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// shows the pause button while this playlist is playing, otherwise the play button
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		// Buttons are looked up on demand, since this can run from a broadcast before or after the
		// cached views were set.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the service starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.action.SAVE", null, this, Radio192055_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192055_playlist.json");
		Radio192055_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks run in order, with a toast for the first that fails: external storage mounted, a
	 * playlist present, a valid index, the track not a live stream, and telephony present when a
	 * ringtone is asked for. Only then is SetRingtoneService started with the item, the playlist
	 * folder and the type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		AudioItem item;

		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		} else {
			item = null;
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (item.kind.isStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor first, then takes the item from the adapter and gives up if there
	 * is none. With a service present, the playlist is handed over and a play intent carries the
	 * index; without a service nothing plays.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached view makes updatePlaybackUi set the title again for the new
			// track.
			trackTitleView = null;

			// Binding with the play intent covers the case where the service was not yet
			// connected, and onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				serviceBindingRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * True only for a non-null URI that differs from lastBadContent, so a stream that failed
	 * before is not fetched again; null gives false.
	 */
	private boolean isNewContent(String content) {
		if (content != null && !content.equals(lastBadContent)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With a stream result, the song title follows the item title after a blank line. The status
	 * is shown online when status is non-zero, followed by lines for current/unique, peak and
	 * maximum listeners and the bitrate. Artist, album and year are cleared because streams have
	 * none, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackResult trackResult) {
		String newLine = System.getProperty("line.separator");
		if (trackResult != null && trackResult != TrackResult.empty()) {
			String streamTitle = trackResult.getSongTitle();
			if (streamTitle.length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + streamTitle;
			} else {
				trackInfoTitle = item.title;
			}
			String shoutcastText = "";
			if (trackResult.status != 0) {
				shoutcastText = getString(R.string.metadata_status_online);
			} else {
				shoutcastText = getString(R.string.metadata_status_offline);
			}
			shoutcastText += newLine +
					getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) +
					newLine + getString(R.string.metadata_peak_listeners, trackResult.peakListeners) +
					newLine + getString(R.string.metadata_max_listeners, trackResult.maxListeners) +
					newLine + getString(R.string.metadata_bitrate, trackResult.bitrate);
			trackInfoShoutcast = shoutcastText;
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
	 * The same listener serves OK and Cancel and tells them apart by the button code; dismissing
	 * the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Only the three RingtoneManager types used by this screen have names; any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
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

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package. The return lands in onActivityResult with code 50, which continues into the
	 * storage-permission step.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Gives the service the new playlist while keeping its position. If the service holds a
	 * different object that does not match, the method returns and the service keeps its own list.
	 * Callers pass the `playlist` field itself, so the parameter and `this.playlist` refer to the
	 * same list.
	 */
	private void applyPlaylistToService(Playlist playlist) {
		if (audioService == null || playlist == null) {
			return;
		}

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.prepare();

			if (!oldPlaylist.isSameObject(this.playlist)) {
				if (!oldPlaylist.matches(playlist)) {
					return;
				}

				//make sure saved index and current item are the same
				int index = oldPlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = playlist.indexOf(item);
						if (index == -1) {
							index = playlist.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}

			// The playback state is copied whenever the service already had a playlist, so rows
			// can show whether the current track is playing or paused.
			playlist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * The mode goes onto this screen's playlist and onto the service's playlist, a separate object
	 * when the service plays another list. It is stored under PLAYLIST_MODE in a shared
	 * preferences file.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = (mode);
		}

		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = (mode);
		}

		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode rather than on its playlist; the mode is
	 * stored under REPEAT_MODE in the same preferences file used for shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = (mode);

		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Inflates the controls, wires buttons and the list, restores saved state, then gets the
	 * playlist by one of three routes. The three are loading through the manager, building from
	 * resources at once, or waiting for a manager operation already running. Theme colours are
	 * applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192055_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The inflated root keeps the id from its own layout because the inflated id is NO_ID;
			// an inflate that yields nothing hides the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControlsBlock = stub.inflate();
			if (musicControlsBlock == null) {
				stub.setVisibility(View.GONE);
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
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler: several methods use recyclerView without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (toolbarThemeId == -1) {
			toolbarThemeId = StationInfo.getIndex(this);
		}

		boolean hasPendingInfoTask = false;
		// Keys must match those written in onSaveInstanceState; a stored status text is put back
		// on the title view at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadContent = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				hasPendingInfoTask = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;

		// Skipped while the manager is already loading, for example after a recreation mid-load,
		// so a second request is not sent; the receivers registered in onStart then pick up the
		// result.
		if (!Radio192055_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192055_track_types,
					R.array.Radio192055_track_files);

			if (playlistExpandable) {
				needRefreshAction = true; //needed when playlist not loaded
				// For example, a recreation with the track-info dialog open passes 0 here, while a
				// plain start passes one day in milliseconds.
				long maxAgeMillisecs = showingTrackInfo || hasPendingInfoTask ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillisecs);
				//we'll populate the recyclerview in the broadcast handler for "playlist loaded"
			} else {
				//need to expand by hand
				Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
				expander.path = "Radio192055/radio_playlist_687175_236164_192055";
				expander = expander.withResources(this,
						R.array.Radio192055_track_files,
						R.array.Radio192055_track_titles,
						R.array.Radio192055_track_descriptions,
						R.array.Radio192055_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// After a recreation the saved flags are kept; on a fresh start they are worked out
			// again, and the refresh action is needed only for expandable playlists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192055_track_types,
						R.array.Radio192055_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the spinner, which PLAYLIST_EXPANDED or ERROR hides.
			boolean playlistInitInProgress = Radio192055_PlaylistManager.isExpanding(this);
			if (playlistInitInProgress) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * A colour of -1 means no swatch, so the controls keep their background; the text colour is
	 * applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	/**
	 * -1 takes the text colour from the toolbar theme, keeping the previous colour when the theme
	 * attribute does not resolve; any other value is used as given. The colour tints the play,
	 * pause and stop icons and colours the title and time text.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			//use the theme
			int backgroundStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (backgroundStyle != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, backgroundStyle));
			}
		} else {
			textColor = color;
		}

		themedTextColor = textColor;

		int backgroundStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (backgroundStyle != 0) {
			themedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, backgroundStyle), textColor);
		}

		ImageView imageControl = (ImageView)findViewById(R.id.play);
		if (imageControl != null) {
			imageControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageControl = (ImageView)findViewById(R.id.pause);
		if (imageControl != null) {
			imageControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textControl = (TextView)findViewById(R.id.track_title);
		if (textControl != null) {
			textControl.setTextColor(textColor);
		}

		textControl = (TextView)findViewById(R.id.time_current);
		if (textControl != null) {
			textControl.setTextColor(textColor);
		}

		imageControl = (ImageView)findViewById(R.id.stop);
		if (imageControl != null) {
			imageControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play hands the playlist to the service and asks it to play the current index, 0 without a
	 * playlist. Pause and stop go straight to the service. Previous and next use the service when
	 * it holds this playlist, otherwise they only move the local cursor and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int buttonId = v.getId();
		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(i);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (buttonId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (buttonId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF, so the first press turns on ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode) {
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

	/**
	 * Negative positions, used when no row applies, are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		// A track has been selected - play it
		if (position >= 0)
		{
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu group encodes the action and the item id carries the playlist position, which
	 * onContextItemSelected reads back. The info entry appears only for an existing item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {

		// Playlist context menu is being created
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the playlist position; -1 goes to the base class. Groups 1 to 3 check
	 * write-settings access first and then take the storage-permission path. 4 shares, 6 opens
	 * track info, 11 to 13 drive the cache, 14 and 15 play, 16 and 17 pause or stop only the
	 * current track, 18 resets progress and 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handled = true;

		switch (item.getGroupId()) {
			case 1: // ringtone
				if (!ringtoneMenuEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(PLAYLIST_PERMISSION_REQUEST, index);
				} else {
					requestWriteSettingsPermission(PLAYLIST_PERMISSION_REQUEST, index);
				}
				break;

			case 2: // notification sound
				if (!notificationMenuEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST, index);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
				}
				break;

			case 3: // alarm sound
				if (!alarmMenuEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(ALARM_PERMISSION_REQUEST, index);
				} else {
					requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
				}
				break;

			case 4: // share
				if (!shareMenuEnabled) {
					break;
				}
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Share text is built from the item in the same way as the share action in
						// the options menu.
						String text = getNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									StationInfo.getName(this, toolbarThemeId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;

			case 6: // track info
				if (playlist == null) {
					break;
				}

				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					trackItem.kind.isStream();
					// Dialog 3 shows progress, and its onPrepareDialog starts the fetch for this
					// pending item.
					pendingTrackInfoItem = trackItem;
					showDialog(3);
				}

				break;

			case 11: // download and play
				if (playlist == null) {
					break;
				}
				AudioItem node = playlist.getItem(index);
				// Downloads apply only to downloadable non-stream items. A bound cache service is
				// called directly; otherwise a DOWNLOAD command is started, with the autoplay flag
				// true for "download and play".
				if (node != null && node.isDownloadable() && !node.kind.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(node.uri, false, true);
					} else {
						Intent downloadServiceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
								node.uri);
						downloadServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY",
								true);
						startService(downloadServiceIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case 12: // download
				if (playlist == null) {
					break;
				}
				node = playlist.getItem(index);
				if (node != null && node.isDownloadable() && !node.kind.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(node.uri, false, false);
					} else {
						Intent downloadServiceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
								node.uri);
						downloadServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY",
								false);
						startService(downloadServiceIntent);
					}
				}
				break;

			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					node = playlist.getItem(index);
					if (node != null) {
						audioCacheService.cancelDownload(node.uri);
					}
				}
				break;

			case 14:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				// Pause and stop act only when the chosen row is the current track of the
				// service's playlist.
				if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrent(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrent(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case 18: // remove
				if (audioService == null || playlist == null) {
					break;
				}

				boolean playlistHasChanged = false;

				// Removing the current track also resets the service's playback. Either way the
				// cached progress goes back to 0, and the list is redrawn only when something
				// changed.
				if (isPlayingThisPlaylist() && playlist.isCurrent(index)) {
					playlistHasChanged = true;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.resetPlayback();

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						playlistHasChanged = true;
					}
				}

				if (playlistHasChanged) {
					RecyclerView.Adapter recyclerView = Radio192055.this.recyclerView.getAdapter();
					if (recyclerView != null) {
						recyclerView.notifyDataSetChanged();
					}
				}
				break;

			case 19: // delete
				if (playlist == null) {
					break;
				}

				node = playlist.getItem(index);
				if (node == null) {
					break;
				}

				// Without a bound cache service, deletion is sent as a DELETE command with the
				// item's URI.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(node.uri);
				} else {
					Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", node.uri);
					startService(deleteIntent);
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach it, and closing it clears showingTrackInfo. Dialog 3 is the
	 * indeterminate progress shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: { // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

				break;
			}

			case 3: { // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress stops the running task and removes the dialog;
						// with no task running, cancelling only dismisses it.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Share is forced into the toolbar with its icon or removed. Refresh is kept only when
	 * needRefreshAction is true, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		// Saving the scroll position first lets refreshPlaylistView return to it once the expanded
		// playlist arrives.
		case R.id.refresh:
			// expand the current playlist
			savePlaylistState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		// Shuffle entries leave handled false, so the base class also sees the selection.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat entries count as handled only when a playlist exists; otherwise the base class
		// gets the selection.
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

		case R.id.share:
			String nowPlaying = "";
			// Share text prefers the service's now-playing text, skipping the no_track message,
			// plus the URI when the item shows it. Without a service track it uses the playlist's
			// current item, and with nothing at all it names the station.
			if (audioService != null && audioService.hasTrack()) {
				String itemTitle = audioService.getNowPlayingText();
				if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, itemTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.showsUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();

				nowPlaying = getNowPlayingText(currentItem);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, toolbarThemeId));
			}

			String text = nowPlaying;

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item) || handled;
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keys match the reads in onCreate. The dialog's scroll offset is captured only while the info
	 * dialog is showing, so a later restore scrolls to where the user left it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadContent);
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
	 * fetch for pendingTrackInfoItem, picking a stream, local asset or remote task by the item's
	 * kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleView;

		if (id == 2) {
			// Each section hides its heading, divider and text when its value is null or empty,
			// and shows all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				titleView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (titleView != null) {
						titleView.setText(trackInfoArtist);
						titleView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				titleView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (titleView != null) {
						titleView.setText(trackInfoAlbum);
						titleView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				titleView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (titleView != null) {
						titleView.setText(trackInfoYear);
						titleView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				titleView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (titleView != null) {
						titleView.setText(trackInfoShoutcast);
						titleView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				titleView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (titleView != null) {
						titleView.setText(trackInfoDescription);
						titleView.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the description text is
						// laid out; it happens only when there is a description.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Copied to a final local so the callbacks below refer to this item even if the field
			// changes.
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.kind.isStream()) {
					// A stream whose page failed before skips the fetch and goes straight to the
					// info dialog with an empty result, which shows only title and description.
					if (isNewContent(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;

						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								showTrackInfo(trackItem, result);
							}

							// Only codes -3 and -1 record the page as last bad content; every
							// failure closes dialog 3 with a toast before the (empty) result.
							@Override
							public void onError(String message, int errorCode) {
								switch (errorCode) {
									case StreamInfoTask.ERROR_HTTP:
									case StreamInfoTask.ERROR_NO_STATUS:
										lastBadContent = message;
										break;
									default:
										break;
								}
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Radio192055.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};

						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;

						task.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = trackItem;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = trackItem.title;
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					if (trackItem.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String path = trackItem.uri;
							// Asset paths are relative to the playlist folder when one is set; for
							// example, folder "music" and URI "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);

							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;

						task.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// Nothing pending, for example after a recreation with no fetch under way, so the
				// progress dialog is closed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
		return activityClasses;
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

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192055_activity_title);
	}

	/**
	 * After the system write-settings screen, access that is now granted continues into the
	 * storage-permission step for the stored request; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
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
	 * Codes 1 to 3 start the matching ringtone type only when the first result is granted, so a
	 * refusal does nothing. The pending index is read before being reset to -1 after every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PLAYLIST_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and current track whenever the screen leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the audio service with a START action and player type 3 unless a bind is done or under
	 * way. The three receivers are registered only when their fields are null, which onStop
	 * restores, and the UI is then refreshed from any service already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindingRequested) {
			serviceBindingRequested = true;
			Intent i = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Setup audio receivers
			IntentFilter serviceFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.broadcast.ERROR");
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

		// An expandable playlist is written back unless the manager is still loading, in which
		// case the write is skipped.
		if (playlistExpandable) {
			boolean loading = Radio192055_PlaylistManager.isLoading(this);

			if (!loading) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding and unregistering here, paired with the null checks in onStart, lets the next
		// onStart bind and register again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindingRequested = false;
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
		if (titleBlinker != null) {
			titleBlinker.stop();
		}

		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Cached views are dropped so later calls look them up again; a null trackTitleView also
		// makes updatePlaybackUi set the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * A fetch still running is cancelled and its item forgotten, and the service reference is
	 * dropped.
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
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * For expandable playlists, the manager's status picks the refresh: EXPANDED expands again,
	 * SAVED loads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Radio192055_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Hands the manager a playlist shell with this screen's path, modes and class name through the
	 * static setter. The intent then carries the resource ids of the track arrays and the file
	 * name, asking for a save after expanding. The result returns as PLAYLIST_EXPANDED or ERROR,
	 * and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192055.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192055_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio192055/radio_playlist_687175_236164_192055";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.className = getClass().getName();

		Radio192055_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192055_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192055_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192055_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192055_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192055_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Lower-cases the media type and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String mediaTypeLowerCase = "Radio".toLowerCase();
		String eventName = mediaTypeLowerCase + "_event";

		return eventName;
	}
}
