/*
 * Shows a fixed radio playlist in a RecyclerView and drives a bound AudioService by starting it
 * with action intents, then mirrors its broadcasts into the play/pause buttons, the track title,
 * the time text and a blinking paused indicator. The playlist is either built at once from
 * resource arrays or obtained from Radio192118_PlaylistManager, which loads, expands and saves it
 * and reports back through broadcasts. Whichever Playlist object is current is handed to the
 * service, so both sides often share one instance. onStart binds the service and registers three
 * receivers, and onStop undoes each of these, so the two must stay paired. Track context menus
 * offer track info, share, cache actions, and ringtone, notification or alarm sounds gated by
 * write-settings and storage permissions, while shuffle and repeat choices are kept in shared
 * preferences.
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

public class Radio192118 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable queries it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Filled in by playerConnection when the bind completes and cleared in onDestroy. Binding is
	 * asynchronous, so nearly every control path checks it for null and does nothing, or only
	 * changes the local selection, while it is missing.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection when that connection completes. While it is null, the download and
	 * delete menu actions fall back to starting AudioCacheService with an intent instead of
	 * calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Volatile because the stream-info error callback writes it and posts its UI work to the
	 * handler. hasChangedHtml compares candidate strings against it, and it survives recreation
	 * under the key "LastBad7Html".
	 */
	private volatile String lastBadHtml;
	/**
	 * onStart only calls bindService when both serviceBound and serviceBinding are false, which
	 * stops a second bind while the first is still pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean serviceBinding = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
	 */
	private boolean configurationRetained;
	/**
	 * The activity's working playlist. It can be replaced by the service's own matching instance
	 * when the service connects, or by the manager's loaded or expanded playlist in
	 * PlaylistManagerReceiver, so code must not hold an older reference to it.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource arrays describe tracks that need expanding through the playlist
	 * manager. It decides whether onCreate asks the manager to load, whether onRestart reloads,
	 * and whether onStop saves the playlist file.
	 */
	private boolean playlistExpandable;
	// When set, the first track is played once the player service is available.
	private boolean refreshOnResume;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
	 * action is removed; the refresh animation methods tolerate null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh that started before the options menu existed, so onCreateOptionsMenu can
	 * expand the progress view once the item is available. Saved in instance state so the pending
	 * animation survives rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Controls whether the options menu keeps the refresh item; set for expandable playlists and
	 * restored from instance state.
	 */
	private boolean needRefreshAction;

	// Resource id of the station name used when sharing.
	int stationNameId = -1;
	// Pending permission request code
	private int pendingPermissionRequest = -1;
	// Track index of what to set the ringtone to if requested
	private int pendingTrackIndex = -1;
	// Player type
	private PlayerMode playerSourceType = PlayerMode.STREAM;
	// Toast
	private Toast toast = null;

	private int toolbarColor;
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Gate both the context-menu entries and their handlers. Nothing in this class reassigns them,
	 * so the ringtone, notification and alarm entries are never added, while share is.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * A non-null receiver means it is registered. onStart creates and registers each one only when
	 * it is null, and onStop unregisters and nulls it, so registrations never double up across
	 * start/stop cycles.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and cleared in onStop so a background pass cannot redraw the list of a stopped
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;

	private CacheListener cacheIndex;
	/**
	 * Created on the thread that constructs the activity, its looper's thread, so runnables posted
	 * from background callbacks run there and can touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Broadcasts are applied only while the service's playlist matches this activity's playlist;
	 * anything the service sends while playing another playlist is ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				    int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				    // valueOf needs the extra to be an exact PlaybackState name; a missing or
				    // unknown name throws.
				    AudioService.PlaybackState state1 = AudioService.PlaybackState.valueOf(stateString);
				    switch (state1) {
				        // Before playback starts, the title is taken from the service, the pause
				        // button is shown, and the seek bar and time text are reset to zero.
				        case Preparing:
			                if (audioService != null) {
			            		setTrackTitle(audioService.getNowPlayingText());
			                }
				    		updatePlayPauseButtons(true);
				    		stopBlinking();
		                    if (seekBar != null) {
		                		seekBar.setProgress(0);
		                    }
				    		setTimeText("0:00");
				            break;
				        // Stopping blanks the title, except when it already shows the no_track
				        // string, so that message stays visible.
				        case Stopped:
				    		resetSeekBar();
				    		updatePlayPauseButtons(false);
				    		stopBlinking();
				    		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				    		    setTrackTitle("");
				    		}
				            break;
				        // updatePlaybackUi restarts the once-a-second progressUpdater chain that
				        // drives the time text while playing.
				        case Playing:
				            updatePlaybackUi();
				            updatePlayPauseButtons(true);
				            stopBlinking();
				            break;
				        // A paused track keeps its time text, which blinks so the user can tell
				        // playback is held.
				        case Paused:
				    		updatePlayPauseButtons(false);
				    		startBlinking();
				            break;
				        default:
				            break;
				    }

					// So the adapter redraws the highlighted item.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty title becomes the no_track string. While the service is stopped, a
					// real title is blanked unless no_track is showing; for example, stopped with
					// "Song A" displayed, "Song B" arriving gives "", but with no_track displayed
					// it gives "Song B".
					String newTitle = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if (newTitle == null || newTitle.length() == 0) {
						newTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						    newTitle = "";
						}
					}
					setTrackTitle(newTitle);
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// An error with no message leaves the current title unchanged.
					String statusMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (statusMessage != null) {
						setTrackTitle(statusMessage);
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
	 * Background pass over the playlist that reconciles cache records with the files on disk and
	 * with the player's live state, returning whether any record changed so onPostExecute redraws
	 * the list. It reads the activity's fields through mActivity, which must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio192118 mActivity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean doRefresh = false;
			// Without both a playlist and a bound cache service nothing is checked and false is
			// returned.
			if (mActivity.playlist != null && mActivity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (mActivity.audioService != null) {
					// When the service is playing another playlist, currentItem is
					// AudioItem.empty(), so isSameAs compares each track with the empty item
					// instead of a real one.
					boolean inThisPlaylist = mActivity.playlist.matches(mActivity.audioService.getPlaylist());
			    	AudioItem currentItem = (inThisPlaylist ? mActivity.audioService.getCurrentItem() : AudioItem.empty());
					int size = mActivity.playlist.size();
					int i;
		    		for (i = 0; i < size && !isCancelled(); i++) {
		    		    AudioItem item = mActivity.playlist.getItem(i);
		    		    if (item != null) {
			    			String uri = item.uri;
			    			boolean isCurrentTrack = item.isSameAs(currentItem);
			    			if (mActivity.audioCacheService.hasItem(uri)) {
			    				CacheItem itemCache = mActivity.audioCacheService.getItem(uri);
			    				// A record marked downloaded is reset when caching is off or its
			    				// file is missing; with cacheEnabled false, for example, every
			    				// downloaded record is cleared.
			    				if (itemCache.downloaded && !(cacheEnabled && mActivity.hasCachedFile(uri))) {
		    						mActivity.audioCacheService.setDownloaded(uri, false);
		    						doRefresh = true;
			    				}
		    					CacheItem.CacheState itemState = itemCache.state;
			    				// Queued tracks are downloaded only when auto download is on and
			    				// the item is downloadable and not a stream. The arguments match
			    				// the download-without-playing menu action.
			    				if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
			    					if (item.isDownloadable() && !item.kind.isStream()) {
			    						mActivity.audioCacheService.requestDownload(item.uri, false, false);
			    					}
				    			} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
		    						// A PLAYING or STREAMING mark left on a track that is not the
		    						// service's current one is reset to STOPPED.
		    						if (!inThisPlaylist || !isCurrentTrack) {
		    							mActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
		    							doRefresh = true;
		    						}
		    					}
			    			}
							// The current track's record is set from the live service state:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// service leaves the record as it is.
							if (inThisPlaylist && isCurrentTrack) {
								if (mActivity.audioService.isPlaying()) {
                                    if (mActivity.audioService.isStreaming()) {
                                    	mActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    	doRefresh = true;
                                    } else {
                                    	mActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    	doRefresh = true;
                                    }
								} else if (mActivity.audioService.isPaused()) {
                                    mActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    doRefresh = true;
                                }
							}
		    		    }
		    		}
				} else {
					// Without the player service only the downloaded flag is reconciled; playback
					// marks are left untouched.
					int size = mActivity.playlist.size();
					int i;
					for (i = 0; i < size && !isCancelled(); i++) {
					    AudioItem item = mActivity.playlist.getItem(i);
					    if (item != null) {
		    			    String uri = item.uri;
						    if (mActivity.audioCacheService.hasItem(uri)
						    		&& mActivity.audioCacheService.getItem(uri).downloaded
						    		&& !(cacheEnabled && mActivity.hasCachedFile(uri))) {
								mActivity.audioCacheService.setDownloaded(uri, false);
								doRefresh = true;
							}
						}
					}
				}
			}
			return new Boolean(doRefresh);
		}

		@Override
		protected void onPostExecute(Boolean doRefresh) {
		    // A cancelled pass, which onStop causes, or a missing list skips the redraw.
		    if (!isCancelled() && doRefresh && mActivity.recyclerView != null) {
    			RecyclerView.Adapter adapter = mActivity.recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
		    }
		}

		@Override
		protected void onCancelled() {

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

	/**
	 * LOADED and EXPANDED both install Radio192118_PlaylistManager.getCurrentPlaylist() as this
	 * activity's playlist, reapply the modes and pass it to the service. LOADED also saves it and
	 * refreshes the playback UI, EXPANDED ends the refresh animation, and NOT_LOADED starts an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds one matching the current playlist, in which case the service
				// is pointed at the new object below.
				boolean playingOldPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
					    playingOldPlaylist = true;
					} else {
						playingOldPlaylist = audioService.getPlaylist().matches(playlist);
					}
				}

				// Repeat is reset to OFF on every load, while shuffle comes from preferences
				// through getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio192118_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// savePlaylistFile also makes this object the manager's current playlist
					// before asking it to save.
					savePlaylistFile();

					if (playingOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

				    // If the user hasn't used the controls yet, make sure they can tell a track is loaded.
			    	if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
			    		startBlinking();
			    	}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist(); // Start expanding if playlist could not be loaded
			} else if ("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingOldPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
					    playingOldPlaylist = true;
					} else {
						playingOldPlaylist = audioService.getPlaylist().matches(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio192118_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (playingOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING ends the refresh animation; valueOf throws if the status
				// extra is not an exact PlaylistStatus name.
				String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	// Hands the new playlist to the player service, keeping the service's current selection and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			// When the service has no playlist yet, the new one is handed over without any index
			// or state carried across.
			if (oldPlaylist != null) {
				Playlist.prepare();

				// Callers assign the field before calling, so this asks whether the service holds
				// a different object. If it does and that object does not match the new playlist,
				// the method returns and the service keeps its own playlist.
				if (!oldPlaylist.isSameObject(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}

					// The old index is kept when it still points at the service's current item.
					// Otherwise the item is searched for in the new playlist, first as an item and
					// then by URI; for example, an old index of 4 while the service plays a
					// different item makes the search decide the position, and -1 means not found.
					int position = oldPlaylist.getCurrentIndex();
					if (position == -1 ||
							!AudioItem.sameTrack(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							// Look the current item up in the new playlist, first by item, then by URI.
							position = newPlaylist.indexOf(oldItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// If we found an old selection, make the new playlist select the same item
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}

				// Carry over the service's playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Every path that reaches here leaves the service holding exactly this playlist
			// object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The runnable flips the time text between visible and invisible on each BlinkTimer tick.
	 * Since blinkVisible starts false, the first tick hides the text, and stopBlinking forces it
	 * visible again.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Found only by resetSeekBar and nulled in onStop. While it is null, position updates reach
     * the time text alone.
     */
    private SeekBar seekBar;

    /**
     * The track-info fields below feed dialog 2 and are written to and read from instance state,
     * so an open dialog shows the same content after recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. A non-null value marks a fetch in progress; it is
     * saved as "GettingTrackInfo" and makes onCreate treat the restart as interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Looked up lazily. playTrack and onStop null it, and updatePlaybackUi rewrites the title from
     * the service only while it is null, so nulling it forces a title refresh.
     */
    private TextView trackTitleView;

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved as
	 * "StatusText" and compared with the no_track string to keep that message visible while
	 * stopped.
	 */
	private String statusText;

	/**
	 * Each button starts the service with the action string the service itself reports; nothing
	 * happens while the service is unbound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service first and asks for its
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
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
				// When the service is on this playlist it moves to the previous or next track;
				// otherwise only the list selection changes and no playback starts.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Select prev item if paused or stopped.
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
					// Select the next item if paused or stopped.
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
				// The current mode is read from preferences first, so the toggle follows the last
				// saved choice.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
				// mode as OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry carries its action as the group id and the track position as the item id, and
	 * onContextItemSelected reads both back: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4
	 * share. The ringtone entry also needs telephony.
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
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track position, so -1 goes straight to super. Groups 11 to 19 cover
	 * playback and cache actions on the same position.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean success = true;
    	int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.kind.isStream();
						pendingTrackItem = audioItem;
			    		// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
			    		// pendingTrackItem.
			    		showDialog(3);
					}
				}
				break;
			case 1: // ringtone
				if (canSetRingtone) {
				    // Sound entries first need the write-settings permission. With it, the flow
				    // moves to the storage permission in requestSaveTrack; without it, the user is
				    // sent to the system screen and the request resumes in onActivityResult.
				    if (canWriteSettings()) {
				    	requestSaveTrack(1, position);
				    } else {
				    	requestWriteSettingsPermission(1, position);
				    }
				}
				break;
			case 2: // notification sound
				if (canSetNotification) {
				    if (canWriteSettings()) {
				    	requestSaveTrack(2, position);
				    } else {
				    	requestWriteSettingsPermission(2, position);
				    }
				}
				break;
			case 3: // alarm sound
				if (canSetAlarm) {
				    if (canWriteSettings()) {
				        requestSaveTrack(3, position);
				    } else {
				    	requestWriteSettingsPermission(3, position);
				    }
				}
				break;
			case 4: // share
				if (canShare) {
					Intent sendIntent = null;
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem item2 = playlist.getItem(position);
						if (item2 == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							// When the description is empty, the share text falls back to the
							// station name resolved from stationNameId.
							String text = describeTrack(item2);
							if (text.length() == 0) {
								String stationName = StationInfo.getName(this, stationNameId);
								text = getString(R.string.listening_to, stationName);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			case 11: // download and play
				if (playlist == null) {
					// NOP
				} else {
					AudioItem item3 = playlist.getItem(position);
					// With the cache service bound the download is requested directly; otherwise
					// an intent with the same URI and autoplay flag starts AudioCacheService.
					if (item3 != null && item3.isDownloadable() && !item3.kind.isStream()) { // Can't download streamed items
						if (audioCacheService != null) {
							audioCacheService.requestDownload(item3.uri, false, true);
						} else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item3.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12: // download without playing
				if (playlist == null) {
					// NOP
				} else {
					AudioItem item3 = playlist.getItem(position);
					if (item3 != null && item3.isDownloadable() && !item3.kind.isStream()) { // Can't download streamed items
						if (audioCacheService != null) {
							audioCacheService.requestDownload(item3.uri, false, false);
						} else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item3.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item4 = playlist.getItem(position);
					if (item4 != null) {
						audioCacheService.cancelDownload(item4.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				if (audioService != null) {
					if (playlist != null) {
					    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					    // Pause, stop and reset act on the service only when the position is the
					    // current track of the playlist the service is playing; autoplay is
					    // switched off first.
					    boolean isCurrentTrack = (isCurrentPlaylist && playlist.isCurrent(position));
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;

			case 17: // stop
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isCurrentTrack = (isCurrentPlaylist && playlist.isCurrent(position));
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;

			case 18: // reset saved position
				if (audioService != null) {
					if (playlist != null) {
					    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					    boolean isCurrentTrack = (isCurrentPlaylist && playlist.isCurrent(position));
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
						}
						// The saved progress for the track's URI is zeroed even when it is not the
						// current track, and the list is redrawn if either change may have
						// happened.
						if (audioCacheService != null) {
						    audioCacheService.setProgress(playlist.getUri(position), 0);
						}

						if (isCurrentTrack || audioCacheService != null) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			case 19: // delete cached file
				if (playlist == null) {
					// NOP
				} else {
					AudioItem item5 = playlist.getItem(position);
					if (item5 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item5.uri);
						} else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item5.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				success = super.onContextItemSelected(item);
				break;
			}
		} else {
			success = super.onContextItemSelected(item);
		}
		return success;
	}

	/**
	 * Inflates the controls into their ViewStub, wires the buttons, sets up the list and restores
	 * saved state, then picks the playlist source: the manager's saved file, an inline build from
	 * resources, or an expansion already running.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192118_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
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
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
	    }

		// The layout must contain the recycler; later code uses recyclerView without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // The station index is resolved once per instance and is later used for the share fallback
        // text.
        if (stationNameId == -1) {
        	stationNameId = StationInfo.getIndex(this);
        }

		boolean oldRunning = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pending item means a fetch was interrupted, which sets oldRunning and
			// changes the load age below.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				oldRunning = true;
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
		refreshOnResume = false;

		// When the manager is not expanding, an expandable playlist is loaded through the manager,
		// and any other playlist is built inline right away.
		if (!Radio192118_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192118_track_types, R.array.Radio192118_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start passes DateUtils.DAY_IN_MILLIS as the maximum age; a restart with
				// the info dialog open or a fetch pending passes 0.
				long loadMaxAge = !(showingTrackInfo || oldRunning) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylistIfStale(loadMaxAge);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays, with
				// shuffle from preferences and repeat OFF, and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio192118/radio_playlist_687175_236164_192118";
				Playlist.PlaylistExpander inlineExpander = playlistExpander.withResources(this,
						R.array.Radio192118_track_files, R.array.Radio192118_track_titles,
				    	R.array.Radio192118_track_descriptions, R.array.Radio192118_track_types);
				inlineExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				inlineExpander.shuffleMode = getPlaylistMode();
				inlineExpander.repeatMode = Playlist.RepeatMode.OFF;
				inlineExpander.className = getClass().getName();
				playlist = inlineExpander.build();

				refreshPlaylistView();
			}
		} else {
			// An expansion is already running, so the playlist arrives later through
			// PlaylistManagerReceiver; only a first creation recomputes whether the refresh action
			// is needed.
			if (savedInstanceState == null) { // Never expanded?
			    playlistExpandable = Playlist.isExpandable(this, R.array.Radio192118_track_types, R.array.Radio192118_track_files);
			    needRefreshAction = playlistExpandable;
			}
    		if (Radio192118_PlaylistManager.isLoadingOrExpanding(this)) {
    			startRefreshAnimation();
				// Playlist will be refreshed by the Broadcast Receiver when the refresh is done
    		}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read once from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

    	// -1 selects the theme's default color
    	applyToolbarTheme(-1);
    }

    /**
     * True for a non-null string that differs from lastBadHtml, which the stream-info error path
     * sets to the failure cause. For example, with lastBadHtml null any non-null URI gives true,
     * and a null argument always gives false.
     */
    private boolean hasChangedHtml(String htmlCode) {
    	return htmlCode != null && !htmlCode.equals(lastBadHtml);
    }

    /**
     * True only with the cache service bound, a non-empty URI and an existing file at the
     * service's path for it. CacheSyncTask calls this from its background thread, so it touches
     * the disk there.
     */
    private boolean hasCachedFile(String uri) {
    	return audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Managed dialogs: 2 is the track-info view, built once and filled in onPrepareDialog, and 3
     * is the indeterminate progress dialog shown while info loads. Both ways of closing dialog 2
     * clear showingTrackInfo.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Track info dialog
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
		    	.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                		showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                		showingTrackInfo = false;
                    }
                })
                .create();
			break;

		// Progress dialog
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog(3) builds a fresh one; nothing happens if no task is running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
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

	/**
	 * Runs every time a dialog is shown, so dialog 2 is refilled from the current fields and
	 * dialog 3 starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Track info dialog
		case 2:
			// Artist, album, year, shoutcast and description each show their heading, divider line
			// and text only when the text is non-empty; otherwise all three are set to GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTV = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTV != null) {
					// An empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTV.setText(trackInfoTitle);
					} else {
						titleTV.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHdrView = trackInfoView.findViewById(R.id.artist_heading);
				View artistViewLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHdrView != null) {
						artistHdrView.setVisibility(View.VISIBLE);
					}
					if (artistViewLine != null) {
						artistViewLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHdrView != null) {
						artistHdrView.setVisibility(View.GONE);
					}
					if (artistViewLine != null) {
						artistViewLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHdrView = trackInfoView.findViewById(R.id.album_heading);
				View albumViewLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHdrView != null) {
						albumHdrView.setVisibility(View.VISIBLE);
					}
					if (albumViewLine != null) {
						albumViewLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHdrView != null) {
						albumHdrView.setVisibility(View.GONE);
					}
					if (albumViewLine != null) {
						albumViewLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHdrView = trackInfoView.findViewById(R.id.year_heading);
				View yearViewLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHdrView != null) {
						yearHdrView.setVisibility(View.VISIBLE);
					}
					if (yearViewLine != null) {
						yearViewLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHdrView != null) {
						yearHdrView.setVisibility(View.GONE);
					}
					if (yearViewLine != null) {
						yearViewLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHdrView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHdrView != null) {
						shoutcastHdrView.setVisibility(View.VISIBLE);
					}
					if (shoutcastViewLine != null) {
						shoutcastViewLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHdrView != null) {
						shoutcastHdrView.setVisibility(View.GONE);
					}
					if (shoutcastViewLine != null) {
						shoutcastViewLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHdrView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionViewLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHdrView != null) {
						descriptionHdrView.setVisibility(View.VISIBLE);
					}
					if (descriptionViewLine != null) {
						descriptionViewLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog has laid out, restoring
						// the offset saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHdrView != null) {
						descriptionHdrView.setVisibility(View.GONE);
					}
					if (descriptionViewLine != null) {
						descriptionViewLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Progress dialog
		case 3:
			// Without a pending item there is nothing to fetch, so removal is posted to run after
			// this preparation returns.
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
	        			@Override
	        			public void run() {
	        				removeDialog(3);
	        			}
	        		});
				}
			} else {
				// Stream results go through showTrackInfo. Every error posts both the dialog
				// removal and the toast to the handler.
				StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
	    		    @Override
	    		    public void onResult(TrackResult trackInfo) {
	    		    	showTrackInfo(item, trackInfo);
	    		    }

	    		    @Override
	    		    public void onError(String cause, int errorCode) {
	    		    	// Only error codes -3 and -1 keep the cause text. Every failure closes dialog 3
	    		    	// and is reported in a long toast.
	    		    	if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NO_STATUS) {
	    		    		lastBadHtml = cause;
	    		    	}
	    		    	if (handler != null) {
	    		    		handler.post(new Runnable() {
	    		    			@Override
	    		    			public void run() {
	    		    				removeDialog(3);
	    		    				Toast.makeText(Radio192118.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    		    			}
	    		    		});
	    		    	}
	    		    }
				};
				// Asset and remote results fill artist, album and year from TrackInfo, or empty
				// strings if it is null, clear the shoutcast section and switch from dialog 3 to
				// dialog 2.
				TrackInfoListener infoListener = new TrackInfoListener() {
	    		    @Override
	    		    public void onTrackInfo(TrackInfo trackInfo) {
	    		    	trackInfoTask = null;
	    		    	pendingTrackItem = null;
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
				// Streams use StreamInfoTask unless hasChangedHtml returns false, in which case
				// the dialog shows an empty result at once. Local assets use AssetInfoTask on an
				// opened file descriptor, and anything else uses RemoteInfoTask on the URI.
				if (item.kind.isStream()) {
					if (hasChangedHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask alternateTrackInfoTask = new StreamInfoTask(listener);
						trackInfoTask = alternateTrackInfoTask;
						alternateTrackInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
	    		} else {
	    			pendingTrackItem = item;
	    			if (item.isLocalAsset()) {
						AssetInfoTask alternateTrackInfoTask = new AssetInfoTask(infoListener);
						trackInfoTask = alternateTrackInfoTask;
				    	try {
					   		String path = item.uri;
				    		String basePath = playlist != null ? playlist.folder : null;
				    		String filePath;
		                    // The asset path is joined to the playlist folder: folder "music" with
		                    // URI "a.mp3" opens "music/a.mp3", while a null or empty folder opens
		                    // the URI as is.
		                    if (basePath != null && !"".equals(basePath)) {
		                    	filePath = basePath + "/" + path;
		                    } else {
		                    	filePath = path;
		                    }
						    AssetFileDescriptor fd = getAssets().openFd(filePath);
				    		alternateTrackInfoTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

	    	        		if (handler != null) {
	    	    				handler.post(new Runnable() {
	    	    					@Override
	    	    					public void run() {
	    	    						removeDialog(3);
	    	    						Toast.makeText(Radio192118.this, "Could not open file " + item.uri, Toast.LENGTH_SHORT).show();
	    	    					}
	    	    				});
	    	    			}
						}
	    			} else {
				    	RemoteInfoTask alternateTrackInfoTask = new RemoteInfoTask(infoListener);
				    	trackInfoTask = alternateTrackInfoTask;
				    	alternateTrackInfoTask.execute(new String[]{item.uri});
	    			}
	    		}
			}

			break;

		}
	}

	/**
	 * Clears the fetch state immediately, then does all dialog and field work in a handler post,
	 * so it can be called from a background callback.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackResult trackInfo) {

		trackInfoTask = null;
		pendingTrackItem = null;

 		if (handler != null) {
			handler.post(new Runnable() {
	    		@Override
	    		public void run() {
	    			removeDialog(3);

	    			// The result is compared by reference with TrackResult.empty(); that instance,
	    			// or null, leaves only the item title and an empty shoutcast section.
	    			if (trackInfo != null && trackInfo != TrackResult.empty()) {
	    				String lineSeparator = System.getProperty("line.separator");
	    				// A song title is added after a blank line: item "Radio X" with song "Y"
	    				// gives "Radio X", two line separators, then "Y".
	    				if (trackInfo.getSongTitle().length() > 0) {
					    	trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
					    } else {
					    	trackInfoTitle = audioItem.title;
					    }
	    				// A non-zero status reads as online, followed by current and unique
	    				// listeners, peak, maximum and bitrate, each on its own line.
	    				trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
	    						+ lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
	    						+ lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
	    						+ lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
	    			} else {
	    				trackInfoTitle = audioItem.title;
	    				trackInfoShoutcast = "";
	    			}
	    			trackInfoArtist = "";
	    			trackInfoAlbum = "";
	    			trackInfoYear = "";
	    			trackInfoDescription = audioItem.description;
	    			trackInfoScrollY = 0;
	    			showingTrackInfo = true;

					showDialog(2);

	    			hasChangedHtml(audioItem.uri);
	    		}
	    	});
		}
	}

	/**
	 * Writes the mode to this playlist, to the service's playlist, which may be the same object,
	 * and to the "PLAYLIST_MODE" preference that getPlaylistMode reads first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String successMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		// commit writes synchronously, so the choice is stored before any later read.
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// The menu passes null, so mode changes from the options menu show no toast.
		if (successMessage != null && successMessage.length() > 0) {
		    showToast(successMessage);
		}
	}

	/**
	 * Applies the mode to the service through setRepeatMode and to this playlist, and stores it
	 * under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
	    		editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
		    showToast(successMessage);
		}
	}

	/**
	 * The share item is always shown as an action with its icon. The refresh item is kept only
	 * when needRefreshAction is set, and a refresh started before the menu existed starts its
	 * animation here.
	 */
	@Override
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share, stop and refresh are handled here; the repeat items count as handled only when a
	 * playlist exists, and unhandled items go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId()) {

		case R.id.share:
	    	// If playing, send name and current track (if any).
			// If stopped, send the selected track.
			String text = "";
			// While the service holds a track, share text uses its now-playing title, unless it is
			// empty or no_track, and appends the URI when the item allows it. Otherwise the
			// selected list item is described, and the station name is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			    text = describeTrack(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				String stationName = StationInfo.getName(this, stationNameId);
				text = getString(R.string.listening_to, stationName);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			success = true;
			break;

		case R.id.stop:
		    if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			success = true;
			break;

		// The scroll position is saved before expanding, so refreshPlaylistView can scroll back to
		// the same row once the new list arrives.
		case R.id.refresh:
			savePlaybackPosition();
			refreshPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			success = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;

		// Only a toast is shown.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
			break;

		default:
			success = false;
			break;
		}
		return (success ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * Marks that the instance is going through a configuration change until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves the list scroll position and the playlist state on every pause.
     */
    @Override
    protected void onPause() {
		super.onPause();

		savePlaybackPosition();

		configurationRetained = false;
	}

	@Override
	protected void onResume() {
    	super.onResume();
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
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
	 * The pending item is saved only when non-null, because its presence alone tells onCreate that
	 * a fetch was interrupted.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
		    outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate defaults it to 0.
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For expandable playlists, an EXPANDED status starts a new expansion and a SAVED status
	 * reloads the file if it is older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Radio192118_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Counterpart of onStop: reads the default play mode, binds the player service with a START
	 * intent, registers the three receivers and refreshes the controls for a service that may
	 * already be bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

    	playerSourceType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service so that if it's already playing,
        // the state can be read correctly.
        if (!serviceBound && !serviceBinding) {
		   	// Marked before bindService so a second onStart cannot bind again while this
		   	// connection is pending.
		   	serviceBinding = true;
		    Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
		    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}

		// The filter lists every action AudioServiceReceiver checks; an action left out here would
		// never reach it.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
			    registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			stateFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, stateFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateFilter.addAction("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateFilter.addAction("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, stateFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Lowercases the activity type and adds a suffix, so "Radio" gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String activityType = "Radio";
		String eventName = activityType.toLowerCase() + "_event";
		return eventName;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192118_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
        	// With the permission now granted and a request pending, the flow continues to the
        	// storage step; otherwise the pending request is dropped.
        	if (canWriteSettings()) {
        		if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
        			requestSaveTrack(pendingPermissionRequest, pendingTrackIndex);
        		}
        	} else {
        		pendingPermissionRequest = -1;
        		pendingTrackIndex = -1;
        	}
	    }

	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Order matters: the playlist is saved before teardown, then the sync task is cancelled, the
	 * service unbound, the receivers unregistered, and the timers and view references dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Radio192118_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both binding flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Nulling the views forces fresh lookups: setTrackTitle finds the title again, while the
		// seek bar comes back only through resetSeekBar.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A lastColor of -1 leaves the controls' background unchanged; any other value paints the
	 * music controls bar before re-tinting.
	 */
	@Override
	protected void onToolbarSwatchReady(int lastColor, int usableColor) {
		if (lastColor != -1) {
	        toolbarColor = lastColor;
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
	    }

		applyToolbarTheme(usableColor);
	}

	// Colors the player controls; -1 uses the toolbar theme's color.
	private void applyToolbarTheme(int color) {
		// With -1 the text color comes from the toolbar theme, and keeps its previous value if
		// that theme attribute does not resolve.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
	    } else {
	        textColor = color;
	    }
	    accentColor = textColor;

	    // The accent color starts from the text color and is replaced by the theme's accent when
	    // the toolbar theme resolves.
	    int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);
		}

	    // Views are looked up again by id rather than through the cached fields, so tinting works
	    // before those fields are set.
	    ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
	        pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }

		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
	        trackTitleTextView.setTextColor(textColor);
	    }

	    TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
	        timeCurrentTextView.setTextColor(textColor);
	    }

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
	        stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
	}

	@Override
	protected void onUserLeaveHint() {

	}

    /**
     * Builds "title (album, year, artist)" from the non-empty parts. For example, album "A" with
     * artist "G" gives "T (A, G)". A shareable URI is appended. With no title, the URI alone is
     * used.
     */
    private String describeTrack(AudioItem track) {
    	String trackTitle;
    	if (track != null) {
	    	trackTitle = track.title;
	    	if (trackTitle != null && trackTitle.length() > 0) {
	    		String album = track.album;
                String year = track.year;
                String artist = track.artist;
	    		boolean useAlbum = album != null && album.length() > 0;
	    		boolean useYear = year != null && year.length() > 0;
	    		boolean useArtist = artist != null && artist.length() > 0;
	    		boolean buildingList = false;
	    		// Parts are joined with commas in the order album, year, artist, so year alone
	    		// gives "T (1999)" and all three give "T (A, 1999, G)".
	    		boolean useAlbumInfo = useAlbum || useYear || useArtist;
	    		if (useAlbumInfo) {
	    			trackTitle = trackTitle + " (";
	    			if (useAlbum) {
	        			trackTitle += album;
	    				buildingList = true;
	    			}
	    			if (useYear) {
	    			    if (buildingList) {
	    				    trackTitle += ", ";
	    			    }
	    			    trackTitle += year;
	    			    buildingList = true;
	    			}
	    			if (useArtist) {
	    			    if (buildingList) {
	    			        trackTitle += ", ";
	    			    }
	    			    trackTitle += artist;
	    			}
	    			trackTitle += ")";
	    		}
		    	// The URI is added after a space only when the item allows showing it.
		    	if (track.showsUri()) {
		    		if (trackTitle.length() > 0) {
		    			trackTitle += " ";
		    		}
		    		trackTitle += track.uri;
		    	}
		    } else {
		    	String uri = track.uri;
		    	if (uri != null && uri.length() > 0) {
		    		trackTitle = track.uri;
		    	} else {
		    		trackTitle = "";
		    	}
		    }
	    } else {
	    	trackTitle = "";
	    }
        // Every result, even an empty one, is wrapped in the listening_to string.
        return getString(R.string.listening_to, trackTitle);
	}

    /**
     * Sets the selection first, so the list highlights the track even without a service. It then
     * needs the service and the adapter's item at that position to start playback with autoplay
     * off.
     */
    private void playTrack(int pos) {
		if (playlist != null) {
    		playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
    	AudioItem item = adapter != null ? adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

        	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", pos);
			startService(playIntent);

			// Nulling the title view makes the next updatePlaybackUi rewrite the title from the
			// service.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind, and the UI
			// update waits for onServiceConnected.
			if (!serviceBound) {
			    serviceBinding = true;
			    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
		        updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state still carries
     * the latest text.
     */
    private void setTrackTitle(String newText) {
		statusText = newText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newText);
		}
    }

    /**
     * On connect, the service's playlist object is adopted when it matches this one, so both share
     * one instance and the adapter shows it; an empty or missing service playlist is replaced with
     * ours instead.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// If the user hasn't used the controls yet, make sure they can tell a track is loaded.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A pending request to play the first track is carried out only once the service
				// is available, then cleared.
				if (refreshOnResume) {
					playTrack(0);
					refreshOnResume = false;
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
        }

    };

    /**
     * On connect the service opens this activity's cache file; on disconnect the flag and
     * cacheIndex are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.openFile("Radio192118_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheIndex = null;
        }
    };

    /**
     * Acts only when the service is on this playlist. A position of -1 shows "0:00", and with no
     * track the time is reset.
     */
    private void updatePlaybackUi() {
    	if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {

				// The title is taken from the service only when the title view is not cached.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					setTimeText(TimeFormatter.format(seekPos));
			    } else {
			    	setTimeText("0:00");
			    }

			    // Pending updater callbacks are removed before posting, so repeated calls keep a
			    // single once-a-second chain.
			    if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The time view is looked up lazily, and text is dropped if the layout has none.
	 */
	private void setTimeText(String newText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
        	timeCurrentView.setText(newText);
		}
	}

	/**
	 * Also resets the time text, even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
		    seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
		    seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time text visible again, since the timer may have stopped it while hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The pause button shows only when the service is playing this playlist; playing another
	 * playlist shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
    	if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
		    if (isPlaying) {
		    	playButton.setVisibility(View.GONE);
		    } else {
                playButton.setVisibility(View.VISIBLE);
	        }
    	}
    	if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
        if (pauseButton != null) {
		    if (isPlaying) {
		    	pauseButton.setVisibility(View.VISIBLE);
		    } else {
		    	pauseButton.setVisibility(View.GONE);
	        }
	    }
	}

	/**
	 * True whenever the service holds a playlist matching this one, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Refreshes the seek bar and time once a second and reposts itself only while playing, on the
	 * seek bar if present or else on the time view. Once playback stops the chain ends until
	 * updatePlaybackUi starts it again; a position of -1 goes to the seek bar as is and shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
					    setTimeText(TimeFormatter.format(seekPos));
				    } else {
					    seekBar.setProgress(seekPos);
					    setTimeText("0:00");
				    }

				    if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
					    timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
        }

    };

    /**
     * One Toast is reused, so quick mode changes replace the message instead of queueing several
     * toasts.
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

	// Saves the current playlist through the playlist manager service.
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.action.SAVE",
				null, this, Radio192118_PlaylistManager.class);
		saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192118_playlist.json");

		// The manager's current playlist is set before the service starts, so the save writes this
		// exact object to the shared playlist file name.
		Radio192118_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a non-stream item, and
	 * telephony for the ringtone type. Each failure shows a toast; otherwise SetRingtoneService
	 * gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (!playlist.isValidIndex(trackIndex)) {

				} else {
					item = playlist.getItem(trackIndex);
				}

				if (item == null)  {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (item.kind.isStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String ringtoneName = "";
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return ringtoneName;
	}

	/**
	 * The request code 1, 2 or 3 is stored as pending and also used as the permission request
	 * code, which onRequestPermissionsResult maps back to ringtone, notification or alarm.
	 */
	private void requestSaveTrack(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		// Without storage permission the system prompt is shown, preceded by an explanation when
		// Android asks for one; declining or cancelling that explanation clears the pending
		// request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	showPermissionDialog(getString(R.string.file_save_permission_request),
		    	    new DialogInterface.OnClickListener() {
	    	            @Override
	    	            public void onClick(DialogInterface dialog, int which) {
	    				    switch (which) {
					    		case DialogInterface.BUTTON_POSITIVE:
					    			ActivityCompat.requestPermissions(Radio192118.this,
					    		            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    		            pendingPermissionRequest);
						            break;
					    		default:
						    		pendingPermissionRequest = -1;
						    		pendingTrackIndex = -1;
						    		break;
	    				    }
	    			    }
	    		    },
	    		    new DialogInterface.OnCancelListener() {
	    	            @Override
	    	            public void onCancel(DialogInterface dialog) {
					        pendingPermissionRequest = -1;
					        pendingTrackIndex = -1;
	    	            }
	    		    });
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
	    	// Permission already granted, so the sound is set at once and the pending request
	    	// cleared.
	    	switch (requestCode) {
			case 1:
		    	startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
		    	break;
			case 2:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
		    	startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
		    	break;
			default:
				break;
	    	}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The track comes from pendingTrackIndex, stored before the prompt. The pending request is
	 * cleared whatever the outcome, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
    		case 1:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		    	}
    			break;
    		case 2:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    	}
    			break;
    		case 3:
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		    	}
		    	break;
    		default: {
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		}
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or outside
	 * taps go to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener dialogOnClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogOnClickListener)
				.setNegativeButton(android.R.string.cancel, dialogOnClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Before Android M the write-settings permission needs no grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50; any other
	 * button or a cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
				    switch (which) {
				        case DialogInterface.BUTTON_POSITIVE:
			    	        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
			    	        startActivityForResult(intent, 50);
				    	    break;
				        default:
					        pendingPermissionRequest = -1;
					        pendingTrackIndex = -1;
					        break;
				    }
			    }
		    },
		    new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
			        pendingPermissionRequest = -1;
			        pendingTrackIndex = -1;
		        }
		    });
	}

	/**
	 * Devices without a telephony manager count as having telephony; otherwise any phone type
	 * except PHONE_TYPE_NONE counts.
	 */
	private boolean hasTelephony() {
	    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	if (tm == null) {
    		return true; // No telephony manager: assume telephony is available
        }
    	int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver start an expansion.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.action.LOAD", null, this, Radio192118_PlaylistManager.class);
		loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192118_playlist.json");
		loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager's current playlist with an empty expander built from the same path and
	 * modes as the inline build, then passes the resource array ids and asks for a save
	 * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.action.EXPAND", null,
        	getApplicationContext(), Radio192118_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio192118/radio_playlist_687175_236164_192118";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.className = getClass().getName();
		Radio192118_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192118_track_files);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192118_track_titles);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192118_track_descriptions);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192118_track_types);

		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192118_playlist.json");
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		// A saved preference wins and must be an exact ShuffleMode name, since valueOf throws
		// otherwise. Without one, the mode comes from this playlist, then from the service, then
		// SEQUENTIAL.
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
	    if (shuffleMode == null) {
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
	 * The adapter is created once and rebound on later calls, so list state is kept across
	 * playlist swaps.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter =
				    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192118);
				recyclerView.setAdapter(adapter);
			} else {
		    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the row saved by savePlaybackPosition, defaulting to the top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
				    layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending first-track request plays track 0 only when the service is stopped, or
			// paused on another playlist, and is cleared either way.
			if (refreshOnResume && playlist != null && audioService != null) {
	    	    boolean inThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !inThisPlaylist)) {
					playTrack(0);
				}
				refreshOnResume = false;
			}
		}
    }

	/**
	 * Without a refresh item yet, the request is remembered so onCreateOptionsMenu can start the
	 * animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
	    	startProgressWhenReady = false;
		} else {
	    	startProgressWhenReady = true;
	    }
    }

	/**
	 * Always clears the deferred flag, so a menu created later does not start an animation that
	 * has already ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	    startProgressWhenReady = false;
    }

    private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and
			// that is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playlist's playbackState must be set here, since name() is called on
						// it directly.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

}
