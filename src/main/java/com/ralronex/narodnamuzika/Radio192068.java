/*
 * Shows a radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, which plays the audio. Button taps, list taps and context-menu picks become
 * intents started on the service. The service's broadcasts, handled by AudioServiceReceiver,
 * update the title, time, seek bar and play/pause buttons. The playlist is built straight from
 * array resources, or, when it is expandable, requested from Radio192068_PlaylistManager with
 * LOAD, EXPAND and SAVE intents; results come back as broadcasts to PlaylistManagerReceiver and
 * are passed through the manager's static loaded-playlist slot. onStart binds the service and
 * registers the receivers, and onStop undoes both, so service results are only handled while the
 * activity is started.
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
 * The adapter calls back into this activity through the two PlaylistAdapter interfaces (row taps
 * and row context menus), while the play, pause and stop buttons are routed to onClick.
 */
public class Radio192068 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Passed as the FILENAME extra on the LOAD, SAVE and EXPAND intents, so all three manager
	 * actions work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio192068_playlist.json";
	private static boolean firstStart = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * The playlist shown in the list. It is replaced wholesale by the manager's loaded playlist in
	 * PlaylistManagerReceiver, or by the service's own object in onServiceConnected when the two
	 * match. It stays null until one of those or the resource build in onCreate has run.
	 */
	private Playlist playlist;

	/**
	 * Assigned only by cacheServiceConnection; while it is null, the cache actions in
	 * onContextItemSelected fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with R.string.no_track to decide whether a stopped track's
	 * title is cleared.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean cacheServiceBound;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Taken from the binder's serviceReference in onServiceConnected and cleared in onDestroy;
	 * almost every method checks it for null because the activity can run before the bind
	 * completes.
	 */
	private AudioService audioService;
	private TextView trackTitleView;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * One Toast reused by showToast, so rapid shuffle or repeat toggles replace the visible text
	 * instead of queueing a new toast per tap.
	 */
	private Toast toast = null;
	/**
	 * ARGB with alpha 0xDF (223 of 255, about 87% opaque) white; applyToolbarColors overwrites it
	 * from the theme or the swatch.
	 */
	private int toolbarThemeColor = 0xdfffffff;  // default text color is white
	/**
	 * Set only by onToolbarSwatchReady when it receives a real color (anything but -1), and used
	 * as the controls' background.
	 */
	private int toolbarColor;
	private int toolbarAccentColor = 0xdfffffff;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set while a bindService call is outstanding, so onStart doesn't issue a second bind; onStop
	 * clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Both mode keys are written to the shared preferences file named
	 * "com.ralronex.narodnamuzika.AudioActivity" by setPlaylistMode and setRepeatMode.
	 */
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Reported by getActivityTypeForAnalytics and lower-cased by getEventName into "radio_event".
	 */
	private static final String CLASS_NAME_FOR_ANALYTICS = "Radio";

	/**
	 * Fixed feature switches: with these values the track context menu gets no ringtone,
	 * notification or alarm entries, but does get share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false the item is
	 * removed.
	 */
	private boolean shareAsAction = true;

	private CacheListener cacheListener;
	/**
	 * Replaced in onStart by the default play mode stored in PodcastPreferences.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * The visibility the next blink tick applies to the time view; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created as the activity is constructed on the main thread, so runnables posted here from
	 * lookup callbacks run on the main thread, where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read from the default display in onCreate; -1 until then.
	 */
	private int screenRotation = -1;

	// toggles the visibility of the current time while playback is paused
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Starting from blinkVisible = false, the first tick hides the time and the second
			// shows it again, so a paused time flashes once per two ticks.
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
	 * Builds share text for one item: the title plus, if present, a parenthesised list of the
	 * non-empty artist, album and year parts joined by ", ". For example, title "Song", empty
	 * artist, album "Best", year "1999" gives "Song (Best, 1999)". A null item or an item with
	 * neither title nor uri still goes through the listening_to format, with empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying;
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the non-empty parts are joined; the nested branches keep a leading comma
				// from appearing when the artist or the album is missing.
				if (hasArtist || hasAlbum || hasYear) {
					// there is track-specific info to display
					String buf = title + " (";
					if (hasArtist) {
						buf += artist;
						if (hasAlbum) {
							buf += ", " + album;
						}
						if (hasYear) {
							buf += ", " + year;
						}
					} else if (hasAlbum) {
						buf += album;
						if (hasYear) {
							buf += ", " + year;
						}
					} else if (hasYear) {
						buf += year;
					}
					buf += ")";
					title = buf;
				}
				// Items flagged by showsUri also get their uri after a space, e.g. "Song (Best) "
				// followed by the uri.
				if (item.showsUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, title);
		return nowPlaying;
	}

	/**
	 * First of two permission steps for setting a track as a sound. It stores the request code and
	 * track index in fields before anything else, because the rationale dialog and
	 * onRequestPermissionsResult run later and read them back. If storage is already writable, it
	 * acts at once and clears them. Otherwise it either explains in a dialog or asks the system
	 * directly.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain to the user why we need to write the file
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK asks the system using the stored pendingRequestCode, because
								// this callback runs after the method has returned; Cancel resets
								// both pending fields to -1.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// user clicked OK
									ActivityCompat.
											requestPermissions(Radio192068.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// user clicked Cancel or anything else
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						};
				// Dismissing the dialog resets the pending state the same way the Cancel button
				// does, so a later result can't act on a stale track.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
							@Override
							public void onCancel(DialogInterface dialog) {
								// user clicked outside the window, or pressed Back
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// no explanation needed, we can request the permission
				ActivityCompat.
						requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Already granted: the request code picks the RingtoneManager type. pendingItemIndex
			// was set to itemIndex at the top, so the right track is used. Any other code does
			// nothing.
			switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE:
				setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND_REQUEST_CODE:
				setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_SOUND_REQUEST_CODE:
				setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after acting, so a later onActivityResult finds nothing pending and doesn't
			// repeat the action.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Handles the return from the system write-settings screen opened by requestSettingsPermission
	 * (code 50). If writing settings is now allowed and a request survived the trip, it moves on
	 * to the storage-permission step; otherwise the pending request is dropped. All other codes go
	 * only to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					this.requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				// Manage Write Settings screen was NOT enabled
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If the refresh menu item exists, its action view is expanded at once. Otherwise
	 * refreshAnimating is left true, and onCreateOptionsMenu starts the animation once the item is
	 * created.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			// this will be executed when the menu is created
			refreshAnimating = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu created later doesn't start an animation that has
	 * already ended.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Opens the track-info dialog for a stream from a lookup result. It clears the in-flight task
	 * and pending track at once, then posts the dialog work to the handler, because
	 * StreamInfoTask's result callback may not be on the main thread. A non-empty result yields
	 * the item title plus the song title and five status lines. The artist, album and year
	 * sections are blanked.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult tr) {
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_INFO);
							if (tr != null && tr != TrackResult.empty()) {
								String eol = System.getProperty("line.separator");
								if (tr.getSongTitle().length() > 0) {
									// For example, title "My Station" and song title "Artist -
									// Song" give "My Station", a blank line, then "Artist - Song".
									trackInfoTitle = item.title + eol + eol + tr.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}
								StringBuilder sb = new StringBuilder();
								// A non-zero status reads as online and zero as offline; the
								// status lines that follow take the listener counts and bitrate as
								// format arguments.
								sb.append(tr.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(eol);
								sb.append(getString(R.string.metadata_current_listeners, tr.currentListeners, tr.uniqueListeners)).append(eol);
								sb.append(getString(R.string.metadata_peak_listeners, tr.peakListeners)).append(eol);
								sb.append(getString(R.string.metadata_max_listeners, tr.maxListeners)).append(eol);
								sb.append(getString(R.string.metadata_bitrate, tr.bitrate));
								trackInfoShoutcast = sb.toString();
							} else {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							// A new dialog starts scrolled to the top; onPrepareDialog scrolls to
							// this value once the view is laid out.
							trackInfoScrollY = 0;

							// The flag must be set before showDialog, because onPrepareDialog
							// fills the views only while it is true.
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isNewHtml(item.uri);
						}
			});
		}
	}

	/**
	 * Applies to the UI only while the service plays a playlist matching the shown one. The title
	 * is re-read only when trackTitleView is null, which playTrack and onStop arrange on purpose
	 * so that the next update picks up a new title. A position of -1 is shown as 0:00.
	 */
	private void updatePlaybackUi() {
		// this method updates the UI to conform with the state of the
		// currently-playing track (if any) and the audio service.  Note
		// that the playlist shown in the list may be different from the one
		// in the audio service.
		if (audioService != null && this.isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int ms = audioService.getPosition();
				if (ms != -1) {
					String timeStr = TimeFormatter.format(ms);
					setTimeText(timeStr);
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing before posting keeps at most one pending progressUpdater on
						// this view, instead of starting a new once-a-second chain on every call.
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
	 * Volatile so that a value written in the stream lookup's error callback is seen by the main
	 * thread; it is saved and restored with LAST_HTML_KEY.
	 */
	volatile String lastHtml;

	/**
	 * False for a null url, and false when the url equals lastHtml, in which case onPrepareDialog
	 * skips the network lookup for that stream.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * Inside the first branch isPlaying is already true, so the result there is play hidden and
	 * pause shown. Any other case (not playing, or the service serving a different playlist) shows
	 * play and hides pause. The button references are looked up lazily because the controls come
	 * from the ViewStub inflated in onCreate.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingCurrentPlaylist()) {
			// this is the playlist that is playing - show pause, hide play
			int visibilityPlay = View.VISIBLE;
			int visibilityPause = View.VISIBLE;
			if (isPlaying) {
				visibilityPlay = View.GONE;
			} else {
				visibilityPause = View.GONE;
			}

			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(visibilityPlay);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(visibilityPause);
			}
		} else {
			// not playing this playlist - show play, hide pause
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs once a second while the service reports playing. It reposts itself only in that case,
	 * so the chain ends by itself on pause or stop. A position of -1 is shown as 0:00. Without a
	 * seek bar it reposts on the time view instead.
	 */
	final private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int ms = audioService.getPosition();
					if (ms != -1) {
						seekBar.setProgress(ms);
						String timeStr = TimeFormatter.format(ms);
						setTimeText(timeStr);
					} else {
						seekBar.setProgress(ms);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int ms = audioService.getPosition();
					if (ms != -1) {
						String timeStr = TimeFormatter.format(ms);
						setTimeText(timeStr);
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

	/**
	 * Saves the list scroll position and the playlist state.
	 */
	private void savePlaybackState() {
		// Does nothing before onCreate has created layoutManager. The first fully visible row is
		// stored, or 0 when none is fully visible (NO_POSITION is -1). getPreferences is private
		// to this activity, so the keys don't clash with other screens.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause or the
					// refresh action continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The descriptor
	 * carries the current shuffle mode and repeat OFF. It goes through the manager's static slot,
	 * because the intent itself carries only resource ids, the filename and the save flag. The
	 * receiver's PLAYLIST_EXPANDED and ERROR_EXPANDING handling stops the refresh animation
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192068_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio192068/radio_playlist_687175_236164_192068";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = this.getClass().getName();
		// Stored before startService, so the descriptor is in place when the EXPAND intent is
		// delivered.
		Radio192068_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192068_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192068_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192068_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192068_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// start refresh animation
		startRefreshAnimation();
	}

	/**
	 * Precedence: the shown playlist's mode, then the service's playlist mode, then SEQUENTIAL
	 * when neither object exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				// default is sequential
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * maxAge is in milliseconds: onCreate passes 86,400,000 (24 hours), or 0 while track info is
	 * being shown or restored, and onRestart passes 24 hours. A PLAYLIST_NOT_LOADED reply makes
	 * the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.action.LOAD", null, this, Radio192068_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Hands the current playlist object to the manager's static slot and then starts SAVE with the
	 * shared filename; the PLAYLIST_SAVED reply is ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.action.SAVE", null, this, Radio192068_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio192068_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The first call creates the adapter, with this activity as both row listeners and the radio
	 * row layout; later calls only swap the playlist into it. It then scrolls to the row saved by
	 * savePlaybackState, or to 0. A pending refresh starts track 0 only if the service is stopped,
	 * or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192068));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// set current scroll position to saved value
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.pendingRefresh && playlist != null && audioService != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				// pending refresh.  Play the track if either:
				// 1. the audio service is stopped, or
				// 2. the audio service is paused on a different playlist
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				this.pendingRefresh = false;
			}
		}
	}

	// hands the new playlist to the audio service, keeping the current track and state
	// when the service already plays the same playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// Returning here leaves a different playlist that is playing in the
						// service alone, instead of replacing it.
						return;
					}
					int activeTrack = servicePlaylist.getCurrentIndex();
					if (activeTrack == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(activeTrack), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							activeTrack = newPlaylist.indexOf(serviceTrack);
							if (activeTrack == -1) {
								// An item lookup that fails falls back to a uri lookup; -1 from
								// both leaves the new playlist's index unchanged, because of the
								// isValidIndex check.
								activeTrack = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							activeTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(activeTrack)) {
						newPlaylist.setCurrentIndex(activeTrack);
					}
				}
				// restore state
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the playlist manager's results. It is registered in onStart and unregistered in
	 * onStop, so results that arrive while the activity is stopped are missed here; onRestart
	 * reads the manager's status to catch up.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service exists and either has no playlist or has one matching the
				// shown playlist before it is replaced. With no service it is false, and with a
				// service playing some other playlist it is false too.
				boolean wasPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				// The shuffle mode is read before playlist is reassigned below, so the previous
				// playlist's shuffle setting carries over to the loaded one; repeat always
				// restarts at OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio192068.this.getPlaylistMode();

				// A null slot means nothing was handed over, so the broadcast changes nothing.
				Playlist p = Radio192068_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					Radio192068.this.refreshPlaylistView();
					// Saved right after loading, with the repeat and shuffle modes just applied.
					savePlaylist();

					if (wasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					Radio192068.this.updatePlaybackUi();
					// Resuming on a paused track of this playlist starts the blinking time, as
					// onServiceConnected does.
					if (audioService != null && Radio192068.this.isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// start blinker on the current time
						startBlinking();
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist, or none fresh enough for maxAge: rebuild it from the
				// resources.
				Radio192068.this.expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case but without saving; the refresh animation is stopped
				// even when the slot is null.
				boolean wasPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio192068.this.getPlaylistMode();

				Playlist p = Radio192068_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					Radio192068.this.refreshPlaylistView();

					if (wasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				Radio192068.this.stopRefreshAnimation();
			} else if (!"com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							Radio192068.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * When the bind completes, refreshes the controls, resumes blinking if paused, and reconciles
	 * the playlists. If the service has a non-empty playlist matching ours, that service object
	 * replaces ours, since it holds the track state. If the service has none or an empty one, it
	 * is given ours. Autoplay is switched off in both cases.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;

			Radio192068.this.updatePlaybackUi();
			if (audioService != null && Radio192068.this.isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// start blinker on the current time
				startBlinking();
			}

			if (Radio192068.this.playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// An empty service playlist is treated like a missing one and is replaced by the
				// shown playlist.
				if (p != null && p.size() != 0) {
					if (playlist.matches(p)) {
						// same playlist, but different object.  Use the service's playlist because it includes track state
						Radio192068.this.playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// playlist is not set in service - set it
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (Radio192068.this.pendingRefresh) {
					Radio192068.this.playTrack(0);
					Radio192068.this.pendingRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Uses Playlist.matches, not object identity, so an equal playlist loaded again still counts
	 * as the one playing; false when either side is null.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void startBlinking() {
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	/**
	 * Forces the time visible after stopping, so a stop during the hidden phase of a blink doesn't
	 * leave it invisible.
	 */
	private void stopBlinking() {
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * False when the cache service isn't bound or the uri is null or empty; otherwise it checks
	 * the file at the cache service's path for that uri. CacheStatusTask calls it from its
	 * background thread.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	///
	// GUI stuff
	//

	private void setTimeText(String time) {
		// Looked up lazily because the view lives in the controls inflated from the ViewStub; if
		// it is missing, the text is dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view isn't found, so the title survives recreation
	 * through onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Audio Methods
	//

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The intent targets the service's runtime class with the play action string the
			// service itself provides.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// gui will be updated when service issues the now playing text broadcast
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// BroadcastReceiver methods
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing a playlist matching the shown one,
	 * so playback started from another screen doesn't change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Radio192068.this.isPlayingCurrentPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// valueOf throws when the state extra is missing or names no PlaybackState.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state) {
						// Preparing already counts as playing for the buttons (pause shown), and
						// the time restarts at 0:00 without blinking.
						case Preparing:
							if (audioService != null) {
								String title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							resetProgress();
							Radio192068.this.updatePlayPauseButtons(false);
							stopBlinking();
							// hide previous status
							if (Radio192068.this.statusText != null && !statusText.equals(Radio192068.this.getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							Radio192068.this.updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							Radio192068.this.updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Every row is rebound after any state change, so each row redraws with the
					// new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (Radio192068.this.seekBar != null) {
						// A missing position extra reads as 0 and is shown as the start of the
						// track.
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder. While the service is
					// stopped, new text is dropped (set to "") if a real title was showing; for
					// example, statusText "Song" with state Stopped gives "".
					if (title == null || title.length() == 0) {
						title = Radio192068.this.getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (Radio192068.this.statusText != null && !statusText.equals(Radio192068.this.getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// show error message
					String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}

	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; its
	 * onReceive takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// View Methods
	//

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// Play starts the playlist's current index, or 0 with no playlist, and hands the
				// service this playlist first, so it replaces whatever the service held.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int idx = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", idx);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					errorToast.show();
				}
			} else if (viewId == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					errorToast.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// toggle shuffle
				Playlist.ShuffleMode mode = this.getPlaylistMode();
				// Any mode other than SEQUENTIAL toggles to SEQUENTIAL, so only SEQUENTIAL turns
				// shuffle on.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					String msg = getString(R.string.audio_shuffle_is_on);
					this.setPlaylistMode(mode, msg);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String msg = getString(R.string.audio_shuffle_is_off);
					this.setPlaylistMode(mode, msg);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// toggle repeat
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						String msg = getString(R.string.repeating_current_song);
						this.setRepeatMode(mode, msg);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						this.setRepeatMode(mode, msg);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						this.setRepeatMode(mode, msg);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers Back and taps outside the dialog.
	 */
	private void showPermissionDialog(String dialogText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(dialogText);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Settings.System.canWrite exists from Android 6.0 (API 23); earlier versions have no such
	 * per-app switch to check, so the answer there is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; only a phone type of NONE, as on
	 * devices without a phone radio, gives false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Used when the app may not write system settings. The user is sent to that screen for this
	 * package with request code 50, and onActivityResult continues with the storage step. The
	 * pending fields carry the action and track across the trip and are cleared on Cancel or
	 * dismissal.
	 */
	private void requestSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// explain to the user why we need to change the settings
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// user clicked OK - send to Manage Write Settings screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI opens this app's own entry in the write-settings
							// screen.
							intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// user clicked Cancel or anything else
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
					@Override
					public void onCancel(DialogInterface dialog) {
						// user clicked outside the window, or pressed Back
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-stream item, and
	 * telephony for ringtones. Each failure shows a long toast, several naming the sound type.
	 * Only when all pass are the item, the playlist folder and the type sent to
	 * SetRingtoneService. getRingtoneTypeName throws for any type other than the three
	 * RingtoneManager values.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.kind.isStream()) {
						String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
						Toast errorToast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG);
						errorToast.show();
					} else {
						boolean canTelephone = hasTelephony();
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are still allowed on devices without a phone.
						if (!canTelephone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast errorToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							errorToast.show();
						} else {
							Intent svc = new Intent(this, SetRingtoneService.class);
							svc.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							svc.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							svc.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(svc);
						}
					}
				} else {
					Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					errorToast.show();
				}
			} else {
				Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				errorToast.show();
			}
		} else {
			String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
			Toast errorToast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG);
			errorToast.show();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int toolbarThemeColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarThemeColor);
	}

	/**
	 * -1 asks for the theme: the text color of the toolbar_theme attribute is used, and the
	 * current color is kept when the attribute doesn't resolve (0). The accent is derived from the
	 * same themed context. SRC_IN tints the play, pause and stop icons so their shapes stay and
	 * only the color changes.
	 */
	private void applyToolbarColors(int overTitleColor) {
		if (overTitleColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarThemeColor = overTitleColor;
		}
		toolbarAccentColor = toolbarThemeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarThemeColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarThemeColor);
		}
		title = (TextView) findViewById(R.id.time_current);
		if (title != null) {
			title.setTextColor(toolbarThemeColor);
		}
		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Dialog methods
	//

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Status lines built by showTrackInfo for streams; empty for file tracks, in which case
	 * onPrepareDialog hides that section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated once per dialog creation in onCreateDialog; onPrepareDialog and onSaveInstanceState
	 * read views from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog: 0 for a fresh dialog, and the saved offset after
	 * recreation.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is open; cleared by its OK button or cancel, and restored from
	 * the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * The lookup in flight, kept so cancelling the progress dialog or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info was asked for. It is set before showDialog(DIALOG_GETTING_INFO) and is
	 * also parcelled into the saved state, so a lookup interrupted by recreation is started again.
	 */
	AudioItem pendingTrack;

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Both are needed: the flag says a dialog should show data, and the view exists only
			// after onCreateDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView handle;

				handle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (handle != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						handle.setText(trackInfoTitle);
					} else {
						handle.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutHeading != null) {
						shoutHeading.setVisibility(View.VISIBLE);
					}
					if (shoutLine != null) {
						shoutLine.setVisibility(View.VISIBLE);
					}
					if (shoutText != null) {
						shoutText.setText(trackInfoShoutcast);
						shoutText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutHeading != null) {
						shoutHeading.setVisibility(View.GONE);
					}
					if (shoutLine != null) {
						shoutLine.setVisibility(View.GONE);
					}
					if (shoutText != null) {
						shoutText.setVisibility(View.GONE);
					}
				}
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// post runner to scroll view after it is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The saved scroll is reapplied only in this branch, because only a
						// description makes the dialog long enough to scroll; posting waits until
						// the text is laid out.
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
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			// Streams are looked up by URL, but only when isNewHtml allows it. Local asset files
			// are read through a file descriptor by AssetInfoTask, and other files by URL through
			// RemoteInfoTask. Each task is stored in trackInfoTask so it can be cancelled.
			final AudioItem item = pendingTrack;
			if (item != null) {
				if (item.kind.isStream()) {
					// shoutcast
					if (isNewHtml(item.uri)) {
						pendingTrack = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
									@Override
									public void onResult(TrackResult tr) {
										// showTrackInfo posts to the handler, so the result may
										// arrive on any thread.
										showTrackInfo(item, tr);
									}

									@Override
									public void onError(String message, int code) {
										// For codes -3 and -1 the message text is kept in lastHtml
										// (Radio192068$15).
										switch (code) {
										case StreamInfoTask.ERROR_HTTP:
										case StreamInfoTask.ERROR_NO_STATUS:
											lastHtml = message;
											break;
										default:
											break;
										}
										// The lookup failed: dialog 3 closes with a long toast
										// (Radio192068$18).
										if (handler != null) {
											handler.post(new Runnable() {
														@Override
														public void run() {
															removeDialog(DIALOG_GETTING_INFO);
															Toast.makeText(Radio192068.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
														}
											});
										}
									}
						});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// A uri equal to lastHtml skips the network query and opens the dialog
						// through showTrackInfo with an empty result.
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrack = item;
					TrackInfoListener listener = new TrackInfoListener() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									// Clears the in-flight state before showing, so a later cancel
									// of the progress dialog finds no task to cancel.
									trackInfoTask = null;
									pendingTrack = null;
									removeDialog(DIALOG_GETTING_INFO);
									// An empty or null title from the metadata falls back to the
									// playlist title; with no info at all the tags are cleared.
									String title = info != null ? info.title : null;
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
					};
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							// open this as an asset
							String trackFile = item.uri;
							String dir = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder when it is
							// non-empty: folder "music" with uri "a.mp3" opens "music/a.mp3",
							// while an empty or null folder opens "a.mp3".
							String path = dir != null && !"".equals(dir) ? dir + "/" + trackFile : trackFile;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							// can't get metadata - show what the playlist knows about the track
							if (handler != null) {
								handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_INFO);
												trackInfoTitle = item.title;
												trackInfoArtist = "";
												trackInfoAlbum = "";
												trackInfoYear = "";
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// we get a Prepare message after cancel, and we do not want to set up another Task
				handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_INFO);
							}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
			     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dlgi, int i)
						{
							showingTrackInfo = false;
						}
					})
			     .setOnCancelListener(new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_INFO:
			ProgressDialog d = new ProgressDialog(this);
			dialog = d;
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_GETTING_INFO);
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

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Service Methods
	//

	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Both keys, like LIST_INDEX_KEY, live in this activity's getPreferences store, written by
	 * savePlaybackState.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";

	/**
	 * On connect, keeps the cache service and opens the cache file "Radio192068_cache.dat". On
	 * disconnect, clears the bound flag and cacheListener while cacheService itself stays set.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.serviceReference.get();
			cacheServiceBound = true;
			cacheService.openFile("Radio192068_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// List adapter callbacks
	//

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			this.playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasTelephony()) {
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the item id holds the track position
		int position = item.getItemId();
		// An item id of -1 carries no track position, so the item goes to super unchanged.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// Groups 1 to 3 share a two-step flow: if settings are writable, go straight to the
		// storage-permission step; otherwise the settings screen comes first, and onActivityResult
		// continues with storage.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					this.requestStoragePermission(SET_RINGTONE_REQUEST_CODE, position);
				} else {
					this.requestSettingsPermission(SET_RINGTONE_REQUEST_CODE, position);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					this.requestStoragePermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
				} else {
					this.requestSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					this.requestStoragePermission(SET_ALARM_SOUND_REQUEST_CODE, position);
				} else {
					this.requestSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, position);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(position);
					if (shareItem != null) {
						// Uses the same text format as a shared playing track; the station name
						// via StationInfo.getName with defaultColor is the fallback for an empty
						// text.
						String nowPlaying = this.buildNowPlayingText(shareItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						errorToast.show();
					}
				} else {
					Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					errorToast.show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					trackItem.kind.isStream();
					// pendingTrack must be set before showDialog, because onPrepareDialog reads it
					// to start the lookup.
					this.pendingTrack = trackItem;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			break;
		case 11:
			// download the track and play it
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				// Only downloadable, non-stream items. A bound cache service gets a direct request
				// with autoplay; otherwise AudioCacheService is started with a DOWNLOAD intent
				// whose AUTOPLAY extra is true.
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
					if (cacheService != null) {
						cacheService.requestDownload(trackItem.uri, false, true);
					} else {
						// start the service with the download request
						Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12:
			// download the track
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				// Same as group 11, but the download doesn't start playback.
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
					if (cacheService != null) {
						cacheService.requestDownload(trackItem.uri, false, false);
					} else {
						// start the service with the download request
						Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; without one the pick is ignored.
			if (playlist != null && cacheService != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			this.playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			if (audioService != null && playlist != null) {
				// Pause (16) and stop (17) act only when the picked row is the current track of
				// the playlist the service is serving.
				boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
				boolean reset;
				// For the current track the service restarts playback and the cached progress is
				// set to 0; for any other track only the cached progress is reset. Rows redraw
				// only when something was reset.
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					reset = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					reset = true;
				} else {
					reset = false;
				}
				if (reset) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					if (cacheService != null) {
						// Deletes through the bound cache service if there is one; otherwise it
						// starts the service with a DELETE intent for the uri.
						cacheService.deleteCachedFile(trackItem.uri);
					} else {
						// start the service with the delete request
						Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// True marks the item as consumed; only the default case and the -1 id fall through to
		// super.
		return true;
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Brings cache entries in line with the playlist and player on a background thread; its
	 * activity field must be set before execute. It clears downloaded flags for files no longer
	 * kept, queues QUEUED items when auto-download is on, and sets PLAYING or STREAMING entries
	 * that aren't being played back to STOPPED. It marks the served item as STREAMING, PLAYING or
	 * PAUSED. The result is true when anything changed.
	 */
	final class CacheStatusTask extends AsyncTask {
		Radio192068 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean result;
			if (activity.playlist != null && activity.cacheService != null) {
				// check cache settings
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean cacheFullPlaylist = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean servingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service serves another playlist, playing is AudioItem.empty()
					// instead of the service's item, so the shown rows are compared against that.
					AudioItem playing = servingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					result = false;
					// isCancelled is checked on every item, so onStop's cancel stops the walk
					// between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						boolean isPlaying = item.isSameAs(playing);
						if (activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService.getItem(key);
							// The downloaded flag is kept only when downloads are kept and the
							// file still exists: caching on with the file deleted clears it, and
							// caching off clears it even if the file is present.
							if (cacheItem.downloaded && !(keepDownloads && activity.cachedFileExists(key))) {
								activity.cacheService.setDownloaded(key, false);
								result = true;
							}
							// if item is QUEUED, download it
							CacheItem.CacheState cacheState = cacheItem.state;
							if (cacheFullPlaylist && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.kind.isStream()) {
									activity.cacheService.requestDownload(item.uri, false, false);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!servingCurrent || !isPlaying)) {
								activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// Runs for the served item whether or not it had a cache entry, and after
						// the block above, so the entry ends up STREAMING, PLAYING or PAUSED; an
						// item that is neither playing nor paused is left as it was.
						if (servingCurrent && isPlaying) {
							// the audio service is playing this item
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									result = true;
								} else {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									result = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without a bound player, only the downloaded flags are checked.
					int size = activity.playlist.size();
					result = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						if (activity.cacheService.hasItem(key) && activity.cacheService.getItem(key).downloaded
								&& !(keepDownloads && activity.cachedFileExists(key))) {
							activity.cacheService.setDownloaded(key, false);
							result = true;
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				result = false;
			}
			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task or an unchanged cache skips the redraw.
			Boolean success = (Boolean) result;
			if (!isCancelled() && success && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for showDialog and removeDialog; both are handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_INFO = 3;

	private static final int SET_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	/**
	 * Each code serves as the system permission request code and also selects the sound type when
	 * the pending request is carried out.
	 */
	private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;

	/**
	 * Kept apart from 1 to 3 so onActivityResult can tell a return from the write-settings screen
	 * from other results.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

	private int pendingRequestCode = -1;
	/**
	 * -1 in both fields means nothing is pending; every outcome path resets them to -1.
	 */
	private int pendingItemIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 until onCreate fills it from StationInfo.getIndex; passed to StationInfo.getName for the
	 * share fallback text.
	 */
	int defaultColor = -1;

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Activity methods
	//

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker with the "material" key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist
		if (playlistExpandable && !Radio192068_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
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
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Clearing trackTitleView makes the next updatePlaybackUi reload the title from the
		// service; seekBar is found again by resetProgress.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Radio192068_activity_title);

		ViewStub stubby = (ViewStub) findViewById(R.id.music_controls);
		if (stubby != null) {
			stubby.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id declared in its layout instead of taking
			// one from the stub.
			stubby.setInflatedId(View.NO_ID);
			View view = stubby.inflate();
			if (view == null) {
				stubby.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = StationInfo.getIndex(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastHtml = savedInstanceState.getString(LAST_HTML_KEY);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A lookup that was pending counts as restoring track info even if the dialog itself
			// wasn't showing yet.
			restoringTrackInfo = pendingTrack != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(REFRESH_INDICATOR_KEY);
			this.needsRefresh = savedInstanceState.getBoolean(NEEDS_REFRESH_KEY);
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			restoringTrackInfo = false;
		}

		this.pendingRefresh = false;

		if (!Radio192068_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192068_track_types, R.array.Radio192068_track_files);
			if (this.playlistExpandable) {
				this.needsRefresh = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; this fits in an int before it is
				// widened to long.
				long maxAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0;   // keep the saved playlist while track info is being shown
				}
				loadPlaylist(maxAge);
			} else {
				// build the playlist from the array resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio192068/radio_playlist_687175_236164_192068";
				Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio192068_track_files, R.array.Radio192068_track_titles,
						R.array.Radio192068_track_descriptions, R.array.Radio192068_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// With a busy manager, a fresh start still works out whether the playlist is
			// expandable (and so whether refresh is needed); after recreation both values come
			// from the bundle.
			if (savedInstanceState == null) {
				this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192068_track_types, R.array.Radio192068_track_files);
			}
			if (Radio192068_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream even when nothing is playing.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// -1 selects the theme's toolbar text color, since no swatch color is known yet.
		applyToolbarColors(-1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		configurationChanging = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_SOUND_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_SOUND_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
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
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// register broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}

		this.updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio192068_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
		}
		savedInstanceState.putString(LAST_HTML_KEY, lastHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		savedInstanceState.putBoolean(REFRESH_INDICATOR_KEY, refreshAnimating);
		savedInstanceState.putBoolean(NEEDS_REFRESH_KEY, needsRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// asynchronous data retrieval
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		this.audioService = null;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Save state keys
	//
	private static final String NEEDS_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String REFRESH_INDICATOR_KEY = "StartProgressWhenActionReady";
	/**
	 * Stored in the activity's preferences rather than the Bundle, so the scroll position also
	 * survives a fresh launch.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";

	private MenuItem refreshMenuItem;
	/**
	 * Set when an animation was asked for before the refresh menu item existed; saved under
	 * REFRESH_INDICATOR_KEY.
	 */
	private boolean refreshAnimating;
	/**
	 * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needsRefresh;

	private boolean configurationChanging;
	/**
	 * Checked by refreshPlaylistView and onServiceConnected to start track 0, and cleared when
	 * used or in onCreate.
	 */
	private boolean pendingRefresh;
	private boolean playlistExpandable;

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Options menu support
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAsAction) {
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

		if (this.needsRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.share:
			// Share text comes from the service's now-playing text (not the no_track placeholder)
			// plus the uri for items that show it. Without a service track it comes from the
			// playlist's current item, and an empty result falls back to the station name.
			String nowPlaying = "";

			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.showsUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = this.buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			this.startActivity(shareIntent);

			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		case R.id.refresh:
			// reload the playlist
			this.savePlaybackState();
			this.expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			// The shuffle items return false, so super.onOptionsItemSelected also receives them.
			result = false;
			break;
		case R.id.shuffle_mode_off:
			this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			result = false;
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			result = false;
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			result = false;
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			result = false;
			break;
		}

		// Items not fully handled here are passed on to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the shown playlist and to the service's playlist, which may be the same
	 * object, then stores the mode name under SHUFFLE_MODE_KEY. Callers from the menu pass null,
	 * so menu changes show no toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
		}
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter, while the shown playlist's field is set
	 * directly; the mode name is stored under REPEAT_MODE_KEY.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * The single short Toast is created on first use and its text replaced on later calls; null or
	 * empty messages show nothing.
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
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192068_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return CLASS_NAME_FOR_ANALYTICS;
	}

	/**
	 * "Radio" lower-cased gives "radio_event".
	 */
	static private String getEventName() {
		return CLASS_NAME_FOR_ANALYTICS.toLowerCase() + "_event";
	}
}
