/*
 * An Android activity that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, sending it intents for play, pause, stop, previous and next. Three broadcast
 * receivers, registered in onStart and unregistered in onStop, carry results back. Service state,
 * position and now-playing text update the buttons, time text and title. Playlist-manager results
 * replace the shared playlist field and pass it on to the service. The track info popup works in
 * two steps: a progress dialog whose onPrepareDialog starts a background fetch, then an info
 * dialog filled from the trackInfo fields. Ringtone, notification and alarm requests pass through
 * the write-settings screen and the storage permission, and the request code and list position are
 * kept in fields between callbacks.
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

// Radio activity with controls for starting, stopping and pausing audio playback.
// The playback itself runs in the bound AudioService.
public class Radio192161 extends AndromoActivity
                                   implements View.OnClickListener,
                                   PlaylistAdapter.TrackClickListener,
                                   PlaylistAdapter.TrackContextMenuListener {

	private static boolean initialized = false;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * with the "material" style.
	 */
	private static ParentChecker themeHelper;
    static {
    	initialized = true;

	    themeHelper = new ParentChecker();
	}

	// The AudioService broadcasts its state changes; this receiver updates the UI.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If we were playing the playlist from our app and that has changed, ignore these broadcasts
			if (!isPlayingPlaylist()) {
				// isPlayingPlaylist is also false while audioService is still null, so broadcasts
				// arriving before the service connects are dropped as well.
				return;
			}

			// STATE_CHANGED carries the state as an enum name; the switch below maps the state to
			// buttons, time text and blinking, then redraws the rows.
			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state (e.g. stopped, playing, paused)
				String sState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

				// Update UI
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				switch (state) {
				// A new track is starting: the title comes from the service, the pause button
				// shows, and the time resets to 0:00. Stopping the blink timer does not restore
				// visibility, so the time view is made visible explicitly afterwards.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControlButtons(true);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
                    break;

				case Stopped:
					// onStop sets progressBar to null, so it is looked up again here before being
					// reset.
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					updateControlButtons(false);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					// The title is cleared unless it currently reads the no-track text, so a
					// stopped player shows either that text or nothing.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// updatePlaybackUi restarts the once-per-second position updater while the service
				// is playing.
				case Playing:
					updatePlaybackUi();
					updateControlButtons(true);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					// While paused, the blink timer toggles the time view on every tick;
					// Preparing, Playing and Stopped stop it and make the time visible again.
					updateControlButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}
				
				// Update the indicators
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
				// Update progress bar and time
				if (progressBar != null) {
					// The seek bar and the time text take the same position value; without a seek
					// bar only the text is updated.
					int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. A non-empty text is blanked
				// when the service has already stopped and the title is not the no-track text, so
				// a late update cannot bring back a stopped track's title.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// Don't let the status text reappear once the player has stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it is.
				String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}    	
	/**
	 * Created and registered in onStart, unregistered and set to null in onStop, so null means not
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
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
	 * Kept so onStop can unregister it; null while unregistered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Receives the outcome of the LOAD, SAVE and EXPAND requests this activity sends to the
	 * playlist manager service. The playlist itself is taken from the manager's static
	 * current-playlist slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// isPlaylistPlaying is computed before the local playlist is replaced: it is true when
			// the service has no playlist or one matching the old local one, meaning the service
			// should follow the loaded list.
			if ("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The current playlist loaded from the playlist file.
				// See if the service already has the same playlist.
				boolean isPlaylistPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));

				// On load, repeat is set to OFF while shuffle keeps the current mode from
				// getShuffleMode (local playlist, then service, then SEQUENTIAL).
				final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// A null slot means nothing was handed over, and the broadcast then changes
				// nothing.
				final Playlist savedPlaylist = Radio192161_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// syncWithPlaylist runs before the view refresh so the new list already has
					// the service's current track selected when the adapter draws it.
					syncWithPlaylist(playlist);

					// Update UI
					refreshPlaylistView();

					// Save the loaded playlist to the local file
					savePlaylistFile();

					// Update the AudioService's playlist if necessary
					if (isPlaylistPlaying) {
						// Every hand-over of the playlist to the service in this class is followed
						// by playerType = 3; keep that pairing when adding another.
						audioService.setPlaylist(playlist);
					    audioService.playerType = 3;
					}
					
					updatePlaybackUi();

					// After the reload the time display blinks again if the service is paused on
					// this playlist.
					if (audioService != null && isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist in storage
				expandPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The current playlist saved to the playlist file.
			}
			else if ("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, but no save is requested here because
				// expandPlaylist already asked the manager to save after expanding.
				boolean isPlaylistPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));

				// Now load the new playlist
				final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				final Playlist savedPlaylist = Radio192161_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithPlaylist(playlist);

					// Update UI
					refreshPlaylistView();
				
					// Update the AudioService's playlist if necessary
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
					    audioService.playerType = 3;
					}
				}
				
				// The spinner started by expandPlaylist is hidden even when no playlist came back.
				hideRefreshSpinner();
			}
			else if ("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws on a status name that PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	
					switch (playlistStatus) {
					// Only an expansion error ends the spinner; other error statuses leave the
					// screen unchanged.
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
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Last text passed to setTrackTitle; saved in onSaveInstanceState, shown again in onCreate,
	 * and compared with the no-track string by the broadcast handlers.
	 */
	private String statusText;
	/**
	 * The trackInfo fields hold what the info dialog shows: set by applyTrackInfo or the
	 * local-file listener, read in onPrepareDialog, and saved and restored across recreation under
	 * matching keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView, read from the view when saving state and
	 * applied again when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; set when Track Info is chosen and cleared when a result
	 * arrives or the fetch is cancelled. Saved as a parcelable so onCreate knows a fetch was in
	 * progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the info dialog is up; its OK button and cancel clear it, and onPrepareDialog
	 * fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last stream whose info request came back with an HTTP error or without a status;
	 * that URI is not fetched again and shows only title and description instead. Saved across
	 * recreation.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resources describe a playlist the manager can expand; it gates reloading
	 * in onRestart and saving in onStop, and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the service connection or the next playlist refresh plays track 0 and clears it;
	 * onCreate sets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private SeekBar progressBar;
	private TextView titleView;
	private TextView timeView;
	/**
	 * -1 until onCreate looks up the station index; used for the station name in the fallback
	 * share text.
	 */
	int stationId = -1;
	/**
	 * Null until the options menu is created with a refresh item, or after it is removed; the
	 * spinner helpers act on it only when present.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Pending request to show the spinner, recorded while the menu item does not exist yet and
	 * honoured in onCreateOptionsMenu.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item; set from the playlist's expandability.
	 */
	private boolean refreshNeeded;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
    /**
     * Local playlist shown in the list. When the service holds a matching playlist,
     * onServiceConnected replaces this with the service's instance so both refer to one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheStatusTask;
	/**
	 * Request code and list position of a pending ringtone, notification or alarm request, carried
	 * across the settings screen and the permission dialog; -1 means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	
	/**
	 * Replaced from the podcast preferences in onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Reused so a new message replaces the text of the toast on screen instead of queueing another
	 * one.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Default ARGB values until applyThemeColors sets the text color and accent for the controls.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeColorAlt = 0xDFFFFFFF;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Cancelled in onStop if one is set.
	 */
	private CacheSyncTask cacheSyncTask = null;
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until unbinding; serviceBindRequested stops
	 * onStart from binding again while a bind is pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Cache service and its bound flag, set and cleared by cacheConnection.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Context menu switches: ringtone, notification and alarm entries are added only when their
	 * flag is true, and onContextItemSelected checks the same flag again before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on every blink tick; decides whether the next tick shows or hides the time.
	 */
	private boolean blinkOn = false;

	// Handler to post results of the track info tasks to the UI
	private final Handler handler = new Handler();

	/**
	 * Base text for getEventName.
	 */
	private static final String GAME_TITLE = "Radio";

	/**
	 * Managed dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	final static int DLGTRACK_INFO = 2;
	final static int DLGPROGRESS_TRACK_INFO = 3;

	/**
	 * Context menu group ids: the group selects the action in onContextItemSelected while the item
	 * id carries the list position.
	 */
	private static final int MENU_GROUP_ID_SET_RINGTONE = 0x01;
	private static final int MENU_GROUP_ID_SET_NOTIFICATION = 0x02;
	private static final int MENU_GROUP_ID_SET_ALARM = 0x03;
	private static final int MENU_GROUP_ID_SHARE = 0x04;
	private static final int MENU_GROUP_ID_TRACK_INFO = 0x06;
	private static final int MENU_GROUP_ID_DOWNLOAD = 0x0B;
	private static final int MENU_GROUP_ID_QUEUE_CACHE_FILE = 0x0C;
	private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 0x0D;
	private static final int MENU_GROUP_ID_SELECT_TO_PLAY = 0x0E;
	private static final int MENU_GROUP_ID_PLAY_NOW = 0x0F;
	private static final int MENU_GROUP_ID_PAUSE = 0x10;
	private static final int MENU_GROUP_ID_STOP = 0x11;
	private static final int MENU_GROUP_ID_RESET_PLAY_POSITION = 0x12;
	private static final int MENU_GROUP_ID_DELETE_LOCAL_FILE = 0x13;

	/**
	 * These codes double as pendingRequestCode values and select the sound type after the
	 * permission arrives; REQUEST_SYSTEM_WRITE marks the return from the write-settings screen.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
	private static final int REQUEST_SYSTEM_WRITE = 50;

	/**
	 * On connect it shares or hands over the playlist so service and list refer to the same
	 * tracks, then runs a pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference; the checks below still
			// allow audioService to be null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			// The UI is updated first so time, title and buttons match the service before the
			// playlists are compared.
			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// A matching non-empty service playlist replaces the local one, so index and state
			// changes made by the service show in the list. A missing or empty one receives ours.
			// A different non-empty playlist stays with the service, and isPlayingPlaylist is then
			// false.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// We have the same playlist
						playlist = servicePlaylist;
		    			audioService.playerType = 3;
		    			// Autoplay on the service is switched off here; a start from this activity
		    			// goes through pendingAutoPlay below or a user action.
		    			audioService.setAutoPlay(false);

		    			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		    			if (adapter != null) {
		    				adapter.setPlaylist(servicePlaylist);
		    			}
					}
				}
				else {
					// The service doesn't have a playlist yet.  Use ours.
					audioService.setPlaylist(playlist);
	    			audioService.playerType = 3;
	    			audioService.setAutoPlay(false);
				}
				// Consumed once: plays the first track and clears the flag.
				if (pendingAutoPlay) {
		    		playTrack(0);
		    		pendingAutoPlay = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

    /**
     * On connect it opens this activity's cache data file; on disconnect it drops the status task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.openFile("Radio192161_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStatusTask = null;
		}
	};

	// Blinks the time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
    		if (timeView != null) {
		    	if (blinkOn) {
		    		timeView.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		timeView.setVisibility(View.INVISIBLE);
		    	}
		    	blinkOn = !blinkOn;
    		}
	    }
	});

	/**
	 * Reads the service position and reposts itself one second later while the service is playing,
	 * so the loop ends by itself on pause or stop. A position of -1 shows 0:00. onStop and
	 * updatePlaybackUi remove pending posts so two loops do not run side by side.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						progressBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Keep updating every second
						progressBar.postDelayed(positionUpdater, 1000);
					}
				}
				else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						setTimeText("0:00");
					}				
					if (audioService.isPlaying()) {
						// Keep updating every second
						timeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text: title with artist, album and year in brackets, comma-separated, plus
	 * the URI when the item shows it; with no title the URI alone, or empty. Title "Song", album
	 * "Live", year "1999" and no artist give "Song (Live, 1999)". The text is passed through the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
        if (item != null) {
		    text = item.title;
		    if (text != null && text.length() > 0) {
			    String artist = item.artist;
			    String album = item.album;
			    String year = item.year;
			    boolean hasArtist = (artist != null && artist.length() > 0);
			    boolean hasAlbum = (album != null && album.length() > 0);
			    boolean hasYear = (year != null && year.length() > 0);

			    if (hasArtist || hasAlbum || hasYear) {
				    String details = text + " (";
				    if (hasArtist) {
				    	details += artist;
				    	if (hasAlbum) {
			    		    details += ", " + album;
			    	    }
				    	if (hasYear) {
			    		    details += ", " + year;
			    	    }
				    }
				    else if (hasAlbum) {
			    		details += album;
				    	if (hasYear) {
			    		    details += ", " + year;
			    	    }
				    }
				    else if (hasYear) {
		    		    details += year;
				    }
				    text = details + ")";
			    }

			    if (item.showsUri()) {
			    	if (text.length() > 0) {
			    		text += " ";
			    	}
			    	text += item.uri;
			    }
		    }
		    else {
			    String uri = item.uri;
			    if (uri != null && uri.length() > 0) {
			    	// Use the URL to identify this track
			    	text = item.uri;
			    }
			    else {
			    	text = "";
			    }
		    }
	    }
	    else {
	    	text = "";
	    }
	    return getString(R.string.listening_to, text);
	}

	/**
	 * Records code and position, then checks external storage write permission. When already
	 * granted the sound is set at once and the pending values are cleared. Otherwise a rationale
	 * dialog or the system request follows, and onRequestPermissionsResult finishes using the
	 * stored position.
	 */
	private void ensureStoragePermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
							PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // Explain why the permission is needed before requesting it again.
			    showConfirmDialog(getString(R.string.file_save_permission_request), 
							new DialogInterface.OnClickListener() {
					    @Override
					    public final void onClick(DialogInterface dialog, int whichButton) {
				            // showConfirmDialog passes this listener to both buttons, so the
				            // button id decides: OK requests the permission with the stored code,
				            // anything else drops the pending request.
				            switch (whichButton) {
					            case DialogInterface.BUTTON_NEGATIVE:
					            	pendingRequestCode = -1;
					            	pendingItemIndex = -1;
									break;

					            case DialogInterface.BUTTON_POSITIVE:
					            	ActivityCompat.requestPermissions(Radio192161.this,
					            			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
					            	break;
						            
					            default:
					            	pendingRequestCode = -1;
					            	pendingItemIndex = -1;
									break;
				            }
				        }
				    }, new DialogInterface.OnCancelListener() {
					    @Override
					    public final void onCancel(DialogInterface dialog) {
			            	pendingRequestCode = -1;
			            	pendingItemIndex = -1;
				        }
				    });
		    }
		    else {
		        // No explanation needed, we can request the permission.
		    	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																				requestCode);
		    }
		} else {
			// A code outside the three sound types sets nothing but still clears the pending
			// values.
			switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_CODE: {
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_PERMISSION_REQUEST_CODE: {
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_PERMISSION_REQUEST_CODE: {
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	// Our onCreate and onRestart call this to load the saved playlist.
	private void loadPlaylistFile(long maxAgeInMilliseconds) {
		// Starts the manager's LOAD action on the JSON playlist file with the given age limit in
		// milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
		// latter starts an expansion.
		Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.action.LOAD", null, this,
				Radio192161_PlaylistManager.class);
		
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192161_playlist.json");
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
    	startService(expandIntent);
	}

	// TrackInfoTask finished, shows popup of info
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		// Clearing task and item first means a state save no longer records a fetch in progress;
		// the dialog work is then posted to the handler so it runs on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Force onCreateDialog to reinitialize the progress dialog.
					removeDialog(DLGPROGRESS_TRACK_INFO);

					applyTrackInfo(item, result);
		    
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLGTRACK_INFO);

					hasNewErrorHtml(item.uri);
	    		}
			});
		}
	}

	/**
	 * Sets shuffle on the local playlist and on the service's playlist, which may be a different
	 * object, and stores the mode name under PLAYLIST_MODE. A null or empty toast text shows
	 * nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		
		final SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference synchronously on this thread.
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets repeat on the service and the local playlist and stores it under REPEAT_MODE. Playlist
	 * loads and expansions in this class set repeat back to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		final SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void applyTrackInfo(final AudioItem item, final TrackResult result) {
    	// A stream result gives a title of the item title, a blank line and the song title, plus a
    	// statistics block with one line each for online or offline (status 0 is offline), current
    	// and unique listeners, peak, maximum and bitrate. Without a result only title and
    	// description remain.
    	if (result != null && result != TrackResult.empty()) {
			String line = System.getProperty("line.separator");
			
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + line + line + result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + line +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + line +
					getString(R.string.metadata_max_listeners, result.maxListeners) + line +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
		    trackInfoTitle = item.title;
		    trackInfoShoutcast = "";
		}

	    // Artist, album and year are cleared because stream results carry none, so values from an
	    // earlier track do not show.
	    trackInfoArtist = "";
	    trackInfoAlbum = "";
	    trackInfoYear = "";
	    trackInfoDescription = item.description;
	}

	// For Ringtone/Notification/Alarm confirmation
	private void showConfirmDialog(String message,
								DialogInterface.OnClickListener listener,
								DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by button id; the cancel
		// listener covers back-press and taps outside the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
		
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Play and pause swap places: pause shows only while playing and while the service holds this
	 * playlist, so a service playing another playlist leaves the play button visible here.
	 */
	private void updateControlButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static with an explicit activity so CacheSyncTask can call it from its background thread;
	 * false when the cache service is not bound or the URI is empty.
	 */
	private static boolean isFileCached(Radio192161 activity, String uri) {
		if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
			String filePath = activity.audioCacheService.getPath(uri);
			File file = new File(filePath);
			if (file.exists()) {
				return true;
			}	
		}
		return false;
	}

	private boolean hasNewErrorHtml(String uri) {
		// True for a URI that differs from the last one that returned an error page, false for
		// null. With lastBadHtml "u1", "u2" gives true and "u1" gives false.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private void requestWriteSettings(final int requestCode, final int position) {
		// Stores the pending request and asks to allow writing system settings; OK opens the
		// settings screen for this package, and onActivityResult continues with the storage
		// permission.
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

    	showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
		    @Override
		    public final void onClick(DialogInterface dialog, int whichButton) {
	            switch (whichButton) {
		            case DialogInterface.BUTTON_NEGATIVE:
		            	pendingRequestCode = -1;
		            	pendingItemIndex = -1;
		            	break;

		            case DialogInterface.BUTTON_POSITIVE:
		            	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            	intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
		            	startActivityForResult(intent, REQUEST_SYSTEM_WRITE);
		            	break;
		            
		            default:
		            	pendingRequestCode = -1;
		            	pendingItemIndex = -1;
		            	break;
	            }
	        }
	    }, new DialogInterface.OnCancelListener() {
		    @Override
		    public final void onCancel(DialogInterface dialog) {
            	pendingRequestCode = -1;
            	pendingItemIndex = -1;
	        }
	    });
	} 

	// Makes the service use the new playlist, keeping its current track selected where possible
	private void syncWithPlaylist(Playlist newList) {
		// Without a service playlist the new one is handed over directly. When the service holds
		// another object that does not match newList, nothing changes. Otherwise the service's
		// current index is kept if it still points at the item being played; if not, that item is
		// searched in newList by object, then by URI, and a valid hit becomes the current index.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newList)) {
						return;
					}
					// Get the index of the current item according to the service's playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
		    			final AudioItem audioItem = audioService.getCurrentItem();
		    			if (audioItem != null) {
		    				trackIndex = newList.indexOf(audioItem);
		    				if (trackIndex == -1) {
		    					// Couldn't find the exact AudioItem in the new list, try to get one with the same URI
								trackIndex = newList.indexOfUri(audioItem.uri);
		    				}
		    			}
		    			else {
		    				trackIndex = -1;
		    			}
					}
	    			if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
	    			}
				}
				// The new list takes over the service's playback state so its row indicators
				// match.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio192161.this, "", Toast.LENGTH_SHORT);
			}
	
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int themeColor) {
		// -1 takes the text color of the default toolbar theme; any other value is used as given.
		// The accent is derived from the toolbar theme with the main color as its fallback. Play,
		// pause and stop are tinted with SRC_IN and the title and time texts recolored.
		if (themeColor == -1) {
			// Use the color of the default toolbar theme
			int defaultToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (defaultToolbarTheme != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultToolbarTheme));
			}
		}
		else {
			this.themeColor = themeColor;
		}
		themeColorAlt = this.themeColor;

		int defaultToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (defaultToolbarTheme != 0) {
			themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, defaultToolbarTheme), this.themeColor);
		}

		// Set new colors on the icons and text
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAsSound(int position, int soundType) {
    	// Each check fails with a toast: external storage mounted, a playlist, a valid position,
    	// not a live stream, and for ringtones a phone radio. The item and playlist folder then go
    	// to SetRingtoneService.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(position)) {
    				item = playlist.getItem(position);
    			}
    			if (item != null) {
    				if (item.kind.isStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
    														getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    				}
    				else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				}
    				else {
    					final Intent setIntent = new Intent(this, SetRingtoneService.class);
    					setIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    					setIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
    					startService(setIntent);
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
    	else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
												getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		// Looks the time view up on first use and keeps it.
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Selects position in the local playlist, hands the playlist to the service and starts it with
	 * that track index; nothing happens without a service or an adapter item there. titleView is
	 * set to null so updatePlaybackUi rewrites the title from the service. An unbound service is
	 * bound with the same intent.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
			startService(playIntent);

			titleView = null;

			if (!serviceBound) {
				// Bind the service, since we are starting it manually
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String text) {
		// Save the text in case it changes before we can display it
		statusText = text;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}

    private static String getEventName() {
    	// "Radio" lowercased plus "_event" gives "radio_event".
    	return GAME_TITLE.toLowerCase() + "_event";
    }

	// Our onRestart, manual refresh and a missing saved playlist call this to start expanding
	private void expandPlaylist() {
		// Puts a playlist built from path, source and modes into the manager's static slot, then
		// asks the manager to expand tracks from the four resource arrays and save the JSON file
		// afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING
		// arrives.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.action.EXPAND", null, 
									this.getApplicationContext(), Radio192161_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio192161/radio_playlist_687175_236164_192161";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.className = this.getClass().getName();
		Radio192161_PlaylistManager.setCurrentPlaylist(pe.build());
		
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192161_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192161_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192161_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192161_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192161_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
		
		showRefreshSpinner();
	}

    private void refreshPlaylistView() {
    	// Creates the adapter on first call, with this activity as click and context-menu
    	// listener, or gives the existing adapter the current playlist. It then scrolls to the row
    	// saved by savePlaybackPosition and runs a pending autoplay when the service is stopped,
    	// or paused on a different playlist.
    	if (playlistView != null) {
    		if (playlistView.getAdapter() == null) {
    			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
    					R.layout.audio_list_row_radio192161));
    		}
    		else {
    			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean sameAsService = playlist.matches(audioService.getPlaylist());
			
	    		if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
	        		playTrack(0);
	    		}
	    		pendingAutoPlay = false;
	    	}
    	}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		// Local playlist first, then the service, then SEQUENTIAL when neither exists.
		if (mode == null) {
			// Check current playlist and/or current AudioService
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

    private void savePlaybackPosition() {
    	// Saves the first fully visible row, 0 when none, for refreshPlaylistView, plus the
    	// playback state name and current track index when a playlist exists.
    	if (layoutManager != null) {
    		// Return to the current position in the list the next time the activity is shown
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == RecyclerView.NO_POSITION) {
    			listIndex = 0;
    		}

    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor ed = prefs.edit();
    			if (ed != null) {
    				ed.putInt("listIndex", listIndex);
    				if (playlist != null) {
    					ed.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
    					ed.putInt("currentTrack", currentTrack);
    				}
    				ed.commit();
    			}
    		}
    	}
    }

	private boolean isPlayingPlaylist() {
		// Uses matches rather than identity, so a reloaded copy of the same playlist still counts
		// as playing.
		return (audioService != null && playlist != null &&
				  playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before API 23 writing settings needs no runtime grant, so the result is true.
		boolean hasWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasWriteSettings = Settings.System.canWrite(this);
		}
		return hasWriteSettings;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			// Without the menu item the request is deferred through refreshSpinning.
			refreshSpinning = false;
		}
		else {
			// Show the spinner once the menu item exists
			refreshSpinning = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred request is cleared too, so a later menu creation does not start spinning.
		refreshSpinning = false;
	}

	private void updatePlaybackUi() {
	    // Acts only when the service holds this playlist. The title is set from the service only
	    // while titleView is null, which is the case before first lookup and after playTrack or
	    // onStop clear it. Time, position loop and buttons are refreshed.
	    if (audioService != null && isPlayingPlaylist()) {
	    	if (audioService.hasTrack()) {
		    	if (titleView == null) {
		    		setTrackTitle(audioService.getNowPlayingText());
		    	}
		    	int seekPosition = audioService.getPosition();
		    	if (seekPosition != -1) {
		    		setTimeText(TimeFormatter.format(seekPosition));
		    	}
		    	else {
		    		setTimeText("0:00");
		    	}
		    	if (audioService.isPlaying() && timeView != null) {
		    		// Keep the time display updating every second
		    		timeView.removeCallbacks(positionUpdater);
		    		timeView.postDelayed(positionUpdater, 1000);
		    	}
	    	}
	    	else {
	    		setTimeText("0:00");
	    	}
	    	updateControlButtons(audioService.isPlaying());
	    }
	}

	// Our onStop and the playlist loaded broadcast call this
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.action.SAVE", null, this,
				Radio192161_PlaylistManager.class);

		saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192161_playlist.json");
		// The playlist travels through the manager's static slot, since the intent carries only
		// the file name.
		Radio192161_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(saveIntent);
	}
    
    @Override
	public final void onTrackSelected(int position) {
		// Adapter tap callback; negative positions are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Every entry uses the list position as item id and the action as group id, which
		// onContextItemSelected splits again. Track Info appears only for a readable item;
		// ringtone, notification, alarm and share depend on their flags, ringtone also on
		// telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(MENU_GROUP_ID_TRACK_INFO, position, 0,					// Track Info
							R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

	        if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(MENU_GROUP_ID_SET_RINGTONE, position, 0,				// Set Ringtone
							R.string.audio_context_menu_ringtone);
				}
			}
			
	        if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_ID_SET_NOTIFICATION, position, 0,				// Set Notification
							R.string.audio_context_menu_notification_sound);
			}
	        
	        if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ID_SET_ALARM, position, 0,						// Set Alarm
							R.string.audio_context_menu_alarm_sound);
			}
	        
	        if (shareMenuEnabled) {
				menu.add(MENU_GROUP_ID_SHARE, position, 0,							// Share
							R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192161_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the write-settings screen: if writing is now allowed, the stored request
		// continues with the storage permission; otherwise it is dropped. super runs for every
		// request code.
		if (requestCode == REQUEST_SYSTEM_WRITE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			
			// Play hands the playlist to the service and starts it at the current index, 0 without
			// a playlist. Previous and next go to the service when it plays this playlist;
			// otherwise they move the local cursor and redraw.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
	    			audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle the repeat mode used for media playback
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or mode counts as OFF.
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled;
		
		final int position = menuItem.getItemId();
		// Item id -1 and unknown groups go to the superclass; the handled groups return true.
		if (position != -1) {
			switch (menuItem.getGroupId()) {
			case MENU_GROUP_ID_SET_RINGTONE:
				if (ringtoneMenuEnabled) {
					// With writable settings the storage permission comes next and the inner break
					// skips the settings request; otherwise the settings screen comes first.
					if (canWriteSettings()) {
						ensureStoragePermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
						break;
					}
					requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, position);
				}
		    	break;
		    	
			case MENU_GROUP_ID_SET_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
						break;
					}
					requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
				}
		    	break;

			case MENU_GROUP_ID_SET_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(ALARM_PERMISSION_REQUEST_CODE, position);
						break;
					}
					requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, position);
				}
		    	break;

			case MENU_GROUP_ID_SHARE:
				if (shareMenuEnabled) {
		    		Intent intent;

		    		if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);

					    if (selectedItem != null) {
							// The text comes from buildNowPlayingText, with the station name as
							// fallback when it is empty.
							String statusMessage = buildNowPlayingText(selectedItem);
							if (statusMessage.length() == 0) {
				        		statusMessage = getString(R.string.listening_to, 
							    StationInfo.getName(this, stationId));
							}
						    intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
					    }
						else {
							Toast.makeText(Radio192161.this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(Radio192161.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

		    		if (intent != null) {
		    			startActivity(intent);
		    		}
				}
	    		break;
		    	
			case MENU_GROUP_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
				    if (selectedItem != null) {
				    	selectedItem.kind.isStream();
				    	// Showing the progress dialog triggers onPrepareDialog, which starts the
				    	// fetch for trackInfoItem.
				    	trackInfoItem = selectedItem;
	    				showDialog(DLGPROGRESS_TRACK_INFO);
	    			}
				}
    	    	break;

			case MENU_GROUP_ID_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
				    // Streams and non-downloadable items are not cached. A bound cache service
				    // takes the request directly; otherwise a DOWNLOAD intent goes to
				    // AudioCacheService with autoplay on.
				    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.kind.isStream()) {
			    		if (audioCacheService != null) {
			    			audioCacheService.requestDownload(selectedItem.uri, false, true);
			    		}
			    		else {
							// Ask the AudioCacheService to download the file in the background
							Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, 
																	this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(cacheIntent);
			    		}
						
						getEventName();
						getActivityTitleForAnalytics();
				    }
				}
    	    	break;

			case MENU_GROUP_ID_QUEUE_CACHE_FILE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
				    // Same as download but with autoplay off; the inner break skips the intent
				    // once the bound service took the request.
				    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.kind.isStream()) {
			    		if (audioCacheService != null) {
			    			audioCacheService.requestDownload(selectedItem.uri, false, false);
			    			break;
			    		}
						// Ask the AudioCacheService to download the file in the background
						Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, 
																this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
						cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
						startService(cacheIntent);
				    }
				}
    	    	break;

			case MENU_GROUP_ID_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
				    if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
    	    	break;

			case MENU_GROUP_ID_SELECT_TO_PLAY:
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_ID_PLAY_NOW:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_ID_PAUSE:
				// Pause and stop act only when the service holds this playlist and the row is
				// playable.
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case MENU_GROUP_ID_STOP:
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case MENU_GROUP_ID_RESET_PLAY_POSITION:
				if (audioService != null && playlist != null) {
					boolean reset;
					// On the playing playlist the service resets playback and the cache progress
					// for that URI goes to 0; otherwise only the cache progress is reset, which
					// needs the cache service. The list is redrawn when something was reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.resetPlayback();

						if (audioCacheService != null) {
				    		audioCacheService.setProgress(playlist.getUri(position), 0);
				    	}
						reset = true;
					}
					else if (audioCacheService != null) {
			    		audioCacheService.setProgress(playlist.getUri(position), 0);
			    		reset = true;
					}
					else {
						reset = false;
					}

					if (reset) {
						final RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_GROUP_ID_DELETE_LOCAL_FILE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
				    if (selectedItem != null) {
			    		// A bound cache service deletes the file directly; otherwise a DELETE
			    		// intent asks the service to do it.
			    		if (audioCacheService != null) {
			    			audioCacheService.deleteCachedFile(selectedItem.uri);
			    			break;
			    		}
						// Ask the AudioCacheService to delete the file in the background
						Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
						startService(cacheIntent);
				    }
				}
    	    	break;

			default:
				return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192161_activity_title);

	    // Replace the music controls stub with the radio controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
	    // The controls stub is inflated before the buttons are looked up, since play, pause and
	    // stop come from the radio_controls layout.
	    if (viewStub != null) {
	    	viewStub.setLayoutResource(R.layout.radio_controls);
	    	// NO_ID leaves the inflated root with its own id.
	    	viewStub.setInflatedId(View.NO_ID);
	    	View radioView = viewStub.inflate();

	    	if (radioView == null) {
	    		viewStub.setVisibility(View.GONE);
	    	}
	    }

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
	    	stopButton = (ImageButton) findViewById(R.id.stop);
	    }
	    if (stopButton != null) {
	    	stopButton.setOnClickListener(this);
	    }

		// Create a recycler view to show the playlist items
	    playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (stationId == -1) {
		    stationId = StationInfo.getIndex(this);
		}
	    
		boolean restoringTrackInfo;
		// Restores info dialog state, title, spinner flags and expandability saved by
		// onSaveInstanceState; a fetch in progress or an open info dialog means the track info is
		// being restored.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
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
			
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		pendingAutoPlay = false;

		// With the manager idle, an expandable playlist is loaded from its file with a 24-hour
		// limit (24*60*60*1000 = 86,400,000 ms), or 0 when the info dialog is being restored;
		// otherwise preset tracks are built from resources and shown at once. While busy, its
		// broadcast delivers the playlist later.
		if (!Radio192161_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192161_track_types, R.array.Radio192161_track_files);  
			if (playlistExpandable) {
				refreshNeeded = true;

				// When restoring the track info popup, reuse the saved playlist instead of refreshing
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);  // 24 hours max age
			}
			else {
				// No playlist expansion available.  Get the preset tracks, and show them now.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio192161/radio_playlist_687175_236164_192161";
				pe = pe.withResources(this, R.array.Radio192161_track_files, R.array.Radio192161_track_titles, 
					R.array.Radio192161_track_descriptions, R.array.Radio192161_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.className = this.getClass().getName();
				playlist = pe.build();

				// Update the UI with the playlist
				refreshPlaylistView();
			}
		}
		else {
			// Playlist is being loaded or expanded.
			if (savedInstanceState == null) {
				// On a fresh start both flags come from the resources; after recreation the saved
				// values stand.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192161_track_types, R.array.Radio192161_track_files);  
			}
			if (Radio192161_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}  

		// Make sure this activity uses the audio stream for volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Apply the default icon and text colors
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
		// fills them on every show.
		switch (id) {
		case DLGTRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
			    .setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
    					showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
    					showingTrackInfo = false;
					}
                }).create();
            break;
                
    	case DLGPROGRESS_TRACK_INFO:
    		ProgressDialog pd = new ProgressDialog(this);
    		dialog = pd;
     	    pd.setMessage(getString(R.string.getting_track_info));
    		pd.setIndeterminate(true);
    		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
				public final void onCancel(DialogInterface dialog) {
                	// User dismissed the progress dialog, so stop fetching the info
                	if (trackInfoTask != null) {
                		// Cancelling the progress dialog stops the fetch and removes the dialog so
                		// the next request builds a fresh one.
                		trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
        				removeDialog(DLGPROGRESS_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)  {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced onto the action bar with a share icon; refresh stays only when
		// refreshNeeded, and a spinner requested before the menu existed starts now.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshSpinning) {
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
    	// The fetch is cancelled and the service reference dropped; unbinding already happened in
    	// onStop.
    	if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    	trackInfoItem = null;

    	audioService = null;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			{
			String statusMessage = "";

			// Share text: the service's now-playing text unless it is the no-track text, plus the
			// URI if shown; else the playlist's last played item; else the station name.
			if (audioService != null && audioService.hasTrack()) {
			    final String title = audioService.getNowPlayingText();
			    if (title != null && title.length() > 0 &&
			        !title.equals(getString(R.string.no_track))) {
					statusMessage = getString(R.string.listening_to, title); 
				}

				AudioItem currentTrack = audioService.getCurrentItem();
			    if (currentTrack != null && currentTrack.showsUri()) {
			    	if (statusMessage.length() > 0) {
			    		statusMessage += " ";
			    	}
			    	statusMessage += currentTrack.uri;
			    }
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Share the last played track
				AudioItem currentTrack = playlist.getCurrentItem();
				statusMessage = buildNowPlayingText(currentTrack);
			}
			if (statusMessage.length() == 0) {
		    	statusMessage = getString(R.string.listening_to, 
				StationInfo.getName(this, stationId));
			}
			
		    Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
		    startActivity(intent);
		    }
		    handled = true;
		    break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		// The list position is saved first so refreshPlaylistView can scroll back to it when the
		// expanded playlist arrives.
		case R.id.refresh:
			// Remember our list position
			savePlaybackPosition();
				
			// Refresh our playlist in the background
    		expandPlaylist();
    		getEventName();
    		getActivityTitleForAnalytics();
    		handled = true;
			break;

		// The shuffle items leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			    handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			    handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause.
		savePlaybackPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section's heading, divider and text are shown when its field is non-empty and
		// hidden otherwise, so fields from an earlier track do not linger.
		if (id == DLGTRACK_INFO ) {
        	if (showingTrackInfo) {
        		if (trackInfoView != null) {
        			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        			if (titleText != null) {
        				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        					titleText.setText(trackInfoTitle);
        				}
        				else {
        	        		titleText.setText(getString(R.string.track_has_no_title));
        				}
        			}

        			// Display Artist info, or hide if not present
        			View ArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
        			View ArtistLine = trackInfoView.findViewById(R.id.artist_line);
        			TextView ArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        				if (ArtistHeading != null) {
        			    	ArtistHeading.setVisibility(View.VISIBLE);
        			    }
        				if (ArtistLine != null) {
        			    	ArtistLine.setVisibility(View.VISIBLE);
        			    }
        				if (ArtistText != null) {
        					ArtistText.setText(trackInfoArtist);
            				ArtistText.setVisibility(View.VISIBLE);
        				}
        			}
        			else {
        				if (ArtistHeading != null) {
        			    	ArtistHeading.setVisibility(View.GONE);
        			    }
        				if (ArtistLine != null) {
        			    	ArtistLine.setVisibility(View.GONE);
        			    }
        				if (ArtistText != null) {
            				ArtistText.setVisibility(View.GONE);
        				}
        			}

        			// Display Album info, or hide if not present
        			View AlbumHeading = trackInfoView.findViewById(R.id.album_heading);
        			View AlbumLine = trackInfoView.findViewById(R.id.album_line);
        			TextView AlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        				if (AlbumHeading != null) {
        			    	AlbumHeading.setVisibility(View.VISIBLE);
        			    }
        				if (AlbumLine != null) {
        			    	AlbumLine.setVisibility(View.VISIBLE);
        			    }
        				if (AlbumText != null) {
        			    	AlbumText.setText(trackInfoAlbum);
        					AlbumText.setVisibility(View.VISIBLE);
        				}
        			}
        			else {
        				if (AlbumHeading != null) {
        			    	AlbumHeading.setVisibility(View.GONE);
        			    }
        				if (AlbumLine != null) {
        			    	AlbumLine.setVisibility(View.GONE);
        			    }
        				if (AlbumText != null) {
        			    	AlbumText.setVisibility(View.GONE);
        				}
        			}

        			// Display Year info, or hide if not present
        			View YearHeading = trackInfoView.findViewById(R.id.year_heading);
        			View YearLine = trackInfoView.findViewById(R.id.year_line);
        			TextView YearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        			if (trackInfoYear != null && trackInfoYear.length() > 0) {
        				if (YearHeading != null) {
        			    	YearHeading.setVisibility(View.VISIBLE);
        			    }
        				if (YearLine != null) {
        			    	YearLine.setVisibility(View.VISIBLE);
        			    }
        				if (YearText != null) {
        			    	YearText.setText(trackInfoYear);
        					YearText.setVisibility(View.VISIBLE);
        				}
        			}
        			else {
        				if (YearHeading != null) {
        			    	YearHeading.setVisibility(View.GONE);
        			    }
        				if (YearLine != null) {
        			    	YearLine.setVisibility(View.GONE);
        			    }
        				if (YearText != null) {
        			    	YearText.setVisibility(View.GONE);
        				}
        			}

        			// Display Shoutcast info, or hide if not present
        			View ShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        			View ShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        			TextView ShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        				if (ShoutcastHeading != null) {
        			    	ShoutcastHeading.setVisibility(View.VISIBLE);
        			    }
        				if (ShoutcastLine != null) {
        			    	ShoutcastLine.setVisibility(View.VISIBLE);
        			    }
        				if (ShoutcastText != null) {
        			    	ShoutcastText.setText(trackInfoShoutcast);
        					ShoutcastText.setVisibility(View.VISIBLE);
        				}
        			}
        			else {
        				if (ShoutcastHeading != null) {
        			    	ShoutcastHeading.setVisibility(View.GONE);
        			    }
        				if (ShoutcastLine != null) {
        			    	ShoutcastLine.setVisibility(View.GONE);
        			    }
        				if (ShoutcastText != null) {
        			    	ShoutcastText.setVisibility(View.GONE);
        				}
        			}

        			// Display Description info, or hide if not present
        			View DescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        			View DescriptionLine = trackInfoView.findViewById(R.id.description_line);
        			TextView DescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        				if (DescriptionHeading != null) {
        			    	DescriptionHeading.setVisibility(View.VISIBLE);
        			    }
        				if (DescriptionLine != null) {
        			    	DescriptionLine.setVisibility(View.VISIBLE);
        			    }
        				if (DescriptionText != null) {
        			    	DescriptionText.setText(trackInfoDescription);
        					DescriptionText.setVisibility(View.VISIBLE);

        					// Scroll to the last recorded scroll position.
        					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        	                if (scrollView != null) {
	        					// The scroll is posted so it runs after this prepare pass, once
	        					// the description text is in place.
	        					scrollView.post(new Runnable() {
	        						@Override
	        			            public final void run() {
	        			                scrollView.scrollTo(0, trackInfoScrollY);
	        			            }
	        			        });
        	                }
        				}
        			}
        			else {
        				if (DescriptionHeading != null) {
        			    	DescriptionHeading.setVisibility(View.GONE);
        			    }
        				if (DescriptionLine != null) {
        			    	DescriptionLine.setVisibility(View.GONE);
        			    }
        				if (DescriptionText != null) {
        			    	DescriptionText.setVisibility(View.GONE);
        				}
        			}
        		}
        	}
        }
		else if (id == DLGPROGRESS_TRACK_INFO) {
			// Streams use StreamInfoTask unless the URI last returned an error page, local assets
			// use AssetInfoTask and other URIs RemoteInfoTask. Without an item the progress dialog
			// is removed by a posted runnable.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					if (hasNewErrorHtml(item.uri)) {
						// Fetch the stream info in the background
						StreamInfoTask.ResultListener activity = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								// After an error the result is TrackResult.empty(), which shows
								// only the title and description.
								Radio192161.this.showTrackInfo(item, result);
							}
							
							@Override
							public void onError(String html, int code) {
								switch (code) {
									case StreamInfoTask.ERROR_HTTP:
									case StreamInfoTask.ERROR_NO_STATUS:
										// The URI is recorded only when a page actually came back
										// (-1 no status in it, -3 an HTTP error).
										if (lastBadHtml == null || !lastBadHtml.equals(item.uri)) {
											lastBadHtml = item.uri;
										}
										break;
									default:
										break;
								}
								// The progress dialog is dropped and a toast explains the failure;
								// no info dialog opens.
								removeDialog(DLGPROGRESS_TRACK_INFO);
								Toast.makeText(Radio192161.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};
						
	                    trackInfoItem = item;
						trackInfoTask = new StreamInfoTask(activity);
						((StreamInfoTask) trackInfoTask).execute(item.uri);
					}
					else {
						// This URL already returned an error page, so don't fetch it again.
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else {
					trackInfoItem = item;
					TrackInfoListener activity = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DLGPROGRESS_TRACK_INFO);
							trackInfoTitle = item.title;
							// Without tags (null) the fields are cleared, so an earlier track's
							// values never show.
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DLGTRACK_INFO);
						}
					};
					
					if (item.isLocalAsset()) {
						// Read the info from the bundled asset
						trackInfoTask = new AssetInfoTask(activity);
						
						try {
							String audioUri = item.uri;
							String audioFolder = (playlist != null ? playlist.folder : null);
							String assetPath;

							if (audioFolder != null && !"".equals(audioFolder)) {
								// Assets sit under the playlist folder when it has one: folder
								// "tracks" and URI "a.mp3" give "tracks/a.mp3".
								assetPath = audioFolder + "/" + audioUri;
							}
							else {
								assetPath = audioUri;
							}
							
							((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e) {
							// Our asset does not exist
							e.printStackTrace();
							// A missing asset still opens the info dialog, showing only title and
							// description.
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, TrackResult.empty());
									}
								});
							}
						}
					}
					else {
						trackInfoTask = new RemoteInfoTask(activity);
						((RemoteInfoTask) trackInfoTask).execute(item.uri);
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DLGPROGRESS_TRACK_INFO);
						}
					});
				}
			}
		}
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)  {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The callback carries only the code, so the list position comes from pendingItemIndex; a
		// denied or cancelled request sets nothing. The pending values are cleared for every code.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// EXPANDED expands the tracks again and SAVED reloads the file with a one-day limit; other
		// statuses do nothing.
		if (playlistExpandable) {
			AdManager.resume();
			
			// Reload or refresh the playlist
			PlaylistStatus playlistStatus = Radio192161_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				// Expire the saved file in 1 day
				loadPlaylistFile(24 * 60 * 60 * 1000);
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A fetch in progress is saved so onCreate treats the info dialog as being restored.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// These key names must match the getters in onCreate exactly.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view before it is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
	    playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds once with the START action and player type 3; serviceBindRequested blocks a second
		// bind until onStop clears it.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested  = true;

    		Intent audioIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
    		audioIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

	        bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, pairing with onStop's
		// unregister-and-null.
		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, receiverFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, receiverFilter);
			}
		}
		
		// Shows the current state at once when the service is already bound.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist file is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio192161_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		if (timeView != null) {
			timeView.removeCallbacks(positionUpdater);
		}
		if (progressBar != null) {
			progressBar.removeCallbacks(positionUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

        // The views are set to null so they are looked up again later; a null titleView also makes
        // updatePlaybackUi rewrite the title.
        titleView = null;
	    progressBar = null;

	    hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 leaves the controls background unchanged; the text color goes to applyThemeColors,
		// where -1 means the toolbar theme's color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist items in line with the playback state
	final class CacheSyncTask extends AsyncTask<Object, String, Object> {
        Radio192161 activity;
		
        @Override
        protected final Object doInBackground(Object... args) {
            boolean syncChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCachedFiles = CacheSettings.isCacheEnabled();
		        boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();

		        if (activity.audioService != null) {
		        	boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
		        	AudioItem currentItem;
		        	if (isPlayingPlaylist) {
		        		currentItem = activity.audioService.getCurrentItem();
		        	}
		        	else {
		        		// With another playlist in the service, an empty item is used so no row
		        		// matches as current.
		        		currentItem = AudioItem.empty(); 
		        	}
	
		        	int trackListSize = activity.playlist.size();
	        		for (int j = 0; j < trackListSize; j++) {
	        			// Cancellation is checked on every row, so onStop's cancel ends the loop
	        			// early.
	        			if (isCancelled()) {
	        				break;
	        			}
	        			
	        			AudioItem item = activity.playlist.getItem(j);
	        			if (item == null) {
	        				continue;
	        			}
	        			
	        			String uri = item.uri;
	        			boolean isCurrentItem = item.isSameAs(currentItem);
	        			
	        			if (activity.audioCacheService.hasItem(uri)) {
		        			CacheItem cacheItem = activity.audioCacheService.getItem(uri);
		        			
		        			// With caching off every downloaded flag is cleared; with caching on
		        			// only those whose file is missing.
		        			if (cacheItem.downloaded && !(keepCachedFiles && isFileCached(activity, uri))) {
		        				activity.audioCacheService.setDownloaded(uri, false);
		        				syncChanged = true;
		        			}
		        			
		        			final CacheItem.CacheState state = cacheItem.state;
					        if (resumeQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.kind.isStream()) {
									activity.audioCacheService.requestDownload(item.uri, false, false);
				   				}
					        }
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!isPlayingPlaylist || !isCurrentItem)) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								syncChanged = true;
							}
	        			}
	        			
						if (isPlayingPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
				                if (activity.audioService.isStreaming()) {
				                	activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
				                	syncChanged = true;
				                }
				                else {
				                	activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
				                	syncChanged = true;
				                }
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
			                	syncChanged = true;
							}
						}
					}
		        }
				else {
		        	// Without the service only the downloaded flags are checked.
		        	int trackListSize = activity.playlist.size();
	        		for (int j = 0; j < trackListSize; j++) {
	        			if (isCancelled()) {
	        				break;
	        			}
	        			
	        			AudioItem item = activity.playlist.getItem(j);
	        			if (item == null) {
	        				continue;
	        			}
	        			
	        			String uri = item.uri;
	        			
						if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded
								&& !(keepCachedFiles && isFileCached(activity, uri))) {
        					activity.audioCacheService.setDownloaded(uri, false);
        					syncChanged = true;
	        			}
	        		}
		        }
		    }
            return new Boolean(syncChanged);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object value) {
        	final Boolean isSyncChanged = (Boolean) value;
    		// Redraws only when something changed and the task was not cancelled.
    		if (!isCancelled() && isSyncChanged && activity.playlistView != null) {
		    	RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
		    }
        }
	}
}
