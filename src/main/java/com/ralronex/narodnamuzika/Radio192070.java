/*
 * Drives a playlist screen that plays tracks and streams through a bound AudioService, and uses an
 * AudioCacheService for downloads whenever one is connected. onStart binds the audio service and
 * registers three broadcast receivers. onStop saves an expandable playlist, unbinds and
 * unregisters them. While connected, service state reaches the UI through AudioServiceReceiver
 * broadcasts and the one-second progressRunnable. Playlists are either built in onCreate from
 * resource arrays, or loaded, expanded and saved by Radio192070_PlaylistManager, whose
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap the playlist field, hand it to the service
 * through syncServicePlaylist and rebind the adapter. Context-menu groups lead to track info,
 * ringtone setting and sharing, with pendingTrack, pendingTask and pendingPermissionType/Id
 * carrying state across dialogs, background lookups and permission round trips.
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
import android.content.res.Resources;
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

/**
 * Implements the button click listener and the adapter's row-tap and row-context-menu listeners,
 * so every control on the screen reports back to this activity.
 */
public class Radio192070 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Holds the text handed to onError for an ERROR_HTTP or ERROR_NO_STATUS stream lookup, and
	 * isLastHtmlChanged compares a track's URI against it. It is written in a listener whose UI
	 * work is posted to handler, and read on the main thread, hence volatile. It is saved and
	 * restored with the instance state.
	 */
	volatile String lastBad7Html;

	/**
	 * Saved scroll offset of dialog 2; onPrepareDialog posts a scrollTo with it and showTrackInfo
	 * and the tag listener reset it to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Title through description hold what dialog 2 shows; onPrepareDialog hides the heading,
	 * divider and text of any field that is null or empty, and all six are saved so a recreated
	 * activity can redraw the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Cancelled and cleared in onStop, so its loops end at the next isCancelled check and
	 * onPostExecute does not refresh the list.
	 */
	private PlaylistCacheTask playlistCacheTask;
	/**
	 * The running info lookup; set in onPrepareDialog, cleared when a result arrives, and
	 * cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Item whose info dialog 3 is fetching; saved as a parcelable so a recreated activity reopens
	 * the lookup, and cleared once results or an error arrive.
	 */
	AudioItem pendingTrack;
	private ImageButton playButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet set; onCreate replaces it with StationInfo.getIndex, and it is passed to
	 * StationInfo.getName when share text falls back to the station name.
	 */
	int accentColor = -1;
	private View trackInfoView;
	private Playlist playlist;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Type 1, 2 or 3 selects ringtone, notification or alarm, and id is the playlist position; -1
	 * in either means no action is waiting for a permission answer. The type doubles as the
	 * permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionId = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared against no_track when playback stops.
	 */
	private String statusText;

	private int toolbarColor;
	/**
	 * Start values only; applyToolbarColors overwrites both from the toolbar theme or the swatch
	 * title color.
	 */
	private int textColor = 0xDFFFFFFF;
	private int resolvedTextColor = 0xDFFFFFFF;

	private CacheListener pendingLoader;
	/**
	 * True when a refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu shows the spinner once the refresh item is found.
	 */
	private boolean startProgress;
	private MenuItem refreshMenuItem;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind twice; both flags are cleared together in onStop.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound = false;
	/**
	 * Gate both the context menu entries and their handlers: ringtone, notification and alarm
	 * start off, share starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether the options menu shows share as a toolbar action or removes the share item.
	 */
	private boolean shareAsAction = true;
	/**
	 * True when the track arrays need expanding, so the playlist comes from
	 * Radio192070_PlaylistManager instead of being built in onCreate; it controls onRestart
	 * reloading and onStop saving.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean retainedInstance;
	/**
	 * Next visibility the blinker applies to the time text; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	private boolean serviceBound = false;
	private static boolean sFirstLaunch = true;
	private final Handler handler = new Handler();
	/**
	 * True while dialog 2 is open; OK and cancel clear it, and onCreate uses it to lift the
	 * playlist age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * When true, the first track plays once both the service and the adapter are ready; onCreate
	 * resets it to false.
	 */
	private boolean needsRefresh;
	private int rotation = -1;
	/**
	 * Shared by all instances, so every activity of this class uses one checker for
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Yields "radio_event", lower-casing the prefix on each call.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the permission was granted, the waiting ringtone action moves on to the storage
		// check; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionId != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionId);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Guards against a null view before reading its id.
		if (view == null) {
			return;
		}

		// Handle button clicks
		int id = view.getId();
		// The playlist goes to the service before the play intent, so TRACK_INDEX points into this
		// list; with no playlist playback starts at index 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", startIndex);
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
			// When the service is playing this list the service moves the track; otherwise only
			// the local selection moves and the list is redrawn to show it.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so taps cycle OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					// Select repeat current song
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					// Select repeat all songs
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// Turn off repeat mode
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// The item id carries the playlist position set in onCreateTrackContextMenu, so an item
		// with id -1 does not belong to a track and goes to the parent.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int index;

		// The group id picks the action; every known group returns true even when its
		// preconditions fail, so the parent never sees these items.
		switch (item.getGroupId()) {
			case 1:
				// Set as ringtone
				index = id;
				// Ringtone actions need two permissions in turn: write settings first, then
				// storage; requestWriteSettingsPermission resumes the chain through
				// onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;

			case 2:
				// Set as notification sound
				index = id;
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;

			case 3:
				// Set as alarm sound
				index = id;
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;

			case 4:
				// Share
				index = id;
				if (shareAllowed) {
					// Dispatch intent to share with others
					Intent shareIntent = null;
					if (playlist != null) {
						// The share text comes from buildNowPlayingText, and the station name is
						// the fallback when that text is empty.
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String song = buildNowPlayingText(item2);
							if (song.length() == 0) {
								song = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, song);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			case 6:
				// Get track info
				index = id;
				// Stores the item and opens progress dialog 3; onPrepareDialog for id 3 then
				// starts the actual lookup.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						boolean isLive = item2.kind.isStream();

						pendingTrack = item2;
						showDialog(3);
					}
				}
				return true;

			case 11:
				// Download to cache, begin playback immediately when sufficient data download
				index = id;
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// Only downloadable, non-stream items are cached. A connected cache
						// service is called directly; otherwise a DOWNLOAD intent carries the same
						// URI and the autoplay flag, true here.
						if (item2.isDownloadable() && !item2.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item2.uri, false, true);
							} else {
								// Tell cache service to download the file
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				return true;

			case 12:
				// Download to cache, don't start playback
				index = id;
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// Same as group 11 but with autoplay false, so the file is only cached.
						if (item2.isDownloadable() && !item2.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item2.uri, false, false);
							} else {
								// Tell cache service to download the file
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;

			case 13:
				// Cancel download
				index = id;
				// Cancelling works only through a connected cache service; without one nothing is
				// sent.
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				return true;

			case 14:
				// Start playback
				index = id;
				playTrack(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 15:
				// Start playback, download will happen automatically
				index = id;
				playTrack(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16: {
				// Pause
				index = id;
				// Pause and stop act only when the service holds this playlist and the index is
				// playable; setAutoPlay(false) keeps the service from going on to another track.
				boolean isThisTrackPlaying = audioService != null &&
					playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isPlayable(index);
				if (isThisTrackPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false); // Override default
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			case 17: {
				// Stop
				index = id;
				boolean isThisTrackPlaying = audioService != null &&
					playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isPlayable(index);
				if (isThisTrackPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false); // Override default
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			case 18: {
				// Reset
				index = id;
				// If the service is on this track, playback resets and the saved progress goes to
				// 0; otherwise only the saved progress is cleared, and only with a cache service.
				// The list redraws only when one of these happened.
				if (audioService != null && playlist != null) {
					boolean isThisTrackPlaying = playlist.matches(audioService.getPlaylist()) &&
						playlist.isPlayable(index);
					boolean refresh = false;
					if (isThisTrackPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false); // Override default

						// Reset only the current track to starting position
						audioService.resetPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case 19:
				// Delete cached file
				index = id;
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// A connected cache service deletes the file directly; otherwise a DELETE
						// intent with the URI starts the service to do it.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item2.uri);
						} else {
							// Tell cache service to delete the file
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * True only when the service is connected and holds a playlist matching this one; most
	 * service-driven UI changes are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the title first, then inflates the controls, defines both connections for onStart
		// to bind, and wires the buttons and list before restoring state and loading the playlist.
		setToolbarTitle(R.string.Radio192070_activity_title);

		// Inflate music controls and initialize
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id declared in radio_controls instead of the stub's id.
			controls.setInflatedId(View.NO_ID); // Use own ID
			View controlLayout = controls.inflate();
			if (controlLayout == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Connect to audio service
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The binder holds a reference to the service, and get() can yield null, hence the
				// null checks that follow.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;

				updatePlayerUi();

				// A service reconnecting while this playlist is paused restarts the blinking time
				// text that onStop halted.
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					// A paused track blinks its time text
					if (blinker != null) {
						blinker.start();
					}
				}

				if (playlist != null && audioService != null) {
					// Sync with audio service's playlist
					Playlist temp = audioService.getPlaylist();
					// An empty service receives this playlist without autoplay. A matching one is
					// adopted, so the screen and the service share one instance with its current
					// index. A different non-empty playlist is left in place.
					if (temp == null || temp.size() == 0) {
						// Restore starting playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false); // Override default
					} else if (playlist.matches(temp)) {
						playlist = temp;
						audioService.playerType = 3;
						audioService.setAutoPlay(false); // Override default

						// Tell the UI to refresh
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter)adapter).setPlaylist(temp);
						}
					}

					// Start playback if the action requires it
					if (needsRefresh) {
						playTrack(0);
						needsRefresh = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};

		// Connect to cache service
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;

				// Opens this screen's cache data file each time the cache service connects.
				audioCacheService.openFile("Radio192070_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// Drops the waiting loader with the connection.
				pendingLoader = null;
			}
		};

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		// The recycler is used unchecked from here on, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationInfo.getIndex(this);
		}

		// Restore UI state
		boolean trackInfoActive = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo"); // May be null
			// True when a lookup was in flight or dialog 2 was showing, so the playlist load below
			// is not limited by age.
			trackInfoActive = pendingTrack != null || showingTrackInfo;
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
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefresh = false;
		// While the manager is busy only the spinner is shown; its broadcast delivers the playlist
		// later.
		if (!Radio192070_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192070_track_types,
													  R.array.Radio192070_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist; no age limit while track info is involved
				long maxAgeMillis = !showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L; // 24 hours
				loadPlaylist(maxAgeMillis);
			} else {
				// Create everything in the main activity thread
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio192070/radio_playlist_687175_236164_192070";
				builder = builder.withResources(this,
					R.array.Radio192070_track_files,
					R.array.Radio192070_track_titles,
					R.array.Radio192070_track_descriptions,
					R.array.Radio192070_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();
				playlist = builder.build();

				setupAdapter();
			}
		} else {
			// After recreation the restored values are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192070_track_types,
					R.array.Radio192070_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192070_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to read the text color from the toolbar theme;
		// onToolbarSwatchReady later passes the swatch title color instead.
		applyToolbarColors(-1); // textColor
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The view is kept in trackInfoView so onPrepareDialog can fill it; both OK and cancel
			// clear showingTrackInfo, so saved state does not reopen the dialog.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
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
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling stops the lookup, and removeDialog discards this dialog so the next
				// showDialog(3) builds it again; nothing happens if no task is running.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;

							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed when share is not an
		// action.
		if (shareAsAction) {
			MenuItem item2 = menu.findItem(R.id.share);
			if (item2 != null) {
				item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item2 != null) {
					item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item2.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is remembered for the spinner, and a spinner asked for before the menu
		// existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clean up
		if (pendingTask != null) {
			// Cancelling here keeps a lookup result from reaching a destroyed activity.
			pendingTask.cancel(true); // Cancel if running in the background
			pendingTask = null;
		}

		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.share) {
			String text = "";
			// A track in the service wins: share "listening to" plus its now-playing text unless
			// that is empty or no_track, then the URI when the item shows it. For example, text
			// "Song" with a visible URI gives the listening_to text for "Song", a space, then the
			// URI.
			if (audioService != null && (audioService.hasTrack())) {
				// Share currently playing track using share intent
				String song = audioService.getNowPlayingText();
				if (song != null && song.length() > 0 && !song.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, song);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.showsUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item2.uri;
					}
				}
			} else {
				// Share currently selected track
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
			}

			// Empty text falls back to the station name.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			consumed = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

			consumed = true;
		} else if (id == R.id.refresh) {
			// Save preferences because refresh takes some time
			savePreferences();

			// Refresh playlist from resources
			refreshPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			consumed = true;
		} else if (id == R.id.shuffle_mode_on) {
			// The shuffle items leave consumed false, so the parent also receives them.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
		} else if (id == R.id.goto_current_track) {
			// Only reports that there is no current track; the list is not scrolled.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores list position, playback state and current index so setupAdapter can scroll back
		// later.
		savePreferences();

		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the track info fields; dialog 3 starts the lookup that will
		// later fill them.
		if (id == 2) {
			// Showing track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, status and description all follow one pattern: a non-empty
				// value shows its heading, divider and text, anything else hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description has been laid
						// out; an immediate scrollTo could be clamped to the old height.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Getting track info
			final AudioItem pending = pendingTrack;
			if (pending != null) {
				boolean isLive = pending.kind.isStream();

				TrackInfoListener listener;
				// Live streams get status info; a URI equal to lastBad7Html skips the network
				// lookup and shows the dialog with an empty result.
				if (isLive) {
					// Fetch stream info only when the URI differs from the last one
					if (isLastHtmlChanged(pending.uri)) {
						pendingTrack = pending; // Store during background task
						StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								// A null result is replaced with the empty one, which shows only
								// the title and description.
								if (result == null) {
									result = TrackResult.empty();
								}

								showTrackInfo(pending, result);
							}

							@Override
							public void onError(String bytes, int errorCode) {
								// Only codes -3 and -1 keep the returned text (Radio192070$15).
								switch (errorCode) {
									case StreamInfoTask.ERROR_HTTP:
									case StreamInfoTask.ERROR_NO_STATUS:
										lastBad7Html = bytes;
										break;
									default:
										break;
								}
								// The lookup failed: dialog 3 closes with a toast (Radio192070$18).
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Radio192070.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};

						StreamInfoTask task = new StreamInfoTask(streamListener);
						pendingTask = task;
						task.execute(pending.uri);
					} else {
						showTrackInfo(pending, TrackResult.empty());
					}
				} else {
					pendingTrack = pending; // Store during background task
					listener = new TrackInfoListener() {
						/**
						 * Fills the track info fields from the tags, or with blanks when there are
						 * none, then replaces dialog 3 with dialog 2 (Radio192070$16).
						 */
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
							trackInfoTitle = pending.title;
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
							trackInfoDescription = pending.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Remote files are read by URI; local assets are opened from the APK, with the
					// playlist folder prefixed. For example, folder "music" and URI "a.mp3" open
					// "music/a.mp3".
					if (!pending.isLocalAsset()) {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(pending.uri);
					} else {
						// Get file descriptor and length of asset file
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String name = pending.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor afd = getAssets().openFd(name);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										String title2 = pending.title;
										String title;
										if (title2 != null && title2.length() > 0) {
											title = pending.title;
										} else {
											title = pending.uri;
										}
										showToast(getString(R.string.metadata_could_not_retrieve, title));
									}
								});
							}
						}
					}
				}
			} else {
				// With no pending item, for instance after an empty restore, the dialog closes and
				// the toast names no_track.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							String title = getString(R.string.no_track);
							showToast(getString(R.string.metadata_could_not_retrieve, title));
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the pending type, since both permission paths pass it as the code.
		// The granted action uses the stored position, and the pending pair is cleared afterwards
		// whatever the result.
		switch (requestCode) {
			case 1:
				// Set as ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Set as notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Set as alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingPermissionId = -1;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent screen is reachable for the "material" style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Restore expanded playlist on return from another activity
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio192070_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.

		// Note: Handled in onCreate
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while dialog 2 is showing; otherwise it is not saved and
		// onCreate restores 0.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The default play mode from preferences is stored on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Connect to audio service's broadcasts
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// Connect to setringtone service's broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Connect to playlist intent service's broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the UI when the service is already connected; on a first start audioService is
		// null and onServiceConnected does this instead.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is handed to the manager before unbinding, unless it is already saving or
		// expanding.
		if (playlistExpandable && !Radio192070_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true); // Cancel if running in the background
			playlistCacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver); // From audio service
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver); // From setringtone service
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver); // From playlist manager service
			playlistReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (blinker != null) {
			blinker.stop();
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// Cleared so the next update looks both views up again; currentTimeView is kept.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		// rgb -1 means no swatch color, so the control bar keeps its background; the title color
		// is applied either way.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192070_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public final void onTrackSelected(int position) {
		// Start playback
		if (position >= 0) {
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id and the action as its group id, which
		// onContextItemSelected reads back. Nothing is added for an invalid position, and the
		// ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				MenuItem item2 = menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				MenuItem item2 = menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				MenuItem item2 = menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				MenuItem item2 = menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				MenuItem item2 = menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void requestStoragePermission(int type, int id) {
		// The pair is stored first, because both the rationale dialog and
		// onRequestPermissionsResult read it later. The type is also the request code, so a result
		// maps back to the action.
		pendingPermissionType = type;
		pendingPermissionId = id;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Yes, No, or Cancel
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									// Yes
									ActivityCompat.requestPermissions(Radio192070.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;
								// No falls through to the default branch, so no and cancel both
								// drop the pending action.
								case Dialog.BUTTON_NEGATIVE:
									// No
								default:
									// Cancel
									pendingPermissionType = -1;
									pendingPermissionId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancel
							pendingPermissionType = -1;
							pendingPermissionId = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);

				// The result of the request is returned to the callback method onRequestPermissionsResult
			}
		} else {
			// We already have the permission
			// Perform the action we attempted
			switch (type) {
				case 1:
					setRingtone(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(id, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionId = -1;
		}
	}

	private void showPermissionDialog(String rationale,
									   DialogInterface.OnClickListener onClickListener,
									   DialogInterface.OnCancelListener onCancelListener){

		// Both buttons share one click listener, which switches on the button index it receives.
		new AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void showRefreshSpinner() {
		// If the menu is not built yet the request is kept in startProgress for
		// onCreateOptionsMenu to replay.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	private void updatePlayerUi() {
		// Update play, time, pause and track title
		if (audioService != null && isPlayingCurrentPlaylist()) {
			String titleText;
			if (audioService.hasTrack()) {
				// Initialize UI with current state, in case broadcast was missed.
				if (trackTitleView == null) {
					titleText = audioService.getNowPlayingText();
					setTrackTitle(titleText);
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Start the progress handler
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * A true argument shows the pause button and hides play. This holds only while this playlist
	 * is the one in the service.
	 */
	private void updatePlayPauseButtons(boolean canPause) {
		// Update whether play and pause buttons are visible
		boolean showPause = canPause && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages are dropped.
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

	private void savePlaylist() {
		// The playlist object goes through the manager's static setter and only the file name
		// travels in the intent, so the manager must read both.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.action.SAVE", null, this,
			Radio192070_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192070_playlist.json");
		Radio192070_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Load playlist from disk but don't actually expand anything yet
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.action.LOAD", null, this,
			Radio192070_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192070_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void refreshPlaylist() {
		// Load automatically generated playlist
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.action.EXPAND", null,
									getApplicationContext(), Radio192070_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio192070/radio_playlist_687175_236164_192070";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio192070_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192070_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192070_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192070_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192070_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192070_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the playlist and the shared preferences under REPEAT_MODE
		// by enum name; commit writes synchronously.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(
			"com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Both the screen's playlist and the service's are updated, since they may be different
		// objects, and the mode is stored under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist temp = null;
		if (audioService != null) {
			temp = audioService.getPlaylist();
		}
		if (temp != null) {
			temp.shuffleMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			// Remember mode if playlist still alive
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

	private void savePreferences() {
		// Keep the list index
		int firstVisibleItem = 0;
		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private void setTimeText(String text) {
		// The view is looked up lazily and stays cached after the first hit.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private boolean isLastHtmlChanged(String text) {
		// A null URI counts as unchanged, so it never starts a stream lookup.
		return text != null && !text.equals(lastBad7Html);
	}

	private String buildNowPlayingText(AudioItem item) {
		String value = "";

		// Builds title plus a bracket of whichever of artist, album and year are present, then the
		// URI if shown. For example, title "Song", artist "X", no album, year "1999" gives "Song
		// (X, 1999)". With no title only the URI is used, and with neither the value stays empty.
		// The result is then wrapped in listening_to.
		if (item != null) {
			String currentTrackText = item.title;
			if (currentTrackText != null && currentTrackText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					currentTrackText += " (";
					if (hasArtist) {
						currentTrackText += artist;
						if (hasAlbum) {
							currentTrackText += ", " + album;
						}
						if (hasYear) {
							currentTrackText += ", " + year;
						}
					} else if (hasAlbum) {
						currentTrackText += album;
						if (hasYear) {
							currentTrackText += ", " + year;
						}
					} else if (hasYear) {
						currentTrackText += year;
					}
					currentTrackText += ")";
				}
				if (item.showsUri()) {
					if (currentTrackText.length() > 0) {
						currentTrackText += " ";
					}
					currentTrackText += item.uri;
				}
				value = currentTrackText;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					value = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, value);
	}

	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		// Pending state is cleared at once so a second lookup can start; all dialog work is posted
		// to handler because this runs from the task's listener.
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					final String NEWLINE = System.getProperty("line.separator");

					// Show track info in an alert dialog
					if (result != null && result != TrackResult.empty()) {
						// With a song title the dialog title becomes the item title, a blank line,
						// then the song; the status block lists online state, current and unique
						// listeners, peak, max and bitrate, with status 0 shown as offline.
						String currentTrackText = "";
						if (result.getSongTitle().length() > 0) {
							String song = result.getSongTitle();
							currentTrackText = item.title + NEWLINE + NEWLINE + song;
						} else {
							currentTrackText = item.title;
						}
						trackInfoTitle = currentTrackText;

						// Convert the result listeners and bitrate fields into a string
						String onlineText = result.status != 0 ?
											getString(R.string.metadata_status_online) :
											getString(R.string.metadata_status_offline);
						trackInfoShoutcast = onlineText + NEWLINE +
											getString(R.string.metadata_current_listeners, result.currentListeners, result
												.uniqueListeners) + NEWLINE +
											getString(R.string.metadata_peak_listeners, result.peakListeners) + NEWLINE +
											getString(R.string.metadata_max_listeners, result.maxListeners) + NEWLINE +
											getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream lookups never fill artist, album or year, so those sections are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isLastHtmlChanged(item.uri);
				}
			});
		}
	}

	private void playTrack(final int position) {
		// The index is set before the item is read, so the service starts at this position; an
		// invalid position gives no item and nothing is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(position); // Start here
		}

		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			item = ((PlaylistAdapter)adapter).getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false); // Override default
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
				startService(intent);

				// Forces updatePlayerUi to fetch the new title.
				trackTitleView = null; // Reacquire track title view

				// If not yet bound, the same play intent is used to bind, and onServiceConnected
				// refreshes the UI when the connection arrives.
				if (!serviceBound) {
					serviceBinding = true;
					// Wait for connection to complete
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even if the view is missing, so saved state still carries the
		// title.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void applyToolbarColors(int title) {
		// -1 takes the text color from the toolbar theme, keeping the current one if the theme
		// attribute is unset; any other value is used as given. Play, pause, stop and both texts
		// are then tinted with it.
		if (title == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			textColor = title;
		}
		resolvedTextColor = textColor;

		int themeResId2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId2 != 0) {
			resolvedTextColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, themeResId2), textColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView other = (TextView)findViewById(R.id.track_title);
		if (other != null) {
			other.setTextColor(textColor);
		}

		other = (TextView)findViewById(R.id.time_current);
		if (other != null) {
			other.setTextColor(textColor);
		}

		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null telephony manager counts as having a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(int position, int ringtoneType) {
		// Check if external storage is available
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.kind.isStream()) {
						// Unable to set live streams
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones need a phone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Create and dispatch intent to audio processing service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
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
			// Unable to set ringtone without external storage
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		// Only the three ringtone types are valid; any other value throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	private boolean canWriteSettings() {
		boolean permitted = true;
		// Before Android M writing settings needs no runtime grant, so this is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permitted = Settings.System.canWrite(this);
		}
		return permitted;
	}

	private void requestWriteSettingsPermission(int type, int id) {
		pendingPermissionType = type;
		pendingPermissionId = id;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Yes, No, or Cancel
					switch (which) {
						// Opens the system write-settings screen for this package; its result
						// comes back to onActivityResult under code 50.
						case Dialog.BUTTON_POSITIVE:
							// Yes
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
							// No
						default:
							// Cancel
							pendingPermissionType = -1;
							pendingPermissionId = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel
					pendingPermissionType = -1;
					pendingPermissionId = -1;
				}
			});
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hand the new playlist to the audio service, keeping its current track where possible
		if (audioService != null && newPlaylist != null) {
			Playlist temp = audioService.getPlaylist();
			if (temp != null) {
				Playlist.prepare();
				if (!temp.isSameObject(playlist)) {
					if (!temp.matches(newPlaylist)) {
						return;
					}
					// Retain audio service's current index
					int index = temp.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played; otherwise the item is searched in the new list, first as an item,
					// then by URI. For example, if neither finds it the index stays -1 and the new
					// list keeps its own index.
					if (index == -1 || !AudioItem.sameTrack(temp.getItem(index), audioService.getCurrentItem())) {
						// Searching by title and uri only
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Synchronize playlist state
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// AudioService sent a status broadcast
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					// Preparing and Playing show pause and stop blinking, Stopped resets the seek
					// bar and time and blanks a real title, and Paused shows play and starts
					// blinking. The list then redraws so rows show the new state.
					switch (state) {
						case Preparing:
							// Show play or playing pause button state
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						case Stopped:
							if (seekBar == null) {
								// Initialize seek bar as needed
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							// Update track title and position
							updatePlayerUi();
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							// Show play button state
							updatePlayPauseButtons(false);

							if (blinker != null) {
								blinker.start();
							}
							break;

						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar is null after onStop, so then only the time text is updated.
					if (seekBar != null) {
						// Update position indicator
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

					// Check for bad response
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null) {
						// Hide or show text
						if (audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// SetRingtoneService sent a status broadcast
			String action = intent.getAction();
			// Both results are received and neither changes the screen.
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone is done being set
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
				// Setting the ringtone failed
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Compare loaded playlist to current one
				boolean wasPlaying = audioService != null &&
									(audioService.getPlaylist() == null ||
									 audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				Playlist temp = Radio192070_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					// The loaded list is adopted with repeat reset to OFF and the current shuffle
					// mode, synced to the service, bound to the adapter and saved back.
					playlist = temp;
					playlist.repeatMode = currentRepeatMode; // Start playback as current mode
					playlist.shuffleMode = currentShuffleMode; // Start playback as current mode

					// Sync with audio service playlist
					syncServicePlaylist(playlist);

					setupAdapter();

					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi(); // Show position in case audio was playing

					// A paused track blinks its time text
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is expanded from the resources.
				refreshPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Compare loaded playlist to current one
				boolean wasPlaying = audioService != null &&
									(audioService.getPlaylist() == null ||
									 audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				Playlist temp = Radio192070_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					// Same as a load but with no save, because refreshPlaylist asked the manager
					// to save after expanding; the spinner hides even when no playlist came back.
					playlist = temp;
					playlist.repeatMode = currentRepeatMode; // Start playback as current mode
					playlist.shuffleMode = currentShuffleMode; // Start playback as current mode

					// Sync with audio service playlist
					syncServicePlaylist(playlist);

					setupAdapter();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
			} else if ("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only an expansion error hides the spinner; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	private void setupAdapter() {
		// Set new playlist and adapter on recycler view, move to saved position
		if (recyclerView != null) {
			// The adapter is created once and later only given the new playlist, so the list keeps
			// its view holders.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192070));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Retain last visible row
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the row saved by savePreferences, or 0 if none.
				int firstVisibleItem = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleItem);
				}
			}

			// Start playing the first track when requested
			if (needsRefresh && playlist != null && audioService != null) {
				boolean isSame = playlist.matches(audioService.getPlaylist());

				// The first track starts only if the service is stopped, or paused on a different
				// list, so a matching paused list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Reschedules itself every second only while the service is playing, so a pause ends the loop
	 * until updatePlayerUi posts it again. It is posted on the seek bar when one exists, otherwise
	 * on the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Update time text
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick applies blinkVisible to the time text and flips it; Paused starts it, while the
	 * other states and onStop stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
	 * Reconciles cache entries with files on disk and with the service's playback, then redraws
	 * the list if anything changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Radio192070 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] none) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean saveCache = CacheSettings.isCacheEnabled();
				boolean autoResume = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// Both loops stop as soon as the task is cancelled.
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String originalUri = item.uri;
							boolean isPlaying = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(originalUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(originalUri);
								// A downloaded entry whose file is gone is marked not downloaded;
								// with caching disabled fileExists is false, so every downloaded
								// entry is marked that way.
								if (cacheItem.downloaded) {
									// If file missing, set downloaded false
									boolean fileExists = saveCache &&
											activity.audioCacheService != null &&
											originalUri != null && originalUri.length() > 0 &&
											new File(activity.audioCacheService.getPath(originalUri)).exists();
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(originalUri, false);
										updated = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued entries for downloadable
								// non-stream items are requested again without autoplay.
								if (autoResume && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item other than the one
									// the service is playing is reset to STOPPED.
									if (!playingThis || !isPlaying) {
										// The cache entry may be unused or from another playlist
										activity.audioCacheService.setStatus(originalUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The item being played is marked STREAMING, PLAYING or PAUSED from
							// the service's state.
							if (playingThis && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(originalUri, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.audioCacheService.setStatus(originalUri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(originalUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no audio service only missing files are reconciled.
					int size = activity.playlist.size();
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String originalUri = item.uri;
							if (activity.audioCacheService.hasItem(originalUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(originalUri);
								if (cacheItem.downloaded) {
									// If file missing, set downloaded false
									boolean fileExists = saveCache &&
											activity.audioCacheService != null &&
											originalUri != null && originalUri.length() > 0 &&
											new File(activity.audioCacheService.getPath(originalUri)).exists();
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(originalUri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// The list is redrawn only if the task was not cancelled and something changed.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
