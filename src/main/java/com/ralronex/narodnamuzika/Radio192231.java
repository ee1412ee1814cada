/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives the bound AudioService by sending it intents whose actions the service itself supplies.
 * The service reports back through broadcasts, which AudioServiceReceiver turns into button,
 * title, time and seek-bar updates, but only while the activity's playlist matches the service's.
 * The playlist is either built straight from resource arrays or, when expandable, loaded or
 * expanded by Radio192231_PlaylistManager, which hands the result over through its static
 * current-playlist slot and a PlaylistManagerReceiver broadcast. Track info runs from context menu
 * group 6 through progress dialog 3 and a background task into info dialog 2, while ringtone
 * requests pass through write-settings and storage permission checks before SetRingtoneService is
 * started. onStart binds the service and registers the receivers, and onStop undoes both.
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

public class Radio192231 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Each of the three storage codes does two jobs: it is the request code given to
	 * requestPermissions and the value kept in pendingRingtoneType. onRequestPermissionsResult
	 * switches on the same values to pick the ringtone type.
	 */
	private static final int STORAGE_PERMISSION_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult reacts only to this
	 * code.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * The same file name goes to the playlist manager for LOAD, EXPAND and SAVE, so all three work
	 * on one stored playlist.
	 */
	private static final String PLAYLIST_FILE = "Radio192231_playlist.json";

	private static boolean firstRun = true;

	/**
	 * Shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from StationInfo.getIndex, and the share
	 * actions use it to name the station when no track text is available.
	 */
	int defaultTitleRes = -1;

	private int swatchColor;

	/**
	 * Uri of the last stream whose info fetch failed with an HTTP or no-status error.
	 * hasChangedHtml compares against it, so asking again for the same stream shows an empty
	 * result without a new fetch. It is written from the task listener and is saved and restored
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must load or
	 * expand. It decides the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing so it can
	 * be saved and put back after recreation, and the receivers compare it with the no_track
	 * string.
	 */
	private String statusText;
	/**
	 * When set, playTrack(0) runs once the service connects or the playlist view is updated, and
	 * the flag is then cleared.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * A ringtone request that is waiting on a permission answer; -1 in both fields means none.
	 * They are set before any dialog or request, and every path that ends the request resets them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-progress start that came before the menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	
	private View infoView;
	/**
	 * The fields from here to trackInfoDescription hold the content of info dialog 2. They are
	 * saved in onSaveInstanceState so a recreated activity shows the same dialog.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is saved as "GettingTrackInfo", and on restore its
	 * presence counts as a pending info request.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Holds the running StreamInfoTask, AssetInfoTask or RemoteInfoTask so that cancelling the
	 * progress dialog or destroying the activity can stop it.
	 */
	TrackInfoTask infoTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Replaced by applyControlColor, which runs at the end of onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int controlColor = -536870913;
	private int controlColorAlt = -536870913;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerMode streamMode = PlayerMode.STREAM;
	/**
	 * One Toast is reused so that a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;

	private AudioService audioService;
	/**
	 * serviceBound is true after onServiceConnected. serviceBinding marks a bind already asked
	 * for, so onStart and playTrack do not bind twice; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Visibility phase for the blinking time display used while paused; the constructor's runnable
	 * flips it on each tick.
	 */
	private boolean blinkOn = false;
	private BlinkTimer blinker;

	private SeekBar seekBar;
	/**
	 * Created while the activity is constructed, so posted runnables run on the UI thread;
	 * showTrackInfo and the info error paths use it for dialog work.
	 */
	private final Handler handler = new Handler();

	/**
	 * The activity's copy of the playlist. The adapter displays it, and it may be the same object
	 * the service holds once onServiceConnected adopts the service's instance.
	 */
	private Playlist playlist;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private CacheListener cacheSyncTask;
	private CacheSyncTask syncTask;
	/**
	 * Screen rotation read in onCreate.
	 */
	private int lastRotation = -1;


	public Radio192231() {
		super();
		// Each tick sets the time view to the current phase and then flips the phase, so the time
		// alternates between visible and invisible while the blinker runs; a null view skips the
		// tick without flipping.
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (timeCurrentView != null)
				{
					if (blinkOn)
					{
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else
					{
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn ? true : false;
				}
			}
		});
	}

	/**
	 * Builds the share text for a track and wraps it in the listening_to string. For title "Song",
	 * artist "A", no album and year "1990" the inner text is "Song (A, 1990)", and the uri is
	 * appended after a space when showsUri is true. With an empty title the uri alone is used, and
	 * a null track or a null uri gives an empty inner text.
	 */
	private String buildListeningText(AudioItem track) {
		String trackTitle = "";
		if (track != null) {
			trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket is added only when at least one of artist, album or year is
				// non-empty, and the parts are joined by ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder trackBuilder = new StringBuilder();
					trackBuilder.append(trackTitle).append(" (");
					if (hasArtist) {
						trackBuilder.append(artist);
						if (hasAlbum) {
							trackBuilder.append(", ").append(album);
						}
						if (hasYear) {
							trackBuilder.append(", ").append(year);
						}
					} else if (hasAlbum) {
						trackBuilder.append(album);
						if (hasYear) {
							trackBuilder.append(", ").append(year);
						}
					} else if (hasYear) {
						trackBuilder.append(year);
					}
					trackBuilder.append(")");
					trackTitle = trackBuilder.toString();
				}
				if (track.showsUri()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + track.uri;
				}
			} else {
				trackTitle = track.uri;
				if (trackTitle != null && trackTitle.length() > 0) {
					trackTitle = track.uri;
				} else {
					trackTitle = "";
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Last step before a track is set as a sound. The request is stored first so that later
	 * permission callbacks know which track and type to apply. If the permission is already held
	 * it applies the sound at once and clears the request; otherwise it asks, showing an
	 * explanation dialog first when the system says one is due.
	 */
	private void ensureStoragePermission(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean showInfo = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showInfo) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio192231.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
							// OK and Cancel share this listener, so any button other than OK drops
							// the request.
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the request code to a RingtoneManager type; any other value falls through and
			// only clears the request.
			switch (type) {
				case STORAGE_PERMISSION_RINGTONE:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case STORAGE_PERMISSION_NOTIFICATION:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case STORAGE_PERMISSION_ALARM:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the allowed age
	 * in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * second triggers a full expand.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.action.LOAD",
			null, this, Radio192231_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Final step for stream info. It clears the task and pending item so a later save will not
	 * restart the fetch, then, on the handler, closes progress dialog 3, fills the dialog fields
	 * and opens info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		this.infoTask = null;
		this.pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// TrackResult.empty() is compared by identity; that instance, like null, means
					// there are no server stats, so only the title is shown and the stats section
					// stays empty.
					if (result != null && result != TrackResult.empty()) {
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
								+ newline + newline
								+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stats text is one line each for online/offline status (status 0 is
						// offline), current and unique listeners, peak, maximum and bitrate,
						// separated by the platform line separator.
						trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ newline + getString(R.string.metadata_max_listeners, result.maxListeners)
							+ newline + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Streams have no tags, so artist, album and year are blanked and
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
	 * the same object, and stores the name under "PLAYLIST_MODE" in the shared "AudioActivity"
	 * preferences. The toggle button passes a message to toast; the menu items pass null and stay
	 * silent.
	 */
	private final void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(
			"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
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
	 * Unlike shuffle, the service gets the repeat mode through setRepeatMode rather than by
	 * writing to its playlist. The name is stored under "REPEAT_MODE" in the same preferences.
	 */
	private final void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(
			"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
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

	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, so each caller switches on the button id.
		// Dismissing by back or outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The requested playing state counts only when the service is playing this activity's
	 * playlist. If another playlist is playing, the play button shows. Play and pause are never
	 * visible together, and both buttons are looked up lazily.
	 */
	private void updateControlsVisibility(boolean isPlaying) {
		if (isPlaying && isPlaybackActive()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True when the stream uri differs from the last one that failed, meaning a fetch is worth
	 * trying. A null uri gives false, so no fetch is started for it.
	 */
	private boolean hasChangedHtml(String html) {
		if (html != null) {
			return !html.equals(lastBadHtml);
		}

		return false;
	}

	/**
	 * Used when the app may not yet change system settings. It stores the request, explains why,
	 * and on OK opens the system write-settings screen for this package. The answer comes back in
	 * onActivityResult, which then moves on to the storage permission.
	 */
	private void ensureWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service still holds the activity's current playlist object, its index
				// is already right and the mapping below is skipped.
				if (!servicePlaylist.isSameObject(playlist)) {
					// The service is playing some other playlist, so it keeps it and nothing is
					// handed over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first by
					// equality and then by uri; for example, a track at index 4 in the old list
					// may be found at index 2 in the new one.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = newPlaylist.indexOf(track);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's playback state so the rows show the
				// right play/pause state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Each handover to the service sets playerType to 3, the same value sent as the
			// PLAYER_TYPE extra in onStart and onClick.
			audioService.playerType = 3;
		}
	}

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
	 * A color of -1 means no explicit color: the text color of the toolbar theme is used, when
	 * that theme attribute resolves. The alternate color is the theme's accent, falling back to
	 * the main color. SRC_IN tints the play, pause and stop icons while keeping their shapes, and
	 * the title and time texts are recolored too.
	 */
	private void applyControlColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.controlColor = color;
		}
		this.controlColorAlt = this.controlColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.controlColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.controlColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Runs the checks in order: external storage mounted, a playlist, a valid index, the track not
	 * a live stream, and a phone-capable device when the type is ringtone. Notification and alarm
	 * sounds pass on devices without telephony. The work itself is done by SetRingtoneService,
	 * which receives the item, the playlist folder and the type; each failed check shows a long
	 * toast instead.
	 */
	private void setAudioAs(int trackIndex, int type) {
		String externalStorageState = Environment.getExternalStorageState();
		if ("mounted".equals(externalStorageState)) {
			if (this.playlist != null) {
				AudioItem track = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					track = this.playlist.getItem(trackIndex);
				}
				if (track != null) {
					if (track.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
					} else if (isCellularAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Views are looked up lazily because the controls come from a ViewStub, and onStop clears the
	 * cached references.
	 */
	private void setTimeText(String time) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText is set even when the view is missing, so the text survives into saved state.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist index is set first, and the track is read from the adapter rather than the
	 * playlist. The service gets the playlist and a play action with TRACK_INDEX. Nothing reaches
	 * the service if the adapter has no item there or the service is not connected yet.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
		if (track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes updatePlaybackUi write the new now-playing
			// text, because that method sets the title only when this reference is null.
			this.trackTitleView = null;
			// If not yet bound, binding with the same intent lets onServiceConnected refresh the
			// UI once the service is up.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * Turns a RingtoneManager type into the label used in toasts. Only the ringtone, notification
	 * and alarm types are accepted; any other value throws.
	 */
	private String describeRingtoneType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String category = "Radio";
		category = category.toLowerCase();
		category += "_event";
		return category;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * to PLAYLIST_FILE afterwards. A template playlist with the station path, current shuffle mode
	 * and repeat OFF is published through setCurrentPlaylist before the intent is sent.
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status later ends the progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio192231_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio192231/radio_playlist_687175_236164_192231";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio192231_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192231_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192231_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192231_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192231_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	@Override
	public final void onTrackSelected(int position) {
		// The adapter can report a negative position for no row; that case is ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
	 * the item id carries the row position; onContextItemSelected reads both back. The header and
	 * the info entry need a non-null track, while the other entries depend only on the enabled
	 * flags.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem track = this.playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled) {
				// Offering a ringtone makes sense only on phone-capable devices; setAudioAs
				// applies the same rule.
				if (isCellularAvailable()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192231_activity_title);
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
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The "material" key is checked against the shared ParentChecker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Returning from the write-settings screen. Permission is re-read rather than taken from
	 * resultCode. When it was granted and a request is still pending, the flow goes on to the
	 * storage check; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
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
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// With no playlist the index sent is 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlaybackActive already guarantees audioService is non-null here.
				if (isPlaybackActive()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else {
					// Nothing is playing this playlist, so only the selected row moves, and the
					// whole list is redrawn to move the highlight without starting playback.
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A null repeat mode counts as OFF, and the cycle runs OFF, ONE_TRACK, ALL_TRACKS,
				// then OFF again, with a toast naming each new mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateTrackContextMenu; -1 means no row and the
		// event goes to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			boolean handled = true;
			int id = item.getGroupId();
			switch (id) {
				// Save the audio file as default ringtone (1), notification sound (2) or alarm sound (3)
				case 1:
				case 2:
				case 3:
					// The write-settings grant is handled before the storage permission. When it
					// is missing, onActivityResult later calls ensureStoragePermission with the
					// stored request.
					if (id == 1 && this.ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(STORAGE_PERMISSION_RINGTONE, position);
						} else {
							ensureWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, position);
						}
					} else if (id == 2 && this.notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(STORAGE_PERMISSION_NOTIFICATION, position);
						} else {
							ensureWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION, position);
						}
					} else if (id == 3 && this.alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(STORAGE_PERMISSION_ALARM, position);
						} else {
							ensureWriteSettingsPermission(STORAGE_PERMISSION_ALARM, position);
						}
					}
					break;
				case 4:
					if (this.shareEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem track = this.playlist.getItem(position);
							if (track != null) {
								// buildListeningText always wraps its text in listening_to, so the
								// station-name fallback below applies only if that string resource
								// itself is empty.
								String playingLabel = buildListeningText(track);
								if (playingLabel.length() == 0) {
									playingLabel = getString(R.string.listening_to, StationInfo.getName(this, defaultTitleRes));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", playingLabel);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(position);
						if (track != null) {
							track.kind.isStream();
							// Dialog 3 is the progress dialog; its onPrepareDialog starts the
							// fetch for pendingInfoItem.
							this.pendingInfoItem = track;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(position);
						if (track != null) {
							// Downloads apply only to downloadable, non-stream tracks. Group 11
							// asks for autoplay after download and group 12 does not; when no
							// cache service is connected the request goes out as an intent
							// instead.
							if (track.isDownloadable() && !track.kind.isStream()) {
								if (this.cacheService != null) {
									this.cacheService.requestDownload(track.uri, false, true);
								} else {
									Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
									intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(position);
						if (track != null) {
							if (track.isDownloadable() && !track.kind.isStream()) {
								if (this.cacheService != null) {
									this.cacheService.requestDownload(track.uri, false, false);
								} else {
									Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
									intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					if (this.playlist != null && this.cacheService != null) {
						AudioItem track = this.playlist.getItem(position);
						if (track != null) {
							this.cacheService.cancelDownload(track.uri);
						}
					}
					break;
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
				case 16:
					// Pause (16) and stop (17) act only when the selected row is the current track
					// of the playlist the service is playing, so they cannot stop a different
					// track.
					if (this.audioService != null && this.playlist != null) {
						boolean playingSelected = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(position);
						if (playingSelected) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						boolean playingSelected = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(position);
						if (playingSelected) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean playingSelected = false;
						boolean handledCache = false;
						// Reset (18) rewinds playback only for the track being played, but it
						// zeroes the stored cache progress for any row whenever a cache service
						// exists. The list is redrawn only when a progress value was actually
						// changed.
						if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
							playingSelected = true;
						}
						if (playingSelected) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.resetPlayback();
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(position), 0);
							}
							handledCache = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(position), 0);
							handledCache = true;
						} else {
							handledCache = false;
						}
						if (handledCache) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(position);
						if (track != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(track.uri);
							} else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
				}
			return handled;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps run in order: toolbar title, inflating the controls, wiring the buttons,
		// setting up the list, restoring saved state, then getting the playlist. applyControlColor
		// runs last so it finds the inflated views.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192231_activity_title);

		// Inflate the radio controls into the music_controls ViewStub
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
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
		// recyclerView is used without null checks in later methods, so audio_main must contain
		// R.id.recycler.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = StationInfo.getIndex(this);
		}

		boolean getInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch in progress, or an open info dialog, counts as a pending info request;
			// it shortens the playlist load age below.
			getInfo = this.pendingInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.autoPlayPending = false;

		// The playlist manager is idle. An expandable list is loaded from the saved file, with an
		// age limit of 0 when track info is in play and a day otherwise. A plain list is built
		// directly from the resource arrays and shown at once.
		if (!Radio192231_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio192231_track_types,
				R.array.Radio192231_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				long maxAge = 0L;
				if (!showingTrackInfo && !getInfo) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio192231/radio_playlist_687175_236164_192231";
				Playlist.PlaylistExpander result = builder.withResources(this,
					R.array.Radio192231_track_files,
					R.array.Radio192231_track_titles,
					R.array.Radio192231_track_descriptions,
					R.array.Radio192231_track_types);
				result.source = Playlist.PlaylistSource.AUTOMATIC;
				result.shuffleMode = currentShuffleMode();
				result.repeatMode = Playlist.RepeatMode.OFF;
				result.className = getClass().getName();
				this.playlist = result.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192231_track_types,
					R.array.Radio192231_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Radio192231_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d != null) {
			// Rotation is read only when a default display exists.
			lastRotation = d.getRotation();
		}

		applyControlColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing the info dialog by OK or by cancel clears showingTrackInfo,
							// so it is not reopened after recreation.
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
			case 3:
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// Cancelling the progress dialog stops the fetch and forgets the pending
						// track. The removal happens only while a task exists, so a finished
						// task's own cleanup is not repeated.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				result = dialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share entry is forced into the toolbar with its own icon, or removed entirely when
		// showShareAction is false.
		if (this.showShareAction) {
			MenuItem showAction = menu.findItem(R.id.share);
			if (showAction != null) {
				showAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (showAction != null) {
					showAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					showAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept for expandable playlists, and its reference lets
		// startRefreshProgress show progress. A start requested before the menu existed is
		// replayed here.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch that outlives the activity would call back into destroyed dialogs, so it is
		// cancelled here. The service reference is also dropped.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
			{
				// The share text prefers the service's now-playing text, unless that equals the
				// no_track string, and appends the current item's uri when it shows one. It then
				// falls back to the local current item, and finally to the station name.
				String nowPlaying = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = this.audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.showsUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentTrack.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					nowPlaying = buildListeningText(this.playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, defaultTitleRes));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				handled = true;

				// The scroll position and playback state are stored before the playlist is
				// rebuilt, so updatePlaylistView can scroll back to the same row.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// The shuffle cases leave handled false, so the superclass also receives these items.
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
		boolean result = handled || super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		// Set by onRetainCustomNonConfigurationInstance and cleared here on every pause.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled again on each show from the trackInfo fields. Each section (artist,
		// album, year, server stats, description) shows its heading, rule and text only when its
		// value is non-empty, and hides all three otherwise.
		if (id == 2) {
			if (this.showingTrackInfo) {
				if (this.infoView != null) {
					TextView titleText = (TextView) this.infoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = this.infoView.findViewById(R.id.artist_heading);
					View artistLine = this.infoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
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
					View albumHeading = this.infoView.findViewById(R.id.album_heading);
					View albumLine = this.infoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.infoView.findViewById(R.id.album_text);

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

					View yearHeading = this.infoView.findViewById(R.id.year_heading);
					View yearLine = this.infoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.infoView.findViewById(R.id.year_text);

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

					View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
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
					View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
					View descriptionLine = this.infoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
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
							final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out; scrolling earlier would be clamped to the old content
								// height.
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
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch. Streams use StreamInfoTask unless their uri failed
			// before, in which case an empty result is shown. Local assets are read through a
			// descriptor by AssetInfoTask, and other tracks use RemoteInfoTask.
			final AudioItem track = this.pendingInfoItem;
			if (track != null) {
				if (track.kind.isStream()) {
					if (hasChangedHtml(track.uri)) {
						this.pendingInfoItem = track;
						final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public final void onResult(TrackResult result) {
								showTrackInfo(track, result);
							}

							@Override
							public final void onError(String html, int code) {
								// Only codes -3 and -1 mark the uri as bad (StreamTrackListener); the
								// failure closes dialog 3 with a toast (TrackInfoFailure).
								if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NO_STATUS)
									lastBadHtml = track.uri;
								removeDialog(3);
								Toast.makeText(Radio192231.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						this.infoTask = task;
						task.execute(track.uri);
					} else {
						showTrackInfo(track, TrackResult.empty());
					}
				} else {
					this.pendingInfoItem = track;
					final TrackInfoListener listener = new TrackInfoListener() 
					{
						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							// The tags fill dialog 2 (TrackInfoLoadedCallback); a null result still
							// opens it, with empty artist, album and year.
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
							trackInfoTitle = track.title;
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = track.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (track.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						this.infoTask = task;
						try {
							AssetFileDescriptor descriptor;
							String uri = track.uri;
							// Asset paths are relative to the playlist folder; for folder "music"
							// and uri "a.mp3" the file opened is "music/a.mp3". A null or empty
							// folder leaves the uri as it is.
							String baseFolder = playlist != null ? playlist.folder : null;
							if (baseFolder != null && !"".equals(baseFolder)) {
								uri = baseFolder + "/" + uri;
							}
							descriptor = getAssets().openFd(uri);
							task.execute(descriptor);
						} catch (IOException exception) {
							exception.printStackTrace();
							this.infoTask = null;
							this.pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(track, TrackResult.empty());
									}
								});
							}
						}
					}
					else	
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						this.infoTask = task;
						task.execute(track.uri);
					}
				}
			}
			else
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track index comes from the request stored before asking. A denied or empty result
		// applies nothing, and the request is cleared on every path, the default one included.
		switch (requestCode) {
			case STORAGE_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case STORAGE_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case STORAGE_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to the activity re-checks the manager's status for expandable lists: an
		// EXPANDED status leads to a new expand, and a SAVED status to a reload if the file is
		// more than a day old.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192231_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The dialog's live scroll offset replaces the stored one so the description reopens at
		// the same place.
		if (this.showingTrackInfo && this.infoView != null) {
			View scrollView = this.infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The START action with PLAYER_TYPE 3 creates the service if needed. The serviceBinding
		// guard stops a second bind while the first is still pending.
		this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so every start gets exactly one registration.
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver  != null) {
				registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		// Refreshes the controls from a service that is already bound; on a first bind
		// onServiceConnected does this instead.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding, since
		// that work produces its own result.
		if (this.playlistExpandable && !Radio192231_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Stops a running cache sync so it does not call back after the activity is hidden.
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressUpdater);
		}
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressUpdater);
		}
		if (this.blinker != null) {
			this.blinker.stop();
		}
		// The cached title view and seek bar are dropped so they are looked up again, and the
		// title rewritten, on the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrant, int text) {
		// -1 means the swatch had no vibrant color and the background is left as it is. The text
		// color always goes to applyControlColor, where -1 falls back to the theme.
		if (vibrant != -1) {
			this.swatchColor = vibrant;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.swatchColor);
			}
		}
		applyControlColor(text);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Translates service broadcasts into UI changes. Every action is ignored unless the activity's
	 * playlist matches the one the service plays, so a second radio screen does not react to
	 * another screen's playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaybackActive())
			{
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String extraState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(extraState)) {
						// Stopped resets the seek bar and time to zero, shows play, ends blinking
						// and blanks the title unless it already reads no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updateControlsVisibility(false);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Paused shows play and starts blinking the time; Playing and Preparing
						// stop the blink and leave the time visible.
						case Paused:
							updateControlsVisibility(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Playing:
							updatePlaybackUi();
							updateControlsVisibility(true);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControlsVisibility(true);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						default:
							break;
					}
					// Every state change redraws the list so each row's play state follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// SEEK_POSITION is formatted by TimeFormatter for the time text; a missing
						// extra counts as 0.
						int i = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(i);
						setTimeText(TimeFormatter.format(i));
					} else {
						int i = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(i));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String extraText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track label. Non-empty text is blanked while the
					// service is stopped and the title already shows something other than
					// no_track, so the stopped screen stays clear.
					if (extraText == null || extraText.length() == 0) {
						extraText = getString(R.string.no_track);
					} else {
						if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
							extraText = "";
						}
					}
					setTrackTitle(extraText);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}

	}

	/**
	 * Reconciles the cache entries with the playlist in the background and returns TRUE when any
	 * entry changed, so onPostExecute redraws the list only then. The loop checks isCancelled on
	 * every track so onStop can end it early.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio192231 owner;

		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject) {
			boolean result = false;
			if (this.owner.playlist != null && this.owner.cacheService != null) {
				// When isCacheEnabled is false, fileExists stays false, so every entry marked
				// downloaded is marked not downloaded. When it is true, only entries whose file is
				// missing at the cache path are.
				boolean cleanUnused = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (this.owner.audioService != null) {
					boolean isCurrentPlaylist = this.owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentTrack;
					if (isCurrentPlaylist) {
						currentTrack = owner.audioService.getCurrentItem();
					} else {
						// For a foreign playlist AudioItem.empty() stands in, so no row counts as
						// the current track.
						currentTrack = AudioItem.empty();
					}
					int trackCount = this.owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (this.owner.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = this.owner.cacheService.getItem(fromUri);
								if (cacheItem.downloaded)
								{
									boolean fileExists = false;
									if (cleanUnused && owner.cacheService != null) {
										String uri = fromUri;
										if (uri != null && uri.length() > 0) {
											String fileName = this.owner.cacheService.getPath(uri);
											File file = new File(fileName);
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										this.owner.cacheService.setDownloaded(fromUri, false);
										result = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-stream tracks are
								// requested again. Entries left PLAYING or STREAMING by a track
								// that is no longer current are set to STOPPED.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.kind.isStream()) {
										this.owner.cacheService.requestDownload(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentTrack) {
										this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused, unchanged otherwise.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (this.owner.audioService.isPaused()) {
									this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					int trackCount = this.owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (this.owner.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = this.owner.cacheService.getItem(fromUri);
								if (cacheItem.downloaded)
								{
									boolean fileExists = false;
									if (cleanUnused && owner.cacheService != null) {
										String uri = fromUri;
										if (uri != null && uri.length() > 0) {
											String fileName = this.owner.cacheService.getPath(uri);
											File file = new File(fileName);
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										this.owner.cacheService.setDownloaded(fromUri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object paramObject) {
			Boolean bool = (Boolean) paramObject;
			if (!isCancelled() && bool && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceUpdated is worked out before the swap, against the old playlist. It is
				// true when the service has no playlist or holds this screen's old one, and in
				// either case it receives the new list.
				boolean serviceUpdated = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode prevShuffleMode = currentShuffleMode();
				Playlist loadedList = Radio192231_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					// A loaded list always starts with repeat OFF, while shuffle keeps the mode in
					// effect before the load.
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					// A freshly loaded list is saved back through the manager at once.
					savePlaylist();
					if (serviceUpdated) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A service paused on this playlist resumes the blinking time.
					if (audioService != null &&
						isPlaybackActive() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUpdated = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode prevShuffleMode = currentShuffleMode();
				Playlist loadedList = Radio192231_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (serviceUpdated) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Expansion has ended, successfully or not, so the refresh progress is stopped.
				stopRefreshProgress();
			} else if (!"com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extraStatus = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (extraStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
					// Only ERROR_EXPANDING is acted on, by ending the refresh progress.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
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
			String action = intent.getAction();
			if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Radio192231.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Radio192231.this.serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlaybackActive()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null &&
				audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// If the service already holds a matching non-empty playlist, the activity and
				// adapter adopt that instance so both share one object. If the service has none,
				// or an empty one, it gets the activity's playlist.
				if (audioPlaylist != null &&
					audioPlaylist.size() != 0) {
					if (playlist.matches(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A pending autoplay waits for the connection and starts the first track.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Radio192231.this.serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Radio192231.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Radio192231.this.cacheBound = true;
			// Loads the cache index for this activity from its own data file as soon as the
			// service is connected.
			Radio192231.this.cacheService.openFile("Radio192231_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Radio192231.this.cacheBound = false;
			Radio192231.this.cacheSyncTask = null;
		}

	};

	/**
	 * Shows the position once and reschedules itself one second later only while the service is
	 * playing, so it stops itself after a pause or stop. A position of -1 shows "0:00". The chain
	 * runs on the seek bar when one is cached, otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			int pos;
			if (audioService != null) {
				if (seekBar != null) {
					pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * The adapter is created on the first call and only given the new playlist after that, which
	 * keeps the view's adapter instance. The list scrolls back to the "listIndex" saved by
	 * savePlaybackState. A pending autoplay starts track 0 only when the service is stopped, or
	 * paused on a different playlist.
	 */
	private void updatePlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192231));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int mListIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(mListIndex);
				}
			}
			if (autoPlayPending && playlist != null &&
				audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean matchesService = playlist.matches(audioPlaylist);
				if (audioService.isStopped() ||
					(audioService.isPaused() && matchesService == false)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * The playlist's mode comes first, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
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
	 * Stores the first fully visible row (0 when none is) and the playlist's state and current
	 * index in this activity's own preferences, which are separate from the shared shuffle and
	 * repeat preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The central check for whether the service is playing this screen's playlist; most UI updates
	 * and the receiver depend on it.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// From Android 6.0 changing system settings needs a user grant; earlier versions allow it
		// without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}
	
	private boolean isCellularAvailable() {
		boolean available = false;
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without a TelephonyManager count as phone-capable; otherwise a phone type other
		// than NONE is required.
		if (telephonyManager == null || 
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			available = true;
		}
		return available;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service is playing this playlist. The title is rewritten only when no
	 * title view is cached, and the time comes from the service position, with -1 shown as "0:00".
	 * Any pending updater is removed before a new one is posted, so only one one-second chain
	 * runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlaybackActive()) {
				boolean showTrackInfo = audioService.hasTrack();
				if (showTrackInfo) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying() && this.timeCurrentView != null) {
						this.timeCurrentView.removeCallbacks(progressUpdater);
						this.timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				} else {
					setTimeText("0:00");
				}

				updateControlsVisibility(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.action.SAVE", null, this, Radio192231_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The manager takes the playlist from its static slot rather than from the intent, so the
		// slot has to be set before the service starts.
		Radio192231_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

}
