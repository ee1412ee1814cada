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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

public class Radio192186 extends AndromoActivity implements View.OnClickListener, 
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	final class CacheSyncTask extends AsyncTask {
		Radio192186 activity;

		CacheSyncTask(Radio192186 radio192186) {
			super();
			this.activity = radio192186;
		}

		@Override
		protected final Object doInBackground(Object[] objs) {
			boolean flag;
			// The sync pass runs only when both the playlist and the cache service exist;
			// otherwise it reports no change, so onPostExecute leaves the list alone.
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean flag1 = CacheSettings.isCacheEnabled();
				boolean flag2 = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// A track can be marked as playing, streaming or paused only when the service
					// is playing this same playlist. Otherwise every PLAYING or STREAMING mark in
					// the cache is stale and gets reset to STOPPED below.
					boolean flag3 = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// AudioItem.empty() stands in for "no current track", so isSameAs against it
					// is expected to match nothing in this playlist.
					AudioItem audioitem = flag3 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int l = this.activity.playlist.size();
					flag = false;
					// The loop checks isCancelled() on every item so that onStop can end the pass
					// without walking the whole playlist.
					for (int k = 0; k < l && !isCancelled(); k++) {
						AudioItem audioitem5 = this.activity.playlist.getItem(k);
						if (audioitem5 != null) {
							String s5 = audioitem5.uri;
							boolean flag4 = audioitem5.isSameAs(audioitem);
							if (this.activity.cacheService.hasItem(s5)) {
								CacheItem cacheitem = this.activity.cacheService.getItem(s5);
								// A cached entry stays marked downloaded only while caching is
								// enabled and its file still exists on disk. If either is not
								// true, the flag is cleared so the row stops offering the local
								// copy.
								if (cacheitem.downloaded && !(flag1 && this.activity.isCacheFilePresent(s5))) {
									this.activity.cacheService.setDownloaded(s5, false);
									flag = true;
								}
								CacheItem.CacheState cachestate = cacheitem.state;
								// With auto-download on, a QUEUED entry is asked to download
								// again. Live streams and items that cannot be downloaded are
								// skipped, since there is no finite file to fetch.
								if (flag2 && cachestate == CacheItem.CacheState.QUEUED) {
									if (audioitem5.isDownloadable() && !audioitem5.kind.isStream())
										this.activity.cacheService.requestDownload(audioitem5.uri, false, false);
								} else if ((cachestate == CacheItem.CacheState.PLAYING
										|| cachestate == CacheItem.CacheState.STREAMING) && (!flag3 || !flag4)) {
									this.activity.cacheService.setStatus(s5, CacheItem.CacheState.STOPPED);
									flag = true;
								}
							}
							// This runs after the stale-state reset above, so the current track's
							// real state always wins over a STOPPED written earlier in the same
							// pass.
							if (flag3 && flag4) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(s5, CacheItem.CacheState.STREAMING);
										flag = true;
									} else {
										this.activity.cacheService.setStatus(s5, CacheItem.CacheState.PLAYING);
										flag = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(s5, CacheItem.CacheState.PAUSED);
									flag = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the downloaded flags are checked against
					// the files. Playback states are left as they are, because there is no player
					// to compare them with.
					int l = this.activity.playlist.size();
					flag = false;
					for (int i1 = 0; i1 < l && !isCancelled(); i1++) {
						AudioItem audioitem4 = this.activity.playlist.getItem(i1);
						if (audioitem4 != null) {
							String s4 = audioitem4.uri;
							if (this.activity.cacheService.hasItem(s4)
									&& this.activity.cacheService.getItem(s4).downloaded
									&& !(flag1 && this.activity.isCacheFilePresent(s4))) {
								this.activity.cacheService.setDownloaded(s4, false);
								flag = true;
							}
						}
					}
				}
			} else {
				flag = false;
			}
			// The result is true when at least one cache entry changed, which tells onPostExecute
			// whether the list must be redrawn.
			return new Boolean(flag);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean flag = (Boolean) obj;
			// A cancelled pass or a missing list view skips the redraw. Writes already made to the
			// cache service during the pass are kept.
			if (!isCancelled() && flag && this.activity.playlistView != null) {
				RecyclerView.Adapter recycleradapter = this.activity.playlistView.getAdapter();
				if (recycleradapter != null)
					recycleradapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * This receiver has an empty body.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context1, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another screen's playback never changes these controls.
			if (Radio192186.this.isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(s)) {
					String s1 = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name;
					// the sender is expected to always supply a valid name.
					switch (AudioService.PlaybackState.valueOf(s1)) {
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updateControlButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					// The title is cleared on stop only when it is not already the "no track"
					// text, so that placeholder stays visible.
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

					// While paused the controls show play, and the position text blinks until a
					// Preparing, Playing or Stopped broadcast calls stopBlinking.
					case Paused:
						updateControlButtons(false);
						startBlinking();
						break;

					default:
						break;
					}
					// Every state change redraws the whole list, since the row of the current
					// track shows the playback state.
					RecyclerView.Adapter recycleradapter = playlistView.getAdapter();
					if (recycleradapter != null)
						recycleradapter.notifyDataSetChanged();
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(s)) {
					if (seekBar != null) {
						int j = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(j);
						setTimeText(TimeFormatter.format(j));
					} else {
						int k = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(k));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
					String s2 = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty or missing now-playing text falls back to the "no track" string. A
					// non-empty text is dropped when the service is already stopped, unless the
					// title currently shows "no track".
					if (s2 == null || s2.length() == 0) {
						s2 = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							s2 = "";
					}
					setTitleText(s2);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(s)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(s)) {
					String s3 = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (s3 != null)
						setTitleText(s3);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context1, Intent intent) {
			String s = intent.getAction();
			if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(s)) {
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(s);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context1, Intent intent) {
			String s = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
				boolean flag = true;
				// The service's playlist is replaced only when the service has no playlist or
				// already holds this same one. This way a load here never takes over playback that
				// belongs to another playlist.
				if (Radio192186.this.audioService == null
						|| Radio192186.this.audioService.getPlaylist() != null
						&& !Radio192186.this.audioService.getPlaylist().matches(playlist))
					flag = false;

				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shufflemode = Radio192186.this.getPlaylistMode();
				// The loaded playlist is handed over through a static slot on the manager, not in
				// the intent. It is null when nothing was stored, and then nothing changes.
				Playlist objplaylist = Radio192186_PlaylistManager.getPlaylist();
				if (objplaylist != null) {
					playlist = objplaylist;
					// Repeat mode is reset to OFF, and the shuffle mode comes from
					// getPlaylistMode, on every load.
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					// syncWithService runs before the adapter is refreshed, so the restored
					// current index shows in the list right away.
					syncWithService(playlist);
					refreshAdapter();
					// The freshly loaded playlist is saved again at once, so the stored file
					// matches the modes set above.
					savePlaylist();
					if (flag) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if ("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
				// A failed load falls back to expanding the playlist again from the bundled
				// resource arrays.
				refreshPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
				boolean flag1 = true;
				if (Radio192186.this.audioService == null
						|| Radio192186.this.audioService.getPlaylist() != null
						&& !Radio192186.this.audioService.getPlaylist().matches(playlist))
					flag1 = false;

				Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shufflemode1 = Radio192186.this.getPlaylistMode();
				Playlist objplaylist1 = Radio192186_PlaylistManager.getPlaylist();
				if (objplaylist1 != null) {
					playlist = objplaylist1;
					playlist.repeatMode = repeatmode1;
					playlist.shuffleMode = shufflemode1;
					syncWithService(playlist);
					refreshAdapter();
					if (flag1) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner is stopped whether or not a playlist came back from the
				// expansion.
				hideRefreshMenu();
			} else if (!"com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
					&& "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.ERROR".equals(s)) {
				// Only the ERROR_EXPANDING status needs handling here, which stops the refresh
				// spinner. PlaylistStatus.valueOf throws on any unknown name.
				String s1 = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (s1 != null) {
					PlaylistStatus objstatus = PlaylistStatus.valueOf(s1);
					switch (objstatus) {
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

	/**
	 * The fields below hold the activity's state. Those beginning with "trackInfo" are saved to
	 * the instance-state bundle and restored from it.
	 */
	private static boolean firstLaunch = true;
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * This field is read from the main thread and may be written elsewhere; volatile makes each
	 * write visible to the next read.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean needsRefreshOnStart;
	private boolean retainedInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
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
	 * -1 means the default accent has not been looked up yet. onCreate fills it in on first use.
	 */
	int defaultAccent = -1;
	/**
	 * pendingPermissionCode and pendingTrackIndex carry one ringtone, notification or alarm
	 * request through the permission and settings screens. -1 in both means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			// The binder holds a reference to the service object, and get() may return null. Every
			// later use of audioService is therefore null-checked.
			audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if (playlist != null && audioService != null) {
				Playlist playlist1 = audioService.getPlaylist();
				// If the service already holds the same playlist, the activity takes over the
				// service's instance so both share one current index and one state. If the service
				// has no playlist or an empty one, it is given this one instead.
				if (playlist1 != null && playlist1.size() != 0) {
					if (playlist.matches(playlist1)) {
						playlist = playlist1;
						audioService.playerType = 3;
						// Auto-resume is turned off whenever this activity hands a playlist to the
						// service.
						audioService.setAutoPlay(false);
						PlaylistAdapter p = (PlaylistAdapter) playlistView.getAdapter();
						if (p != null)
							p.setPlaylist(playlist1);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// needsRefreshOnStart asks for playback from the first track once the service is
				// connected. The flag is cleared so this happens only once.
				if (needsRefreshOnStart) {
					playTrack(0);
					needsRefreshOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
			cacheBound = true;
			// The cache state is read from this activity's own data file as soon as the service is
			// bound.
			cacheService.openFile("Radio192186_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname) {
			cacheBound = false;
			// Losing the cache service also drops the cache callback. cacheService itself is not
			// cleared here.
			cacheCallback = null;
		}
	};
	// Makes the position text blink while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The view's visibility is toggled on each tick of the timer, so the position text
			// blinks at the timer's rate.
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
	 * While the service is playing, this runnable reposts itself every 1000 ms. It stops once
	 * isPlaying() is false or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int i = audioService.getPosition();
					// -1 from getCurrentPosition means there is no position. The seek bar is still
					// set to -1, but the text is shown as 0:00.
					if (i != -1) {
						seekBar.setProgress(i);
						setTimeText(TimeFormatter.format(i));
					} else {
						seekBar.setProgress(i);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Radio192186.this.progressUpdater, 1000L);
				} else {
					int j = audioService.getPosition();
					if (j != -1) {
						setTimeText(TimeFormatter.format(j));
					} else {
						setTimeText("0:00");
					}
					// When there is no seek bar, the repost goes through the time view instead.
					// That view comes from setTimeText, which fills it in just above.
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(Radio192186.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share or now-playing line. Example: title "Song", artist "A", album empty, year
	 * "1990" gives "Song (A, 1990)" inside the listening_to string. For a link item, " <uri>" is
	 * added at the end.
	 */
	private String buildNowPlayingText(AudioItem audioitem) {
		StringBuilder s = new StringBuilder();
		String s1 = "";
		if (audioitem != null) {
			s1 = audioitem.title;
			// With no title, the uri is used as the text and no artist, album or year is added. If
			// both are empty, the text is "".
			if (s1 == null || s1.length() <= 0) {
				String s4 = audioitem.uri;
				if (s4 == null || s4.length() <= 0) {
					s1 = "";
				} else {
					s1 = audioitem.uri;
				}
			} else {
				String s2 = audioitem.artist;
				String s3 = audioitem.album;
				String s5 = audioitem.year;
				boolean flag = (s2 != null) && s2.length() > 0;
				boolean flag1 = (s3 != null) && s3.length() > 0;
				boolean flag2 = (s5 != null) && s5.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title never ends in "()".
				if (flag || flag1 || flag2) {
					s.append(s1);
					s.append(" (");
					if (flag) {
						s.append(s2);
						if (flag1) {
							s.append(", ");
							s.append(s3);
						}
						if (flag2) {
							s.append(", ");
							s.append(s5);
						}
					} else {
						if (flag1) {
							s.append(s3);
							if (flag2) {
								s.append(", ");
								s.append(s5);
							}
						} else {
							if (flag2)
								s.append(s5);
						}
					}
					s.append(')');
					s1 = s.toString();
					s.setLength(0);
				}
				if (audioitem.showsUri()) {
					if (s1.length() > 0)
						s1 = (new StringBuilder()).append(s1).append(" ")
								.toString();
					s = new StringBuilder();
					s1 = s.append(s1).append(audioitem.uri).toString();
					s.setLength(0);
				}
			}
		}
		return getString(R.string.listening_to, new Object[] { s1 });
	}

	/**
	 * i is the request kind: 1 ringtone, 2 notification, 3 alarm. saveAsSound maps these to sound
	 * types 1, 2 and 4. j is the playlist index of the track.
	 */
	private void requestStoragePermission(int i, int j) {
		pendingPermissionCode = i;
		pendingTrackIndex = j;
		// A result of 0 from checkSelfPermission means the permission is granted. Any other value
		// leads to a rationale dialog or a direct request.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE"))
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// -1 is the positive dialog button. Only that button goes on to
								// request the permission; every other outcome clears the pending
								// request.
								case -1:
									ActivityCompat.requestPermissions(
											Radio192186.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingPermissionCode);
									break;

								case -2:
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
						i);
		} else {
			// The permission is already granted, so the sound is saved at once and the pending
			// request is cleared.
			switch (i) {
			case 1:
				saveAsSound(j, 1);
				break;

			case 2:
				saveAsSound(j, 2);
				break;

			case 3:
				saveAsSound(j, 4);
				break;

			default:
				break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * l is the maximum age of the saved playlist file in milliseconds, passed on to the playlist
	 * manager. 0 is passed after a change of state, and 86400000 (24 hours) on a fresh start.
	 */
	private void loadPlaylist(long l) {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192186.PlaylistManager.action.LOAD",
				null,
				this,
				Radio192186_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192186_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
				l);
		startService(intent);
	}

	/**
	 * The fetch result arrives off the UI thread, so the dialog work is posted to the handler. The
	 * task and the pending item are cleared first, so a second result does nothing.
	 */
	private void showTrackInfo(AudioItem audioitem, TrackResult trackresult) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					
					// A null or empty result shows only the item's title, with no stream
					// statistics.
					if (trackresult == null
							|| trackresult == TrackResult.empty()) {
						trackInfoTitle = audioitem.title;
						trackInfoShoutcast = "";
					} else {
						TrackResult result = trackresult;
						AudioItem track = audioitem;
						String lineSeparator = System.getProperty("line.separator");
						// A stream title, when present, is placed under the item title with a
						// blank line between them.
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = (new StringBuilder()).append(track.title).append(lineSeparator).append(lineSeparator).append(result.getSongTitle()).toString();
						else
							trackInfoTitle = track.title;

						StringBuilder strbuilder = new StringBuilder();
						String s = null;

						// A non-zero online value counts as online.
						if (result.status != 0){
							s = getString(R.string.metadata_status_online);
						} else {
							s = getString(R.string.metadata_status_offline);
						}

						trackInfoShoutcast = strbuilder.append(s).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)})).toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioitem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioitem.uri);
				}

			});
	}

	private void showPermissionDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener,
			android.content.DialogInterface.OnCancelListener oncancellistener) {
		AlertDialog.Builder a1 = (new AlertDialog.Builder(this))
				.setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener);
		AlertDialog.Builder a2 = a1.setNegativeButton(android.R.string.cancel, onclicklistener);
		AlertDialog.Builder a3 = a2.setOnCancelListener(oncancellistener);
		a3.create().show();
	}

	/**
	 * flag asks for the "playing" look. Pause is shown instead of play only when that is asked and
	 * the service is playing this playlist.
	 */
	private void updateControlButtons(boolean flag) {
		boolean flag1 = false;
		if (flag)
			flag1 = isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (flag1)
				playButton.setVisibility(android.view.View.GONE);
			else
				playButton.setVisibility(android.view.View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (flag1)
				pauseButton.setVisibility(android.view.View.VISIBLE);
			else
				pauseButton.setVisibility(android.view.View.GONE);
		}
	}

	/**
	 * A cache file counts as present only when the service is bound, the uri is non-empty and the
	 * file exists at the service's path.
	 */
	private boolean isCacheFilePresent(String s) {
		return cacheService != null && s != null && s.length() > 0
				&& new File(cacheService.getPath(s)).exists();
	}

	/**
	 * Returns true for a non-null uri that differs from lastBadHtml, which is kept across restarts
	 * in the instance state.
	 */
	private boolean isNewHtml(String s) {
		boolean flag;
		flag = s != null && !s.equals(lastBadHtml);
		return flag;
	}

	/**
	 * This permission cannot be asked for in a dialog, so the system settings screen is opened
	 * with request code 50. onActivityResult picks up the pending request from there.
	 */
	private void requestSettingsPermission(int i, int j) {
		pendingPermissionCode = i;
		pendingTrackIndex = j;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case -1:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(intent, 50);
							break;

						case -2:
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
	 * Before the service gets the new playlist, the service's current track is carried over so
	 * playback position is kept. If the service holds an unrelated playlist, the method returns
	 * early and does not replace it.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playlist1 = audioService.getPlaylist();
			if (playlist1 != null) {
				Playlist.prepare();
				if (!playlist1.isSameObject(playlist)) {
					if (!playlist1.matches(newPlaylist)) {
						return;
					}
					int i = playlist1.getCurrentIndex();
					// The service's index is trusted only if it still points at the item being
					// played. Otherwise the item is looked up in the new playlist, first by
					// identity and then by uri; -1 means it was not found.
					if (i == -1 || !AudioItem.sameTrack(playlist1.getItem(i), audioService.getCurrentItem())) {
						AudioItem audioitem = audioService.getCurrentItem();
						if (audioitem != null) {
							i = newPlaylist.indexOf(audioitem);
							if (i == -1)
								i = newPlaylist.indexOfUri(audioitem.uri);
						} else {
							i = -1;
						}
					}
					// An index that is not valid, such as -1, leaves the new playlist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(i))
						newPlaylist.setCurrentIndex(i);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			// One Toast is reused, so quick messages replace each other instead of queueing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * i is a colour, or -1 to take the text colour from the toolbar theme. The tint colour starts
	 * as that text colour and is replaced by the theme's tint when a toolbar theme exists.
	 */
	private void applyTheme(int i) {
		if (i == -1) {
			int j = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (j != 0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
		} else {
			textColor = i;
		}
		tintColor = textColor;
		int k = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (k != 0)
			tintColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, k),
					textColor);
		ImageView objimageview;
		objimageview = (ImageView) findViewById(R.id.play);
		if (objimageview != null)
			objimageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		objimageview = (ImageView) findViewById(R.id.pause);
		if (objimageview != null)
			objimageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView objtextview;
		objtextview = (TextView) findViewById(R.id.track_title);
		if (objtextview != null)
			objtextview.setTextColor(textColor);
		objtextview = (TextView) findViewById(R.id.time_current);
		if (objtextview != null)
			objtextview.setTextColor(textColor);
		ImageView objimageview1;
		objimageview1 = (ImageView) findViewById(R.id.stop);
		if (objimageview1 != null)
			objimageview1.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * ringtonetype is 1 for ringtone, 2 for notification and 4 for alarm. The work is done by
	 * SetRingtoneService; this method only checks the preconditions and shows a toast on failure.
	 */
	private void saveAsSound(int i, int ringtonetype) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioitem = null;
				if (playlist.isValidIndex(i))
					audioitem = playlist.getItem(i);
				if (audioitem != null) {
					// Live streams have no finite file to install, so they are refused with a
					// message naming the sound type.
					if (audioitem.kind.isStream()) {
						int string = R.string.unable_to_set_live_stream;
						Toast toast = Toast.makeText(this, getString(
								string,
								new Object[] { soundTypeName(ringtonetype) }),
								1);
						toast.show();
					} else if (hasTelephony()
							|| ringtonetype != 1) {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
								ringtonetype);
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
			int string = R.string.unable_to_set_no_external_storage;
			Toast toast = Toast.makeText(this,
					getString(string,
							new Object[] { soundTypeName(ringtonetype) }),
					1);
			toast.show();
		}
	}

	private void setTimeText(String s) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(s);
	}

	/**
	 * The playlist index is set before the adapter item is read. When the adapter or the service
	 * is missing, only the index changes and nothing is played.
	 */
	private void playTrack(int track_index) {
		if (playlist != null)
			playlist.setCurrentIndex(track_index);
		PlaylistAdapter playlistadapter;
		AudioItem audioitem;
		playlistadapter = (PlaylistAdapter) playlistView.getAdapter();
		
		audioitem = null;
		if (playlistadapter != null) {
			audioitem = playlistadapter.getItem(track_index);
		}

		if (!(audioitem == null || audioService == null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", track_index);
			startService(intent);

			// The cached title view is dropped so the next setTitleText looks it up again.
			trackTitleView = null;
			// If the service is not bound yet, it is bound here, and updateNowPlaying runs from
			// onServiceConnected.
			if (!serviceBound){
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private void setTitleText(String s) {
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	/**
	 * The repeat mode goes to the service, to the playlist and to shared preferences, so it
	 * survives a restart. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
		if (audioService != null)
			audioService.setRepeatMode(repeatmode);
		if (playlist != null)
			playlist.repeatMode = repeatmode;
		SharedPreferences sharedpreferences = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0)
			showToast(s);
	}

	/**
	 * The shuffle mode goes to both the activity's playlist and the service's playlist, which can
	 * be different objects, and is then saved.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shufflemode, String s) {
		if (playlist != null)
			playlist.shuffleMode = shufflemode;
		Playlist playlist1 = null;
		if (audioService != null){
			playlist1 = audioService.getPlaylist();
		}

		if( playlist1 != null) {
			playlist1.shuffleMode = shufflemode;
		}

		SharedPreferences sharedpreferences = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);

		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				String playlistMode = "PLAYLIST_MODE";
				
				editor.putString(playlistMode,
						shufflemode.name());
				editor.commit();
			}
		}

		if (s != null && s.length() > 0)
			showToast(s);
	}

	/**
	 * Only 1, 2 and 4 are valid. Any other value throws IllegalArgumentException.
	 */
	private String soundTypeName(int i) {
		String s;
		if (i == 1)
			s = getString(R.string.ringtone);
		else if (i == 2)
			s = getString(R.string.notification_sound);
		else if (i == 4)
			s = getString(R.string.alarm_sound);
		else
			throw new IllegalArgumentException((new StringBuilder()).append(
					"Invalid type: ").append(i).toString());

		return s;
	}

	private static String analyticsEventName() {
		String s = "Radio".toLowerCase() + "_event";

		return s;
	}

	/**
	 * The template playlist is placed in the manager's static slot before the intent is sent,
	 * because the service reads it from there. The refresh spinner runs until PLAYLIST_EXPANDED or
	 * an expansion error arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.action.EXPAND",
				null,getApplicationContext(),
				Radio192186_PlaylistManager.class);

        Playlist.PlaylistExpander expandarg = new Playlist.PlaylistExpander(this);
        expandarg.path = "Radio192186/radio_playlist_687175_236164_192186";
        expandarg.source = Playlist.PlaylistSource.AUTOMATIC;
        expandarg.shuffleMode = getPlaylistMode();
        expandarg.repeatMode = Playlist.RepeatMode.OFF;
        expandarg.className = getClass().getName();

        Radio192186_PlaylistManager.setPlaylist(expandarg.build());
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
	 * The adapter is created once and afterwards only given the new playlist. The scroll position
	 * saved by savePosition is then restored.
	 */
	private void refreshAdapter() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this,
						this, this,
						playlist,
						com.ralronex.narodnamuzika.R.layout.audio_list_row_radio192186));
			} else {
				PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistView
						.getAdapter();
				if (playlistadapter != null)
					playlistadapter.setPlaylist(playlist);
			}

			SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedpreferences != null) {
				int i = sharedpreferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(i);
			}

			if (needsRefreshOnStart && (playlist != null) && (audioService != null)){
				boolean flag3 = playlist.matches(audioService.getPlaylist());
				// On a fresh start, playback from track 0 begins only if the service is stopped,
				// or is paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !flag3)) {
					playTrack(0);
				}
				needsRefreshOnStart = false;
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shufflemode = null;

		if (shufflemode == null) {
			if (playlist != null)
				shufflemode = playlist.shuffleMode;
			else if (audioService != null)
				shufflemode = audioService.getShuffleMode();
			else
				shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shufflemode;
	}

	/**
	 * Saves the first fully visible row, or 0 if there is none. When a playlist exists, its state
	 * and current index are saved too.
	 */
	private void savePosition() {
		SharedPreferences sharedpreferences;
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1)
				i = 0;
			sharedpreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedpreferences != null) {
				android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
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

	private boolean isPlayingThisPlaylist() {
		boolean flag = false;
		if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()))
			flag = true;
		return flag;
	}

	private boolean canWriteSettings() {
		boolean flag;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			flag = true;
		else
			flag = Settings.System.canWrite(this);
		return flag;
	}

	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With no TelephonyManager the device is treated as having telephony. Otherwise, phone type 0
	 * (PHONE_TYPE_NONE) means there is none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonymanager;
		boolean flag;
		flag = true;
		telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonymanager == null)
			return flag;
		if (telephonymanager.getPhoneType() != 0)
			flag = true;
		else
			flag = false;
		return flag;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered. onCreateOptionsMenu starts
	 * the spinner once the item is there.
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
	 * The title is set only when the title view has not been looked up yet; after that, broadcasts
	 * keep it current. Progress polling starts only while the service is playing.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			int i;
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTitleText(audioService.getNowPlayingText());
				i = audioService.getPosition();
				if (i != -1)
					setTimeText(TimeFormatter.format(i));
				else
					setTimeText("0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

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

	@Override
	public final void onTrackSelected(int i) {
		// A negative index, such as RecyclerView's NO_POSITION, is ignored.
		if (i >= 0) {
			playTrack(i);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioitem = playlist.getItem(i);
			if (audioitem != null) {
				menu.setHeaderTitle(audioitem.title);
				// The context-menu group id stands for the action and the item id is the playlist
				// index. onContextItemSelected reads them back.
				menu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, i, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String s = getString(R.string.Radio192186_activity_title);
		return s;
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
		String as[] = getResources().getStringArray(R.array.activity_000_classes);
		return as;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean flag = helper.isReachable(this, "material");
		return flag;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int i, int j, Intent intent) {
		// 50 is the request code used for the write-settings screen. If the permission is now
		// granted, the pending save moves on to the storage permission step; if not, it is
		// dropped.
		if (i == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingPermissionCode,
							pendingTrackIndex);
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int i = view.getId();
			if (i == R.id.play) {
				Intent intent;
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int k;
					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					if (playlist != null)
						k = playlist.getCurrentIndex();
					else
						k = 0;
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", k);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				if (i == R.id.pause) {
					if (audioService != null) {
						Intent intent1;
						intent1 = new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(intent1);
					}
				} else {
					if (i == R.id.stop) {
						if (audioService != null) {
							Intent intent2;
							intent2 = new Intent(audioService.getStopAction(),
									null, this,
									audioService.getClass());
							startService(intent2);
						}
					} else if (i == R.id.prev) {
						// When the service is not playing this playlist, prev and next only move
						// the playlist's own index and redraw the list.
						if (isPlayingThisPlaylist()) {
							Intent intent3;
							intent3 = new Intent(audioService.getPreviousAction(),
									null, this,
									audioService.getClass());
							startService(intent3);
						} else {
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter recycleradapter = playlistView.getAdapter();
								if (recycleradapter != null)
									recycleradapter.notifyDataSetChanged();
							} else {
								Toast toast = Toast.makeText(
										this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG);
								toast.show();
							}
						}
					} else {
						if (i == R.id.next) {
							if (isPlayingThisPlaylist()) {
								Intent intent5;
								intent5 = new Intent(
										audioService.getNextAction(),
										null,
										this,
										audioService.getClass());
								startService(intent5);
							} else {
								if (playlist != null) {
									playlist.advance(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter recycleradapter2 = playlistView.getAdapter();
									if (recycleradapter2 != null)
										recycleradapter2.notifyDataSetChanged();
								} else {
									Toast toast2 = Toast.makeText(
											this,
											R.string.error_no_playlist,
											Toast.LENGTH_LONG);
									toast2.show();
								}
							}
						} else if (i == R.id.indicator_shuffle) {
							if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
								setPlaylistOrder(
										Playlist.ShuffleMode.SHUFFLE,
										getString(R.string.audio_shuffle_is_on));
							} else {
								setPlaylistOrder(
										Playlist.ShuffleMode.SEQUENTIAL,
										getString(R.string.audio_shuffle_is_off));
							}
						} else if (i == R.id.indicator_repeat) {
							Playlist.RepeatMode objrepeatmode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
							switch (objrepeatmode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		boolean flag1;
		int k1 = menuitem.getItemId();
		// -1 as the item id means no track index. Such items go to the superclass.
		if (k1 != -1) {
			switch (menuitem.getGroupId()) {

			case 1:
				// With write-settings access already granted, the flow goes straight to the
				// storage permission. If not, it first passes through the system settings screen.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, k1);
						break;
					}
					requestSettingsPermission(1, k1);
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, k1);
						break;
					}
					requestSettingsPermission(2, k1);
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, k1);
						break;
					}
					requestSettingsPermission(3, k1);
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent intent;
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(k1);
						if (audioitem != null) {
							String s = buildNowPlayingText(audioitem);
							// An empty share text falls back to the listening_to string filled
							// with the app label.
							String s1 = s.length() == 0
									? getString(R.string.listening_to, StationInfo.getName(this, defaultAccent))
									: s;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", s1);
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

			case 6:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(k1);
					if (audioitem != null) {
						audioitem.kind.isStream();
						pendingTrackItem = audioitem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(k1);
					if (audioitem != null && audioitem.isDownloadable()
							&& !audioitem.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(
									audioitem.uri, false, true);
						} else {
							Intent intent7;
							intent7 = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent7.putExtra(
									"com.ralronex.narodnamuzika.extra.FROM_URI",
									audioitem.uri);
							intent7.putExtra(
									"com.ralronex.narodnamuzika.extra.AUTOPLAY",
									true);
							startService(intent7);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(k1);
					if (audioitem != null && audioitem.isDownloadable()
							&& !audioitem.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(
									audioitem.uri, false, false);
							break;
						}
						Intent intent8 = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent8.putExtra(
								"com.ralronex.narodnamuzika.extra.FROM_URI",
								audioitem.uri);
						intent8.putExtra(
								"com.ralronex.narodnamuzika.extra.AUTOPLAY",
								false);
						startService(intent8);
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioitem = playlist.getItem(k1);
					if (audioitem != null)
						cacheService.cancelDownload(audioitem.uri);
				}
				break;

			case 14:
				playTrack(k1);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(k1);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrent(k1)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent14 = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent14);
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrent(k1)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent13 = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent13);
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean flag;
					// For the current track the player is also released. In every case where a
					// cache service exists, the track's saved progress is reset to 0.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(k1)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(k1), 0);
						}
						flag = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(k1), 0);
						flag = true;
					} else {
						flag = false;
					}
					if (flag) {
						RecyclerView.Adapter recycleradapter = playlistView.getAdapter();
						if (recycleradapter != null)
							recycleradapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(k1);
					if (audioitem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioitem.uri);
							break;
						}
						Intent intent16 = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent16.putExtra(
								"com.ralronex.narodnamuzika.extra.FROM_URI",
								audioitem.uri);
						startService(intent16);
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuitem);
			}
			flag1 = true;
		} else {
			flag1 = super.onContextItemSelected(menuitem);
		}

		return flag1;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Radio192186_activity_title);
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.radio_controls);
			viewstub.setInflatedId(-1);
			if (viewstub.inflate() == null)
				viewstub.setVisibility(View.GONE);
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
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultAccent == -1)
			defaultAccent = StationInfo.getIndex(this);
		boolean flag;
		if (bundle != null) {
			// showingTrackInfo is true when the info dialog was open before the restart. flag also
			// becomes true while a track-info fetch was in progress.
			boolean flag1 = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			flag = pendingTrackItem != null ? true : flag1;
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
			flag = false;
		}
		needsRefreshOnStart = false;
		// The first launch loads the saved playlist file when the playlist can be expanded. It
		// uses a 24-hour maximum age, or 0 when a track-info dialog is being restored.
		if (!Radio192186_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192186_track_types,
					R.array.Radio192186_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !flag ? 86400000L : 0L);
			} else {
				// A playlist that cannot be expanded is built straight from the resource arrays,
				// with no file and no service involved.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio192186/radio_playlist_687175_236164_192186";
				Playlist.PlaylistExpander builder1 = builder.withResources(this, R.array.Radio192186_track_files,
						R.array.Radio192186_track_titles,
						R.array.Radio192186_track_descriptions,
						R.array.Radio192186_track_types);
				builder1.source = Playlist.PlaylistSource.AUTOMATIC;
				builder1.shuffleMode = getPlaylistMode();
				builder1.repeatMode = Playlist.RepeatMode.OFF;
				builder1.className = getClass().getName();
				playlist = builder1.build();
				refreshAdapter();
			}
		} else {
			// On a later launch with no saved state, the expandable flag is worked out again,
			// because the manager has already started.
			if (bundle == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192186_track_types, R.array.Radio192186_track_files);
			if (Radio192186_PlaylistManager.isExpanding(this))
				showRefreshMenu();
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
		setVolumeControlStream(3);
		AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int i) {
		Dialog dialog;
		switch (i) {
		case 2:
			// Dialog 2 shows track info and dialog 3 shows progress while fetching.
			// onPrepareDialog fills in dialog 2 and starts the fetch for dialog 3.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialoginterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3: {
			ProgressDialog progressdialog = new ProgressDialog(this);
			dialog = progressdialog;
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					// Cancelling the progress dialog cancels the fetch task and clears the pending
					// item, so a late result does not open dialog 2.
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
			dialog = super.onCreateDialog(i);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(2);
				if (menuitem != null) {
					menuitem.setShowAsAction(2);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for playlists that can be expanded, and its spinner starts
		// if a refresh was requested earlier.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshMenu();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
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

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean flag;
		switch (menuitem.getItemId()) {
		case R.id.share: {
			String s = "";
			if (audioService != null && audioService.hasTrack()) {
				String s1 = audioService.getNowPlayingText();
				if (s1 != null && s1.length() > 0
						&& !s1.equals(getString(R.string.no_track)))
					s = getString(R.string.listening_to, s1);
				AudioItem audioitem = audioService.getCurrentItem();
				if (audioitem != null && audioitem.showsUri()) {
					if (s.length() > 0)
						s = s + " ";
					s = s + audioitem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				s = buildNowPlayingText(playlist.getCurrentItem());
			}
			String s2 = s.length() == 0
					? getString(R.string.listening_to, StationInfo.getName(this, defaultAccent))
					: s;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", s2);
			startActivity(intent);
			flag = true;
			break;
		}

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			flag = true;
			break;

		case R.id.refresh:
			savePosition();
			refreshPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			flag = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
			flag = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			flag = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				flag = true;
				break;
			}
			flag = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				flag = true;
				break;
			}
			flag = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				flag = true;
				break;
			}
			flag = false;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			flag = true;
			break;

		default:
			flag = false;
			break;
		}
		// Items that return false, such as the shuffle items, are also passed to the superclass.
		return flag || super.onOptionsItemSelected(menuitem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog1) {
		super.onPrepareDialog(i, dialog1);
		if (i == 2) {
			// Each section (artist, album, year, shoutcast, description) is shown with its heading
			// and divider only when its text is non-empty; otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textview1 = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textview1 != null) {
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0)
						textview1.setText(trackInfoTitle);
					else
						textview1.setText(getString(R.string.track_has_no_title));
				}
				View view1 =trackInfoView.findViewById(R.id.artist_heading);
				View view2 = trackInfoView.findViewById(R.id.artist_line);
				TextView textview2 = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (view1 != null)
						view1.setVisibility(android.view.View.VISIBLE);
					if (view2 != null)
						view2.setVisibility(android.view.View.VISIBLE);
					if (textview2 != null) {
						textview2.setText(trackInfoArtist);
						textview2.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (view1 != null)
						view1.setVisibility(android.view.View.GONE);
					if (view2 != null)
						view2.setVisibility(android.view.View.GONE);
					if (textview2 != null)
						textview2.setVisibility(android.view.View.GONE);
				}
				view1 = trackInfoView
						.findViewById(R.id.album_heading);
				view2 = trackInfoView
						.findViewById(R.id.album_line);
				textview1 = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (view1 != null)
						view1.setVisibility(android.view.View.VISIBLE);
					if (view2 != null)
						view2.setVisibility(android.view.View.VISIBLE);
					if (textview1 != null) {
						textview1.setText(trackInfoAlbum);
						textview1.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (view1 != null)
						view1.setVisibility(android.view.View.GONE);
					if (view2 != null)
						view2.setVisibility(android.view.View.GONE);
					if (textview1 != null)
						textview1.setVisibility(android.view.View.GONE);
				}
				view1 = trackInfoView.findViewById(R.id.year_heading);
				view2 =trackInfoView.findViewById(R.id.year_line);
				textview1 = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (view1 != null)
						view1.setVisibility(android.view.View.VISIBLE);
					if (view2 != null)
						view2.setVisibility(android.view.View.VISIBLE);
					if (textview1 != null) {
						textview1.setText(trackInfoYear);
						textview1.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (view1 != null)
						view1.setVisibility(android.view.View.GONE);
					if (view2 != null)
						view2.setVisibility(android.view.View.GONE);
					if (textview1 != null)
						textview1.setVisibility(android.view.View.GONE);
				}
				view1 = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				view2 = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textview1 = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (view1 != null)
						view1.setVisibility(android.view.View.VISIBLE);
					if (view2 != null)
						view2.setVisibility(android.view.View.VISIBLE);
					if (textview1 != null) {
						textview1.setText(trackInfoShoutcast);
						textview1.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (view1 != null)
						view1.setVisibility(android.view.View.GONE);
					if (view2 != null)
						view2.setVisibility(android.view.View.GONE);
					if (textview1 != null)
						textview1.setVisibility(android.view.View.GONE);
				}
				view1 = trackInfoView
						.findViewById(R.id.description_heading);
				view2 = trackInfoView.findViewById(R.id.description_line);
				textview1 = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription
								.length() > 0) {
					if (view1 != null)
						view1.setVisibility(android.view.View.VISIBLE);
					if (view2 != null)
						view2.setVisibility(android.view.View.VISIBLE);
					if (textview1 != null) {
						textview1.setText(trackInfoDescription);
						textview1.setVisibility(android.view.View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so that it runs after layout; otherwise the
							// restored trackInfoScrollY would be clamped to an unmeasured view.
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
					if (view1 != null)
						view1.setVisibility(android.view.View.GONE);
					if (view2 != null)
						view2.setVisibility(android.view.View.GONE);
					if (textview1 != null)
						textview1.setVisibility(android.view.View.GONE);
				}
			}
		} else if (i == 3) {
			final AudioItem savedAudioItem = pendingTrackItem;
			if (savedAudioItem != null) {
				// A live stream whose uri equals lastBadHtml is not fetched again and gets an
				// empty result. Other streams are queried with StreamInfoTask.
				if (savedAudioItem.kind.isStream()) {
					if (isNewHtml(savedAudioItem.uri)) {
						pendingTrackItem = savedAudioItem;
						StreamInfoTask streaminfotask = new StreamInfoTask(
								new StreamInfoTask.ResultListener() {
									@Override
									public final void onResult(
											TrackResult trackresult) {
										showTrackInfo(savedAudioItem,
												trackresult);
									}

									@Override
									public final void onError(String html, int code) {
										// Codes -3 and -1 keep the page in lastBadHtml.
										switch (code) {
										case -3:
										case -1:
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
						trackInfoTask = streaminfotask;
						streaminfotask
								.execute((new String[] { savedAudioItem.uri }));
					} else {
						showTrackInfo(savedAudioItem,
								TrackResult.empty());
					}
				} else {
					pendingTrackItem = savedAudioItem;
					TrackInfoListener trackresultreceiver = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							trackInfoTitle = savedAudioItem.title;
							// With no info, artist, album and year are set to empty strings so an
							// earlier track's values are not shown.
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
					// Asset items are read from the playlist folder inside the APK assets.
					// Example: folder "a" and uri "b.mp3" give "a/b.mp3". An empty folder gives
					// just the uri.
					if (savedAudioItem.isLocalAsset()) {
						AssetInfoTask assetinfotask = new AssetInfoTask(
								trackresultreceiver);
						trackInfoTask = assetinfotask;
						try {
							String s2 = savedAudioItem.uri;
							String s1 = (playlist != null ? playlist.folder : null);
							String s = s1 != null && !"".equals(s1) ? s1 + "/" + s2 : s2;
							assetinfotask.execute(new AssetFileDescriptor[]{getAssets().openFd(s)});
						} catch(IOException ioexception) {
							ioexception.printStackTrace();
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
						RemoteInfoTask remoteinfotask = new RemoteInfoTask(
								trackresultreceiver);
						trackInfoTask = remoteinfotask;
						remoteinfotask.execute((new String[] { savedAudioItem.uri }));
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

	@Override
	public void onRequestPermissionsResult(int i, String as[], int ai[]) {
		switch (i) {
		case 1:
			// A result array that is empty, which happens when the request was interrupted, counts
			// as denied. 0 is PERMISSION_GRANTED.
			if (ai.length > 0 && ai[0] == 0){
				saveAsSound(pendingTrackIndex, 1);
			}
			break;

		case 2:
			if (ai.length > 0 && ai[0] == 0){
				saveAsSound(pendingTrackIndex, 2);
			}
			break;

		case 3:
			if (ai.length > 0 && ai[0] == 0){
				saveAsSound(pendingTrackIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(i, as, ai);
			break;
		}
		// The pending request is cleared whatever the outcome.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio192186_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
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

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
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

	@Override
	protected void onStart() {
		IntentFilter intentfilter1;
		IntentFilter intentfilter2;
		IntentFilter intentfilter3;
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		Intent intent;
		ServiceConnection serviceconnection;
		// serviceStarted prevents a second bind while one is already in progress. onStop resets
		// both flags.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			serviceconnection = audioConnection;
			bindService(intent, serviceconnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if it is null, and onStop unregisters it and sets it to
		// null, so registration is never doubled.
		if (audioReceiver == null) {
			intentfilter3 = new IntentFilter(
					"com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentfilter3
					.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter3
					.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentfilter3
					.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentfilter3
					.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentfilter3.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, intentfilter3);
		}
		if (ringtoneReceiver == null) {
			intentfilter2 = new IntentFilter(
					"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentfilter2
					.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentfilter2);
		}
		if (playlistReceiver == null) {
			intentfilter1 = new IntentFilter("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter1.addAction("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter1.addAction("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter1.addAction("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter1.addAction("com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentfilter1);
		}
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist that has not been saved yet is saved before the activity stops.
		if( playlistExpandable ){
			if( !Radio192186_PlaylistManager.isSaving(this) ){
				savePlaylist();		
			}
		}
		// The cache sync task is cancelled in onStop. Its loop checks isCancelled() on every item,
		// so it stops early.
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
		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int i, int j) {
		// -1 means the toolbar swatch has no colour, and then the controls keep their background.
		if (i != -1) {
			toolbarColor = i;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null)
				linearlayout.setBackgroundColor(toolbarColor);
		}
		applyTheme(j);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
