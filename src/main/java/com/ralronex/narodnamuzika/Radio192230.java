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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless this screen's playlist is the one loaded in the
			// service, so state changes caused by another playlist never repaint this screen's
			// buttons or title.
			if (!isPlaylistPlaying())
				return;
			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException on an unknown name and
				// NullPointerException when the STATE extra is missing, so senders must always
				// include a valid PlaybackState name.
				switch (PlaybackState.valueOf(state)) {
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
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
					syncPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is blanked unless it already shows the "no track" text, so
					// that placeholder survives a stop.
					if (statusText != null && !statusText.equals(Radio192230.this
							.getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}
				// The list is refreshed after every state change so rows can redraw their playing
				// or paused markers.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				// With no seek bar, only the elapsed time text follows the position broadcast.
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
					String s = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty or missing now-playing text falls back to the "no track" string; a
					// non-empty text is replaced by an empty title while the service is stopped,
					// unless the title is already the placeholder.
					if (s == null || s.length() == 0) {
						s = getString(R.string.no_track);
					} else if (mAudioService != null && mAudioService.getState() == PlaybackState.Stopped && statusText != null
							&& !statusText.equals(Radio192230.this
							.getString(R.string.no_track)))
						s = "";
					setTrackTitle(s);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED"
						.equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's per-item flags in line with the files on
	 * disk and the service's playback state. The result is true only when some flag changed, and
	 * only then is the list redrawn.
	 */
	final class CacheStateTask extends AsyncTask {

		/**
		 * Returns false without touching anything until both the playlist and the cache service
		 * are available.
		 */
		protected final Object doInBackground(Object aobj[]) {
			boolean bool;
			if (activity.playlist != null && activity.mAudioCacheService != null) {
				boolean bool1 = CacheSettings.isCacheEnabled();
				boolean bool2 = CacheSettings.isAutoDownloadEnabled();
				if (activity.mAudioService != null) {
					// Only items of this playlist can be the current item. When the service holds
					// another playlist, the empty item is compared instead, so no row matches.
					boolean bool3 = activity.playlist
							.matches(activity.mAudioService.getPlaylist());
					AudioItem audioitem;
					if (bool3)
						audioitem = activity.mAudioService.getCurrentItem();
					else
						audioitem = AudioItem.empty();
					int j = activity.playlist.size();
					bool = false;
					// The cancellation check on each pass lets onStop end the loop early. Items
					// seen before cancellation keep their new flags.
					for (int k = 0; k < j && !isCancelled(); k++) {
						AudioItem audioitem1 = activity.playlist.getItem(k);
						if (audioitem1 != null) {
							String s = audioitem1.uri;
							boolean bool5 = audioitem1.isSameAs(audioitem);
							if (activity.mAudioCacheService.hasItem(s)) {
								CacheItem cacheitem = activity.mAudioCacheService.getItem(s);
								// A cached entry whose file is gone (or caching is off) is no longer cached.
								if (cacheitem.downloaded && !(bool1 && activity.isCachedFilePresent(s))) {
									activity.mAudioCacheService.setDownloaded(s, false);
									bool = true;
								}
								CacheItem.CacheState cachestate = cacheitem.state;
								// With auto-download on, a QUEUED item starts downloading unless
								// it is a live stream or not downloadable.
								if (bool2 && cachestate == CacheItem.CacheState.QUEUED) {
									if (audioitem1.isDownloadable() && !audioitem1.kind.isStream())
										activity.mAudioCacheService.requestDownload(audioitem1.uri, false, false);
								} else if ((cachestate == CacheItem.CacheState.PLAYING
										|| cachestate == CacheItem.CacheState.STREAMING)
										&& (!bool3 || !bool5)) {
									activity.mAudioCacheService.setStatus(s, CacheItem.CacheState.STOPPED);
									bool = true;
								}
							}
							// The current item's state is then written from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. In any other service
							// state the flag is left as it was.
							if (bool3 && bool5) {
								if (activity.mAudioService.isPlaying()) {
									if (activity.mAudioService.isStreaming()) {
										activity.mAudioCacheService.setStatus(s, CacheItem.CacheState.STREAMING);
										bool = true;
									} else {
										activity.mAudioCacheService.setStatus(s, CacheItem.CacheState.PLAYING);
										bool = true;
									}
								} else if (activity.mAudioService.isPaused()) {
									activity.mAudioCacheService.setStatus(s, CacheItem.CacheState.PAUSED);
									bool = true;
								}
							}
						}
					}
				} else {
					int i1 = activity.playlist.size();
					bool = false;
					for (int i = 0; i < i1 && !isCancelled(); i++) {
						AudioItem audioitem2 = activity.playlist.getItem(i);
						if (audioitem2 != null) {
							String s1 = audioitem2.uri;
							if (activity.mAudioCacheService.hasItem(s1)
									&& activity.mAudioCacheService.getItem(s1).downloaded
									&& !(bool1 && activity.isCachedFilePresent(s1))) {
								activity.mAudioCacheService.setDownloaded(s1, false);
								bool = true;
							}
						}
					}
				}
			} else {
				bool = false;
			}
			return new Boolean(bool);
		}

		protected final void onCancelled() {
		}

		/**
		 * A cancelled task, a false result or a missing list view skips the redraw.
		 */
		protected final void onPostExecute(Object obj) {
			Boolean boolean1 = (Boolean) obj;
			if (isCancelled() || !boolean1.booleanValue() || activity.recyclerView == null)
				return;
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		Radio192230 activity;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded playlist replaces this screen's playlist. It is pushed to the service only
			// if the service is empty or already holds this same playlist, so another playlist
			// that is playing is not replaced.
			if ("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean flag = true;
				// The flag is computed before the playlist field is swapped, so the comparison
				// uses the previous playlist.
				if (mAudioService == null
						|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(playlist))
					flag = false;
				RepeatMode repeatmode = RepeatMode.OFF;
				ShuffleMode shufflemode = getPlaylistOrder();
				Playlist playlist = Radio192230_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio192230.this.playlist = playlist;
					// Repeat always starts OFF and the order comes from getPlaylistOrder, whatever
					// was stored with the loaded playlist.
					Radio192230.this.playlist.repeatMode = repeatmode;
					Radio192230.this.playlist.shuffleMode = shufflemode;
					syncServicePlaylist(Radio192230.this.playlist);
					updateTrackList();
					// Saving right after a load rewrites the playlist file with the modes set just
					// above.
					savePlaylist();
					if (flag) {
						mAudioService.setPlaylist(Radio192230.this.playlist);
						mAudioService.playerType = 3;
					}
					syncPlayerUi();
					// A paused track that belongs to this playlist makes the time text blink
					// again.
					if (mAudioService != null && isPlaylistPlaying()
							&& mAudioService.getState() == PlaybackState.Paused)
						startBlinking();
				}
			} else {
				if ("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
					// A playlist that could not be loaded is rebuilt from the track resources.
					expandPlaylist();
				} else if ("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
					// Same handling as the loaded case, except the result is not saved here, since
					// the expand request asks the manager to save it, and the refresh spinner is
					// stopped.
					boolean flag1 = true;
					if (mAudioService == null
							|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(playlist))
						flag1 = false;
					RepeatMode repeatmode1 = RepeatMode.OFF;
					ShuffleMode shufflemode1 = getPlaylistOrder();
					Playlist playlist1 = Radio192230_PlaylistManager.getCurrentPlaylist();
					if (playlist1 != null) {
						Radio192230.this.playlist = playlist1;
						Radio192230.this.playlist.repeatMode = repeatmode1;
						Radio192230.this.playlist.shuffleMode = shufflemode1;
						syncServicePlaylist(Radio192230.this.playlist);
						updateTrackList();
						if (flag1) {
							mAudioService.setPlaylist(Radio192230.this.playlist);
							mAudioService.playerType = 3;
						}
					}
					stopRefreshAnimation();
				} else {
					if (!"com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_SAVED"
							.equals(action)) {
						if ("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.ERROR"
								.equals(action)) {
							String statuscode = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
							if (statuscode != null) {
								// valueOf throws on an unknown status name. Only ERROR_EXPANDING
								// has an effect: it stops the spinner.
								PlaylistStatus playliststatus = PlaylistStatus.valueOf(statuscode);
								switch (playliststatus) {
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
			// Both ringtone results are accepted and ignored.
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)
					|| "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	private static boolean sFirstRun;
	private static AndromoActivity.ParentChecker helper;
	private AudioService mAudioService;
	private AudioServiceReceiver mAudioServiceReceiver;
	private AudioCacheService mAudioCacheService;
	private boolean mAudioCacheServiceOk;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private CacheStateTask mCacheStateTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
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
	private int pendingRequestA;
	private int pendingRequestB;
	private PlayerMode playbackMode;
	private Toast toast;
	private int defaultColor;
	private int toolbarTextColor;
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean showRingtoneItem;
	private boolean showNotificationItem;
	private boolean showAlarmItem;
	private boolean showShareItem;
	private boolean showShareAction;
	private boolean textVisible;
	private final Handler handler;
	private int lastRotation;

	/**
	 * Binding stores the service and syncs the UI. The playlist is then handed over only when the
	 * service has none or an empty one; if the service already holds the same playlist, the
	 * service's copy is adopted so the current index and state are shared.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName componentname,
				IBinder ibinder) {
			// The binder holds a reference to the service, and get() may return null; later steps
			// check mAudioService for null.
			mAudioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
			serviceBound = true;
			syncPlayerUi();
			if (mAudioService != null && isPlaylistPlaying()
					&& mAudioService.getState() == PlaybackState.Paused)
				startBlinking();
			if (playlist == null || mAudioService == null)
				return;
			Playlist playlist1 = mAudioService.getPlaylist();
			if (playlist1 == null || playlist1.size() == 0) {
				mAudioService.setPlaylist(playlist);
				mAudioService.playerType = 3;
				// Auto-play is switched off so that handing over the playlist does not start
				// playback.
				mAudioService.setAutoPlay(false);
			} else {
				boolean flag = playlist.matches(playlist1);
				if (flag) {
					playlist = playlist1;
					mAudioService.playerType = 3;
					mAudioService.setAutoPlay(false);
					PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistadapter != null)
						playlistadapter.setPlaylist(playlist1);
				}
			}
			// A refresh request made before binding finished plays the first track once the
			// service is available.
			if (pendingRefresh) {
				playTrack(0);
				pendingRefresh = false;
			}
		}

		// Only the flag is cleared; mAudioService keeps its last value until onDestroy.
		public final void onServiceDisconnected(ComponentName componentname) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName componentname,
				IBinder ibinder) {
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
			mAudioCacheServiceOk = true;
			// The cache service reads its per-item records from this file name. The name must
			// match whatever other code expects for this screen.
			mAudioCacheService.openFile("Radio192230_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName componentname) {
			mAudioCacheServiceOk = false;
			// The disconnect clears the holder but leaves mAudioCacheService set. Null checks
			// alone do not show whether the cache service is still connected.
			expandedPlaylistHolder = null;
		}
	};

	private BlinkTimer textBlinker;
	private Runnable progressUpdater;

	static {
		sFirstRun = true;
		helper = new AndromoActivity.ParentChecker();
	}

	public Radio192230() {
		showingTrackInfo = false;
		// -1 means no accent color has been resolved yet. onCreate replaces it once.
		accentColor = -1;
		// -1 in both pending request fields means no permission flow is in progress. Every exit
		// path of the flow resets both to -1.
		pendingRequestA = -1;
		pendingRequestB = -1;
		playbackMode = PlayerMode.STREAM;
		toast = null;
		// ARGB 0xdf alpha white is the control tint until applyThemeColors sets the theme color.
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
		// Each tick toggles the time text between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
		// its layout space, so the controls do not shift while paused.
		textBlinker = new BlinkTimer(new Runnable() {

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
		// Reposts itself every 1000 ms only while the service reports playing. A pause or stop
		// ends the loop on the next tick. A position of -1 shows "0:00".
		progressUpdater = new Runnable() {

			public final void run() {
				if (mAudioService != null)
					if (seekBar != null) {
						int progressPosition = mAudioService.getPosition();
						if (progressPosition != -1) {
							seekBar.setProgress(progressPosition);
							setCurrentTimeText(TimeFormatter.format(progressPosition));
						} else {
							// The seek bar receives -1 as well here; only the text is replaced.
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
	 * Builds the share text. Example: title "Song", album "A", year "1999", web uri u gives "Song
	 * (A, 1999) u", wrapped in the listening_to string. An item with no title uses the bare uri,
	 * and a null item gives an empty description inside the template.
	 */
	private String describeItem(AudioItem audioitem) {
		String description = "";
		if (audioitem != null) {
			description = audioitem.title;
			if (description == null || description.length() <= 0) {
				String previewText = audioitem.uri;
				if (previewText == null || previewText.length() <= 0)
					description = "";
				else
					description = audioitem.uri;
			} else {
				String albumTitle = audioitem.album;
				String artistName = audioitem.artist;
				String year = audioitem.year;
				boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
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
				if (audioitem.showsUri()) {
					if (description.length() > 0)
						description = description + " ";
					description = description + audioitem.uri;
				}
			}
		}
		// Wraps even an empty description, so callers testing for an empty result always see the
		// template's text.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Seeds the manager with an empty playlist that has this screen's name and modes, then asks it
	 * to fill the playlist from the resource arrays and save it. The manager answers with
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192230.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192230_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(
				this);
		// The name is what isSamePlaylist comparisons appear to rely on. It must stay the same in
		// onCreate and here.
		playlistexpander.path = "Radio192230/radio_playlist_687175_236164_192230";
		playlistexpander.source = PlaylistSource.AUTOMATIC;
		playlistexpander.shuffleMode = getPlaylistOrder();
		playlistexpander.repeatMode = RepeatMode.OFF;
		playlistexpander.className = getClass().getName();
		Radio192230_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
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
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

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

	private boolean hasCellularPhone() {
		boolean flag = true;
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
		// Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having a phone.
		if (telephonymanager != null && telephonymanager.getPhoneType() == 0)
			flag = false;
		return flag;
	}

	/**
	 * True only for a non-null uri different from lastBadHtml, which a failed stream lookup sets
	 * (codes -1 and -3) and state restore brings back.
	 */
	private boolean isNewBadHtml(String s) {
		boolean flag;
		if (s != null && !s.equals(lastBadHtml))
			flag = true;
		else
			flag = false;
		return flag;
	}

	private boolean isPlaylistPlaying() {
		boolean playlistPlaying = false;
		if (mAudioService != null && playlist != null) {
			Playlist audioServicePlaylist = mAudioService.getPlaylist();
			playlistPlaying = playlist.matches(audioServicePlaylist);
		}
		return playlistPlaying;
	}

	/**
	 * A null or empty uri, or no cache service, counts as not present, without any filesystem
	 * access.
	 */
	private boolean isCachedFilePresent(String uri) {
		return mAudioCacheService != null && uri != null && uri.length() > 0
				&& new File(mAudioCacheService.getPath(uri)).exists();
	}

	/**
	 * maxAge is in milliseconds. The manager reports PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.action.LOAD", null, this, Radio192230_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192230_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The item is looked up through the adapter, so the list must already be set up. An index the
	 * adapter cannot resolve, or no service, does nothing beyond moving the playlist's current
	 * index.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem audioitem = null;
		PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistadapter != null)
			audioitem = playlistadapter.getItem(index);
		if (audioitem != null && mAudioService != null) {
			mAudioService.setPlaylist(playlist);
			mAudioService.playerType = 3;
			mAudioService.setAutoPlay(false);
			Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next syncPlayerUi reread the title from the
			// service.
			trackTitleView = null;
			// A start command without a binding also binds, with flag 1 (BIND_AUTO_CREATE), so
			// state broadcasts reach the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * Stores the request so it can resume after the system settings screen returns with request
	 * code 50 (see onActivityResult). A decline or cancel clears it.
	 */
	private void requestWriteSettingsPermission(int requestA, int requestB) {
		pendingRequestA = requestA;
		pendingRequestB = requestB;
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
					pendingRequestA = -1;
					pendingRequestB = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestA = -1;
				pendingRequestB = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 the WRITE_SETTINGS permission is granted at install time, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * requestA is the menu group (1 ringtone, 2 notification, 3 alarm). It maps to sound types 1,
	 * 2 and 4, and the same number is also used as the permission request code that
	 * onRequestPermissionsResult switches on.
	 */
	private void handleStoragePermission(int requestA, int requestB) {
		pendingRequestA = requestA;
		pendingRequestB = requestB;

		// 0 is PERMISSION_GRANTED. The pending fields are cleared once the sound has been handed
		// off.
		if (ContextCompat.checkSelfPermission(Radio192230.this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
			switch (requestA) {
			case 1:
				setAsSound(requestB, 1);
				break;
			case 2:
				setAsSound(requestB, 2);
				break;
			case 3:
				setAsSound(requestB, 4);
				break;
			}
			pendingRequestA = -1;
			pendingRequestB = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio192230.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio192230.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingRequestA);
							break;
						case -2:
						default:
							pendingRequestA = -1;
							pendingRequestB = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						pendingRequestA = -1;
						pendingRequestB = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio192230.this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, requestA);
			}
		}
	}

	/**
	 * soundType uses 1 ringtone, 2 notification, 4 alarm; any other value makes soundTypeName
	 * throw. Each failed check shows a long toast (duration 1) instead of starting the service.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem audioitem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex))
					audioitem = playlist.getItem(itemIndex);
				if (audioitem != null) {
					// Live streams cannot be set as a sound.
					if (audioitem.kind.isStream())
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								new Object[] {
									soundTypeName(soundType)
								}), 1).show();
					else
					if (hasCellularPhone() || soundType != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
								audioitem);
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
			}), 1).show();
		}
	}

	/**
	 * The view is looked up lazily because onStop clears some cached views. A layout without the
	 * view makes this a no-op.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * Writes the order to this screen's playlist, the service's playlist and the shared prefs. The
	 * toast shows only for a non-empty message.
	 */
	private void setPlaylistOrder(ShuffleMode shufflemode, String s) {
		if (playlist != null)
			playlist.shuffleMode = shufflemode;
		Playlist playlist1 = null;
		if (mAudioService != null)
			playlist1 = mAudioService.getPlaylist();
		if (playlist1 != null)
			playlist1.shuffleMode = shufflemode;
		SharedPreferences settings = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0)
			showToast(s);
	}

	private void setRepeatMode(RepeatMode repeatmode, String s) {
		if (mAudioService != null)
			mAudioService.setRepeatMode(repeatmode);
		if (playlist != null)
			playlist.repeatMode = repeatmode;
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0)
			showToast(s);
	}

	/**
	 * statusText is set even if the view is missing, so it can be saved and restored and compared
	 * against the placeholder.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Clears the pending task first, then swaps the progress dialog (3) for the info dialog (2) on
	 * the main thread, because the result callback may arrive from a task.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler == null)
			return;
		handler.post(new Runnable() {

			public final void run() {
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
	 * The online status line is chosen by a non-zero result.status. Artist, album and year are
	 * always reset to empty, so those rows stay hidden in the info dialog.
	 */
	private void fillTrackInfo(AudioItem item, TrackResult result) {
		if (result != null && result != TrackResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
			else
				trackInfoTitle = item.title;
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
	 * Hands a freshly loaded playlist to the service while keeping the position of the service's
	 * current track. It matches first by item and then by uri; if neither matches, the current
	 * index is left as it was.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (mAudioService != null && newPlaylist != null) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist still matches the old field, no index remapping is
				// done.
				if (!servicePlaylist.isSameObject(playlist)) {
					// A playlist with a different name in the service is left alone: neither it
					// nor its state is replaced.
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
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
				// The player state is copied so savePosition records the service's real state.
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

	/**
	 * No menu item yet means the spin is remembered and started from onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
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
	 * Does nothing unless this screen's playlist is the one in the service. The first progress
	 * tick is scheduled 1000 ms out.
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
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(mAudioService.isPlaying());
		}
	}

	private String soundTypeName(int type) {
		switch (type) {

		case 1:
			return getString(R.string.ringtone);

		case 2:
			return getString(R.string.notification_sound);

		case 4:
			return getString(R.string.alarm_sound);
		}
		// Only 1, 2 and 4 are valid sound types.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * The pause button shows only when playing is requested and this playlist is the one in the
	 * service. Otherwise play shows. Visibility 8 is GONE.
	 */
	private void updatePlayPauseButtons(boolean flag) {
		boolean flag1 = true;
		if (flag) {
			boolean flag2 = isPlaylistPlaying();
			flag1 = flag2;
		} else {
			flag1 = false;
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (flag1)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (flag1)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. The saved scroll position
	 * is restored on every call.
	 */
	private void updateTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio192230));
			} else {
				PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistadapter != null)
					playlistadapter.setPlaylist(playlist);
			}
			int index = 0;
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				index = settings.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			if (pendingRefresh && playlist != null && mAudioService != null) {
				boolean flag = playlist.matches(mAudioService.getPlaylist());
				// && binds tighter than ||: this plays when the service is stopped, or when it is
				// paused on a different playlist.
				if (mAudioService.isStopped() || mAudioService.isPaused()
						&& !flag)
					playTrack(0);
				pendingRefresh = false;
			}
		}
	}

	@Override
	public final void onTrackSelected(int i) {
		// Negative positions (no item) are ignored.
		if (i >= 0) {
			playTrack(i);
			// Both results are discarded; the calls have no effect on the UI.
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Context menu group ids must match the cases in onContextItemSelected: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share. The item id carries the track index.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextmenu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioitem = playlist.getItem(i);
			if (audioitem != null) {
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneItem && hasCellularPhone())
				contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationItem)
				contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmItem)
				contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareItem)
				contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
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

	/**
	 * Request 50 is the write-settings screen. The pending sound request resumes only if
	 * permission was granted and a request is still pending.
	 */
	protected void onActivityResult(int i, int j, Intent intent) {
		switch (i) {

			case 50:
				if (canWriteSettings()) {
					if (pendingRequestA != -1 && pendingRequestB != -1)
						handleStoragePermission(pendingRequestA, pendingRequestB);
				} else{
					pendingRequestA = -1;
					pendingRequestB = -1;
				}
				break;
		}
		super.onActivityResult(i, j, intent);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (mAudioService != null) {
					// Play hands this playlist to the service first, so the service never plays a
					// playlist other than the one this screen is showing.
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
							// Prev and next go to the service only while it plays this playlist.
							// Otherwise they just move the local index and redraw.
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
							ShuffleMode shufflemode = getPlaylistOrder();
							if (shufflemode == ShuffleMode.SEQUENTIAL)
								setPlaylistOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
							else
								setPlaylistOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						} else if (id == R.id.indicator_repeat) {
							RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
							switch (repeatmode) {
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
		int index = item.getItemId();
		// An item id of -1 carries no track index and goes to the superclass.
		if (index != -1) {
			switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);

			case 1:
				// Group handlers return true even when the option is disabled, so the tap is
				// consumed silently.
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
						AudioItem audioitem = playlist.getItem(index);
						if (audioitem != null) {
							String text = describeItem(audioitem);
							// describeItem never returns empty, so this fallback is not reached.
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
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(index);
					// Groups 11 and 12 queue a download, with AUTOPLAY true and false
					// respectively. When the cache service is not bound, an intent to the cache
					// service is used instead.
					if (audioitem != null && audioitem.isDownloadable() && !audioitem.kind.isStream()) {
						if (mAudioCacheService != null) {
							mAudioCacheService.requestDownload(audioitem.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioitem.uri);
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
					AudioItem audioitem = playlist.getItem(index);
					if (audioitem != null && audioitem.isDownloadable() && !audioitem.kind.isStream())
						if (mAudioCacheService != null) {
							mAudioCacheService.requestDownload(audioitem.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioitem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
				}
				handled = true;
				break;

			case 13:
				if (playlist != null && mAudioCacheService != null) {
					AudioItem audioitem = playlist.getItem(index);
					if (audioitem != null)
						mAudioCacheService.cancelDownload(audioitem.uri);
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
				if (mAudioService != null && playlist != null) {
					boolean isSelectedTrackPlaying = false;
					// Pause, stop and reset act only when the chosen row is the current track of
					// the playlist loaded in the service.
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
				if (mAudioService != null && playlist != null) {
					boolean listChanged;
					if (playlist.matches(mAudioService.getPlaylist()) && playlist.isCurrent(index)) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						// Releasing the player before clearing the saved progress keeps the active
						// player from writing back its old position.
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
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(index);
					if (audioitem != null) {
						if (mAudioCacheService != null) {
							mAudioCacheService.deleteCachedFile(audioitem.uri);
						} else {
							Intent intent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.ralronex.narodnamuzika.extra.FROM_URI",
									audioitem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(index);
					if (audioitem != null) {
						audioitem.kind.isStream();
						// Setting the item before showDialog(3) matters: onPrepareDialog reads
						// trackInfoItem to start the lookup.
						trackInfoItem = audioitem;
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

	/**
	 * Inflates the controls into the stub, wires the buttons, then restores dialog and refresh
	 * state before choosing how to obtain the playlist.
	 */
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		boolean gettingTrackInfo = false;
		setToolbarTitle(R.string.Radio192230_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id. onToolbarSwatchReady
			// looks up R.id.music_controls.
			stub.setInflatedId(-1);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
			accentColor = StationInfo.getIndex(this);
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// While the manager is already running, its broadcast will supply the playlist, so nothing
		// is loaded here.
		if (!Radio192230_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192230_track_types, R.array.Radio192230_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The cached playlist file is accepted if under a day old (0x5265c00 = 86,400,000
				// ms). While track info is involved the age is 0, which forces a reload.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 0x5265c00L : 0);
			} else {
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
				playlistexpander.path = "Radio192230/radio_playlist_687175_236164_192230";
				Playlist.PlaylistExpander filledExpander = playlistexpander.withResources(this, R.array.Radio192230_track_files,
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
			if (bundle == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Radio192230_track_types, R.array.Radio192230_track_files);
			if (Radio192230_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Stream 3 is STREAM_MUSIC, so the volume keys control playback volume.
		setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Object windowService = getSystemService("window");
		Display display = ((WindowManager) windowService).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate "getting info" progress dialog; cancelling it cancels the
	 * task. Dialog 2 is the info sheet; closing it clears showingTrackInfo so the dialog is not
	 * restored.
	 */
	protected Dialog onCreateDialog(int i) {
		Dialog dialog;
		switch (i) {
		case 3:
			dialog = new ProgressDialog(this);
			ProgressDialog progressdialog = (ProgressDialog) dialog;
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialoginterface) {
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
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialoginterface, int j) {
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
			dialog = super.onCreateDialog(i);
			break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				// 2 is SHOW_AS_ACTION_ALWAYS.
				menuitem.setShowAsAction(2);
				if (menuitem != null) {
					menuitem.setShowAsAction(2);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A spin requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		// Dropping the reference stops callbacks from using a stale service after destroy.
		mAudioService = null;
	}

	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled = false;
		switch (menuitem.getItemId()) {
		case R.id.share: {
			String text = "";
			if (mAudioService != null && mAudioService.hasTrack()) {
				String nowPlaying = mAudioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, nowPlaying);
				AudioItem audioitem = mAudioService.getCurrentItem();
				if (audioitem != null && audioitem.showsUri()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + audioitem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			// Falls back to the app name when no track text is available.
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
			// Saves the list position before rebuilding, so updateTrackList scrolls back to it.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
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
		// Unhandled items, including both shuffle options, also go to the superclass.
		return handled || super.onOptionsItemSelected(menuitem);
	}

	protected void onPause()
	{
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows each section only when its text is non-empty. The description scroll is
		// posted so it runs after layout.
		if (id == 2) {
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
			// Dialog 3 starts the lookup chosen by item type: stream info for live streams, asset
			// info for packaged files, remote info otherwise. With no item, the dialog is removed.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					boolean needTrackInfo = isNewBadHtml(item.uri);
					if (needTrackInfo) {
						trackInfoItem = item;
						StreamInfoTask.ResultListener trackresultslistener = new StreamInfoTask.ResultListener() {

							public void onResult(TrackResult trackresult) {
								showTrackInfo(item, trackresult);
							}

							public void onError(String s, int i) {
								// Only codes -3 and -1 mark the uri as bad (Radio192230$15); the
								// failure closes dialog 3 with a toast (Radio192230$18).
								if (i == -3 || i == -1)
									lastBadHtml = item.uri;
								removeDialog(3);
								Toast.makeText(Radio192230.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};
						StreamInfoTask streaminfotask = new StreamInfoTask(trackresultslistener);
						trackInfoTask = streaminfotask;
						streaminfotask.execute(new String[] {
							item.uri
						});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					trackInfoItem = item;
					final TrackInfoListener trackresultslistener = new TrackInfoListener() {

						public void onTrackInfo(TrackInfo trackinfo) {
							// The tags fill the details dialog 2 (Radio192230$16); a null result
							// still opens it, with empty artist, album and year.
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = item.title;
							trackInfoArtist = trackinfo != null ? trackinfo.artist : "";
							trackInfoAlbum = trackinfo != null ? trackinfo.album : "";
							trackInfoYear = trackinfo != null ? trackinfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					boolean isLocal = item.isLocalAsset();
					if (isLocal) {
						AssetInfoTask assetinfotask = new AssetInfoTask(trackresultslistener);
						trackInfoTask = assetinfotask;
						try {
							String osPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set.
							if (folder != null && !"".equals(folder))
								osPath = folder + "/" + osPath;
							AssetFileDescriptor fd = getAssets().openFd(osPath);
							assetinfotask.execute(new AssetFileDescriptor[] {
								fd
							});
						} catch (IOException ioexception) {

							ioexception.printStackTrace();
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
						RemoteInfoTask remoteinfotask = new RemoteInfoTask(trackresultslistener);
						trackInfoTask = remoteinfotask;
						remoteinfotask.execute(new String[] {
							item.uri
						});
					}
				}
			} else if (handler != null)
				handler.post(new Runnable() {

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
	 * pendingRequestB, and both fields are cleared whatever the result.
	 */
	public void onRequestPermissionsResult(int i, String as[], int grantResults[]) {
		switch (i) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0)
				setAsSound(pendingRequestB, 1);
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0)
				setAsSound(pendingRequestB, 2);
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0)
				setAsSound(pendingRequestB, 4);
			break;

		default:
			super.onRequestPermissionsResult(i, as, grantResults);
			break;
		}
		pendingRequestA = -1;
		pendingRequestB = -1;
	}

	protected void onRestart() {
		super.onRestart();
		// Returning from the background reruns an interrupted expand, or reloads a saved playlist
		// under a day old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playliststatus = Radio192230_PlaylistManager.getStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if (playliststatus == PlaylistStatus.SAVED)
				loadPlaylist(0x5265c00L);
		}
	}

	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	protected void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		// The key spelling must match the one read in onCreate.
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				// Reads the live scroll offset so a rotation keeps the description's position.
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// The serviceBinding flag blocks a second bind while one is in progress; onStop clears it.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (mAudioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
				registerReceiver(mAudioServiceReceiver, intentfilter);
		}
		if (mSetRingtoneReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentfilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null)
				registerReceiver(mSetRingtoneReceiver,
						intentfilter);
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter.addAction("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter.addAction("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter.addAction("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter.addAction("com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null)
				registerReceiver(mPlaylistManagerReceiver, intentfilter);
		}
		// The service may not be bound yet; onServiceConnected syncs again.
		syncPlayerUi();
	}

	protected void onStop() {
		super.onStop();
		// No save is started while the manager is already saving.
		if (playlistExpandable && !Radio192230_PlaylistManager.isSaving(this))
			savePlaylist();
		// The cache task is cancelled here, so its result cannot redraw a stopped screen.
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
		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	protected void onToolbarSwatchReady(int toolbarColor, int fallbackColor) {
		// -1 means no toolbar color was found. The control tint is still reapplied with the
		// fallback color.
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

	private void savePosition() {
		if (layoutManager != null) {
			int index = 0;
			// -1 (no fully visible row) is stored as 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						PlaybackState playerstate = playlist.playbackState;
						// name() throws if playerState is null, so the playlist must carry a state
						// before this runs.
						editor.putString("playerState", playerstate.name());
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
		// The manager reads the playlist from this static slot, so it must be set before the
		// service starts.
		Radio192230_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private void applyThemeColors(int i) {
		int theme = 0;
		// -1 takes the text color from the toolbar theme attribute. If that attribute is missing,
		// the current defaultColor is kept.
		if (i == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0)
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
						this, attr));
		} else {
			defaultColor = i;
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
