/*
 * Presents a playlist of radio tracks in a RecyclerView with play, pause and stop controls, and
 * drives playback through AudioService, which it binds while the activity is started. The playlist
 * is either built directly from resource arrays or loaded and expanded by the
 * Radio192112_PlaylistManager service. PlaylistManagerReceiver turns that service's broadcasts
 * into a new playlist, which is then shared with the audio service. AudioServiceReceiver reacts to
 * playback broadcasts by updating the title, time text, blinking and buttons, while
 * progressUpdater polls the position once a second during playback. Context menu actions set
 * tracks as sounds after a write-settings and storage-permission chain kept in
 * pendingPermissionType and pendingPermissionIndex, and background tasks fill a track info dialog.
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

/**
 * This class provides radio player page
 **/
public class Radio192112 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker menuHelper = new AndromoActivity.ParentChecker();

	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	/**
	 * Used to read the first fully visible row when saving the list position and to scroll back to
	 * it in setupPlaylistView.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu drops
	 * it; showRefreshProgress checks it to decide whether to show the progress now or defer it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed, so onCreateOptionsMenu shows it
	 * once the item is found; it is saved in the instance state so a rotation keeps the request.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true when the
	 * playlist can be expanded from resources.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 marks a value not read yet; onCreate fills it from StationInfo.getIndex, and it is passed
	 * to StationInfo.getName for the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays can be expanded; onRestart
	 * and onStop use it to reload or save the playlist through the manager service.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, whichever of onServiceConnected or setupPlaylistView runs with both a playlist
	 * and a service may start track 0 and then clears it; onCreate resets it to false.
	 */
	private boolean autoStartPending;
	/**
	 * Last text given to setTrackTitle; it survives recreation through the instance state and is
	 * compared with the no_track string before the title is blanked on Stopped.
	 */
	private String statusText;
	
	/**
	 * Looked up only when a Stopped broadcast arrives and dropped in onStop, so while it is null
	 * the progress updater posts through the time text view instead.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Non-null only between registration in onStart and unregistration in onStop, so each started
	 * period has one registered receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private TextView timeCurrentView;
	
	/**
	 * Background colour last applied to the controls container by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play, pause and stop buttons and for the title and time text, set by
	 * applyThemeColor.
	 */
	private int themeColor;
	private int secondaryColor;

	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean showShareAction;
	
	/**
	 * One toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another toast.
	 */
	private Toast toast;
	
	/**
	 * The activity's playlist; when the service's playlist matches, the service's instance
	 * replaces it, so both then share one object and its current index.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means no request is waiting; 1, 2 and 3 select ringtone, notification and alarm in
	 * handlePermissionRequest and also serve as the request code of the storage-permission
	 * request.
	 */
	private int pendingPermissionType;
	/**
	 * Playlist index of the track waiting to be set as a sound; it is reset to -1 together with
	 * the type.
	 */
	private int pendingPermissionIndex;
	/**
	 * Flipped on every blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean blinkOn;
	private BlinkTimer blinkTimer;
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread's looper; task callbacks use it to touch dialogs and views.
	 */
	private final Handler handler;
	
	private PlayerMode playerType;
	private ServiceConnection audioServiceConnection;
	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy; while it is null,
	 * play, pause, stop and the context-menu playback actions do nothing.
	 */
	private AudioService audioService;
	/**
	 * True once onServiceConnected has run, false after onStop unbinds or the service disconnects;
	 * playTrack binds again only when it is false.
	 */
	private boolean serviceBound;
	/**
	 * Set when a bind has been requested but the connection has not arrived, so onStart does not
	 * bind a second time; onStop clears it together with serviceBound.
	 */
	private boolean serviceStartRequested;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Null until the cache connection delivers the service; the download and delete actions fall
	 * back to intents sent to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True while the track info dialog (id 2) should be on screen; its OK button and cancel clear
	 * it, and it is saved so a recreated activity reopens the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds the string reported by the last HTTP or missing-status stream error; hasNewHtml
	 * returns false for a URI equal to it, which skips the stream fetch. Being volatile makes a
	 * write made on another thread visible to the main thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo text fields hold the content of the info dialog; they are saved and restored
	 * with the instance state and read by onPrepareDialog whenever dialog 2 is shown.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up; it is saved as a
	 * Parcelable so a recreated activity reopens the dialog and fetches again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task; cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	private Runnable progressUpdater;
	/**
	 * A cache-state task; onStop cancels it if one is running.
	 */
	private MetadataLoader metadataTask;
	private boolean cacheServiceBound;
	private int lastRotation;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheListener pendingTask;
	
	{
		// Assign initial values.
		showShareAction = true;
		handler = new Handler();
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
		toast = null;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		serviceBound = false;
		serviceStartRequested = false;
		themeColor = -536870913;
		secondaryColor = -536870913;
		playerType = PlayerMode.STREAM;
		pendingTask = null;
		blinkOn = false;
		lastRotation = -1;
		// Setup timer for blinking the time text.
		blinkTimer = new BlinkTimer(new Runnable() {

			@Override
			public final void run() {
				// The text is shown when blinkOn is true and hidden otherwise, then the flag
				// flips; starting from false, the first tick hides the text and the second shows
				// it again.
				if (timeCurrentView != null) {
					if (blinkOn) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}

					blinkOn = !blinkOn;
				}
			}
			
		});
		// Setup handler for seek bar progress.
		progressUpdater = new Runnable() {
			
			/**
			 * Updates the seek bar and the time text every second
			 * while the audio is playing.
			 */
			@Override
			public final void run()
			{
				// Both branches read the service position, show it as text and post themselves
				// again one second later only while the service reports playing, so the chain ends
				// by itself after a pause or stop. The seek bar is the posting view when present,
				// the time text otherwise.
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();

						// -1 is how the service reports no position; the text then falls back to
						// "0:00" while the bar still receives the raw value.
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
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
			
		};
		audioCacheService = null;
		cacheServiceBound = false;
		cacheServiceConnection = new ServiceConnection() {
			
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The binder carries a reference to the service, read with get(), and the cache
				// file named after this activity is opened as soon as the connection exists.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheServiceBound = true;
				// Open database file.
				audioCacheService.openFile("Radio192112_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// With the service gone, a waiting cache listener can no longer be served, so it
				// is dropped.
				cacheServiceBound = false;
				pendingTask = null;
			}
			
		};
		audioService = null;
		serviceBound = false;
		audioServiceConnection = new ServiceConnection() {
			
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// Cast the IBinder and get AudioService instance.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				// The flag is set before updatePlaybackUi so later calls in this method see a
				// bound service; the UI is refreshed first and the playlists are reconciled below.
				serviceBound = true;
				updatePlaybackUi();
				
				// Start blink timer if paused.
				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
				
				// A non-empty service playlist that matches ours is adopted, so activity and
				// service share one object with the service's current index and state. An empty or
				// missing one is replaced by ours. A non-empty one that does not match is left
				// alone, so playback from another screen goes on untouched.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// If the service playlist matches ours,
						// take it over and update the adapter.
						if (playlist.matches(servicePlaylist) == true) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// Replace service playlist with ours.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					// The auto start runs after reconciliation, so playTrack hands the service the
					// playlist just chosen.
					if (autoStartPending) {
						playTrack(0);
						autoStartPending = false;
					}
				}
			}
			
			/**
			 * Perform clean-up when service is disconnected.
			 */
			@Override
			public final void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
			
		};
	}
	
	/**
	 * Utility method that builds the "now playing" string,
	 * which follows the format:
	 * trackTitle (artist, albumName, year)
	 * @param selectedItem the audio item which contains the track
	 * metadata.
	 * @return a string with information about what this audio
	 * item is playing.
	 */
	private String buildNowPlayingText(AudioItem selectedItem) {
		// Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)";
		// title and year only give "Song (1999)"; a title with nothing else stays "Song"; no title
		// falls back to the URI. When showsUri is true a space and the URI are appended. The
		// result always goes through listening_to, even when it is empty.
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		String result = "";

		if (selectedItem != null) {
			String trackTitle = selectedItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String artistName = selectedItem.artist;
				String albumName = selectedItem.album;
				String year = selectedItem.year;

				hasArtist = (artistName != null && artistName.length() > 0);
				hasAlbum = (albumName != null && albumName.length() > 0);
				hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					result = trackTitle + " (";

					if (hasArtist) {
						result += artistName;

						if (hasAlbum) {
							result += ", " + albumName;
						}

						if (hasYear) {
							result += ", " + year;
						}
					} else {
						if (hasAlbum) {
							result += albumName;

							if (hasYear) {
								result += ", " + year;
							}
						} else {
							if (hasYear) {
								result += year;
							}
						}
					}
					
					result += ")";
				} else {
					// We have a title but neither artist
					// nor album nor year.
					// Set the result to just the title.
					result = trackTitle;
				}
				
				if (selectedItem.showsUri()) {
					if (result.length() > 0) {
						result += " ";
					}
					
					result += selectedItem.uri;
				}
			} else {
				if (selectedItem.uri != null && selectedItem.uri.length() > 0) {
					result = selectedItem.uri;
				}
			}
		}

		// Format the "listening to %s" string.
		result = getString(R.string.listening_to, result);
		return result;
	}
	
	/**
	 * The pending pair is stored first because the answer arrives later in a dialog listener or in
	 * onRequestPermissionsResult. Without the storage permission a rationale dialog or a direct
	 * request follows, using the type as request code; with it the matching sound is set at once
	 * and the pair is cleared. Types other than 1 to 3 only clear the pair.
	 */
	private void handlePermissionRequest(int pendingType, int pendingIndex) {
		pendingPermissionType = pendingType;
		pendingPermissionIndex = pendingIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before
				// requesting the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							// OK sends the request with the stored type as request code; Cancel or
							// any other button forgets the pending request, as does dismissing the
							// dialog.
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
									break;
								}
								
								case DialogInterface.BUTTON_POSITIVE: {
									// Request the file save permission.
									ActivityCompat.requestPermissions(Radio192112.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;
								}
								
								default: {
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
									break;
								}
								
							}
						}
						
					},
					new DialogInterface.OnCancelListener() {
						
						@Override
						public final void onCancel(final DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
						}
						
					});
			} else {
				// Request the file save permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingType);
			}
		} else {
			// Permission granted -- set as ringtone, notification or alarm.
			switch (pendingType) {
				case 1: {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case 2: {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case 3: {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				
				default: {
					break;
				}
				
			}
			
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}
	
	/**
	 * Asks the manager service to read the saved JSON playlist with the given maximum age; the
	 * outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
	 * PlaylistManagerReceiver expand a new playlist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Load the playlist from a file.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.action.LOAD",
				null, this, Radio192112_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192112_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * Fills in the track info and shows the track info dialog.
	 * @param audioItem the track
	 * @param trackResult the stream metadata, if any
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
		// Remove the progress dialog for the track info.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			// Create info for the dialog to display.
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					
					String lineBreak = System.getProperty("line.separator");

					// Check result.
					if (trackResult == null || trackResult == TrackResult.empty()) {
						// No shoutcast info, just the track title.
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						// Title.
						if (trackResult.getSongTitle().length() > 0) {
							// Combine the title and metadata from Shoutcast / Icecast servers.
							trackInfoTitle = audioItem.title + lineBreak + lineBreak + trackResult.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						
						// Status.
						String status = "";
						
						// Any non-zero status counts as online.
						if (trackResult.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						
						// Metadata.
						int currentListeners = trackResult.currentListeners;
						int maxListeners = trackResult.uniqueListeners;
						int peakListeners = trackResult.peakListeners;
						int maxTotalListeners = trackResult.maxListeners;
						int bitRate = trackResult.bitrate;
						// The current-listener line shows the current count together with the
						// unique count; the five lines are then joined with the platform line
						// separator.
						String currentListenersStr = getString(R.string.metadata_current_listeners, currentListeners, maxListeners);
						String peakListenersStr = getString(R.string.metadata_peak_listeners, peakListeners);
						String maxTotalListenersStr = getString(R.string.metadata_max_listeners, maxTotalListeners);
						String bitRateStr = getString(R.string.metadata_bitrate, bitRate);
						
						// Final formatting of the metadata.
						trackInfoShoutcast = status + lineBreak + currentListenersStr
							+ lineBreak + peakListenersStr + lineBreak + maxTotalListenersStr
							+ lineBreak + bitRateStr;
					}

					// Other data.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// Show track info dialog.
					showingTrackInfo = true;
					showDialog(2);
					// Compare with the last bad HTML URL; the result is not used.
					hasNewHtml(audioItem.uri);
				}
				
			});
		}
	}
	
	/**
	 * Shows a permission dialog.
	 * @param title The message of the dialog.
	 * @param onClickListener The listener which listens for
	 * user clicking on the buttons.
	 * @param onCancelListener The listener called when the
	 * dialog is cancelled.
	 */
	private void showPermissionDialog(String title,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener that tells them apart by its which argument, while
		// dismissing the dialog without a button reaches the cancel listener.
		new AlertDialog.Builder(this).
			setMessage(title).
			setPositiveButton(android.R.string.ok, onClickListener).
			setNegativeButton(android.R.string.cancel, onClickListener).
			setOnCancelListener(onCancelListener).
			create().show();
	}

	private void updatePlayPauseButtons(boolean play) {
		// The pause button shows only when play is true and the service is on this playlist; in
		// every other case the play button shows, so the two are never visible together. Example:
		// play true while another playlist is playing gives the play button.
		boolean show = play && isPlayingThisPlaylist();

		// Show or hide the play button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Show or hide the pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Static and given the activity so MetadataLoader can call it; false without a connected cache
	 * service or for a null or empty URL, otherwise true only if the file at the path the cache
	 * service derives from the URL exists.
	 */
	static boolean isCachedFile(Radio192112 activity, String trackURL) {
		if (activity.audioCacheService != null &&
			trackURL != null && trackURL.length() > 0) {
			File audioFile = new File(activity.audioCacheService.
				getPath(trackURL));
			
			return (audioFile.exists());
		} else {
			return false;
		}
	}
	
	private boolean hasNewHtml(String trackURL) {
		// True for a non-null URL that differs from lastBadHtml; a null URL, or one equal to the
		// last failing string, gives false. With lastBadHtml null every non-null URL gives true.
		boolean result = false;
		
		if (trackURL != null) {
			if (trackURL.equals(lastBadHtml) == false) {
				result = true;
			}
		}
		
		return result;
	}
	
	private void requestWriteSettingsPermission(int pendingType, int pendingIndex) {
		// The pending pair is stored before asking because the answer arrives in onActivityResult
		// with request code 50, which resumes through handlePermissionRequest; OK opens the system
		// screen for this package, anything else forgets the request.
		pendingPermissionType = pendingType;
		pendingPermissionIndex = pendingIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				
				/**
				 * User clicked on one of the dialog buttons.
				 * @param dialog
				 * @param which
				 */
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							// Unset pending ringtone permission request.
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
						
						case DialogInterface.BUTTON_POSITIVE: {
							// Request the manage write settings permission.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(intent, 50);
							break;
						}
						
						default: {
							// Unset pending ringtone permission request.
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
						
					}
				}
				
            },
            new DialogInterface.OnCancelListener() {
				
				/**
				 * Dialog was cancelled. Same as user pressed "No".
				 * @param dialog
				 */
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// Unset pending ringtone permission request.
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
				
			});
	}
	
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Our playlist and the service's may be different objects, so the mode is written to both.
		// It is then saved by enum name with commit, which writes synchronously, and a toast
		// appears only for a non-empty message, so the options-menu path stays silent.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		// Update service playlist.
		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		
		// Save user preference.
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service is updated through its setter and our playlist directly; the mode is then
		// saved as REPEAT_MODE and announced the same way as the shuffle mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// Save user preference.
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Displays a toast message. This method
	 * reuses the toast if possible.
	 * @param message text message that will
	 * be displayed.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Created once with empty text; each later call only changes its text and shows it
				// again.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void applyThemeColor(int color) {
		// Update theme color.
		if (color == -1) {
			int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			
			if (toolbarThemeRes != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
			}
		} else {
			themeColor = color;
		}

		secondaryColor = themeColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		
		// Resolve the secondary color from the toolbar theme.
		if (theme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		// Update play and pause button highlight color.
		ImageView button = (ImageView) findViewById(R.id.play);
		
		if (button != null) {
			// SRC_IN keeps each icon's shape and replaces its colour with the tint.
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView) findViewById(R.id.pause);
		
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Update title text color.
		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		// Update stop button highlight color.
		button = (ImageView) findViewById(R.id.stop);

		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setAsSound(int selectedTrackIndex, int ringtoneType) {
		// The checks run in order: external storage mounted, playlist present, valid index, item
		// not a live stream, and telephony for the ringtone type; the first failure shows a toast.
		// Only when all pass does SetRingtoneService receive the item, the playlist folder and the
		// type. Callers here pass only the three RingtoneManager types.
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = null;

				if (playlist.isValidIndex(selectedTrackIndex) == true) {
					selectedItem = playlist.getItem(selectedTrackIndex);
				}

				if (selectedItem != null) {
					if (selectedItem.kind.isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() == false &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Set ringtone.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTimeText(String text) {
		// The view is looked up on first use and cached; when the layout lacks it, the call does
		// nothing.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void playTrack(int index) {
		// Start playback.
		if (playlist != null) {
			// The index is set on our playlist even if nothing else happens, while the item is
			// read from the adapter. Playback starts only with both an item and a service: the
			// playlist is handed over and a play intent carrying TRACK_INDEX is sent, which also
			// starts the service if needed.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}

		if (audioItem != null && audioService != null) {
			// Switch playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			// Start playback service if it isn't yet.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
		
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
		
			// Clear old track title if any.
			trackTitleView = null;
		
			// Without a connection the same intent is used to bind, and onServiceConnected
			// refreshes the UI; with one the UI is refreshed now.
			if (serviceBound == false) {
				// Perform service initialization, which
				// will start the playback.
				serviceStartRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	private void setTrackTitle(String text) {
		// Save the status text.
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private String getSoundTypeName(int ringtoneType) {
		String result = "";
		
		// Maps the three RingtoneManager types to their display names and throws
		// IllegalArgumentException for any other value.
		switch (ringtoneType) {

			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return result;
	}
	
	private static String getAnalyticsEventName() {
		// Lower-cases "Radio" and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	private void expandPlaylist() {
		// Build playlist from resources and save it.
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192112.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio192112_PlaylistManager.class);
		// The expander describes the playlist and is stored as the manager's current playlist; the
		// EXPAND intent then carries the resource array ids and the file to save to.
		// PlaylistManagerReceiver reads the result back with getCurrentPlaylist on
		// PLAYLIST_EXPANDED, and the progress shown here stays until that broadcast or an
		// ERROR_EXPANDING status hides it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192112/radio_playlist_687175_236164_192112";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192112_PlaylistManager.setCurrentPlaylist(
				expander.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192112_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192112_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192112_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192112_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192112_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void setupPlaylistView() {
		// The adapter is created once and afterwards only given the new playlist. The list then
		// scrolls to the listIndex saved by saveListPosition, or to 0 if none was saved.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_radio192112));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			
			// A pending auto start plays track 0 only when the service is stopped, or paused on a
			// playlist that does not match ours; a paused playback of this playlist is left
			// paused. The flag is cleared here only once a playlist and a service exist.
			if (autoStartPending && playlist != null &&
					audioService != null) {
				boolean newPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && newPlaylist == false)) {
					playTrack(0);
				}

				autoStartPending = false;
			}
		}
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		
		// Precedence is our playlist's mode, then the service's, then SEQUENTIAL when neither
		// exists; a playlist whose shuffleMode is null yields null.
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
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible, for example with an empty list, and is
			// stored as 0. The playlist's playback state name and current index are written
			// alongside, under playerState and currentTrack, all in one commit.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == -1) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Also save playlist state.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean result = false;

		// Compares with matches rather than identity, so a reloaded copy of the same playlist
		// still counts; false while the service is unbound or there is no playlist.
		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}
	
	private boolean canWriteSettings() {
		boolean result = false;
		
		// Before Android 6.0 writing system settings needs no runtime grant, so it is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		
		return result;
	}

	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);

		// The device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a
		// missing manager also counts as a phone.
		if (telephony != null &&
				telephony.getPhoneType() ==
					TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		
		return result;
	}
	
	private void showRefreshProgress() {
		// Expanding the refresh action view shows the progress; without the menu item the request
		// is remembered and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}
	
	private void hideRefreshProgress() {
		// Collapses the action view if it exists and always clears the pending flag, so a menu
		// built later shows no progress.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		refreshProgressPending = false;
	}
	
	/**
	 * Updates the service-dependent UI.
	 */
	private void updatePlaybackUi() {
		// Nothing happens unless the service is on this playlist. The title is fetched only when
		// the title view is not cached, which is why playTrack and onStop clear it.
		if (audioService != null && isPlayingThisPlaylist() == true) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					// Title of the currently playing track.
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				// Current position of the track.
				int position = audioService.getPosition();
				
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				
				// Keep updating the time text while playing.
				if (audioService.isPlaying() == true && timeCurrentView != null) {
					// Removing before posting keeps a single progress chain; two calls within one
					// second leave one pending tick, not two.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			
			// Update play and pause button.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192112.PlaylistManager.action.SAVE",
				null, this,
				Radio192112_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192112_playlist.json");
		// The playlist is published as the manager's current one, then the SAVE intent names the
		// JSON file to write; the reply is a PLAYLIST_SAVED broadcast.
		Radio192112_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Hands the given playlist to the audio service, keeping the
	 * current track and player state of the service playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign playlist to newPlaylist first, so isSameObject asks whether the service
		// already holds this very object. If not, and its playlist does not match, the method
		// returns without touching the service. Otherwise the current track carries over: the
		// service's index is kept when it points at the service's current item, else that item is
		// found in newPlaylist by item, then by URI; a service index of -1 with the current item
		// at position 4 of newPlaylist gives 4.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();

						if (selectedItem != null) {
							index = newPlaylist.indexOf(selectedItem);

							if (index == -1) {
								// Look up the track URL too.
								index = newPlaylist.indexOfUri(selectedItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copy the player state.
				newPlaylist.playbackState = audioService.getState();
			}

			// A service without a playlist skips the carry-over and receives newPlaylist with
			// whatever index it already has.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	@Override
	public final void onTrackSelected(int adapterPosition) {
		int index = adapterPosition;
		
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
		// Each entry's item id is the playlist index and its group id the action, which
		// onContextItemSelected switches on; the info entry needs a non-null item and the ringtone
		// entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(adapterPosition) == true) {
			AudioItem playlistItem = playlist.getItem(adapterPosition);
			int groupId;

			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
				groupId = 6; // Track info.
				menu.add(groupId, adapterPosition, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				groupId = 1; // Ringtone.
				menu.add(groupId, adapterPosition, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				groupId = 2; // Notification sound.
				menu.add(groupId, adapterPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				groupId = 3; // Alarm sound.
				menu.add(groupId, adapterPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				groupId = 4; // Share.
				menu.add(groupId, adapterPosition, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192112_activity_title);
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
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return menuHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Returning from the write settings screen.
		if (requestCode == 50) {
			// Code 50 returns from the write-settings screen; with the grant the pending request
			// moves on to the storage-permission step, without it the request is dropped.
			if (canWriteSettings() == true) {
				// Can write to system settings.
				if (pendingPermissionType != -1 &&
						pendingPermissionIndex != -1) {
					handlePermissionRequest(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				// Unset pending ringtone permission request.
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			// Check to see which view was clicked.
			int id = view.getId();
			
			if (id == R.id.play) {
				// Hands our playlist to the service and asks it to play our current index; nothing
				// happens while the service is not connected.
				if (audioService != null) {
					// Switch playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				
					// Start playback service if it isn't yet.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
				
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Tell playback service to pause.
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Tell the service to stop playing.
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// With the service on this playlist, previous and next go to the service;
				// otherwise only our playlist's current index moves and the list redraws, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					// Tell the service to go to previous track.
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Tell the service to go to next track.
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL;
				// SEQUENTIAL switches to SHUFFLE.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Get repeat mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF, so the first tap gives ONE_TRACK.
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
						// Switch to repeat off.
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					
					default: {
						break;
					}
					
				}
			}

			// Do nothing if id is not an interesting one.
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the playlist index set in onCreateTrackContextMenu and the group id picks
		// the action; -1 and unknown groups go to the superclass.
		int itemId = item.getItemId();
		boolean itemSelectionHandled;
		
		if (itemId != -1) {
			// Handle context menu item click.
			itemSelectionHandled = true;
			
			switch (item.getGroupId()) {
				
				case 1: {
					// Set as ringtone.
					if (ringtoneAllowed) {
						// Without the write-settings grant the user is first sent to the system
						// screen and onActivityResult resumes the request; with the grant the
						// storage-permission step runs at once. Groups 2 and 3 follow the same
						// path.
						if (canWriteSettings() == true) {
							handlePermissionRequest(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}

					break;
				}

				case 2: {
					// Set as notification sound.
					if (notificationAllowed) {
						if (canWriteSettings() == true) {
							handlePermissionRequest(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					
					break;
				}

				case 3: {
					// Set as alarm sound.
					if (alarmAllowed) {
						if (canWriteSettings() == true) {
							handlePermissionRequest(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					
					break;
				}

				case 4: {
					// Share.
					if (shareAllowed) {
						Intent intent = null;
						AudioItem audioItem = null;

						// Share builds a plain-text ACTION_SEND from the track's now-playing text,
						// with the station name as fallback; a missing playlist or item shows a
						// toast instead.
						if (playlist != null) {
							audioItem = playlist.getItem(itemId);

							if (audioItem != null) {
								String playingText = buildNowPlayingText(audioItem);

								if (playingText.length() == 0) {
									playingText = getString(R.string.listening_to,
											StationInfo.getName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, playingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				}
				
				case 6: {
					// Track info.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);

						if (selectedItem != null) {
							selectedItem.kind.isStream();
							// Storing the item and opening progress dialog 3 makes onPrepareDialog
							// start the fetch for it.
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}

					break;
				}
				
				case 11: {
					// Download and cache in the sdcard then start playback.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						
						// Downloads apply only to downloadable, non-stream items; with the cache
						// service connected the request goes straight to it, otherwise a DOWNLOAD
						// intent starts the service with the URI and AUTOPLAY true.
						if (audioItem != null &&
							audioItem.isDownloadable() && 
							audioItem.kind.isStream() == false) {
							// Add download request.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri,
									false, true);
							} else {
								Intent intent1 = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								intent1.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent1.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent1);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}
				
				case 12: {
					// Download and cache in the sdcard.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						// Same as the previous group, except that AUTOPLAY is false, so the file
						// is only downloaded.
						if (audioItem != null && audioItem.isDownloadable()
								&& audioItem.kind.isStream() == false) {
							// Add download request.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(
									audioItem.uri, false, false);
							} else {
								Intent intent1 = new Intent(
										"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent1.putExtra(
										"com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent1.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent1);
							}
						}
					}
					
					break;
				}
				
				case 13: {
					// Stop downloading.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							// Cancel download request.
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					
					break;
				}
				
				case 14: {
					// Play from the network.
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				
				case 15: {
					// Play from the sdcard cache.
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				
				case 16: {
					// Pause the track.
					if (audioService != null &&
							playlist != null) {
						// Pause and stop act only when the service holds a matching playlist and
						// the chosen index is its current track, so choosing another row does
						// nothing.
						boolean trackCurrent = playlist.matches(audioService.getPlaylist());

						if (trackCurrent == true &&
								playlist.isCurrent(itemId) == true) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass()));
						}
					}

					break;
				}
				
				case 17: {
					// Stop the track.
					if (audioService != null &&
							playlist != null) {
						boolean trackCurrent = playlist.matches(audioService.getPlaylist());

						if (trackCurrent == true &&
								playlist.isCurrent(itemId) == true) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass()));
						}
					}

					break;
				}
				
				case 18: {
					// Reset playback progress.
					if (audioService != null &&
							playlist != null) {
						boolean changed = false;
						// For the current track the service playback is reset as well; for any
						// other track only the cached progress is zeroed, which needs the cache
						// service. The list redraws only when something changed.
						boolean trackCurrent = playlist.matches(audioService.getPlaylist());

						if (trackCurrent == true &&
								playlist.isCurrent(itemId) == true) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
								changed = true;
							}
						}
						
						if (changed) {
							// Update adapter.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}
				
				case 19: {
					// Delete cache file.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						
						// Deletion uses the connected cache service or, without one, a DELETE
						// intent carrying the URI.
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent1 = new Intent(
										"com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent1.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(intent1);
							}
						}
					}

					break;
				}
				
				default: {
					itemSelectionHandled = super.onContextItemSelected(item);
					break;
				}
				
			}
		} else {
			itemSelectionHandled = super.onContextItemSelected(item);
		}
			
		return itemSelectionHandled;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192112_activity_title);
		
		// Show radio controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		// The controls stub is replaced by the radio layout; NO_ID keeps the inflated view's own
		// id, and a failed inflation hides the stub.
		if (viewStub != null) {
			// Set the layout for streaming radio controls.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = viewStub.inflate();
			
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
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

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only read from StationInfo while it still holds -1.
		if (accentColor == -1) {
			accentColor = StationInfo.getIndex(this);
		}

		// Becomes true when the restored state shows the info dialog or a pending fetch, which
		// then lowers the playlist's maximum age to 0.
		boolean showTrackInfoDialog = false;

		// Check to see whether the activity is being restored from a previous
		// state
		// or just launched for the first time.
		if (savedInstanceState != null) {
			// These keys must match those written in onSaveInstanceState, including the spelling
			// "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null || showingTrackInfo) {
				showTrackInfoDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Show progress indicator if needed.
			refreshProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		autoStartPending = false;

		// Expand or load the playlist.
		if (Radio192112_PlaylistManager.isLoading(this) == false) {
			// While the manager is idle, an expandable playlist goes through the manager (load,
			// which falls back to expand), and any other playlist is built here synchronously and
			// shown at once. While it is loading, the result arrives by broadcast, so only the
			// flags and progress are set.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192112_track_types,
					R.array.Radio192112_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0L;

				// A day-old file is accepted on a normal start; restoring the info dialog passes 0
				// instead.
				if (!showingTrackInfo && !showTrackInfoDialog) {
					// One day.
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192112/radio_playlist_687175_236164_192112";
				Playlist.PlaylistExpander expanded = expander.withResources(this,
						R.array.Radio192112_track_files,
						R.array.Radio192112_track_titles,
						R.array.Radio192112_track_descriptions,
						R.array.Radio192112_track_types);
				expanded.source = Playlist.PlaylistSource.AUTOMATIC;
				expanded.shuffleMode = getPlaylistMode();
				expanded.repeatMode = Playlist.RepeatMode.OFF;
				expanded.className = getClass().getName();
				playlist = expanded.build();
				setupPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192112_track_types,
						R.array.Radio192112_track_files);
				// A fresh start computes the refresh flag here, because no saved value exists; a
				// restored activity keeps its saved flags.
				needRefreshAction = playlistExpandable;
			}

			if (Radio192112_PlaylistManager.isExpanding(this)) {
				// Show progress indicator.
				showRefreshProgress();
			}
		}

		// Set the volume control stream type to the system music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ads.
		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Get original screen orientation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		applyThemeColor(-1);
	}

	/**
	 * Create dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;

		// Dialogs created here are kept by the activity and reused by showDialog, with
		// onPrepareDialog run before each showing; removeDialog(3) discards the progress dialog so
		// the next request builds a new one.
		switch (id) {

		case 2: {
			// Track info.
			LayoutInflater factory = LayoutInflater.from(this);
			// Inflated without a parent and kept in trackInfoView, which onPrepareDialog and
			// onSaveInstanceState search.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						/**
						 * User has clicked OK; the dialog is no longer shown.
						 */
						@Override
						public final void onClick(
								final DialogInterface dialogInterface,
								final int which) {
							showingTrackInfo = false;
						}

					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						/**
						 * Dialog was cancelled; the dialog is no longer shown.
						 */
						@Override
						public final void onCancel(
								final DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			
			break;
		}

		case 3: {
			// Getting track info.
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						/**
						 * Dialog was cancelled. Cancel the track
						 * information request if there is one.
						 */
						@Override
						public final void onCancel(
								final DialogInterface dialog) {
							// Cancelling the progress dialog stops a running fetch and removes the
							// dialog; with no task running, the dialog simply closes.
							if (trackInfoTask != null) {
								// Cancel the task.
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}

					});

			break;
		}

		default:
			result = super.onCreateDialog(id);
			break;

		} // switch (id)

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the toolbar with its icon when showShareAction is set, otherwise
		// removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconId = R.drawable.ic_share_black_24dp;
					shareItem.setIcon(iconId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Set up the refresh action and its progress indicator.
		if (needRefreshAction) {
			// The refresh item is kept only when the playlist can be refreshed, and a progress
			// request made before the menu existed is replayed now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel the track info request.
		if (trackInfoTask != null) {
			// The info task is cancelled and the service reference dropped; unbinding itself
			// happens in onStop.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = false;

		switch (item.getItemId()) {

		case R.id.share: {
			String playingText = "";
			
			// Text priority: the service's now-playing text, unless empty or equal to no_track,
			// plus the URI when the item shows it; else the built text of our playlist's current
			// track; else the station name. Example: a service text of "Song" is passed through
			// listening_to.
			if (audioService != null &&
				audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				
				if (trackTitle != null && trackTitle.length() > 0 &&
						trackTitle.equals(getString(R.string.no_track)) == false) {
					playingText = getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				
				if (currentItem != null && currentItem.showsUri()) {
					if (playingText.length() > 0) {
						playingText += " ";
					}
					
					playingText += currentItem.uri;
				}
				
			} else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
				playingText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (playingText.length() == 0) {
				playingText = getString(R.string.listening_to,
						StationInfo.getName(this, accentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, playingText);
			startActivity(intent);
			result = true;
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				// Tell the service to stop playing.
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}

			result = true;
			break;
		}

		case R.id.refresh: {
			// Refresh the playlist.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}
		
		case R.id.shuffle_mode_on: {
			// The shuffle choices leave result false, so the superclass also receives the item.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		
		case R.id.shuffle_mode_off: {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		
		case R.id.repeat_mode_off: {
			// The repeat choices need a playlist; without one the superclass handles the item.
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.OFF, null);
				result = true;
			}
			
			break;
		}
		
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			
			break;
		}
		
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			
			break;
		}
		
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			
			result = true;
			break;
		}
		
		default: {
			break;
		}

		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saving the first visible row here lets setupPlaylistView restore the scroll after
		// recreation or a refresh.
		saveListPosition();
		
		retainingInstance = false;
	}
	
	/**
	 * Fills the track info dialog, or starts getting the track info.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For dialog 2 each section (artist, album, year, server data, description) shows its
		// heading, divider and text only when its field is non-empty and hides all three
		// otherwise; the title falls back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Title.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist.
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// Set track artist name.
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// No artist.
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album name.
				headingView = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					// Set album name.
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// No album name.
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year.
				headingView = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					// Set year.
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// No year.
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast status, metadata.
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					// Set shoutcast metadata.
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// No shoutcast metadata.
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Track description.
				headingView = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					// Set track description.
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Restore scroll Y.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// The scroll is posted so it runs after the view has laid out the new
							// text.
							scrollView.post(new Runnable() {
								
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
								
							});
						}
					}
				} else {
					// No description.
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// For dialog 3 the fetch depends on the item: a stream uses StreamInfoTask unless its
			// URL equals the last failing one, in which case the dialog shows without server data;
			// a local asset is read through AssetInfoTask, anything else through RemoteInfoTask.
			// Without an item the progress dialog is removed on a later main-loop turn.
			if (trackInfoItem != null) {
				// Request track info in background.
				final AudioItem audioItem = trackInfoItem;
				
				if (audioItem.kind.isStream()) {
					if (hasNewHtml(audioItem.uri)) {
						// Stream URL.
						trackInfoItem = audioItem;
						StreamInfoTask.ResultListener streamInfoListener = new StreamInfoTask.ResultListener() {
							
							/**
							 * Invoked when the metadata was retrieved or an
							 * error occurred while retrieving it.
							 * 
							 * @param result
							 *            the result of the get info task.
							 */
							@Override
							public final void onResult(
									TrackResult result) {
								showTrackInfo(audioItem, result);
							}

							@Override
							public final void onError(String xml, int errorCode) {
								// HTTP and missing-status errors remember the reported string, so
								// hasNewHtml later skips the fetch for a URI equal to it; other
								// errors only close the dialog.
								switch (errorCode) {
								case StreamInfoTask.ERROR_HTTP:
								case StreamInfoTask.ERROR_NO_STATUS:
									lastBadHtml = xml;
									break;
								default:
									break;
								}
								// The lookup failed: the progress dialog closes with a toast.
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public final void run() {
											removeDialog(3);
											Toast.makeText(Radio192112.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}

									});
								}
							}
							
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackResult.empty());
					}
				} else {
					trackInfoItem = audioItem;
					TrackInfoListener remoteInfoListener = new TrackInfoListener() {

						/**
						 * Invoked when the metadata was retrieved or an
						 * error occurred while retrieving it.
						 * @param result the result of the get info task.
						 */
						@Override
						public final void onTrackInfo(
								TrackInfo result) {
							// Success and failure both arrive here; a null result leaves artist,
							// album and year empty, so their rows are hidden.
							removeDialog(3);
							trackInfoTask = null;
							trackInfoTitle = audioItem.title;
							if (result != null) {
								trackInfoArtist = result.artist;
								trackInfoAlbum = result.album;
								trackInfoYear = result.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoItem = null;
							showDialog(2);
						}
					};
					
					if (audioItem.isLocalAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(remoteInfoListener);
						trackInfoTask = assetInfoTask;
						
						try {
							String trackURL = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// The asset path is prefixed with the playlist folder when it is
							// non-empty; folder "music" and URI "a.mp3" give "music/a.mp3".
							String assetPath = trackURL;
							
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetPath = audioFolder + "/" + trackURL;
							}
							
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException ioException) {
							// When the asset cannot be opened, the task is dropped, the fields are
							// reset to the title and description, and the progress dialog is
							// closed on the main thread.
							ioException.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(3);
										// No shoutcast info, just the track title.
										trackInfoTitle = audioItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										trackInfoItem = null;
									}

								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(3);
							showingTrackInfo = false;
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
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// The request code is the pending type that handlePermissionRequest passed; a cancelled
		// request gives empty results and sets nothing. In every case the pending pair is cleared
		// afterwards.
		switch (requestCode) {
			
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted.
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted.
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted.
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			
		}

		// Unset pending permission request.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return, an expandable playlist is refreshed according to the manager's status:
		// EXPANDED starts a new expansion, SAVED a load of a file up to one day old; other
		// statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio192112_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// One day.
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
		// Marks that the instance is kept across a configuration change; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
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

		// Save progress indicator state.
		outState.putBoolean("StartProgressWhenActionReady",
				refreshProgressPending);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()  {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind the audio service. When the connection is made,
		// audioServiceConnection is called.
		if (serviceBound == false) {
			// Binding happens once per start: serviceStartRequested covers the gap before
			// onServiceConnected sets serviceBound, and onStop resets both.
			if (serviceStartRequested == false) {
				serviceStartRequested = true;
				Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// Restore the audio service receiver.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Restore the set ringtone receiver.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Restore the playlist manager receiver.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Update button states depending on the player state.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved unless the manager is already saving one.
		if (playlistExpandable && !Radio192112_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancel the running cache item check task.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbind services.
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// Remove the audio service receiver.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Remove the set ringtone receiver.
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Remove the playlist manager receiver.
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

		// Forget the track title and seek bar views.
		trackTitleView = null;
		// The cached title and seek bar views are dropped so they are looked up again; dropping
		// the title view also lets updatePlaybackUi reload the title.
		seekBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int selectedColor) {
		// -1 means no default swatch colour, which leaves the background as it is; the selected
		// colour is always passed on, where -1 falls back to the toolbar theme.
		if (defaultColor != -1) {
			// Update toolbar color.
			toolbarColor = defaultColor;
			LinearLayout contentlayout = (LinearLayout) findViewById(R.id.music_controls);

			if (contentlayout != null) {
				contentlayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(selectedColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Receives broadcasts from the set ringtone service.
	 */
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
	 * Receives status messages from this activity's playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// autoStartNextTime and the shuffle mode are read before playlist is replaced, so both
			// refer to the old playlist: the hand-off below happens if the service had no playlist
			// or was on the old one, and the shuffle mode carries over. Repeat is reset to OFF.
			// Saving straight after loading writes the adopted playlist back to the JSON file.
			if ("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean autoStartNextTime = audioService != null && (
					audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio192112_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Update playlist in the audio service.
					syncServicePlaylist(playlist);
					
					// (Re)configure the adapter.
					setupPlaylistView();
					
					// Save the playlist.
					savePlaylist();

					if (autoStartNextTime) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					// Update playback UI.
					updatePlaybackUi();

					// Blink the time text if paused.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Playlist not loaded. Generate a new one.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load but without saving, since expandPlaylist already asks the
				// manager to save after expanding; the refresh progress is hidden even when no
				// playlist came back.
				boolean autoStartNextTime = audioService != null && (
					audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio192112_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Update playlist in the audio service.
					syncServicePlaylist(playlist);
					
					// (Re)configure the adapter.
					setupPlaylistView();

					if (autoStartNextTime) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Hide progress indicator.
				hideRefreshProgress();
			} else if (!"com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Read error status.
				String errorCode = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				
				// The status extra is parsed with PlaylistStatus.valueOf, which throws for a name
				// that is not a constant; only ERROR_EXPANDING hides the progress.
				if (errorCode != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorCode);
					
					switch (errorStatus) {
						
						case ERROR_EXPANDING: {
							// Remove progress indicator.
							hideRefreshProgress();
							break;
						}
						
						default: {
							break;
						}
						
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Receives messages from the audio cache service; they are not acted on.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Responsible for handling playback events sent by the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only handle updates for this activity's playlist.
			boolean isPlaying = isPlayingThisPlaylist();

			if (isPlaying) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					// Player state has changed. Update buttons and state text
					// accordingly.
					String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

					// The STATE extra must be a PlaybackState name; valueOf throws for a missing
					// or unknown one.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					
						case Preparing: {
							// Set status text to the current track title.
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							// Stop blinking and show the time text.
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							
							setTimeText("0:00");
							break;
						}

						case Playing: {
							// Update the UI with new playing info.
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							
							// Stop blinking and show the time text.
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							
							break;
						}

						// The time text keeps blinking until Preparing, Playing or Stopped stops
						// the timer.
						case Paused: {
							updatePlayPauseButtons(false);
							
							// Start blinking the time text.
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							
							break;
						}

						// Stopped resets the bar and time, shows the play button and blanks the
						// title unless it shows no_track.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							
							setTimeText("0:00");
							
							updatePlayPauseButtons(false);
							
							// Stop blinking and show the time text.
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							
							// Reset title if not showing the "No track"
							// text.
							if (statusText != null && !statusText.equals(
									getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;
						}

						default: {
							// Do nothing.
						}

					}

					// Update list view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// The rows are redrawn so they reflect the new playback state.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// A missing SEEK_POSITION extra counts as 0.
					if (seekBar != null) {
						int positionInMillis = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(positionInMillis);
						setTimeText(TimeFormatter.format(positionInMillis));
					} else {
						int positionInMillis = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(positionInMillis));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Refresh track title text.
					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

					// An empty or missing text becomes no_track; a non-empty one is blanked while
					// the service is stopped and the title does not already show no_track, so a
					// stopped player keeps an empty title.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						// Do not replace the "No track" status.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(
										getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// Only ERROR shows its message as the title; TRACK_CHANGED changes nothing
					// here.
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						// Show error message as track title.
						setTrackTitle(errorMessage);
					}
				}
				// Do nothing for unknown actions.
			}
		}

	}

	/**
	 * Updates the cache states of the playlist tracks: clears download
	 * flags of missing files, requeues queued downloads and sets the
	 * playing, streaming, paused or stopped state.
	 */
	final class MetadataLoader extends AsyncTask {
		
		/**
		 * Must be set before execute, since doInBackground reads every value through it.
		 */
		Radio192112 activity;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			// Runs off the main thread and returns whether any cache entry changed. With the
			// service connected, each item is compared with the service's current item, or with
			// AudioItem.empty() when another playlist is playing; without the service only the
			// downloaded flags are checked. Cancellation is tested before each item and ends the
			// loop.
			Boolean listUpdated = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingItem;

					// Make sure the playing item determines the currently
					// playing track.
					if (currentPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						if (!isCancelled()) {
							AudioItem item = activity.playlist.getItem(i);

							if (item != null) {
								String url = item.uri;
								boolean currentTrack = item.isSameAs(playingItem);

								if (activity.audioCacheService.hasItem(url)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(url);

									// A downloaded flag survives only if caching is enabled and
									// the file still exists, so with caching off every downloaded
									// flag is cleared.
									if (cacheItem.downloaded) {
										// Clear the downloaded flag if the file is gone.
										boolean fileExists = cacheEnabled &&
											Radio192112.isCachedFile(activity,
											url);

										if (!fileExists) {
											activity.audioCacheService.setDownloaded(url, false);
											listUpdated = true;
										}
									}

									CacheItem.CacheState status = cacheItem.state;

									// Handle queued requests.
									if (downloadQueuedItems && status == CacheItem.CacheState.QUEUED) {
										// Start downloading the item if not a live stream.
										if (item.isDownloadable() && !item.kind.isStream()) {
											// Requeue the download request.
											activity.audioCacheService.requestDownload(item.uri, false,
												false);
										}
									} else if ((status == CacheItem.CacheState.PLAYING ||
											status == CacheItem.CacheState.STREAMING) &&
											(!currentPlaylist || !currentTrack)) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										listUpdated = true;
									}
								}

								// Set playing or paused status.
								if (currentPlaylist && currentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(url,
													CacheItem.CacheState.STREAMING);
											listUpdated = true;
										} else {
											activity.audioCacheService.setStatus(url,
													CacheItem.CacheState.PLAYING);
											listUpdated = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										listUpdated = true;
									}
								}
							}
						} else {
							break;
						}
					}
				} else {
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						if (!isCancelled()) {
							AudioItem item = activity.playlist.getItem(i);

							if (item != null) {
								String url = item.uri;

								if (activity.audioCacheService.hasItem(url)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(url);

									if (cacheItem.downloaded) {
										// Clear the downloaded flag if the file is gone.
										boolean fileExists = cacheEnabled &&
											Radio192112.isCachedFile(activity,
												url);

										if (!fileExists) {
											activity.audioCacheService.setDownloaded(url, false);
											listUpdated = true;
										}
									}
								}
							}
						} else {
							break;
						}
					}
				}
			}

			return new Boolean(listUpdated);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Object result) {
			// Refresh list.
			Boolean updated = (Boolean) result;
			
			// Runs on the main thread; the list redraws only when the task was not cancelled and
			// something changed.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	
}
