/*
 * Runs a radio playlist screen. It builds the playlist from resource arrays or asks
 * Radio192100_PlaylistManager to load or expand it, shows it in a RecyclerView, and hands it to a
 * bound AudioService for playback. Player state reaches the screen two ways: through the service
 * object obtained in onServiceConnected, and through broadcasts caught by receivers that onStart
 * registers and onStop removes. The playlist field is shared by the adapter, the service and the
 * menus, so each path that replaces it also pushes it to the adapter and, when it matches, to the
 * service. Row menus set sounds after permission steps, share tracks, or open a track-info dialog
 * that background lookups fill.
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
 * Takes clicks from its own play, pause and stop buttons, taps from list rows and long-press menus
 * from PlaylistAdapter. Each route ends either in a startService intent to AudioService or in a
 * change to the local playlist.
 */
public class Radio192100
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean isFirstLaunch = true;
	/**
	 * Static, so every instance of this screen shares it; isParentReachable queries it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
	 * so it can be null at any point before that, and the methods that use it check for null
	 * first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A running cache pass, if any. onStop cancels it so it never outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live view and
	 * onPrepareDialog reapplies it after layout; it is 0 for a newly filled dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null only while a lookup is pending, and it
	 * is saved as "GettingTrackInfo", so a recreated screen still knows a lookup was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The lookup in flight. The progress dialog's cancel listener and onDestroy cancel it, and
	 * each completion path sets it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URL of the last stream whose lookup failed with a kept error code. volatile
	 * guarantees that a write from any thread is seen by isHtmlChanged on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be expanded. In that case the
	 * playlist goes through the manager service and is saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate always clears this flag. When it is true, onServiceConnected or refreshPlaylistView
	 * starts track 0 and clears it again, so auto play fires at most once.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true while the framework collects a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a requested refresh spinner while the refresh menu item does not exist yet.
	 * onCreateOptionsMenu starts the spinner once the item is created, and the flag survives
	 * recreation through the saved state.
	 */
	private boolean refreshProgressVisible;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog (id 2) is open. The dialog's OK button and cancel clear it,
	 * and onCreate reads it back to decide whether the dialog is restored.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener contentHelper;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from StationInfo.getIndex, and share text uses
	 * it to look up the station name.
	 */
	int defaultIconRes = -1;
	/**
	 * The request code (RINGTONE_SET_REQUEST, NOTIFICATION_SET_REQUEST or ALARM_SET_REQUEST) and
	 * the row, kept across the permission dialogs. -1 means nothing is pending, and every path
	 * that completes or drops a request resets both fields to -1.
	 */
	private int pendingSoundRequest = -1;
	private int pendingTrackPosition = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * A single Toast is reused, so each new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * ARGB white with alpha 0xDF until applyToolbarColors replaces it with a theme or palette
	 * color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true only when the connection callback arrives. serviceStarting marks a
	 * bindService call still in progress, so onStart does not bind a second time. onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Feature switches for the row menu. onCreateTrackContextMenu uses them to decide which
	 * entries to add, and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Keeps the share action pinned in the toolbar; when false, the item is removed from the
	 * options menu.
	 */
	private boolean shareVisible = true;
	/**
	 * The visibility the next blink tick applies. It flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * These three values serve as permission request codes and also as pendingSoundRequest values,
	 * so onRequestPermissionsResult can map a code back to a RingtoneManager type.
	 */
	private static final int RINGTONE_SET_REQUEST = 1;
	private static final int NOTIFICATION_SET_REQUEST = 2;
	private static final int ALARM_SET_REQUEST = 3;
	/**
	 * Used as the activity result code for the system write-settings screen.
	 */
	private static final int STORAGE_PERMISSION_REQUEST = 50;

	/**
	 * Connection to AudioService. It adopts or hands over the playlist, redraws the controls and
	 * runs any pending auto play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder;
			serviceBinder = (ServiceBinder) service;
			// The binder carries the service object itself, so the activity calls its methods
			// directly.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			// Redraws first so the controls show whatever the service is already doing, before the
			// playlist handover below.
			updatePlaybackUi();
			// Blinking resumes only when the service is paused on this screen's playlist.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that matches, the service's
				// instance replaces the local one so the adapter shows its current index. A
				// non-matching playlist is left in place so playback of other content continues. A
				// null or empty service playlist gets this screen's playlist.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						// The same value 3 is written every time this screen hands the service a
						// playlist, and onStart and the play button send it as the PLAYER_TYPE
						// extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter;
						adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				} else {
					// Auto play is switched off on each handover, so the service waits for an
					// explicit play request.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto play runs here only when it was requested before the bind completed.
				if (pendingAutoPlay) {
					startTrack(0);
					pendingAutoPlay = false;
				}
			}	//	if (playlist != null && audioService != null)
		}	//	onServiceConnected()

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}	//	onServiceDisconnected()
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder;
			serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.openFile("Radio192100_cache.dat");
		}	//	onServiceConnected()

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			contentHelper = null;
		}	//	onServiceDisconnected()
	};

	//	toggles the visibility of the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// blinkVisible starts false, so the first tick hides the time, the second shows
				// it, and so on alternately.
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
	 * Refreshes the seek bar and time label once, then reposts itself every 1000 ms only while the
	 * service reports playing. It therefore stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					// -1 means the service has no position; the label then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					// Without a seek bar, the runnable is reposted through the time label instead.
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000L);
				}	//	if (seekBar != null)
			}	//	if (audioService != null)
		}
	};	//	Runnable

	/**
	 * Builds "title (album, artist, year)" and leaves out empty parts. Example: title "Song",
	 * empty album, artist "Band", year "1999" gives "Song (Band, 1999)"; with all three empty the
	 * result is just "Song". If the item shows its URI, the URI is appended after a space. Without
	 * a title the URI alone is used, and a null item leaves the text empty.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					result = audioItem.title + " (";
					if (hasAlbum) {
						result = result + album;
						if (hasArtist)
							result = result + ", " + artist;
						if (hasYear)
							result = result + ", " + year;
					} else if (hasArtist) {
						result = result + artist;
						if (hasYear)
							result = result + ", " + year;
					} else if (hasYear) {
						result = result + year;
					}
					result = result + ")";
				} else {
					result = audioItem.title;
				}
				if (audioItem.showsUri()) {
					if (result.length() > 0)
						result = result + " ";
					result = result + audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				result = audioItem.uri;
			}
		}
		// Even an empty description is wrapped in listening_to, so the result is never an empty
		// string.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Stores the request and the row first, because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads pendingTrackPosition. The request code passed to
	 * requestPermissions is the sound request itself, so that callback can tell which sound type
	 * to set.
	 */
	private void requestStorageAndSetSound(int ringtoneRequest, int position) {
		pendingSoundRequest = ringtoneRequest;
		pendingTrackPosition = position;
		// With WRITE_EXTERNAL_STORAGE already granted, control skips to setting the sound at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the explanation dialog comes first and the
			// permission is requested only from its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface i, int response) {
								// OK asks for the permission. Cancel, or any other button value,
								// drops the pending request.
								switch (response) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio192100.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundRequest);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingSoundRequest = -1;
										pendingTrackPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingSoundRequest = -1;
								pendingTrackPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneRequest);
			}
		} else {
			// An unknown request code sets nothing, but the pending state is still cleared below.
			switch (ringtoneRequest) {
				case RINGTONE_SET_REQUEST:
					setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SET_REQUEST:
					setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SET_REQUEST:
					setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}	//	switch (ringtoneRequest)
			pendingSoundRequest = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Sends a LOAD request for the playlist JSON file to the manager service, with an age limit in
	 * milliseconds. The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent intentLoad;
		intentLoad = new Intent("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.action.LOAD",
				null, this, Radio192100_PlaylistManager.class);
		intentLoad.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192100_playlist.json");
		intentLoad.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intentLoad);
	}

	/**
	 * Shows stream info. StreamTrackInfoListener calls it with a lookup result, and
	 * onPrepareDialog calls it with TrackResult.empty() for a URL that failed before. Task and
	 * item are cleared at once; the dialog work itself is posted through the handler.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown.
					removeDialog(3);
					// The result counts only when it is non-null and not the TrackResult.empty()
					// value; otherwise only the item's title is shown and the status section is
					// empty.
					if (result != null && result != TrackResult.empty()) {
						String separator = System.getProperty("line.separator");
						// Example: item title "Radio" and song "Live" give "Radio", a blank line,
						// then "Live".
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast =
								(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
										getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
										getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
										getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
										getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams fill no artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Resets the scroll so a new dialog opens at the top; only a recreated dialog
					// reuses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isHtmlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the mode to this screen's playlist, to the service's playlist (which may be another
	 * object) and to the shared AudioActivity preferences under PLAYLIST_MODE. Menu calls pass a
	 * null message and so show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = playlistMode;
		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = playlistMode;
		// commit() writes synchronously, so the value is on disk before the method returns.
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode on the service, on the local playlist (which playerRepeat reads to pick the
	 * next mode) and in preferences under REPEAT_MODE. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OK and Cancel share one click listener, so callers tell them apart by the button constant.
	 * Back or a touch outside goes to cancelListener instead.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows pause only when playing and the service is on this screen's playlist; otherwise it
	 * shows play. So while another playlist plays, this screen offers play. Buttons are looked up
	 * lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingSelectedTrack = isPlaying && isPlayingPlaylist();
		//	set the play button state
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingSelectedTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		//	set the pause button visibility
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingSelectedTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null URL that differs from the last failed stream URL; null gives false.
	 * onPrepareDialog uses this to skip a lookup for a URL that already failed.
	 */
	private boolean isHtmlChanged(String htmlUrl) {
		return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
	}

	/**
	 * Below Android 6.0 (API 23) no runtime check is made here, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//	Marshmallow
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Explains the need first, then opens the system write-settings screen for this package. The
	 * answer comes back in onActivityResult under STORAGE_PERMISSION_REQUEST, which continues with
	 * the storage step if the pending request is still set.
	 */
	private void requestWriteSettingsPermission(int ringtoneRequest, int position) {
		pendingSoundRequest = ringtoneRequest;
		pendingTrackPosition = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface i, int response) {
						switch (response) {
							case Dialog.BUTTON_POSITIVE:
								Intent intentWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI opens the settings entry of this application
								// specifically.
								intentWriteSettings.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
								startActivityForResult(intentWriteSettings, STORAGE_PERMISSION_REQUEST);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingSoundRequest = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundRequest = -1;
						pendingTrackPosition = -1;
					}
				});
	}

	//	adopts the service's playing position into a freshly loaded playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				// Position carry-over happens only when the service holds a different object than
				// the screen's current playlist.
				if (!audioServicePlaylist.isSameObject(playlist)) {
					// A service playlist that does not match the new one belongs to other content.
					// Returning here leaves it in the service untouched.
					if (!audioServicePlaylist.matches(newPlaylist))
						return;
					int oldPosition = audioServicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it still points at the item
					// being played; otherwise the item is searched in the new list by item, then
					// by URI.
					if (oldPosition == -1 || !AudioItem.sameTrack(audioServicePlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
						AudioItem audioNowPlaying = audioService.getCurrentItem();
						if (audioNowPlaying != null) {
							oldPosition = newPlaylist.indexOf(audioNowPlaying);
							if (oldPosition == -1)
								oldPosition = newPlaylist.indexOfUri(audioNowPlaying.uri);
						} else {
							oldPosition = -1;
						}
					}
					// Only a valid index is copied; -1 or an out-of-range value leaves the new
					// playlist's own index.
					if (newPlaylist.isValidIndex(oldPosition))
						newPlaylist.setCurrentIndex(oldPosition);
				}
				// The playback state is copied both when the playlists differ and when they are
				// the same object.
				newPlaylist.playbackState = audioService.getState();
			}
			// Unless the mismatch return above fired, the service always ends up holding
			// newPlaylist, including when it held none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the text in statusText, which is saved across recreation and compared against
	 * no_track by the receivers. The view is looked up again after startTrack or onStop null it.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	/**
	 * -1 means the accent is taken from the toolbar theme's text color; if the theme attribute
	 * does not resolve, the previous accentColor is kept. secondaryColor follows the theme accent
	 * and falls back to accentColor. Play, pause and stop icons are tinted, and the title and time
	 * texts take the accent.
	 */
	private void applyToolbarColors(int accentColor) {
		// onCreate passes -1; onToolbarSwatchReady passes the palette color, which may also be -1.
		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.accentColor = accentColor;
		}
		// Default used when no toolbar theme resolves.
		secondaryColor = this.accentColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.accentColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the row holds an item, the
	 * item is not a live stream, and for ringtones the device has a phone radio. Only when all
	 * pass is the item handed to SetRingtoneService with the playlist folder and type. Each
	 * refusal shows a long toast naming the cause.
	 */
	private void setSoundFromTrack(int position, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		// The external storage state is checked before the playlist, so without mounted storage
		// nothing else is examined.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// A live stream is refused first; a ringtone on a device without telephony is
					// refused next.
					if (audioItem.kind.isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The work runs in SetRingtoneService; its outcome comes back as the
						// RINGTONE_SET or ERROR broadcasts registered in onStart.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}	//	if (playlist != null)
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}	//	if (externalStorage available)
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * Moves the playlist index first, then acts only if the adapter has an item at that row and
	 * the service is connected. It hands the playlist over and sends the play action with
	 * TRACK_INDEX through startService, which keeps playback going after this screen unbinds.
	 */
	private void startTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioItem selectedItem = null;
		// recyclerView is set in onCreate and must exist before any row or menu can call this
		// method.
		PlaylistAdapter selectedAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (selectedAdapter != null)
			selectedItem = selectedAdapter.getItem(position);
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the cached view makes the next updatePlaybackUi call fetch it again and set
			// the title from the service.
			trackTitleView = null;
			// When not yet bound, the play intent is also used to bind, and serviceStarting keeps
			// onStart from binding again.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}	//	if (selectedItem != null && audioService != null)
	}

	/**
	 * Background pass that reconciles cache service records with the playlist. It marks downloaded
	 * entries whose file is gone as not downloaded, queues automatic downloads, and sets PLAYING,
	 * STREAMING, PAUSED or STOPPED from the service state. It returns TRUE when any record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(); doInBackground dereferences it without a check.
		 */
		Radio192100 activity;

		@Override
		protected final Object doInBackground(Object[] arguments) {
			Boolean result = Boolean.FALSE;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once at the start of the pass.
				boolean cacheClearAfterPlay = CacheSettings.isCacheEnabled();
				boolean cacheFetchAutomatically = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSelectedPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioNowPlaying = null;
					// For another playlist, rows are compared against AudioItem.empty() instead of
					// the service's current item.
					if (isSelectedPlaylist)
						audioNowPlaying = activity.audioService.getCurrentItem();
					else
						audioNowPlaying = AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						// Checked on each row, so a cancel from onStop ends the pass between rows.
						if (isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							boolean nowPlaying = audioItem.isSameAs(audioNowPlaying);
							// Only rows the cache service already knows are reconciled; unknown
							// URIs only get the now-playing status update below.
							if (activity.cacheService.hasItem(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackUri);
								if (cacheItem.downloaded) {
									boolean trackExists;
									File filePlaying = null;
									if (cacheClearAfterPlay && activity.cacheService != null && trackUri != null && trackUri.length() > 0)
										filePlaying = new File(activity.cacheService.getPath(trackUri));
									trackExists = filePlaying != null && filePlaying.exists();
									// A missing file flips the entry back to not downloaded and
									// marks the pass as changed.
									if (!trackExists) {
										activity.cacheService.setDownloaded(trackUri, false);
										result = Boolean.TRUE;
									}
								}	//	if (cacheItem.cached)
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// A queued row is fetched automatically only if it is downloadable
								// and not a stream. Otherwise, a stale PLAYING or STREAMING mark
								// on a row that is not being played is reset to STOPPED.
								if (cacheFetchAutomatically && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
										activity.cacheService.requestDownload(audioItem.uri, false, false);
									}
								} else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) &&
										(!isSelectedPlaylist || !nowPlaying)) {
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									result = Boolean.TRUE;
								}	//	if (cacheItemState == CacheItem.CacheState.QUEUED)
							}	//	if (activity.cacheService.contains(trackUri))
							// The playing row gets STREAMING or PLAYING while it plays, or PAUSED
							// while paused; a stopped service changes nothing.
							if (isSelectedPlaylist && nowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
										result = Boolean.TRUE;
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
										result = Boolean.TRUE;
									}	//	if (audioService.isStreaming())
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									result = Boolean.TRUE;
								}	//	if (audioService.isPlaying())
							}	//	if (isSelectedPlaylist && nowPlaying)
						}	//	if (audioItem != null)
					}	//	for (i)
				} else {	//	if (audioService != null)
					// Without the player service, only the file-existence check runs.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							if (activity.cacheService.hasItem(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackUri);
								if (cacheItem.downloaded) {
									boolean trackExists;
									File filePlaying = null;
									if (cacheClearAfterPlay && activity.cacheService != null && trackUri != null && trackUri.length() > 0)
										filePlaying = new File(activity.cacheService.getPath(trackUri));
									trackExists = filePlaying != null && filePlaying.exists();
									if (!trackExists) {
										activity.cacheService.setDownloaded(trackUri, false);
										result = Boolean.TRUE;
									}
								}
							}	//	if (activity.cacheService.contains(trackUri))
						}	//	if (audioItem != null)
					}	//	for (i)
				}	//	if (audioService != null)
			}	//	if (playlist != null && cacheService != null)
			return result;
		}	//	doInBackground()

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// The whole list is redrawn, because any row may have changed; a cancelled pass
			// redraws nothing.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}	//	CacheSyncTask

	/**
	 * Updates the controls from AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is on this screen's playlist, so playback
			// of other content leaves these controls alone.
			if (!isPlayingPlaylist())
				return;
			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				// valueOf throws for a state name missing from PlaybackState, including a null
				// extra.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				switch (newState) {
					// While preparing, pause is already shown, blinking stops with the time left
					// visible, and bar and time reset to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// The seek bar is looked up here if needed so it can be reset to zero.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already reads no_track, so the no-track
						// message survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Blinking signals the pause; progressUpdater stops by itself because the
					// service no longer reports playing.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}	//	switch (newState)
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. With the service stopped, non-empty text is blanked
				// unless the title already reads no_track. Example: title "Song A", service
				// stopped, incoming "Song B" leaves the title empty.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it was.
				String messageText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				if (messageText != null)
					setTrackTitle(messageText);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}	//	onReceive()
	}

	/**
	 * Compares playlists by content through matches, not by identity. Most control updates are
	 * gated on this check.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

			}
		}	//	onReceive()
	}	//	SetRingtoneReceiver

	/**
	 * Handles the manager's replies. It adopts a loaded or expanded playlist, falls back to
	 * expansion when loading fails, and stops the refresh spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistsEqual;
			if ("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or holds one matching the old playlist, and only then is the new
				// playlist forced into the service below.
				playlistsEqual = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));
				// The loaded playlist gets repeat OFF and the old shuffle mode; getPlaylistMode
				// runs before the field is replaced, so it reads the old playlist.
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio192100_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Syncing before the view refresh lets the adapter see the index copied from
					// the service.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Only the LOAD path writes the file back; expansion saves through its own
					// SAVE_AFTER_EXPANDING extra.
					savePlaylist();
					if (playlistsEqual) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}	//	if (newPlaylist != null)
			} else if ("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded playlist, but without a save, and the spinner
				// stops whether or not a playlist arrived.
				playlistsEqual = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio192100_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playlistsEqual) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}	//	if (newPlaylist != null)
				stopRefreshAnimation();
			} else if ("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name missing from PlaylistStatus. Only
					// ERROR_EXPANDING has an effect: it stops the spinner.
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}	//	switch (status)
				}	//	if (statusName != null)
			}
		}	//	onReceive()
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192100_activity_title);
	}

	/**
	 * Builds the controls and list, restores saved state, then either starts a playlist load,
	 * builds a fixed playlist directly, or only restores spinner state when the manager is already
	 * loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192100_activity_title);
		// The control layout is inflated into the stub before the button lookups below.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}	//	if (stub != null)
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
		// The list gets a LinearLayoutManager; the adapter is attached later in
		// refreshPlaylistView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once per instance, on first creation.
		if (defaultIconRes == -1) {
			defaultIconRes = StationInfo.getIndex(this);
		}
		boolean trackInfoPending;
		// Keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" is spelled the same way in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress or an open dialog both count as pending track info.
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// Auto play is off for every creation path, so the auto-play branches run only if
		// something sets it later.
		pendingAutoPlay = false;
		// When the manager is already loading, for example after a rotation, no second load is
		// started; only the refresh state is restored.
		if (!Radio192100_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192100_track_types, R.array.Radio192100_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxPlaylistAge;
				// A pending track-info dialog uses an age limit of 0. Otherwise the limit is
				// 24*60*60*1000 = 86,400,000 ms, one day.
				if (showingTrackInfo || trackInfoPending)
					maxPlaylistAge = 0;
				else
					maxPlaylistAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxPlaylistAge);
			} else {
				// A fixed playlist is built straight from the resource arrays with repeat OFF, so
				// no manager round trip or broadcast is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192100/radio_playlist_687175_236164_192100";
				Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Radio192100_track_files,
						R.array.Radio192100_track_titles, R.array.Radio192100_track_descriptions,
						R.array.Radio192100_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getPlaylistMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.className = getClass().getName();
				playlist = filledExpander.build();
				refreshPlaylistView();
			}	//	if (playlistExpandable)
		} else {
			// On a fresh start the flags are derived from the arrays; after recreation the saved
			// values from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio192100_track_types, R.array.Radio192100_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner request is remembered until the menu exists.
			if (Radio192100_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		// Rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 selects the toolbar theme's text color as the accent.
		applyToolbarColors(-1);
	}	//	onCreate()

	/**
	 * Binds the player service and registers the three receivers; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed; only the play path's
		// startService keeps it running after unbind.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent(
					"com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			// Tells the service which player type this screen uses, the same 3 written on
			// handovers.
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start and nulled in onStop, so the next
		// start registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}	//	if (audioServiceReceiver == null)
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}	//	if (setRingtoneReceiver == null)
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}	//	if (playlistManagerReceiver == null)
		// Redraws from a service that is already bound; with a pending bind this does nothing
		// until onServiceConnected.
		updatePlaybackUi();
	}	//	onStart()

	@Override
	protected void onResume() {
		super.onResume();
	}	//	onResume()

	/**
	 * Marks that a configuration-change handover is in progress.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's state
	 * name and current index, in this activity's private preferences. refreshPlaylistView scrolls
	 * back to listIndex.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which falls back to row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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
		}	//	if (layoutManager != null)
	}	//	savePlaybackPosition()

	/**
	 * The list position is saved on each pause, so it is kept even if the process ends later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}	//	onPause()

	/**
	 * For expandable playlists, it picks up the manager's last state when returning. EXPANDED
	 * expands again, SAVED reloads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus loadStatus;
			loadStatus = Radio192100_PlaylistManager.readStatus(this);
			// readStatus returns the status the manager stored for this screen.
			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				long maxPlaylistAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxPlaylistAge);
			}
		}	//	if (playlistExpandable)
	}	//	onRestart()

	/**
	 * The playlist is passed through the manager's static slot, not the intent, and is written to
	 * the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intentSave;
		intentSave = new Intent("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.action.SAVE", null, this, Radio192100_PlaylistManager.class);
		intentSave.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192100_playlist.json");
		// The slot is filled before startService, so the manager finds the playlist when the
		// request arrives.
		Radio192100_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentSave);
	}	//	savePlaylist()

	/**
	 * Saves, then tears down in order: cache pass, service binding, receivers, timers and cached
	 * views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A save already in progress is not started again.
		if (playlistExpandable && !Radio192100_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding leaves playback running only if the service was started by a play request.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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
		if (blinkTimer != null)
			blinkTimer.stop();
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// Cleared so the next start looks the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}	//	onStop()

	/**
	 * Writes the track-info state and refresh flags under the keys onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open; otherwise the last
		// stored offset is written.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}	//	onSaveInstanceState()

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	/**
	 * Returns from the system write-settings screen. If writing is now allowed and a request is
	 * still pending, it continues with the storage step; otherwise it drops the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == STORAGE_PERMISSION_REQUEST) {
			// Rechecked here, because the user may have left the setting off.
			if (canWriteSettings()) {
				if (pendingSoundRequest != -1 && pendingTrackPosition != -1)
					requestStorageAndSetSound(pendingSoundRequest, pendingTrackPosition);
			} else {
				pendingSoundRequest = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}	//	onActivityResult()

	/**
	 * Maps codes 1 to 3 to RingtoneManager types. A denial, or empty results from an interrupted
	 * request, sets nothing. The pending state is cleared on every path, including codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_SET_REQUEST:
				// Uses the row stored before the request, since the callback itself carries only
				// permissions and grants.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SET_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SET_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clearing here means a later result with no matching request finds nothing pending.
		pendingSoundRequest = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions, which RecyclerView uses for no position, are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			startTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Play sends the current index, or 0 without a playlist. Pause and stop send only their
	 * action, prev and next go through helpers, and the shuffle and repeat indicators toggle
	 * modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Even without a bound row, play resumes at the playlist's remembered index.
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				playerPrevious();
			} else if (id == R.id.next) {
				playerNext();
			} else if (id == R.id.indicator_shuffle) {
				playerShuffle();
			} else if (id == R.id.indicator_repeat) {
				playerRepeat();
			}
		}
	}	//	onClick()

	/**
	 * "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Puts a playlist built from the expander settings into the manager's static slot, then sends
	 * EXPAND with the four resource array ids. The manager replies with PLAYLIST_EXPANDED or an
	 * ERROR broadcast, and both handlers stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intentExpand = new Intent("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192100_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192100/radio_playlist_687175_236164_192100";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		// The slot must be filled before the intent is sent, because the manager reads it from
		// there.
		Radio192100_PlaylistManager.setCurrentPlaylist(expander.build());
		intentExpand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192100_track_files);
		intentExpand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192100_track_titles);
		intentExpand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192100_track_descriptions);
		intentExpand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192100_track_types);
		intentExpand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192100_playlist.json");
		// Asks the manager to write the expanded playlist to the JSON file once it is built.
		intentExpand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intentExpand);
		startRefreshAnimation();
	}	//	expandPlaylist()

	/**
	 * Creates the adapter on the first call and swaps the playlist in on later calls, then scrolls
	 * back to the saved listIndex.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			PlaylistAdapter adapter;
			if (recyclerView.getAdapter() == null) {
				adapter = new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_radio192100);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// The saved row comes from savePlaybackPosition; it is 0 when nothing was saved.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			int listIndex;
			if (preferences != null) {
				listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			// Pending auto play starts track 0 when the service is stopped, or paused on another
			// playlist, and the flag is cleared in either case.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean playing = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
					startTrack(0);
				pendingAutoPlay = false;
			}
		}	//	if (recyclerView != null)
	}	//	refreshPlaylistView()

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode oldMode = null;
		// The mode comes from the playlist, then the service, and is SEQUENTIAL otherwise.
		if (oldMode == null) {
			if (playlist != null) {
				oldMode = playlist.shuffleMode;
			} else if (audioService != null) {
				oldMode = audioService.getShuffleMode();
			} else {
				oldMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return oldMode;
	}

	/**
	 * Handles the toolbar menu. Items it does not fully handle, including the shuffle items after
	 * setting the mode, fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;
		String defaultName;
		if (itemId == R.id.share) {
			defaultName = "";
			// Share text prefers the service's now-playing text wrapped in listening_to, plus the
			// URI when the item shows it. Without a playing track it describes the playlist's
			// current item.
			if (audioService != null && audioService.hasTrack()) {
				AudioItem audioItem;
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					defaultName = getString(R.string.listening_to, nowPlayingText);
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUri()) {
					if (defaultName.length() > 0)
						defaultName = defaultName + " ";
					defaultName = defaultName + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				defaultName = describeNowPlaying(playlist.getCurrentItem()
				);
			}
			// Fallback example: with nothing to describe, the text is listening_to filled with the
			// station name.
			defaultName = (defaultName.length() == 0) ? getString(R.string.listening_to,	StationInfo.getName(this, defaultIconRes)) : defaultName;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, defaultName);
			startActivity(intent);
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent;
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (itemId == R.id.refresh) {
			savePlaybackPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (itemId == R.id.shuffle_mode_on) {
			// handled stays false, so super also sees the shuffle item after the mode is set.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat items are consumed only when a playlist exists; otherwise super gets them.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.goto_current_track) {
			// Always shows the no-current-track toast and does not scroll.
			Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else {
			handled = false;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}	//	onOptionsItemSelected()

	/**
	 * Managed dialogs: id 2 is the track-info view and id 3 the progress spinner during a lookup.
	 * Any other id goes to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.audio_context_menu_track_info)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										// OK and cancel both clear the flag, so a closed dialog is
										// not restored after recreation.
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message;
				message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the lookup and removes the dialog, so the next showDialog(3)
				// creates it fresh. Without a task, cancel leaves the state as it is.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}	//	onCancel()
				});
				break;
			}	//	progressDialog
			default:
				dialog = super.onCreateDialog(id);
				break;
		}	//	switch (id)
		return dialog;
	}	//	onCreateDialog()

	/**
	 * Runs on each showDialog. For id 2 it fills the five sections from the trackInfo fields; for
	 * id 3 it starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section's heading, divider and text are shown together when its value is
			// non-empty and hidden together otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				final View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}	//	if (trackInfoAlbum != null	&& trackInfoAlbum.length() > 0)
				heading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}	//	if (trackInfoYear != null	&& trackInfoYear.length() > 0)
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog is laid out, restoring
							// the saved offset or 0.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}	//	if (trackInfoDescription != null	&& trackInfoDescription.length() > 0)
			}
		} else if (id == 3) {
			// Streams use StreamInfoTask. Local assets use AssetInfoTask on a descriptor opened
			// here, and any other item uses RemoteInfoTask.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.kind.isStream()) {
					// A stream URL that failed before gets the empty result at once, without a
					// network lookup.
					if (isHtmlChanged(audioItem.uri)) {
						trackInfoItem = audioItem;
						StreamTrackInfoListener listener;
						StreamInfoTask streamTask;
						listener = new StreamTrackInfoListener(this, audioItem);
						streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						// The task reports to the listener, which posts its work through the
						// activity's handler.
						streamTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfoDialog(audioItem, TrackResult.empty());
					}
				} else {
					RemoteTrackInfoListener listener;
					trackInfoItem = audioItem;
					listener = new RemoteTrackInfoListener(this, audioItem);
					// A local asset is opened on this thread, so a missing file surfaces as an
					// IOException right here.
					if (audioItem.isLocalAsset()) {
						AssetInfoTask assetTask;
						assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							AssetFileDescriptor fd;
							String msc;
							String path;
							msc = audioItem.uri;
							// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
							// or empty folder gives "a.mp3".
							path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path))
								path = path + "/" + msc;
							else
								path = msc;
							fd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoAssetFailure(this, audioItem));
						}
					} else {
						RemoteInfoTask remoteTask;
						remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.uri});
					}
				}	//	if (audioItem.kind.isStream())
			} else {
				// Without an item, the progress dialog closes and a toast reports that no info is
				// available.
				if (handler != null)
					handler.post(new NoItemFailure(this));
			}	//	if (audioItem != null)
		}	//	if (id == 2)
	}	//	onPrepareDialog()

	/**
	 * Builds the toolbar menu: share is pinned with its icon or removed, and refresh is kept only
	 * when refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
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
		// Once the refresh item exists, a spinner requested earlier is started.
		if (refreshNeeded) {
			MenuItem refreshItem = menu.findItem(R.id.refresh);
			refreshMenuItem = refreshItem;
			if (refreshProgressVisible)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}	//	onCreateOptionsMenu()

	/**
	 * Cancels a running lookup and drops the service reference, so late callbacks find no service
	 * to call.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}	//	onDestroy()

	/**
	 * Without a TelephonyManager the device counts as having telephony. Only PHONE_TYPE_NONE, as
	 * on Wi-Fi-only devices, gives false.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		return result;
	}

	/**
	 * The group id names the action and the item id carries the row position;
	 * onContextItemSelected decodes both. Invalid rows get no menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only for a row that holds an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2,
						position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3,
						position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4,
						position, 0, R.string.audio_context_menu_share);
		}	//	if (playlist != null && playlist.indexExists(position))
	}	//	onCreateContextMenu()

	/**
	 * Throws for any type other than the three RingtoneManager constants; setSoundFromTrack only
	 * receives those three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}	//	switch (ringtoneType)
		return result;
	}

	/**
	 * The item id is the row position and the group id the action. -1 or an unknown group falls
	 * through to super. Sound groups pass through write-settings and then the storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		// The position check covers items that did not come from the row menu.
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId == 1) {
				//	set as ringtone
				if (ringtoneEnabled) {
					// The write-settings screen comes first; its result resumes the storage step
					// through onActivityResult.
					if (canWriteSettings()) {
						requestStorageAndSetSound(RINGTONE_SET_REQUEST, position);
					} else {
						requestWriteSettingsPermission(RINGTONE_SET_REQUEST, position);
					}
				}
			} else if (groupId == 2) {
				//	set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(NOTIFICATION_SET_REQUEST, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SET_REQUEST, position);
					}
				}
			} else if (groupId == 3) {
				//	set as alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(ALARM_SET_REQUEST, position);
					} else {
						requestWriteSettingsPermission(ALARM_SET_REQUEST, position);
					}
				}
			} else if (groupId == 4) {
				//	share this song
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = describeNowPlaying(audioItem);
							// An empty description falls back to listening_to filled with the
							// station name.
							shareText = (shareText.length() == 0) ? getString(R.string.listening_to,	StationInfo.getName(this, defaultIconRes)) : shareText;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}	//	if (audioItem != null)
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}	//	if (playlist != null)
					if (intent != null)
						startActivity(intent);
				}	//	if (shareEnabled)
			} else if (groupId == 6) {
				//	track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.kind.isStream();
						// Set before showDialog(3), because onPrepareDialog reads it to choose
						// which lookup to start.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
			} else if (groupId == 11) {
				//	download track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						// Calls the bound cache service directly, otherwise sends a DOWNLOAD
						// intent. AUTOPLAY is true here and false for the caching group below.
						if (cacheService != null) {
							cacheService.requestDownload(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			} else if (groupId == 12) {
				//	cache track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			} else if (groupId == 13) {
				//	abort downloading or caching
				if (playlist != null) {
					// Aborting needs the bound cache service; without it nothing happens.
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
				}
			} else if (groupId == 14) {
				//	play track
				startTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} else if (groupId == 15) {
				//	play track
				startTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} else if (groupId == 16) {
				//	pause track
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrent(position)) {
					// Pause and stop act only when the row is the current track of the service's
					// playlist.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent;
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (groupId == 17) {
				//	stop track
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrent(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent;
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (groupId == 18) {
				//	reset the playback position of a track
				if (audioService != null && playlist != null) {
					// Resets the service's playback when the row is current in its playlist, and
					// zeroes the cache progress when the cache service is bound. The list is
					// redrawn only when something changed.
					boolean changed;
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			} else if (groupId == 19) {
				//	delete cached track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}	//	if (playlist != null)
			} else {
				handled = super.onContextItemSelected(item);
			}	//	if (groupId == ...
		} else {
			handled = super.onContextItemSelected(item);
		}	//	if (position != -1)
		return handled;
	}	//	onContextItemSelected()

	@Override
	protected void onToolbarSwatchReady(int newToolbarColor, int newAccentColor) {
		// -1 means no toolbar color; the accent is applied either way, and -1 there falls back to
		// the theme.
		if (newToolbarColor != -1) {
			toolbarColor = newToolbarColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(newAccentColor);
	}	//	onToolbarSwatchReady()

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When the service is on this playlist, the previous action goes to the service. Otherwise
	 * only the local index moves back and the list is redrawn.
	 */
	private void playerPrevious() {
		if (isPlayingPlaylist()) {
			Intent intent;
			intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(intent);
		} else {
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}	//	playerPrevious()

	/**
	 * Same split as playerPrevious, with a MANUAL advance on the local playlist.
	 */
	private void playerNext() {
		if (isPlayingPlaylist()) {
			Intent intent;
			intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(intent);
		} else {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Toggles based on getPlaylistMode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
	 * SEQUENTIAL, each with a toast.
	 */
	private void playerShuffle() {
		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		} else {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	}

	private void playerRepeat() {
		// repeatMode is read from the playlist, so each press moves to the next mode.
		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		// The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
		switch (repeatMode) {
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

	/**
	 * Acts only when the service is on this screen's playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			// The title is taken from the service only when the cached view was cleared, as after
			// startTrack or onStop.
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position;
				position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				// The updater restarts only while playing and when the time view exists.
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing first leaves at most one queued copy of the updater.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}	//	updatePlaybackUi()

	/**
	 * Expands the refresh item's action view. Without the item it stores the request in
	 * refreshProgressVisible so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressVisible = false;
		} else {
			refreshProgressVisible = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later menu build does not restart the
	 * spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressVisible = false;
	}

	// The track-info listeners and runnables the lookup in onPrepareDialog uses (moved in from the
	// pieces Radio192100$15 to $18).
	static final class StreamTrackInfoListener implements StreamInfoTask.ResultListener {
		/**
		 * The item the lookup was started for; the dialog is built from it.
		 */
		final AudioItem audioItem;
		final Radio192100 activity;

		StreamTrackInfoListener(Radio192100 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		/**
		 * Only codes -3 and -1 keep the failing page in lastBadHtml; any failure closes the
		 * waiting dialog and tells the user.
		 */
		@Override
		public final void onError(String html, int errorCode) {
			switch (errorCode) {
				case StreamInfoTask.ERROR_HTTP:
				case StreamInfoTask.ERROR_NO_STATUS:
					activity.lastBadHtml = html;
					break;
				default:
					break;
			}
			// The failure runnable goes through the activity's handler, which closes the progress
			// dialog and shows a toast.
			if (activity.handler != null)
				activity.handler.post(new NoItemFailure(activity));
		}

		@Override
		public final void onResult(TrackResult trackResult) {
			// Hands the result to showTrackInfoDialog, which posts its dialog work through the
			// handler.
			activity.showTrackInfoDialog(audioItem, trackResult);
		}
	}

	static final class RemoteTrackInfoListener implements TrackInfoListener {
		final AudioItem audioItem;
		final Radio192100 activity;

		RemoteTrackInfoListener(Radio192100 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		/**
		 * Closes the progress dialog and fills the info fields, then opens dialog 2. A null result
		 * leaves artist, album and year empty, which hides their sections.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.trackInfoTitle = audioItem.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			// Cleared so saved state no longer counts a lookup as pending.
			activity.trackInfoItem = null;
			activity.showDialog(2);
		}
	}

	static final class TrackInfoAssetFailure implements Runnable {
		final AudioItem audioItem;
		final Radio192100 activity;

		TrackInfoAssetFailure(Radio192100 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		/**
		 * Used when an asset cannot be opened: the dialog opens with the item's title and
		 * description only.
		 */
		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	static final class NoItemFailure implements Runnable {
		final Radio192100 activity;

		NoItemFailure(Radio192100 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Shared by the no-item case and by failed stream lookups.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

}	//	class Radio192100
