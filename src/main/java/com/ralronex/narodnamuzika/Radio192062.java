/*
 * Shows a radio station's playlist in a RecyclerView and steers a bound AudioService by sending it
 * play, pause, stop, previous and next intents, while AudioServiceReceiver feeds state, position
 * and now-playing text back into the bottom controls. The playlist is built straight from resource
 * arrays or, when expandable, requested from Radio192062_PlaylistManager, whose broadcasts replace
 * the playlist field, refresh the adapter and sync the service. Per-track context menus lead to
 * track-info lookups shown in dialog 3 and then dialog 2, to sharing, to cache downloads, and to
 * ringtone setting behind two permission gates. onStart binds and registers receivers, and onStop
 * undoes both.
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

import com.ralronex.narodnamuzika.AudioService.PlaybackState;
import com.ralronex.narodnamuzika.CacheItem.CacheState;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio192062 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean sFirstRun = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Toolbar swatch colour, painted onto the music_controls background by onToolbarSwatchReady
	 * whenever a swatch other than -1 arrives.
	 */
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
	 * under "StatusText", and compared against the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText; 
	/**
	 * Filled in by audioConnection and cleared only in onDestroy, so after onStop it still points
	 * at the old service until the next connection arrives. Every caller null-checks it before
	 * use.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop, so a background cache pass never outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheUpdateTask;
	/**
	 * Inflated by onCreateDialog(2). onPrepareDialog fills its sections, and onSaveInstanceState
	 * reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info description, restored by a posted scrollTo in
	 * onPrepareDialog and reset to 0 whenever fresh info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the content of dialog 2. They go into the instance state so a
	 * recreated activity can show the same dialog again; an empty or null string hides that
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog(3)
	 * and cleared when a result, a failure or a cancel arrives. It is saved as a parcelable so it
	 * survives recreation, and its presence makes onCreate pass max age 0 to the playlist load.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the stream-info error callback for two of its error codes. isNewBadHtml compares
	 * a uri against it, and on a match the stream query is skipped and an empty result is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a playlist that the playlist manager must load or
	 * expand. It chooses between the asynchronous manager path and the direct resource build, and
	 * it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed and cleared by onServiceConnected and refreshTrackList, whichever runs first with
	 * both playlist and service present; onCreate resets it to false.
	 */
	private boolean autoplayPending;
	/**
	 * Set while the activity is handing its state across a configuration change, and cleared again
	 * in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu runs the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is saved in the instance
	 * state so the choice holds across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible. onSaveInstanceState saves the scroll offset only
	 * then, and onPrepareDialog fills the views only then.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * -1 until onCreate looks the index up from StationInfo. The index is used to name the station
	 * in share texts when there is nothing better to say.
	 */
	int stationId = -1;
    /**
     * The pending ringtone type (1 to 3) and track index bridge the asynchronous permission
     * dialogs and system screens; -1 in both means nothing is pending, and every outcome path
     * resets them.
     */
    private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerMode audioSource = PlayerMode.STREAM;
	/**
	 * One Toast is reused, so quick repeated shuffle or repeat toggles replace the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * serviceBoundFlag turns true only once the connection callback runs, while bindRequested
     * turns true as soon as bindService is called. Together they keep onStart from binding twice
     * while a bind is in flight; onStop clears both after unbinding.
     */
    private boolean serviceBoundFlag = false;
	private boolean bindRequested = false;
    private boolean cacheBound = false;
	/**
	 * The three sound-menu flags start false, so the ringtone, notification and alarm entries are
	 * not added and their handlers do nothing; only sharing is enabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * Runs on each (re)connection. It updates the controls, restarts the pause blink that onStop
	 * halted, and reconciles this activity's playlist with the one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBoundFlag = true;
			updatePlaybackUi(); 

			// onStop stops the blink timer, so a reconnect while paused on this playlist has to
			// start it again for the time label to keep flashing.
			if (audioService != null) {
				if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist without autoplay. A service holding an equal
				// playlist is adopted as the shared instance, so that index and state changes made
				// by either side are seen by both. A service playing some other playlist is left
				// untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist); 
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist; 
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
                        // The adapter still holds the old object, so it is pointed at the
                        // service's instance to show the service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
					}
				}
				if (autoplayPending) {
					playTrackAt(0);
					autoplayPending = false;
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
			serviceBoundFlag = false;
        }
    };

    /**
     * Keeps the bound cache service reference and opens this station's cache data file as soon as
     * the connection arrives; disconnecting also drops cacheHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.openFile("Radio192062_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	}; 

    /**
     * Each tick flips the time label's visibility. blinkVisible starts false, so the first tick
     * hides the label and the second shows it again. Paused playback starts the timer; other
     * states stop it and force the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { 
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, and used to move task callbacks back onto
	 * the UI thread before dialogs or toasts are touched.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;

	/**
	 * Refreshes the seek bar (when present) and the time label from the service. It posts itself
	 * again one second later only while the service is playing, so the chain ends by itself on
	 * pause or stop. A position of -1 means unknown and is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() { 
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int currentPosition = audioService.getPosition();
						if (currentPosition != -1) {
							seekBar.setProgress(currentPosition);
							setCurrentTimeText(TimeFormatter.format(currentPosition));
						}
						else {
							seekBar.setProgress(currentPosition);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L /* 1 second */);
						}
					}
					else {
						int currentPosition = audioService.getPosition();
						if (currentPosition != -1) {
							setCurrentTimeText(TimeFormatter.format(currentPosition));
						}
						else {
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000L /* 1 second */);
						}
					}
				}
			}
		};

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192062_activity_title);
	}
	
	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index. Pause
	 * and stop are forwarded as intents. Previous and next move the service only when it is
	 * playing this playlist, and otherwise just move the local cursor.
	 */
	@Override
	public void onClick(View aSource) {
		if (aSource != null) {
			switch (aSource.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the service is asked to start at index 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent); 
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					// Not playing this playlist: only the local cursor moves and the list is
					// redrawn so the highlight follows; nothing starts playing.
					if (playlist != null) {
						playlist.previous(); 
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// Toggles between the two shuffle modes, with a toast naming the new state.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist, or a
				// null mode, the current state counts as OFF, so the first tap selects ONE_TRACK.
				RepeatMode playlistOption = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (playlistOption) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Order of precedence is the local playlist's mode, then the service's mode, then SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode option = null;
		if (option == null) {
			if (playlist != null) {
				option = playlist.shuffleMode;
			}
			else if (audioService != null) {
				option = audioService.getShuffleMode();
			}
			else {
				option = ShuffleMode.SEQUENTIAL;
			}
		}
		return option;
	}

	/**
	 * Writes the mode into both the local and the service playlist, because they can be different
	 * objects. It then stores the mode's name under PLAYLIST_MODE in the shared AudioActivity
	 * preferences with a synchronous commit. A null or empty message, as the options menu passes,
	 * skips the toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode option, String message) {
		if (playlist != null) {
			playlist.shuffleMode = option;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = option;
		}
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", option.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is told through its setter and the name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode option, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(option);
		}
		if (playlist != null) {
			playlist.repeatMode = option;
		}
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", option.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indices coming from the adapter are ignored.
		if (index >= 0 /* 0 is a valid index */) {
			playTrackAt(index);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected reads back through getItemId. The track-info entry is added only when
	 * the item exists, and the ringtone entry only on devices with a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
        		if (hasCellularPhone()) {
        			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        		}
        	}
        	if (notificationMenuEnabled) {
        		menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmMenuEnabled) {
        		menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareMenuEnabled) {
        		menu.add(4, index, 0, R.string.audio_context_menu_share);
        	}
		}
	}
	
	/**
	 * Compares with matches rather than identity, so a separately loaded but equal playlist also
	 * counts as the one playing. The receivers ignore every broadcast unless this is true.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the group id set in onCreateTrackContextMenu; the item id is the track index.
	 * Every group handled here returns true, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
				switch (item.getGroupId()) {
				case 1: {/* ringtone menu option */
					if (ringtoneMenuEnabled) {
						// Each sound option passes two gates. From Android M onward the system
						// write-settings screen comes first, and its return reaches
						// onActivityResult(50), which re-enters here; after that comes the storage
						// permission check in setRingtoneWithPermission.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1 /* ringtone type */, id /* index */);
						}
						else {
							requestWriteSettingsPermission(1 /* ringtone type */, id /* index */);
						}
					}
					break;
				}
				case 2: {/* notification sound menu option */
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2 /* ringtone type */, id /* index */);
						}
						else {
							requestWriteSettingsPermission(2 /* ringtone type */, id /* index */);
						}
					}
					break;
				}
				case 3: {/* alarm sound menu option */
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3 /* ringtone type */, id /* index */);
						}
						else {
							requestWriteSettingsPermission(3 /* ringtone type */, id /* index */);
						}
					}
					break;
				}
				case 4: {/* share menu option */
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null) {
								// The share text comes from describeItem, with the station name
								// used when it comes back empty.
								String log = describeItem(selectedItem);
								if (log.length() == 0) {
									log = getString(R.string.listening_to, StationInfo.getName(this, stationId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain"); //$NON-NLS-1$
								intent.putExtra(android.content.Intent.EXTRA_TEXT, log);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent); 
						}
					}
					break; 
				}
                case 6: {// track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            item1.kind.isStream();
                            // The chosen item is parked in pendingTrackInfoItem; showing progress
                            // dialog 3 leads to onPrepareDialog(3), which picks it up and starts
                            // the lookup.
                            pendingTrackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {// Download and play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        // Streams and non-downloadable items are skipped. When the cache service
                        // is bound it is called directly; otherwise a DOWNLOAD intent carrying the
                        // uri and the autoplay flag starts the service, so the request still works
                        // before binding.
                        if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri, false, true /*autoplay*/);
                            }
                            else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {// Download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri, false, false /*autoplay*/);
                            }
                            else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {// Cancel download
                    // Cancelling works only through a bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {// Play
                	playTrackAt(id);
					buildEventName();
					getActivityTitleForAnalytics();
                    break;
                }
			case 16: {// Pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service holds this playlist and the index
					// is playable; otherwise nothing happens, but the item still counts as
					// handled.
					boolean allowed = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id);
					if (allowed) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 17: {// Stop
				if (audioService != null && playlist != null) {
					boolean allowed = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id);
					if (allowed) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 18: {// Reset
				boolean allowed;
				boolean refresh = false;
				// When this playlist is active the service resets playback and the track's saved
				// progress is zeroed. Otherwise only the saved progress is zeroed, which needs the
				// cache service. The list is redrawn only when one of these ran.
				if (audioService != null && playlist != null) {
					allowed = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id);
					if (allowed) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						refresh = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
							refresh = true;
						}
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {// Delete from cache
                // Uses the bound cache service when present, and otherwise sends a DELETE intent
                // with the track's uri.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                        else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
				return super.onContextItemSelected(item);
			}
			return true; // item has been handled
		}
		return super.onContextItemSelected(item); // item has not been handled
}

	/**
	 * Builds "title (artist, album, year)" from whichever fields are non-empty, then appends the
	 * uri when the item shows it, and wraps the result in the listening_to string. For example,
	 * title "Song", artist "A", empty album and year "1999" gives "Song (A, 1999)". With no title
	 * only the uri, or an empty string, is used.
	 */
	private String describeItem(AudioItem item) {
		String itemDescription = ""; 
		if (item != null) {
			itemDescription = item.title != null ? item.title : "";
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean vA = artist != null && artist.length() > 0;
				boolean vB = album != null && album.length() > 0;
				boolean vC = year != null && year.length() > 0;
				if (vA || vB || vC) {
					itemDescription += " (";
					if (vA) {
						itemDescription += artist;
						if (vB) {
							itemDescription += ", " + album;
						}
						if (vC) {
							itemDescription += ", " + year;
						}
					}
					else if (vB) {
						itemDescription += album;
						if (vC) {
							itemDescription += ", " + year;
						}
					}
					else if (vC) {
						itemDescription += year;
					}
					itemDescription += ")";
				}
				if (item.showsUri()) {
					if (itemDescription.length() > 0) {
						itemDescription += " ";
					}
					itemDescription += item.uri;
				}
			}
			else {
				itemDescription = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			}
		}
		return getString(R.string.listening_to, itemDescription);
	}

    /**
     * The controls stub must be inflated before the buttons are looked up, because they live in
     * the radio_controls layout. The playlist then comes from one of three paths: a manager load,
     * a direct build from resources, or a load already in flight whose broadcast will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192062_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps whatever id the inflated layout declares instead of overwriting it with
			// an inflated id.
			stub.setInflatedId(View.NO_ID); // do not change ID
			View inflatedView = stub.inflate();
			if (inflatedView == null) {//invalid layout
				stub.setVisibility(View.GONE);
			}
		}
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true); 
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
			stationId = StationInfo.getIndex(this);
        }
		boolean wasGettingTrackInfo = false;
        // Restores the track-info dialog content, the title text and the menu flags written by
        // onSaveInstanceState; the keys must match there exactly.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasGettingTrackInfo = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title text also sets statusText again, so it is saved once more on the
			// next rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		autoplayPending = false;
		// True when the manager is neither loading nor expanding, so this activity has to start
		// the work itself; otherwise a result broadcast is already on its way.
		boolean managerNotReady = !Radio192062_PlaylistManager.isLoadingOrExpanding(this);
		if (managerNotReady) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192062_track_types, R.array.Radio192062_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
                // When the track-info dialog was open or being fetched, max age 0 is passed
                // instead of one day.
                long maxAge = showingTrackInfo || wasGettingTrackInfo ?
						0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
			else {
				// Not expandable: the playlist is built synchronously from the resource arrays and
				// shown at once, with repeat reset to OFF and the stored shuffle mode kept.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192062/radio_playlist_687175_236164_192062";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192062_track_files, R.array.Radio192062_track_titles, R.array.Radio192062_track_descriptions, R.array.Radio192062_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		}
		else {
			// The manager is busy. A fresh start still works out the menu flags, while a restored
			// start already has them from the bundle. An expansion in progress shows the refresh
			// animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192062_track_types, R.array.Radio192062_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192062_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColor to take the colour from the theme, because no swatch has
		// arrived yet.
		applyThemeColor(-1);
    }

    /**
     * Task callbacks can call this, so the dialog work is posted to the main thread. The task and
     * the pending item are cleared first, so a cancel arriving later finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null; 
		pendingTrackInfoItem = null; 
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// A real result puts the song title under the item title after a blank line
					// and fills the listener statistics section; an empty result leaves only the
					// item title and hides the statistics.
					if (result != null && result != TrackResult.empty()) {
						String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
						if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						}
						else {
                            trackInfoTitle = item.title;
                        }
						// A non-zero status is shown as online and zero as offline.
						final String onlineStatus = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = onlineStatus
								+ newLine
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It scrolls back to
     * the row saved by savePlayerState, and consumes a pending autoplay only when the service is
     * stopped or paused on another playlist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192062));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // The autoplay flag is cleared even when playback is not started, so it fires at most
            // once.
            if (autoplayPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                autoplayPending = false;
            }
        }
    }

	/**
	 * Binds with BIND_AUTO_CREATE, which creates the service if it is not running, and registers
	 * the three receivers that onStop unregisters. The final updatePlaybackUi can use the service
	 * reference left over from before onStop, because only onDestroy clears it.
	 */
	@Override
    protected void onStart() {
        super.onStart();
    	audioSource = PodcastPreferences.getDefaultPlayMode(this);
		// bindRequested stops a second bindService while the first connection is still pending.
		if (!serviceBoundFlag && !bindRequested) {
			bindRequested = true;
	        Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3); 
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
	    	IntentFilter filter = new IntentFilter ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver();
	    	if (ringtoneReceiver != null) {
	    		registerReceiver(ringtoneReceiver, filter);
	    	}
		}
    	if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
        		registerReceiver(playlistReceiver, filter);
        	}
    	}
		updatePlaybackUi();
    }

	/**
	 * Reports a phone radio when the TelephonyManager is missing as well, so only a positive
	 * PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Before Android M the write-settings permission is granted at install, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
    	boolean allowed;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { /* Marshmallow */
    		allowed = Settings.System.canWrite(this);
    	}
    	else {
    		allowed = true;
    	}
		return allowed;
	}

	/**
	 * Remembers the choice, asks for confirmation, and on OK opens the system write-settings
	 * screen for this package with request code 50; onActivityResult resumes from there. Cancel,
	 * any other button and dismissing the dialog all clear the pending choice.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int selectedIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = selectedIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
            	switch (which) {
            	case DialogInterface.BUTTON_POSITIVE: {/* request permission */
            		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            		intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
            		startActivityForResult(intent, 50);
            		/* now check activity result */
            		break;
            	}
            	case DialogInterface.BUTTON_NEGATIVE: {/* cancelled */
            		pendingRingtoneType = -1;
            		pendingItemIndex = -1;
            		break;
            	}
            	default: {/* cancelled */
            		pendingRingtoneType = -1;
            		pendingItemIndex = -1;
            		break;
            	}
            	}
            }
		},
		new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            	pendingRingtoneType = -1;
            	pendingItemIndex = -1;
            }
		});
	}

	/**
	 * Second gate, for external storage. The permission request code is the ringtone type (1 to
	 * 3), so onRequestPermissionsResult can map the answer back to the right sound type. When
	 * permission is already granted, the type maps straight to its RingtoneManager constant and
	 * the pending state is cleared.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int selectedIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = selectedIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	showConfirmDialog(getString(R.string.file_save_permission_request),
		    			new DialogInterface.OnClickListener() {
		    		@Override
			            public void onClick(DialogInterface dialog, int which) {
			            	switch (which) {
			            	case DialogInterface.BUTTON_POSITIVE: { /* request permission only after the user agrees */
			            	    ActivityCompat.requestPermissions(Radio192062.this,
			            	            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			            	            pendingRingtoneType);
			            		// result handled in onRequestPermissionsResult(int, String[], int[])
			            		break;
			            	}
			            	case DialogInterface.BUTTON_NEGATIVE: {/* cancelled */
			            		pendingRingtoneType = -1;
			            		pendingItemIndex = -1;
			            		break;
			            	}
			            	default: {/* cancelled */
			            		pendingRingtoneType = -1;
			            		pendingItemIndex = -1;
			            		break;
			            	}
			            	}
			            }
			},
			new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface arg0) {
		            	pendingRingtoneType = -1;
		            	pendingItemIndex = -1;
		            }
			});
		    }
		    else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		        		ringtoneType);
		        // result handled in onRequestPermissionsResult(int, String[], int[])
		    }
		}
		else {
			// Permission has already been granted
			switch (ringtoneType) {
			case 1: {
				setItemAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setItemAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setItemAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 mirror the ringtone types used as codes in
        // setRingtoneWithPermission. An empty grantResults array means the request was cancelled,
        // and nothing is set then. The pending state is cleared after every branch, including the
        // default.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set the ringtone
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                } 
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted, set the notification sound
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			} 
		break;
	}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted, set the alarm sound
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			} 
		break;
	}
		default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code does not say whether access was granted, so
        // canWriteSettings is checked again. On success the flow re-enters
        // setRingtoneWithPermission for the storage check, and otherwise the pending choice is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and no
     * ringtone on a device without a phone radio. Only then are the item, the playlist folder and
     * the type handed to SetRingtoneService, whose outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setItemAsSound(int selectedIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { /* sdcard exists */
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(selectedIndex)) {
					item = playlist.getItem(selectedIndex);
				}
				if (item != null) {
					if (item.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) { 
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class); /* create service */
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item); /* add item */
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder); /* add folder */
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType); /* add ringtone type */
							startService(intent); /* start service */
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else { /* no sdcard */
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Accepts only the three RingtoneManager types that setItemAsSound is called with; any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeString;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM: {
			typeString = getString(R.string.alarm_sound);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeString = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_RINGTONE: {
			typeString = getString(R.string.ringtone);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}
		return typeString;
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
		super.onPause();
		savePlayerState();
		retainingInstance = false;
	}

	/**
	 * Saves the first fully visible row (0 when none is), the playback state name and the current
	 * index to this activity's own preferences. That file is separate from the shared
	 * AudioActivity file that holds shuffle and repeat.
	 */
	private void savePlayerState() {
        if (layoutManager != null) {
            // Save current position
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
    protected void onResume() {
		super.onResume();
	}

	@Override
    protected void onUserLeaveHint() {
	}
    
    /**
     * Tears down in order: save an expandable playlist unless the manager is already saving or
     * expanding, cancel the cache pass, unbind, unregister all three receivers, stop the blink and
     * progress callbacks, and stop the refresh animation.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	if (playlistExpandable) {
			if (!Radio192062_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBoundFlag) {
			unbindService(audioConnection);
			serviceBoundFlag = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
    	// Dropping the cached views forces fresh lookups later. Because updatePlaybackUi sets the
    	// title only while trackTitleView is null, the next connection also refreshes the title
    	// text.
    	trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Cancels any running track-info lookup so its callback does not post dialogs into a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfoItem = null;
		audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status leads to a new expansion,
		// and a SAVED status to a reload that accepts a saved copy up to one day old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Radio192062_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 is the indeterminate progress shown while
     * info is fetched. removeDialog elsewhere discards them, so each showDialog builds a fresh one
     * here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
		case  2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	// Clearing the flag makes onSaveInstanceState stop saving the scroll
	                	// offset and keeps a recreated activity from showing the dialog's content
	                	// again.
	                	showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						 showingTrackInfo = false;
					}
				}).create();
			break;
		}
		case  3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true); /* do not show gauge */
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
					// Cancelling the progress dialog cancels the lookup and drops the pending
					// item, so a late result cannot open dialog 2.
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
    		break;
    	}
    	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// Each section (artist, album, year, listener statistics, description) is shown with its
    	// heading and divider only when its text is non-empty; otherwise all three views are set
    	// to GONE.
    	if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						// A missing title shows the track_has_no_title string rather than an empty
						// field.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading, line;
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE); // Show "Artist" header
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE); // Show artist line
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE); // Show artist text
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE); // Show "Album" header
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE); // Show album line
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE); // Show album text
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE); // Show "Year" header
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE); // Show year line
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE); // Show year text
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE); // Show "Shoutcast" header
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE); // Show text line
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE); // Show Shoutcast text
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE); // Show "Description" header
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE); // Show text line
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE); // Show description text
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted because the text has only just been set and laid out;
							// scrolling at once would run against the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) { /* GET_TRACK_INFO */
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					// A uri equal to lastBadHtml skips the network query and shows the track info
					// with an empty result.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item; /* save in case it is cancelled */
						final StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int code) {
								// Codes -3 and -1 remember the page in lastBadHtml; every failure
								// removes dialog 3 and tells of it (the station's pieces
								// Radio192062$15 and $18).
								switch (code) {
									case StreamInfoTask.ERROR_HTTP:
									case StreamInfoTask.ERROR_NO_STATUS:
										lastBadHtml = html;
										break;
									default: break;
								}
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Radio192062.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
						// Stored so that cancelling dialog 3 or destroying the activity can cancel
						// it.
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else {
					pendingTrackInfoItem = item; /* save in case it is cancelled */
					final TrackInfoListener trackInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							// Without tags, artist, album and year are empty (the station's piece
							// Radio192062$16), so the previous track's values are not shown.
							final String title = trackInfo != null ? trackInfo.title : null;
							final String album = trackInfo != null ? trackInfo.album : "";
							final String artist = trackInfo != null ? trackInfo.artist : "";
							final String year = trackInfo != null ? trackInfo.year : "";
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// An empty or missing tag title falls back to the playlist
										// item's title.
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isLocalAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							final String name = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// Asset path is folder/name, or just the name when the folder is null
							// or empty; for example folder "music" and uri "a.mp3" give
							// "music/a.mp3".
							final String path = folder == null || "".equals(folder) ? name : folder + "/" + name;
							final AssetFileDescriptor afd = getAssets().openFd(path);  
							assetTask.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
				                		removeDialog(3);
										showTrackInfo(item, TrackResult.empty());
									}
								});
							}
						}
					}
					else {
						final RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else {
				// No pending item, for example after a cancel, leaves nothing to fetch, so the
				// progress dialog is simply removed.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
		            		removeDialog(3);
						}
					});
				}
			}
		}
    }

    /**
     * Share is promoted to an always-visible action with its icon. The refresh action is kept only
     * when needRefreshAction is set, and a refresh animation requested before the menu existed
     * starts now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); /* override default policy */
		        if (item != null) {
		        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); /* override default policy */
		        	item.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {/* the refresh action is not needed, therefore removed */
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
     * Share text prefers the service's now-playing text (unless it is empty or the no_track text)
     * plus the item uri, then a description of the local current item, then the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
		case R.id.share: {
			String content = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText(); 
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) { 
					content = getString(R.string.listening_to, title);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.showsUri()) {
					if (content.length() > 0) {
						content += " ";
					}
					content += item1.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					content = describeItem(selectedItem);
				}
			}
			if (content.length() == 0) {
				content = getString(R.string.listening_to, StationInfo.getName(this, stationId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain"); //$NON-NLS-1$
			intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
			startActivity(intent);
			result = true;
			break;
        }
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
		}
		case R.id.refresh: {/* refresh playlist */
			// The scroll position is saved before expanding, so refreshTrackList can return to the
			// same row once the new playlist arrives.
			savePlayerState();
			expandPlaylist();
			result = true;
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.shuffle_mode_on: {/* set shuffle mode on */
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {/* set shuffle mode off */
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		}
		// The repeat choices report handled only when a playlist exists; without one the item goes
		// on to the superclass.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
        default: {
        	result = false; 
            break;
        }
        }
        if (!result) {
        	result = super.onOptionsItemSelected(item);    /* give a chance to parent */
        }
        return result;
    }
    
	/**
	 * Before the options menu exists the request is only remembered, and onCreateOptionsMenu
	 * replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
    }

    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
		startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Reacts only while the service is playing this playlist. State changes update the buttons,
	 * the blink timer and the time label, then redraw the list; position updates move the seek bar
	 * and time; now-playing and error texts replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String sPlayerState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The state extra carries an enum name, which valueOf turns back into a
					// PlaybackState.
					PlaybackState playerState = PlaybackState.valueOf(sPlayerState);
					switch (playerState) {
					case Playing: {
                        updatePlaybackUi(); 
						updatePlayPauseButtons(true);
						// Playing, preparing and stopped stop the time label blinking; only paused
						// starts it.
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:  {
						updatePlayPauseButtons(false);
						if (blinkTimer !=  null) {
							blinkTimer.start();
						}
						break;
					}
					case Preparing:  {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:  {
						// onStop drops the seek bar reference, so it is looked up again here
						// before being reset to 0.
						if (seekBar == null) {
							seekBar = ((SeekBar) findViewById(R.id.seekbar));
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. A non-empty text that arrives while
					// the service is stopped blanks the title instead, unless the title already
					// reads no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track); 
					}
					else {
						if (audioService != null && audioService.getState() == PlaybackState.Stopped 
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String reason = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (reason != null) {
						setTrackTitle(reason);
					}
				}
			}
		}
    }
    
	/**
	 * Looks the label up on first use, so the method works before or after onStop has cleared
	 * other view references.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches the
	 * saved instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// the pause button replaces the play button only while this playlist is playing
		boolean active = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs only when the service is playing this playlist. The title is set only when
	 * trackTitleView has been cleared; a position of -1 shows "0:00". Existing progress callbacks
	 * are removed before one is posted, so only one one-second chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			int currentPosition;
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				currentPosition = audioService.getPosition();
				if (currentPosition != -1) {//we know the position
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {//position not known
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L /* 1 second */);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The index is set on the playlist before the adapter is asked for the item, so the service
	 * starts on the chosen track. When there is no adapter or no item, nothing is sent.
	 */
	private void playTrackAt(int selectedIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(selectedIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", selectedIndex);
				startService(intent);
				// Clearing the title view makes the following updatePlaybackUi, or the next
				// connection, write the new track's title.
				trackTitleView = null;
				// If the service is not bound yet, the same play intent is used to bind, and
				// onServiceConnected refreshes the controls once the connection arrives.
				if (!serviceBoundFlag) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist built from the expander settings, then passes it
	 * the resource array ids and file name. The manager expands the playlist, saves it afterwards
	 * and reports back with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192062_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192062/radio_playlist_687175_236164_192062";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = getClass().getName();
		Playlist newPlaylist = expander.build();
		Radio192062_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192062_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192062_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192062_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192062_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192062_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.action.LOAD", null,
				this, Radio192062_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192062_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.action.SAVE", null,
				this, Radio192062_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192062_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE intent
		// starts, since the intent carries only the file name.
		Radio192062_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent); 
	}

	/**
	 * Puts the new playlist into the service while keeping its track. If the service holds a
	 * different object that matches, the service's index is reused while it still points at the
	 * service's current item; otherwise the current item is searched for in the new list by item
	 * and then by uri. If the service holds an unrelated playlist, nothing changes.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int track = servicePlaylist.getCurrentIndex();
					// Example: the service playlist sits at index 4 but the service is playing
					// another item; that item is then looked up in the new list and, if found at
					// 7, index 7 becomes current.
					boolean trackReset = track == -1
							|| !AudioItem.sameTrack(servicePlaylist.getItem(track), audioService.getCurrentItem());
					if (trackReset) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							track = newPlaylist.indexOf(selectedItem);
							if (track == -1) {
								track = newPlaylist.indexOfUri(selectedItem.uri);
							}
						}
						else {
							track = -1;
						}
					}
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}
				// The new playlist takes over the service's playback state, so list rows show the
				// state of the running player.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the playlist manager's results. Loaded and expanded playlists replace the local one
	 * with repeat reset to OFF and the shuffle mode kept, are synced into the service and refresh
	 * the list. A failed load falls back to expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old playlist.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatOption = Playlist.RepeatMode.OFF;
                ShuffleMode shuffleOption = getPlaylistMode();
                Playlist receivedPlaylist = Radio192062_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatOption;
                    playlist.shuffleMode = shuffleOption;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // A loaded playlist is saved straight back, while the expand path relies on
                    // the manager's own SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
					// A playlist swap while this playlist is paused restarts the blink, as
					// onServiceConnected does.
					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatOption = Playlist.RepeatMode.OFF;
				ShuffleMode shuffleOption = getPlaylistMode();
				Playlist receivedPlaylist = Radio192062_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatOption;
					playlist.shuffleMode = shuffleOption;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String sStatus = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// The status extra holds an enum name; only ERROR_EXPANDING has an effect,
					// which is to stop the refresh animation.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(sStatus);
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					default:
						break;
					}
				}
			}
        }
    }

	/**
	 * Registered for the success and error broadcasts of SetRingtoneService; both branches take no
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A null url counts as already bad, so no stream query starts for it.
     */
    private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch colour, which leaves the controls background unchanged but still
        // re-applies the text colour.
        if (swatchColor != -1) {
			controlsColor = swatchColor;
			LinearLayout bottomUI = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomUI != null) {
				bottomUI.setBackgroundColor(controlsColor);
			}
        }
        applyThemeColor(bodyTextColor);
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}

    }

    /**
     * One listener serves both OK and Cancel, so callers tell them apart through the which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Returns "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_" + "event"; //$NON-NLS-1$ //$NON-NLS-2$
	}

    private void applyThemeColor(int headingsColor) {
        // -1 takes the text colour of the toolbar theme; any other value, such as a swatch body
        // colour, is used directly. The colour then tints the play, pause and stop icons with
        // SRC_IN and colours the title and time text.
        if (headingsColor == -1) {
            int aclrTextAppearanceSecondaryAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (aclrTextAppearanceSecondaryAttrId != 0) {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, aclrTextAppearanceSecondaryAttrId));
            }
        } else {
            accentColor = headingsColor;
        }
        toolbarColor = accentColor;
        int aclrToolbarAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (aclrToolbarAttrId != 0) {
            toolbarColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, aclrToolbarAttrId), accentColor);
        }
        ImageView themedView;
        themedView = (ImageView) findViewById(R.id.play);
        if (themedView != null) {
            themedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        themedView = (ImageView) findViewById(R.id.pause);
        if (themedView != null) {
            themedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView themedText;
        themedText = (TextView) findViewById(R.id.track_title);
        if (themedText != null) {
            themedText.setTextColor(accentColor);
        }
        themedText = (TextView) findViewById(R.id.time_current);
        if (themedText != null) {
            themedText.setTextColor(accentColor);
        }
        themedView = (ImageView) findViewById(R.id.stop);
        if (themedView != null) {
            themedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Background pass over the playlist that reconciles the cache records. It clears downloaded
     * flags whose file is gone or whose caching is off, re-queues downloads, marks stale playing
     * or streaming records as stopped, and tags the current item as playing, streaming or paused.
     * It returns whether the list needs redrawing, and checks for cancellation before each track.
     */
    final class CacheSyncTask extends AsyncTask {

		Radio192062 activity;

		@Override
		protected final Object doInBackground(Object[] voids) {
            boolean refresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cleanupEnabled = CacheSettings.isCacheEnabled();
				boolean autoqueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					String uri;
					CacheState playerState;
					boolean isPlayingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (isPlayingThis) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							boolean isSame = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded record is reset when caching is off or when the
									// cached file no longer exists on disk.
									if (!cleanupEnabled || !isFileCached(uri)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
								}
								playerState = cacheItem.state;
								// With auto-download on, queued records trigger a download request
								// without autoplay, skipping streams and non-downloadable items.
								if (autoqueue && playerState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.cacheService.requestDownload(item.uri, false, false /*autoplay*/);
									}
								}
								else {
									switch (playerState) {
									case PLAYING:
									case STREAMING: {
										// Only the item the service is playing from this playlist
										// keeps a PLAYING or STREAMING status; every other such
										// record goes back to STOPPED.
										if (!isPlayingThis || !isSame) {
											activity.cacheService.setStatus(uri, CacheState.STOPPED);
											refresh = true;
										}
										break;
									}
									default:
										break;
									}
								}
							}
							if (isPlayingThis && isSame) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
										refresh = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
										refresh = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
				else {
					String uri;
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!cleanupEnabled || !isFileCached(uri)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
								}
							}
						}
					}
				}
			}
			else {  
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
            return new Boolean(refresh);
		}

        /**
         * An empty or null uri, or an unbound cache service, counts as not cached.
         */
        private boolean isFileCached(String uri) {
            boolean result = false;
            if (activity.cacheService != null && uri != null && uri.length() > 0) {
                File file = new File(activity.cacheService.getPath(uri));
                result = file.exists();
            }
            return result;
        }

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object oRefresh) {
			boolean refresh = (Boolean) oRefresh;
			// The list is redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && refresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

    }

}
