/*
 * Runs a radio-station screen that lists a playlist in a RecyclerView and drives playback by
 * sending intents to a bound AudioService. Loading, expanding and saving the playlist are handed
 * to Radio192036_PlaylistManager as service intents, and the results come back as broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, syncs into the audio service and shows
 * through refreshAdapter. AudioServiceReceiver mirrors the service's state, position and
 * now-playing text into the title, time label, seek bar, play/pause buttons and blink timer, but
 * only while the service plays this screen's playlist. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters, so every callback must cope with
 * audioService and the cached views being null. Track-info lookups and ringtone actions are
 * multi-step flows: the first step stores pending state in fields, and a dialog, permission or
 * activity-result callback reads that state back later.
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

public class Radio192036 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
 	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	// Track info
	/*package*/ int trackInfoScrollY;
	/*package*/ TrackInfoTask currentTask;
	/*package*/ String trackInfoTitle;
	/*package*/ String trackInfoAlbum;
	/*package*/ String trackInfoArtist;
	/*package*/ String trackInfoYear;
	/*package*/ String trackInfoShoutcast;
	/*package*/ String trackInfoDescription;
	/*package*/ AudioItem pendingItem;
	/*package*/ volatile String lastBadHtml;
	/*package*/ boolean showingTrackInfo;
	/**
	 * Gives false for a null url or one equal to the stored lastBadHtml string; onPrepareDialog
	 * uses false to skip the stream lookup and show the item with an empty result at once.
	 */
	private boolean isNewTrackInfo(String url) {
		return (url != null) && (!url.equals(lastBadHtml));	
	}
	//
	private View trackInfoView;
	/**
	 * Set when a refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the animation and clears it. Saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
	 * that can be expanded from resources.
	 */
	private boolean refreshNeeded;
	/**
	 * When true, refreshAdapter or onServiceConnected plays track 0 and clears it; onCreate always
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int screenRotation = -1;
	private Playlist playlist;
	private boolean blinkVisible = false;
	private boolean retainingConfig;
	private String statusText;
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	/**
	 * Together with pendingTrackIndex, remembers a ringtone-style action across the permission and
	 * settings round trips; -1 in either means nothing is pending. Types 1, 2 and 3 mean ringtone,
	 * notification and alarm, the same values used as context-menu group ids and permission
	 * request codes.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener cachedPlaylistView;
	/*package*/ int defaultColor = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Created on first use by showToast and reused, so a new message replaces the shown one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	// Custom toolbar colors
	private int toolbarTextColor = -536870913;
	/**
	 * Kept from onToolbarSwatchReady whenever the swatch is not -1.
	 */
	private int toolbarSwatchColor;
	private int toolbarActiveColor = -536870913;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called; onStart checks both so a bind still in progress is not
	 * requested twice. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on; showShareAction decides whether the toolbar keeps its share
	 * item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Neither success nor error is reported to the user
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Receiver used to update play/pause buttons and playing track information.
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each case below also refreshes the list so row icons follow the new state.
			final String action = intent.getAction();
			// Ensure that this is the current playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				final int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				// A STATE_CHANGED broadcast must carry a STATE extra naming a PlaybackState
				// constant, since Enum.valueOf throws on a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						// onStop sets progressSeekBar to null, so it is looked up again here
						// before being reset to zero.
						if (progressSeekBar == null) {
							progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressSeekBar != null) {
							progressSeekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false /* Not playing */);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
                        // A shown "no track" message is kept; any other title is blanked when
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					// Shows the pause button and the now-playing text at once, before audio
					// starts, and resets the time to zero for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true /* Playing */);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}	
						}
						if (progressSeekBar != null) {
							progressSeekBar.setProgress(0);
						}	
						setTimeText("0:00");
						break;
					case Playing:
						// updatePlaybackUi also restarts the one-second progress ticker that
						// updates the time and seek bar.
						updatePlaybackUi();
						updatePlayPauseButtons(true /* Playing */);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}	
						}
						break;
					case Paused:
						// The blink timer toggles the time label's visibility on each tick, so the
						// paused position flashes until another state stops it.
						updatePlayPauseButtons(false /* Not playing */);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Update appearance of list icons
		        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
				
			} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressSeekBar != null) {
					// The position fills the seek bar and TimeFormatter.format in the same units;
					// a missing extra counts as 0 and shows "0:00".
					final int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));	
				} else {
					final int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));	
				}
			} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// A null or empty now-playing text is replaced by the "no track" string, so the
				// title never goes blank from this path.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Example: status shows "Song A", the service is Stopped and "Song B" arrives,
					// so the title becomes empty; if the status already shows "no track", "Song B"
					// is shown.
					if (audioService != null 
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
		                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                	// Ignore title updates while playback is stopped
		            		text = "";
		                }
					}
				}
				setTrackTitle(text);
			} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
				// The service's error text takes the title's place; a broadcast without a message
				// leaves the title unchanged.
				String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);	
				}
			}
 		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Not used
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// isCurrent and the shuffle mode are both read while `playlist` still holds the old
			// list, so they describe what was there before the swap. isCurrent is also true when
			// the service has no playlist yet. Repeat always resets to OFF for a freshly loaded
			// list.
			if ("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean isCurrent = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatModeOff();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio192036_PlaylistManager.getPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first lets the service's current track and state carry over into the
					// new list before the adapter shows it; savePlaylist then hands the same
					// object to the manager to write.
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (isCurrent) {
						// isCurrent can only be true with a non-null audioService, so this call is
						// safe to make here.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// Update start/stop buttons
					if (audioService != null 
							&& isPlayingCurrentPlaylist() 
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If no saved playlist could be loaded, the playlist is rebuilt from the resource
				// arrays, which also starts the refresh animation.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED but without saving here, since the expand intent
				// already asked the manager to save after expanding.
				final boolean isCurrent = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatModeOff();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio192036_PlaylistManager.getPlaylist();
				if (expanded != null) {
					playlist = expanded;	
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when no expanded playlist was returned, so the refresh spinner always
				// stops.
				stopRefreshAnimation();
			} else if ("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING has an
					// effect: it stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Stores the request before anything else, because the rationale dialog and
	 * onRequestPermissionsResult finish the work later and read it back from the fields.
	 * requestType doubles as the permission request code, so onRequestPermissionsResult can map
	 * codes 1 to 3 back to ringtone types. When permission is already granted the action runs at
	 * once and the pending state is cleared.
	 */
	private void requestStoragePermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			    Manifest.permission.WRITE_EXTERNAL_STORAGE)
			    != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// One listener serves both buttons of showConfirmDialog, so `which` tells OK from
				// Cancel; anything other than OK drops the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel the pending operation
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Show the system permission dialog
								ActivityCompat.requestPermissions(Radio192036.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							default: {
								// Cancel the pending operation
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};	
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the pending operation
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};	

				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
			
		} else {
			// Permission already granted
			switch (requestType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default: 
					break;
			}
			// Clear the pending operation
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Always asks first with a confirmation dialog. OK opens the system write-settings screen with
	 * request code 50 and leaves the pending fields set, so onActivityResult can continue with
	 * requestStoragePermission once the screen closes.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel the pending operation
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE: {
						// Open the system settings screen; the result arrives in onActivityResult
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package: URI opens the write-settings page for this application.
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						// Cancel the pending operation
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel the pending operation
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	/**
	 * maxAge goes to the manager as MAX_AGE_MILLISECS with the playlist file name; the outcome
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.action.LOAD",
                null /* URI */, this, Radio192036_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192036_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// Launch the service
		startService(intent);
	}
	/**
	 * May be called from a stream task's callback, so all field and dialog work is posted to
	 * `handler`, which was created with the activity on its main thread. The fields must be filled
	 * before showDialog(2), because onPrepareDialog builds the dialog from them.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		// Clear object references
		currentTask = null;
		pendingItem = null;
		// Dispatch the information to the UI thread
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(3);
					final String quot = System.getProperty("line.separator");
					// With no usable metadata only the item's title is shown, and an empty
					// Shoutcast text hides that section.
					if (result == null || result == TrackResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Incorporate Shoutcast stream metadata
						if (result.getSongTitle().length() > 0) {
							// Example: title "Radio X" and song "Song Y" give "Radio X", two line
							// separators, then "Song Y".
							trackInfoTitle = item.title 
									+ quot 
									+ quot 
									+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status = "";
						// A non-zero status reads as online. The listener figures follow on their
						// own lines: current and unique listeners, then peak, maximum and bitrate.
						if (result.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						status += quot;
						status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						status += quot;
						status += getString(R.string.metadata_peak_listeners, result.peakListeners);				
						status += quot;
						status += getString(R.string.metadata_max_listeners,  result.maxListeners);				
						status += quot;
						status += getString(R.string.metadata_bitrate,  result.bitrate);				
						trackInfoShoutcast = status;	
					}

					// Streams have no artist, album or year, so these are emptied and
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top; only a restored dialog uses a saved
					// offset.
					trackInfoScrollY = 0;
					//
					// Display the track information
					//
					showingTrackInfo = true;
					showDialog(2);
					
 					isNewTrackInfo(item.uri);
				}
			});
		}

	}
	/**
	 * Receives click events from the play, pause, stop, 
	 * previous track, next track, and other buttons.
	 */
	@Override
	public void onClick(View view) {
		// play pushes this screen's playlist into the service before starting it, so pressing play
		// always switches the service to this list. The track index is the playlist's current
		// index, or 0 when there is no playlist.
		if (view == null) {
			return;
		}
		final int viewId = view.getId();
		if (viewId == R.id.play) {
			// Start playback of the current playlist
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			// Pause playback
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			// Stop playback
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Previous track
			if (isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				// Update the list's appearance
		        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			// Next track
			if (isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				// Update the list's appearance
		        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Toggle repeat mode
			final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeOff();
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting
			// from the playlist's current mode.
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Playlists that are loaded or expanded are given this value, so repeat always resets to OFF
	 * when the list is replaced.
	 */
	private Playlist.RepeatMode getRepeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}
	/**
	 * Uses the local playlist's mode, then the service's, then the stored PLAYLIST_MODE setting,
	 * and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// A non-null playlist with a null shuffleMode yields null; the service and stored-setting
		// fallbacks apply only when `playlist` itself is null.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				// The stored value is written by setPlaylistMode as an enum name, so valueOf finds
				// it again.
				final String saved = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
				shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * statusText is recorded even when no view exists yet; it is saved across recreation and
	 * compared against the "no track" string by the receivers. The view is looked up lazily
	 * because onStop and playTrack clear trackTitleView.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
        	trackTitleView.setText(text);
    	}
	}
	/**
	 * The time view is looked up lazily for the same reason; the reference stays cached
	 * afterwards.
	 */
	private void setTimeText(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
        	currentTimeView.setText(text);
    	}
	}
	/**
	 * Does nothing unless the adapter has an item at trackIndex and the service is known, although
	 * the playlist cursor moves first either way. Clearing trackTitleView makes updatePlaybackUi
	 * set the title from the service's now-playing text. If the service is not bound, the same
	 * play intent is used to bind it, and onServiceConnected updates the UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
        // Get the selected track item
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);	
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent intent = 
						new Intent(audioService.getPlayAction(), null, 
								this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Audio service will send back track name
				trackTitleView = null;
				if (serviceBound == false) {
			        serviceBindRequested = true;
					// Starts the service then binds to it
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					// The service is already bound, update the UI.
					updatePlaybackUi();
				}
			}
		}
	}
	/**
	 * Accepts only the three RingtoneManager types offered by the context menu; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName; 
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM: 
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE: 
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION: 
				typeName = getString(R.string.notification_sound);
				break;
			default: 
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}
	/**
	 * Checks run in order: external storage mounted, playlist present, valid index and item, not a
	 * live stream, and a phone for the ringtone type. Each failure shows its own toast and stops.
	 * Only then does SetRingtoneService get the item, the playlist folder and the type; the result
	 * comes back as broadcasts to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
			if (item != null) {
				if (item.kind.isStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				//
				// Only ringtones need a phone
				//
				if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
					return;
				}
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * -1 means no swatch text color was given, so the toolbar theme's text color is used; if the
	 * theme attribute does not resolve, the previous text color stays. The accent ("active") color
	 * falls back to the text color. Play, pause and stop are tinted, and the title and time labels
	 * are recolored.
	 */
	private void applyToolbarColors(int foregroundColor) {
		if (foregroundColor == -1) {
			// No swatch color given, so use the color from the toolbar theme.
	        final int textColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	        if (textColor != 0) {
	        	toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColor));
	        }
		} else {
			toolbarTextColor = foregroundColor;
		}
        toolbarActiveColor = toolbarTextColor;
        final int active = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (active != 0) {
        	toolbarActiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, active), toolbarTextColor);
        }
        // Transport controls
		ImageView control = (ImageView) findViewById(R.id.play);
		if (control != null) {
			control.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		control = (ImageView) findViewById(R.id.stop);
		if (control != null) {
			control.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneEnabled) {
					// A ringtone entry is offered only on devices with telephony; notification and
					// alarm sounds have no such check.
					if (hasPhone()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationSoundEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	/**
	 * Before Android M no special permission is needed, so writing settings always counts as
	 * allowed there.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
          
        } else {
        	return true;
        }
	}
	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Null or empty messages show nothing; otherwise the one shared Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192036_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	/**
	 * Expands the refresh item's action view as a spinner. If the menu has not been built yet, the
	 * flag makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			// Start once the menu item exists
			refreshInProgress = true;
		}
	}
	/**
	 * Always clears the deferred flag, so a refresh that ends before the menu exists will not
	 * start a spinner afterwards.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
		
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 matches the request code passed to startActivityForResult for the write-settings
		// screen. The result code is ignored; permission is checked again directly, and the flow
		// continues only if both pending values are still set.
		if (requestCode == 50) {
			// Returning from the system write settings screen
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// Cancel the pending operation
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The item id is the row position stored when the menu was built, and the group id picks
		// the action. Every handled group returns true even when its checks prevent any work;
		// unknown groups go to super.
		if (itemId != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
			case 1:	
				// Ringtone-type actions need write-settings permission first and storage
				// permission second; requestWriteSettingsPermission reaches
				// requestStoragePermission through onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:	
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:	
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4: 
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {

					        // describeTrack already wraps the text in listening_to; the
					        // station-name fallback applies only to an empty result.
					        String shareText = describeTrack(selectedItem);
					        if (shareText.length() == 0) {
					        	shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
					        }
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						final boolean isStream = audioItem.kind.isStream();
						// pendingItem must be set before showDialog(3), because onPrepareDialog(3)
						// reads it to choose and start the lookup task.
						pendingItem = audioItem;
						showDialog(3);
					}

				}
				break;	
			// Group 11 downloads with autoplay and group 12 without. Both apply only to
			// downloadable, non-stream items and use the bound cache service when there is one,
			// otherwise a DOWNLOAD intent to AudioCacheService.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}		
				}
				break;	
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}		
				}
				break;
			case 13:
				if (playlist != null) {
					// Cancelling a download needs the bound cache service; unlike download and
					// delete there is no intent fallback.
					if (audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}		
				}
				break;	
			// Groups 14 and 15 both play the selected row.
			case 14:
				{
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}	
				break;
			case 15:
				{
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}	
				break;
			case 16:
				{
					// Pause (16) and stop (17) reach the service only when it holds a matching
					// playlist and the row is playable; otherwise nothing happens.
					final boolean isPlayable = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId));
					if (isPlayable) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), 
								null, this, 
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				{
					final boolean isPlayable = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId));
					if (isPlayable) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(), 
								null, this, 
								audioService.getClass());
						startService(stopIntent);
					}
				}	
				break;
			// Resets playback position. If the service plays this row it resets the player and
			// zeroes the cached progress; otherwise it only zeroes cached progress when the cache
			// service is bound. The list redraws only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						// Update the list's appearance
				        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        }
					}
				}
				break;	
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Deletion uses the bound cache service, or a DELETE intent to
						// AudioCacheService when none is bound.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent removeIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(removeIntent);
						}
					}	
				}
				break;	
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Order matters: controls are inflated before the buttons are looked up, the RecyclerView
	    // exists before refreshAdapter, and saved state is restored before deciding how to load
	    // the playlist. audioService is still null here, since binding happens in onStart.
	    super.onCreate(savedInstanceState);
	    
	    //
	    // Toolbar
	    //
	    setToolbarTitle(R.string.Radio192036_activity_title);
	    
	    //
	    // Get playback views
	    //
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking a
			// replacement.
			viewStub.setInflatedId(View.NO_ID);
			final View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				// No transport controls
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Get buttons, set listeners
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
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultColor == -1) {
			defaultColor = StationInfo.getIndex(this);
		}
		boolean preconfigured = false;
		//
		// Restore state
		// 
		if (savedInstanceState != null) {
			// These keys must match those written in onSaveInstanceState. preconfigured is true
			// when a track-info lookup or dialog was active, and it forces a fresh playlist load.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			preconfigured = pendingItem != null || showingTrackInfo;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		//
		// Do not load the playlist if it is already being loaded or expanded.
		//
		if (!Radio192036_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if any track resources are available
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio192036_track_types, R.array.Radio192036_track_files);
			if (playlistExpandable) {
				// Start loading the playlist
				refreshNeeded = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; restoring a track-info state
				// passes 0 instead.
				final long maxAge = showingTrackInfo || preconfigured ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			} else {
				// Create a new playlist from app resources
			    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			    expander.path = "Radio192036/radio_playlist_687175_236164_192036";
			    expander = expander.withResources(this, 
			    			R.array.Radio192036_track_files, 
			    			R.array.Radio192036_track_titles, 
			    			R.array.Radio192036_track_descriptions,
			    			R.array.Radio192036_track_types);
			    expander.source = Playlist.PlaylistSource.AUTOMATIC;
			    expander.shuffleMode = getPlaylistMode();
			    expander.repeatMode = Playlist.RepeatMode.OFF;
			    expander.className = this.getClass().getName();
			    playlist = expander.build();
			    // Update UI
			    refreshAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flag is recomputed so the
			// refresh item appears; after recreation the saved flags already hold it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio192036_track_types, R.array.Radio192036_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio192036_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

	    /*
	     * Set the media volume control so that it is tied to music playback.
	     */
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    //
	    // Get ads
	    //
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.load(this, adLayout);
		
		//
		// Note screen rotation
		//
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
        // Applies theme colors now; onToolbarSwatchReady applies the swatch text color later.
        applyToolbarColors(-1);
	}
  	@Override
  	public void onSaveInstanceState(Bundle outState) {
	  	// pendingItem is saved only while a lookup is running, so onCreate can tell that one was
	  	// interrupted. The scroll offset is taken from the dialog's scroll view only while the
	  	// info dialog is showing; otherwise the previous trackInfoScrollY is not written.
	  	super.onSaveInstanceState(outState);
	 
	  	// Still fetching the track info
	  	if (pendingItem != null) {
	  		outState.putParcelable("GettingTrackInfo", pendingItem);
	  	}
	  	outState.putString("LastBad7Html", lastBadHtml);
	  	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	  	
	  	// Showing track info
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

	  	outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
	  	
	  	outState.putBoolean("NeedRefreshAction", refreshNeeded);
	  	
	  	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	  	
	  	outState.putString("StatusText", statusText);
	}
  	

	@Override
    // dialog is only created once, but can be shown multiple times
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	    switch(id) {
	    	// Dialog 2 shows track details; OK or cancel clears showingTrackInfo, so it is not
	    	// restored after recreation.
	    	case 2: {
    		final LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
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
	    	}
            break;
	    	// Dialog 3 is the indeterminate progress shown during a lookup. Cancelling it cancels
	    	// the running task and removes the dialog; removal also discards the managed instance.
	    	case 3: {
			ProgressDialog gettingInfoDialog = new ProgressDialog(this);
			dialog = gettingInfoDialog;
			gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
			gettingInfoDialog.setIndeterminate(true);
			gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						// User canceled
						currentTask.cancel(true /* mayInterruptIfRunning */);
						currentTask = null;
						pendingItem = null;
						removeDialog(3);
					}
					
				}
			});
	    	}
			break;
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
	    // The share item is forced into the toolbar with its share icon, or removed when sharing
	    // is off.
	    if (showShareAction) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
		        shareItem.setShowAsAction(
		             MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
		        	shareItem.setShowAsAction(
		        			MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
		    }
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    // refreshMenuItem is kept only when a refresh is possible; a spinner deferred by
	    // startRefreshAnimation starts now that the item exists.
	    if (refreshNeeded) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (refreshInProgress) {
		    	startRefreshAnimation();
		    }
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    // The parent's three-argument overload finishes the menu, with addOpenOptions set to
	    // false.
	    return super.onCreateOptionsMenu(inflater, menu, false /* addOpenOptions */);
	}


    @Override
    protected void onDestroy() {
        super.onDestroy();
        
		// Cancels any lookup so its callbacks do not show dialogs on a destroyed activity;
		// unbinding already happened in onStop.
		if (currentTask != null) {
			currentTask.cancel(true /* interrupt if running */);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		final int itemId = item.getItemId();
		if (itemId == R.id.share) {
			// Share button
			String shareText = "";
			
			// Share text prefers the service's now-playing title, skipping the "no track" string,
			// and appends the current item's URI when showsUri() is true. Example: title "Song"
			// with a shown URI gives listening_to("Song") followed by a space and the URI. Without
			// a service track it describes the playlist's current item, and the station name is
			// the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				final AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.showsUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.uri;
					}
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
			}
	        if (shareText.length() == 0) {
	        	shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
	        }
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
		} else if (itemId == R.id.stop) {
			// Stop button
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), 
						null, this, 
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (itemId == R.id.refresh) {
			// Refresh button
			savePreferences();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (itemId == R.id.shuffle_mode_on) {
			// Shuffle on
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Shuffle items return false so the parent's handler also sees them.
			handled = false;
		} else if (itemId == R.id.shuffle_mode_off) {
			// Shuffle off
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat off
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			// Repeat one track
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			// Repeat all tracks
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.goto_current_track) {
			// Not available for radio
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    } else {
	        handled = false;
	    }
		// super runs only for items this method did not fully handle.
		return handled || super.onOptionsItemSelected(item);
	}

    @Override
    protected void onPause() {
    	super.onPause();
      	// The list scroll position and playlist state are saved on every pause, so refreshAdapter
      	// can restore the scroll later.
      	savePreferences();
      	retainingConfig = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    switch(id) {
	    	case 2:
	    	{
	    		// Each section (artist, album, year, Shoutcast, description) shows its heading,
	    		// divider and text only when its field is non-empty; otherwise all three are GONE.
	    		// The dialog is reused, so every section is set on each prepare rather than
	    		// relying on earlier visibility.
	    		if (showingTrackInfo && trackInfoView != null) {
		    		final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
	    			if (titleView != null) {
			    		if (this.trackInfoTitle != null && trackInfoTitle.length() > 0) {
			    			titleView.setText(this.trackInfoTitle);
			    		} else {
			    			// An empty or null title shows the "track has no title" string.
			    			titleView.setText(getString(R.string.track_has_no_title));
			    		}
	    			}
	    			//
	    			// Artist
	    			//
		    		final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
		    		final View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    		final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    			if (artistHeadingView != null) {
		    				artistHeadingView.setVisibility(View.VISIBLE);
		    			}
		    			if (artistLine != null) {
		    				artistLine.setVisibility(View.VISIBLE);
		    			}
		    			if (artistView != null) {
		    				artistView.setText(trackInfoArtist);
		    				artistView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
			    		if (artistHeadingView != null) {
			    			artistHeadingView.setVisibility(View.GONE);
			    		}
			    		if (artistLine != null) {
			    			artistLine.setVisibility(View.GONE);
			    		}
			    		if (artistView != null) {
			    			artistView.setVisibility(View.GONE);
			    		}
		    		}
		    		//
	    			// Album
	    			//
		    		
		    		final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
		    		final View albumLine = trackInfoView.findViewById(R.id.album_line);
		    		final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
		    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    			if (albumHeadingView != null) {
		    				albumHeadingView.setVisibility(View.VISIBLE);
		    			}
		    			if (albumLine != null) {
		    				albumLine.setVisibility(View.VISIBLE);
		    			}
		    			if (albumView != null) {
		    				albumView.setText(trackInfoAlbum);
		    				albumView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
			    		if (albumHeadingView != null) {
			    			albumHeadingView.setVisibility(View.GONE);
			    		}
			    		if (albumLine != null) {
			    			albumLine.setVisibility(View.GONE);
			    		}
			    		if (albumView != null) {
			    			albumView.setVisibility(View.GONE);
			    		}
		    		}
		    		//
	    			// Year
	    			//
		    		
		    		final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
		    		final View yearLine = trackInfoView.findViewById(R.id.year_line);
		    		final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
		    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    			if (yearHeadingView != null) {
		    				yearHeadingView.setVisibility(View.VISIBLE);
		    			}
		    			if (yearLine != null) {
		    				yearLine.setVisibility(View.VISIBLE);
		    			}
		    			if (yearView != null) {
		    				yearView.setText(trackInfoYear);
		    				yearView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
			    		if (yearHeadingView != null) {
			    			yearHeadingView.setVisibility(View.GONE);
			    		}
			    		if (yearLine != null) {
			    			yearLine.setVisibility(View.GONE);
			    		}
			    		if (yearView != null) {
			    			yearView.setVisibility(View.GONE);
			    		}
		    		}
		    		//
	    			// SHOUTcast
	    			//
		    		
		    		final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		    		final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    		final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    			if (shoutcastHeadingView != null) {
		    				shoutcastHeadingView.setVisibility(View.VISIBLE);
		    			}
		    			if (shoutcastLine != null) {
		    				shoutcastLine.setVisibility(View.VISIBLE);
		    			}
		    			if (shoutcastView != null) {
		    				shoutcastView.setText(trackInfoShoutcast);
		    				shoutcastView.setVisibility(View.VISIBLE);
		    			}
		    		} else {
			    		if (shoutcastHeadingView != null) {
			    			shoutcastHeadingView.setVisibility(View.GONE);
			    		}
			    		if (shoutcastLine != null) {
			    			shoutcastLine.setVisibility(View.GONE);
			    		}
			    		if (shoutcastView != null) {
			    			shoutcastView.setVisibility(View.GONE);
			    		}
		    		}
		    		//
	    			// Description
	    			//
		    		
		    		final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
		    		final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    		final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
		    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    			if (descriptionHeadingView != null) {
		    				descriptionHeadingView.setVisibility(View.VISIBLE);
		    			}
		    			if (descriptionLine != null) {
		    				descriptionLine.setVisibility(View.VISIBLE);
		    			}
		    			if (descriptionView != null) {
		    				descriptionView.setText(trackInfoDescription);
		    				descriptionView.setVisibility(View.VISIBLE);
		    				// Scroll to last saved position
		    				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    				if (scrollView != null) {
		    					// Scrolling is posted because the scroll view has not been laid
		    					// out yet during prepare, and scrollTo would not take effect.
		    					scrollView.post(new Runnable() {

		    						@Override
		    						public void run() {
		    						    scrollView.scrollTo(0, trackInfoScrollY);
		    						}
		    					});
		    				}		
		    			}
		    		} else {
			    		if (descriptionHeadingView != null) {
			    			descriptionHeadingView.setVisibility(View.GONE);
			    		}
			    		if (descriptionLine != null) {
			    			descriptionLine.setVisibility(View.GONE);
			    		}
			    		if (descriptionView != null) {
			    			descriptionView.setVisibility(View.GONE);
			    		}
		    		}
	    		}
	    		break;
	    	}
	    	case 3:
	    	{
	    		// Runs each time dialog 3 is shown and starts a lookup chosen by item kind:
	    		// streams use StreamInfoTask, local assets use AssetInfoTask, and other files use
	    		// RemoteInfoTask. currentTask holds the task so cancel and onDestroy can stop it.
	    		if (pendingItem != null) {
					if (pendingItem.kind.isStream()) {
						// This is a live stream
						final AudioItem item = pendingItem;
	 					final boolean isNew = isNewTrackInfo(item.uri);
	 					if (isNew) {
	 						pendingItem = item;
	 						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
	 							@Override
	 							public void onResult(TrackResult result) {
	 								showTrackInfo(item, result);
	 							}

	 							@Override
	 							public void onError(String html, int err) {
	 								// keep the response for these two error codes
	 								switch (err) {
	 								// Only HTTP and missing-status errors store the response in
	 								// lastBadHtml; other errors leave it unchanged.
	 								case StreamInfoTask.ERROR_HTTP:
	 								case StreamInfoTask.ERROR_NO_STATUS:
	 									lastBadHtml = html;
	 									break;
	 								default:
	 									break;
	 								}
	 								// onError may arrive off the main thread, so dismissing the
	 								// progress dialog and the toast are posted to the handler.
	 								if (handler != null) {
	 									handler.post(new Runnable() {
	 										@Override
	 										public void run() {
	 											removeDialog(3);
	 											Toast.makeText(Radio192036.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	 										}
	 									});
	 								}
	 							}
	 						};
	 						final StreamInfoTask streamTask = new StreamInfoTask(listener);
	 						currentTask = streamTask;
	 						streamTask.execute(item.uri);
	 					} else {
	 						showTrackInfo(item, TrackResult.empty());
	 					}
					} else {
						//
						// A local asset or remote file
						//
						final AudioItem item = pendingItem;
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								// The task and pendingItem are cleared before the info dialog
								// opens, so a later onSaveInstanceState does not record a lookup
								// still in progress. A null trackInfo empties artist, album and
								// year.
								currentTask = null;
								pendingItem = null;
								removeDialog(3);
								trackInfoTitle = item.title;
								if (null != trackInfo) {
									trackInfoArtist = trackInfo.artist;
									trackInfoAlbum = trackInfo.album;
									trackInfoYear = trackInfo.year;
								} else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (item.isLocalAsset()) {
							//
							// An asset under assets
							//
							final AssetInfoTask assetTask = new AssetInfoTask(listener);
							currentTask = assetTask;
							try {
								final String uri = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								String path;
								// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
								// null or empty folder uses "a.mp3" as is.
								if (folder == null || "".equals(folder)) {
									path = uri;
								} else {
									path = folder + "/" + uri;
								}
								AssetFileDescriptor desc = getAssets().openFd(path);
								assetTask.execute(desc);
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup is abandoned and the
								// progress dialog removed; no error is shown to the user.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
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
							final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							currentTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
	    			
	    		} else {
		 			// With nothing to look up, the progress dialog is removed by a posted call,
		 			// which runs after this prepare returns.
		 			if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
							removeDialog(3);
							}
						});
		 			}
	    		}
	    		break;
	    	}
	    }
	}
	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    final boolean retVal = super.onPrepareOptionsMenu(menu);
		return retVal;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the pending types from requestStoragePermission, and the track index
		// comes from pendingTrackIndex. A denial or an empty result array does nothing. Pending
		// state is cleared afterwards for every code, including those passed to super.
		switch (requestCode) {
			case 1: {
				// Ringtone
				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// Notification sound
				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// Alarm sound
				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: 
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Clear the pending operation
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion and
    	// a SAVED status reloads with a one-day maximum age.
    	if (playlistExpandable) {
    		AdManager.refresh();
			final PlaylistStatus status = Radio192036_PlaylistManager.getStatus(this); 
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(DateUtils.DAY_IN_MILLIS /* 24 hours */);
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
		// For configuration change
		retainingConfig = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    	//
    	// Get user's default playback type
    	//
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
    	// Binds with the START action and player type 3 unless a bind is already done or pending.
    	// Each receiver is created and registered only when its field is null, and onStop nulls
    	// the fields after unregistering, so start/stop pairs never double-register.
    	if (!serviceBound && !serviceBindRequested) {
	        serviceBindRequested = true;
		    Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
		            null /* URI */, this, AudioService.class);
	        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
		    // Starts the service then binds to it
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    	}
		if (audioServiceReceiver == null) {
			// Create filter for broadcasts
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
			// Create filter for broadcasts
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}		    		
		if (playlistManagerReceiver == null) {
			// Create filter for broadcasts
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}		    		
        // Update transport buttons
		updatePlaybackUi();
    }
	private void savePlaylist() {
        // The manager gets the playlist object through its static setter before the SAVE intent
        // starts it; the intent carries only the file name.
        final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.action.SAVE",
                null /* URI */, this, Radio192036_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192036_playlist.json");
        Radio192036_PlaylistManager.setPlaylist(playlist);
		// Launch the service
		startService(intent);
	}

    @Override
    protected void onStop() {
		super.onStop();
		
		// Saving is skipped while the manager is saving or expanding.
		if (playlistExpandable) {
			final boolean saving = Radio192036_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true /* mayInterruptIfRunning */);
			cacheStatusTask = null;
		}
	
		// Unbinding here leaves audioService set until onDestroy; serviceBindRequested is cleared
		// so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}		    		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}		    		
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (progressSeekBar != null) {
			// progressUpdater may have been posted on either the seek bar or the time view, so it
			// is removed from both.
			progressSeekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Views cached as null are looked up again on next use, after the activity starts again.
		trackTitleView = null;
		progressSeekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor,
			int protectedTextColorAA) {
		// -1 means no swatch, so the controls' background is left unchanged; text and icon colors
		// are still updated.
		if (swatchColor != -1) {
			// Save result for later
			toolbarSwatchColor = swatchColor;
			// Apply the color to the transport wrapper if we can find it
			final LinearLayout wrapper = (LinearLayout) findViewById(R.id.music_controls);
			if (wrapper != null) {
				wrapper.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(protectedTextColorAA);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	private void expandPlaylist() {
		// The manager is given a playlist built without the resource arrays; their ids travel as
		// extras, with SAVE_AFTER_EXPANDING set to true. The outcome arrives as PLAYLIST_EXPANDED
		// or ERROR broadcasts, and the spinner starts here and stops in the receiver.
		final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.action.EXPAND",	null,	getApplicationContext(), Radio192036_PlaylistManager.class);
        // Create a new playlist from app resources
	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    expander.path = "Radio192036/radio_playlist_687175_236164_192036";
	    expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    expander.shuffleMode = getPlaylistMode();
	    expander.repeatMode = Playlist.RepeatMode.OFF;
	    expander.className = this.getClass().getName();
	    Radio192036_PlaylistManager.setPlaylist(expander.build());
        // Specify resources for adding records
	    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192036_track_files);               
	    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192036_track_titles);               
	    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192036_track_descriptions);               
	    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192036_track_types);               
	    // Specify the playlist file to write
	    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192036_playlist.json");
	    // Specify whether to save after expanding
	    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Launch the service
		startService(intent);
		// Start the refresh animation
		startRefreshAnimation();
	}
	private void refreshAdapter() {
		// Creates the adapter on the first call and swaps the playlist into it afterwards. On
		// every call it scrolls to the stored listIndex (default 0) and handles a pending
		// autoplay.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192036));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);	
				}
			}
			// Restore the scroll position
	        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        if (preferences != null) {
		        final int listIndex = preferences.getInt("listIndex", 0);
		        if (layoutManager != null) {
			        layoutManager.scrollToPosition(listIndex);
		        }
	        }
			// Start a pending autoplay
			if (autoPlayPending && playlist != null && audioService != null) {
				final boolean serviceHasSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Autoplay starts track 0 only if the service is stopped, or is paused on another
				// playlist; the flag is cleared whether or not playback starts.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !serviceHasSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	private void savePreferences() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as
			// with an empty list, so 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
	        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        if (preferences != null) {
	        	SharedPreferences.Editor editor = preferences.edit();
	        	if (editor != null) {
	        		editor.putInt("listIndex", listIndex);
	                // Save the playlist state
	        		if (playlist != null) {
	                	// The playback state is stored by enum name together with the current
	                	// index, only when a playlist exists.
	                	editor.putString("playerState", playlist.playbackState.name());
	                	editor.putInt("currentTrack", playlist.getCurrentIndex());
	        		}
	        		editor.commit();
	        	}
	        }
		}
	}
	/**
	 * Example: title "T", artist "A" and year "Y" give "T (A, Y)". The URI is appended when
	 * item.showsUri(). With no title, the URI alone is used. The result is always wrapped in
	 * listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			trackDescription = item.title;
			if (trackDescription != null && trackDescription.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean addArtist = artist != null && artist.length() > 0;
				final boolean addAlbum = album != null && album.length() > 0;
				final boolean addYear = year != null && year.length() > 0;
				// Example: artist "A", album "B" and year "Y" give "T (A, B, Y)"; album and year
				// only give "T (B, Y)"; year only gives "T (Y)".
				if (addArtist || addAlbum || addYear) {
					// Title (Artist, Album, Year)
					trackDescription += " (";
					if (addArtist) {
						trackDescription += artist;
						if (addAlbum) {
							trackDescription += ", " + album;
						} 
						if (addYear) {
							trackDescription += ", " + year;
						} 

					} else if (addAlbum) {
						trackDescription += album;
						if (addYear) {
							trackDescription += ", " + year;
						} 

					} else if (addYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				if (item.showsUri()) {
					if (trackDescription.length() > 0) {
					    trackDescription += " ";
					}					
					trackDescription += item.uri;
				}
			} else {
				final String uri = item.uri;
				// With neither title nor URI, listening_to is formatted with an empty string.
				if (uri != null && uri.length() > 0) {
					trackDescription = item.uri;
				} else {
					trackDescription = "";
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}
	private boolean isCachedFilePresent(String uri) {
		// Needs the bound cache service; it checks whether the file exists on disk at the
		// service's path for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	private void updatePlaybackUi() {
		// Acts only while the service plays this playlist. The title is set from the service only
		// when trackTitleView is null, as after onStop or playTrack. A position of -1 shows
		// "0:00".
		if (audioService != null && isPlayingCurrentPlaylist()) {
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
	    				// Removing before posting keeps a single progress ticker running, even
	    				// when this method is called repeatedly.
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
    /**
     * Updates the position each second and posts itself again for 1000 ms while the service is
     * playing, so it stops by itself on pause or stop. It posts on the seek bar when one exists,
     * otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						progressSeekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));	
					} else {
						progressSeekBar.setProgress(position);
						setTimeText("0:00");
					}
		    		if (audioService.isPlaying()) {
		    			progressSeekBar.postDelayed(progressUpdater, 1000);
		    		}
				} else {
					final int position = audioService.getPosition();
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
		}
	};
	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing service counts only if it plays this playlist, so a different playlist playing
		// still shows the play button. Exactly one of play and pause stays visible.
		isPlaying = isPlaying && isPlayingCurrentPlaylist(); 
		//
		// Update the play/pause button
		//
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
	 * Each tick flips blinkVisible and toggles the time label; ticks happen only after
	 * blinkTimer.start().
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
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
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Casts the binder to ServiceBinder; the service comes from its serviceReference.
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			// Update transport buttons
			updatePlaybackUi();
			//
			// Blink the time while paused
			//
			if (audioService != null 
					&& isPlayingCurrentPlaylist() 
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// A service that is already paused on this playlist resumes the blinking time,
				// which onStop had stopped.
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist == null || audioService == null) {
				return;
			}
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			//
			// Check whether the service playlist has tracks
			//
			if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
				// Push current playlist to service
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else {
				if (playlist.matches(audioServicePlaylist)) {
					// Use the service playlist
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);	
					}
				}
			}
			if (autoPlayPending) {
				playTrack(0);
				autoPlayPending = false;
			}
		}
		

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Opens the cache metadata file as soon as the cache service connects, before any other
		// cache call can use it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			// Open the file holding the cache state metadata
			audioCacheService.openFile("Radio192036_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cachedPlaylistView = null;
		}
	};
	private CacheStatusTask cacheStatusTask;

	/**
	 * Reconciles cache entries with files on disk and with playback state on a background thread.
	 * `activity` must be set before execute. The result is a Boolean telling onPostExecute whether
	 * to redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask {

		Radio192036 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsUpdate;
			//
			// Only update the cache if we have a playlist and the cache service
			//
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Downloaded flags are cleared unless the cache is enabled and the file still
				// exists. Example: cache enabled and file present means the flag is kept; file
				// missing means it is cleared; cache disabled means every downloaded flag is
				// cleared.
				final boolean removeHiddenFiles = CacheSettings.isCacheEnabled();
				final boolean autoResume = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					Playlist serviceList = activity.audioService.getPlaylist();
					boolean ours = activity.playlist.matches(serviceList);
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), so no row counts as current.
					AudioItem current = ours ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size(); 
					needsUpdate = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(current);
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								final boolean downloaded = cacheItem.downloaded;
								if (downloaded && !(removeHiddenFiles && activity.isCachedFilePresent(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									needsUpdate = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								//
								// Restart a queued download, or stop items that are no longer playing
								//
								if (autoResume && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING 
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!ours || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needsUpdate = true;	
								}
							}
							//
							// Update the state of the current track
							//
							if (ours && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needsUpdate = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needsUpdate = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
							
						}
					}
					
				} else {
					// Without a service only the downloaded flags are checked, by the same rule as
					// above.
					final int size = activity.playlist.size(); 
					needsUpdate = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(removeHiddenFiles && activity.isCachedFilePresent(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								needsUpdate = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				needsUpdate = false;
			}
			return new Boolean(needsUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsUpdate = (Boolean) result;
			// A task cancelled in onStop does not redraw.
			if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
				// Update the list's appearance
		        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			}
		}
	}

	/**
	 * The mode goes to both the local and the service playlist, which may be the same object, and
	 * is stored as PLAYLIST_MODE, which getPlaylistMode reads when no playlist or service exists.
	 * A toast appears only when a message is passed; the options-menu paths pass null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		//
		// Set playlist mode for UI
		//
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		//
		// Set playlist mode for service
		//
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		//
		// Store setting
		//
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
        if (toastMessage != null && toastMessage.length() > 0) {
        	showToast(toastMessage);
        }  
	}
	/**
	 * The service is told through its setter, the local playlist gets the field, and the mode is
	 * stored as REPEAT_MODE; a toast appears only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		//
		// Store setting
		//
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
        if (toastMessage != null && toastMessage.length() > 0) {
        	showToast(toastMessage);
        }  
	}
	private boolean isPlayingCurrentPlaylist() {
		// False whenever the service or the playlist is missing, or when the service holds a
		// playlist that does not match this one.
		return audioService != null && playlist != null 
				&& playlist.matches(audioService.getPlaylist());
	}
	private void syncServicePlaylist(Playlist merged) {
		// When the service already holds this exact object, only the playback state is copied. A
		// service playing a non-matching list keeps it and gets nothing. Otherwise merged's
		// current index follows the service: the service list's index is kept if it still points
		// at the playing item, else merged is searched by item and then by URI. Example: the
		// playing item sits at index 4 of the service list, so merged's current index becomes 4 if
		// valid; if the index is stale and the item is at 5 in merged, it becomes 5.
		if (audioService == null || merged == null) {
			return;
		}
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.prepare();
			if (!serviceList.isSameObject(playlist)) {
				if (!serviceList.matches(merged)) {
					return;
				}
				//
				// Keep the current track of the service's playlist
				//
				int currentIndex = serviceList.getCurrentIndex();
				if (currentIndex == RecyclerView.NO_POSITION
						|| !AudioItem.sameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
					final AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						currentIndex = merged.indexOf(serviceItem);
						if (currentIndex == RecyclerView.NO_POSITION) {
							// Try the URI
							currentIndex = merged.indexOfUri(serviceItem.uri);	
						}
					} else {
						currentIndex = RecyclerView.NO_POSITION;
					}
				}
				if (merged.isValidIndex(currentIndex)) {
					merged.setCurrentIndex(currentIndex);
				}
			}
			// Update the playback state
			merged.playbackState = audioService.getState();
		}
		// Also reached when the service has no playlist, in which case merged is pushed without
		// copying any state.
		audioService.setPlaylist(merged);
		audioService.playerType = 3;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, told apart by the `which` argument; dismissing by back
		// or outside touch calls cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonListener)
		.setNegativeButton(android.R.string.cancel, buttonListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}
}
