/*
 * Drives a radio station screen that builds or loads a track playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, skip, shuffle and repeat requests to a bound AudioService as
 * intents. Loading, expanding and saving the playlist run in Radio192123_PlaylistManager. The
 * manager hands its result back through a static current-playlist slot and announces it with
 * broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver turns service broadcasts
 * into button, title, time and seek bar updates, while positionUpdater and a blink timer keep the
 * time display moving. Context menu entries set ringtones, share tracks, manage downloads or fetch
 * track info through background tasks and two managed dialogs. onStart binds the service and
 * registers the receivers, and onStop undoes both, so service updates reach the screen only while
 * it is started.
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
 * Serves as click listener for the control buttons and as the adapter's track-click and
 * track-context-menu callback; refreshTrackList passes this activity to PlaylistAdapter in all
 * three roles.
 */
public class Radio192123 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * deferred ringtone, notification or alarm request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * The three storage request codes also serve as the media type held in pendingRequestCode;
	 * onRequestPermissionsResult and requestWriteSettingsPermissionOrStorage map each one back to
	 * a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Context menu group ids: onContextItemSelected dispatches on the group id, while the item id
	 * carries the track position. onCreateTrackContextMenu adds only the track info, ringtone,
	 * notification, alarm and share groups.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP_ID 			= 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID 	= 2;
	private static final int CONTEXT_MENU_ALARM_SOUND_GROUP_ID 			= 3;
	private static final int CONTEXT_MENU_SHARE_GROUP_ID                = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID 			= 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID    = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID             = 12;
	private static final int CONTEXT_MENU_CANCEL_CACHE_GROUP_ID         = 13;
	private static final int CONTEXT_MENU_PLAY_GROUP_ID 	            = 14;
	private static final int CONTEXT_MENU_RESUME_GROUP_ID               = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP_ID 				= 16;
	private static final int CONTEXT_MENU_STOP_GROUP_ID 				= 17;
	private static final int CONTEXT_MENU_RESET_PROGRESS_GROUP_ID 		= 18;
	private static final int CONTEXT_MENU_DELETE_FILE_GROUP_ID          = 19;

	/**
	 * Ids for showDialog and onCreateDialog: the finished track info dialog, and the progress
	 * dialog shown while that info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_WAIT_FOR_TRACK_INFO_ID = 3;

	/**
	 * 24 × 60 × 60 × 1000 milliseconds; used as the maximum age of a stored playlist in load
	 * requests.
	 */
	private static final long ONE_DAY = 86400000L;

	/**
	 * Keys in this activity's own preferences from getPreferences, written by savePlaybackState;
	 * refreshTrackList reads PREF_LIST_INDEX back to restore the scroll row.
	 */
	protected final static String PREF_LIST_INDEX = "listIndex";
	protected final static String PREF_PLAYER_STATE = "playerState";
	protected final static String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Actions and extras for intents to Radio192123_PlaylistManager; load, save and expand all
	 * name the same JSON file, so they share one stored playlist.
	 */
	private final static String ACTION_SAVE_PLAYLIST =
			"com.ralronex.narodnamuzika.Radio192123.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND_PLAYLIST =
			"com.ralronex.narodnamuzika.Radio192123.PlaylistManager.action.EXPAND";
	private final static String ACTION_LOAD_PLAYLIST =
			"com.ralronex.narodnamuzika.Radio192123.PlaylistManager.action.LOAD";
	private final static String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private final static String PLAYLIST_MANAGER_FILENAME = "Radio192123_playlist.json";

	private static boolean firstRun = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it still holds
	 * the old service after onStop unbinds; most controls do nothing while it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Filled only by cacheServiceConnection; the download and delete actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask cacheStatusTask;
	/**
	 * Content view of the info dialog: inflated in onCreateDialog, filled in onPrepareDialog, and
	 * read for its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Track info shown in the dialog; onSaveInstanceState saves all of it and onCreate restores
	 * it, so a recreated dialog keeps its text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set when the info entry is chosen, cleared by
	 * showTrackInfo or by cancelling, and saved so onCreate can see that a fetch was pending.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewErrorHtml against a stream's uri; a stream whose uri equals it skips the
	 * network lookup and shows empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist resources need expanding by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, onServiceConnected or refreshTrackList plays track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation that was requested before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open. It is saved across recreation, and on restore it makes
	 * onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener cacheListener;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate reads it from StationInfo; share texts use it to name the station when no
	 * track text is available.
	 */
	int stationId = -1;
	/**
	 * A ringtone-type request waiting on a permission answer: the storage request code and the
	 * playlist position. Both return to -1 once the request is answered or dropped.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerMode playbackMode = PlayerMode.STREAM;
	/**
	 * Created lazily by showToast and reused, so each new message replaces the text of the same
	 * toast.
	 */
	private Toast toast = null;
	private int textColor = -536870913;
	private int accentColor = -536870913;
	private boolean audioServiceBound = false;
	/**
	 * Stops onStart from binding again while a bind is already under way; onStop clears it
	 * together with audioServiceBound after unbinding.
	 */
	private boolean serviceStartRequested = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Visibility to apply at the next blink tick; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display read in onCreate; stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * On connect, takes the service from the binder, refreshes the controls and reconciles
	 * playlists. A service with an empty playlist receives ours; a service whose playlist matches
	 * ours gives us its instance, so activity, adapter and service share one object.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Later steps test audioService for null, so an empty reference only skips the blink
			// and playlist work; syncPlaybackUi also returns early on null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			syncPlaybackUi();

			// A service that is already paused gets the blinking time display at once, the same as
			// a Paused broadcast would give in AudioServiceReceiver.
			if(audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service holds no tracks, so it receives this playlist with auto play turned
				// off; nothing starts playing here.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Adopting the service's instance keeps its current index and playback state
					// visible in the list; a service playing an unrelated list is left untouched.
					if(playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A deferred auto play runs once both the playlist and the service exist, and is
				// cleared so that it fires only once.
				if(autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * Holds AudioCacheService while bound and opens this station's cache file as soon as it
	 * connects. On disconnect it clears the flag and cacheListener, but the service reference
	 * stays set.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.openFile("Radio192123_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused
	private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView != null) {
				// Applies the stored visibility and then flips it, so successive ticks alternate
				// between shown and hidden.
				if(blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position and reschedules itself one second later only while the service is
	 * playing, so the loop ends by itself after a pause or stop. A position of -1 is shown as
	 * 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int current = audioService.getPosition();
					if(current != -1) {
						seekBar.setProgress(current);
						setTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(current);
						setTimeText("0:00");
					}
                    if(audioService.isPlaying()) {
                        // The next run is posted through whichever view exists, and onStop removes
                        // positionUpdater from both views, which cancels either form of the loop.
                        seekBar.postDelayed(Radio192123.this.positionUpdater, 1000);
                    }
				} else {
					int current = audioService.getPosition();
					if(current != -1) {
						setTimeText(TimeFormatter.format(current));
					} else {
						setTimeText("0:00");
					}
                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio192123.this.positionUpdater, 1000);
                    }
				}
			}
		}
	};

	/**
	 * Inflates the controls, wires the buttons, restores saved track info state, and then takes
	 * one of three playlist paths: wait for a load or expansion already running in the manager,
	 * start a load for an expandable playlist, or build a fixed playlist from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192123_activity_title);

        // The stub is replaced by radio_controls. NO_ID leaves the inflated root with the id from
        // its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if the field is still empty, and every button found sends
		// its clicks to onClick.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only once per instance; later code uses it to name the station in share text.
        if(stationId == -1) {
            stationId = StationInfo.getIndex(this);
        }

        boolean needLoad = false;
        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html" as spelled.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was pending at save time marks needLoad, which later sets the playlist
            // load age to 0.
            if(pendingTrackItem != null) {
                needLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text into the title view so the controls show it before the
            // service connects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // A manager job is already running and its broadcast will deliver the playlist, so none is
        // started here. Only a fresh start recomputes expandability, because a restored bundle
        // already carries it.
        if(Radio192123_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192123_track_types, R.array.Radio192123_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load does not.
            if(Radio192123_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192123_track_types, R.array.Radio192123_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // For example, with the info dialog restored maxAge is 0; in the normal case it is
                // 86400000, so a stored playlist up to one day old is acceptable.
                long maxAge = (showingTrackInfo || needLoad) ? 0 : (ONE_DAY);//Refresh at most once a day
                loadPlaylist(maxAge);
            } else {
	            // A playlist that does not need expanding is built directly from the track arrays
	            // and shown at once, with no round trip through the manager.
	            Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
	            b.path = "Radio192123/radio_playlist_687175_236164_192123";
	            Playlist.PlaylistExpander expander = b.withResources(this,
	                            R.array.Radio192123_track_files,
	                            R.array.Radio192123_track_titles,
	                            R.array.Radio192123_track_descriptions,
	                            R.array.Radio192123_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = resolvePlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = getClass().getName();
	            playlist = expander.build();
	            refreshTrackList();
            }
        }

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
	}

	/**
	 * Finishes a ringtone, notification or alarm request after the storage permission prompt. A
	 * cancelled prompt gives empty arrays and a denial skips the action. The pending pair is
	 * cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE: {
	            // If request is cancelled, the result arrays are empty
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

	    }
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

	/**
	 * Stores the scroll row and the playlist's playback state every time the screen leaves the
	 * foreground, then clears the retain flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A colorWanted of -1 leaves the control bar background as it is, while the text color is
	 * applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorWanted, int textColor) {
		if(colorWanted != -1) {
			toolbarColor = colorWanted;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
        applyThemeColor(textColor);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192123_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	 * Parent navigation depends on the shared checker's answer for the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

    /**
     * Binds AudioService, which BIND_AUTO_CREATE creates if needed, and registers the service,
     * ringtone and playlist receivers. Each registration is guarded by a null field, and onStop
     * sets the field back to null after unregistering.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		if(!audioServiceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			// The bind intent carries the same player type value that this class sets on the
			// service everywhere else.
			Intent i = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			// The filter covers every service broadcast that AudioServiceReceiver handles;
			// TRACK_CHANGED is registered but leads to no change there.
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// After a stop and start, audioService still holds the old reference, because only
		// onDestroy clears it, so the controls refresh before the new bind completes.
		syncPlaybackUi();
    }

	/**
	 * Builds the two managed dialogs. Both the OK button and cancelling the info dialog clear
	 * showingTrackInfo. Cancelling the progress dialog cancels the running info task and removes
	 * the dialog, so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO_ID:
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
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
			case DIALOG_WAIT_FOR_TRACK_INFO_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling does something only while a task is running; the dialog is
						// removed only in that case too.
						if(trackInfoTask != null) {
					    	trackInfoTask.cancel(true);
					    	trackInfoTask = null;
					    	pendingTrackItem = null;
					    	removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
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
	 * Runs before every showing. For the info dialog it fills each section, or hides its heading,
	 * divider and text when the value is null or empty. For the progress dialog it starts the
	 * matching fetch: a stream lookup, asset metadata or remote metadata.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO_ID) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					// An empty title falls back to the track_has_no_title string instead of being
					// hidden like the other sections.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description's
						// height is known, and restores the offset carried in trackInfoScrollY.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == DIALOG_WAIT_FOR_TRACK_INFO_ID) {
			// Preparing the progress dialog is what launches the fetch; the listener objects
			// receive the item so their result can be passed to showTrackInfo.
			final AudioItem item = pendingTrackItem;
			if(item != null) {
				if(item.kind.isStream()) {
					// A stream whose uri equals lastBadHtml skips the lookup and goes straight to
					// empty info.
					if(hasNewErrorHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.ResultListener listener = new Radio192123TrackListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener listener = new Radio192123TrackInfoListener(this, item);
					if(item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is folder plus "/" plus uri when the playlist has a
							// non-empty folder, and the bare uri otherwise; for example folder "a"
							// with uri "b.mp3" gives "a/b.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackResult.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
					}
				});
			}
		}
	}

    /**
     * Back from the write-settings screen: if permission is now granted, the stored request
     * resumes at the storage permission check; otherwise it is dropped.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestWriteSettingsPermissionOrStorage(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode,  data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, unbinds the audio service and unregisters every receiver. It then stops the
     * time updates and the blink, and collapses the refresh spinner.
     */
    @Override
	protected void onStop() {
		super.onStop();
        if(playlistExpandable && !Radio192123_PlaylistManager.isSavingOrExpanding(this)) {
	        savePlaylist();
        }
        if(cacheStatusTask != null) {
	        cacheStatusTask.cancel(true);
	        cacheStatusTask = null;
        }
		if(audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceStartRequested = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if(timeCurrentView != null) {
			timeCurrentView.removeCallbacks(positionUpdater);
		}
		if(seekBar != null) {
			seekBar.removeCallbacks(positionUpdater);
		}
		if(blinkScheduler != null) {
			blinkScheduler.stop();
		}
        // Clearing trackTitleView makes syncPlaybackUi set the title from the service again after
        // restart, because it does that only while the field is null.
        trackTitleView = null;
		// With seekBar null, positionUpdater and POSITION_CHANGED update only the time text until
		// resetSeekBar looks the bar up again.
		seekBar = null;
		stopRefreshAnimation();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // A fetch still running is cancelled so that it does not report into a destroyed activity.
        if(trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Writes everything that onCreate restores. The scroll offset is written only while the info
     * dialog is open, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
	            trackInfoScrollY = scrollView.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that an instance is being retained across a configuration change; the next onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Pins share to the action bar when shareInActionBar is set and keeps the refresh item only
     * for expandable playlists. A refresh animation requested before the menu existed starts here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Both branches leave the share item with SHOW_AS_ACTION_ALWAYS and the black share icon.
        if(shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if(shareMenuItem != null) {
		            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if(startProgressWhenReady) {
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
	 * The share text comes from the service's now-playing text and item uri first, then from the
	 * playlist's current item, and finally from the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch(item.getItemId()) {
			case R.id.share: {
                // Example: now-playing "Song" with an item that shows its uri gives the
                // listening_to text for "Song", then a space and the uri; the no_track text adds
                // no listening_to prefix.
                String m = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0) {
                        if(!title.equals(getString(R.string.no_track))) {
                            m = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.showsUri()) {
                        if(m.length() > 0) {
                            m += " ";
                        }
                        m += item2.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    m = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(m.length() == 0) {
                    m = getString(R.string.listening_to, StationInfo.getName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, m);
                startActivity(sendIntent);
            }
			consumed = true;
			break;
			case R.id.stop: {
				if(audioService != null) {
					// Asks the service to stop through its stop action intent instead of calling
					// it directly.
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
            }
			consumed = true;
			break;
			case R.id.refresh: {
                // The scroll row and playback state are saved before expansion replaces the
                // playlist.
                savePlaybackState();

                expandPlaylist();

				getAnalyticsEventKey();
				getActivityTitleForAnalytics();
			}
			consumed = true;
			break;
			// The shuffle items set consumed to false after changing the mode, so the base class
			// also receives them.
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			consumed = false;
			break;
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			consumed = false;
			break;
			// A repeat item counts as consumed only when a playlist exists; otherwise it falls
			// through to the base class.
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
			}
			break;
			// There is no jump here; this item always shows the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			consumed = true;
			break;
		}
		return consumed ? consumed : super.onOptionsItemSelected(item);
	}

	/**
	 * For expandable playlists, follows the manager's last status: an EXPANDED status triggers a
	 * new expansion, and a SAVED status reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio192123_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
	}

	/**
	 * Play sends the whole playlist with its current index, or 0 without a playlist. Prev and next
	 * go to the service only when it plays this list; otherwise they just move the local selection
	 * and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}
		int id = v.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index travels as an extra while the playlist object is set on the service
				// directly, so both must be in place before startService.
				i.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(i);
				getAnalyticsEventKey();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if(id == R.id.prev) {
			if(isPlaybackActive()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlaybackActive()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if(playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
			// new state.
			if(resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode counts
			// as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(currentRepeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;
				default:
				break;
			}
		}
	}

	/**
	 * Negative positions are ignored; any other position starts playback there.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if(position >= 0) {
			playTrackAt(position);
			getAnalyticsEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the track position, which onContextItemSelected reads back. The
	 * ringtone entry also needs telephony, and an item that cannot be read gets the generic title
	 * and no info entry.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 carries no position, so the base class handles it. Every known group
	 * returns true, even when its action was skipped for lack of a playlist or service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed;
		int position = item.getItemId();
		if(position != -1) {
			switch(item.getGroupId()) {
				case CONTEXT_MENU_RINGTONE_GROUP_ID: {
					if(ringtoneMenuEnabled) {
						// Without write-settings access the user is first sent to the system
						// screen; with it, the storage permission is checked next. The same
						// two-step flow serves all three sound types.
						if(canWriteSettings()) {
							requestWriteSettingsPermissionOrStorage(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
						}
					}
				}
				break;
				case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID: {
					if(notificationMenuEnabled) {
						if(canWriteSettings()) {
							requestWriteSettingsPermissionOrStorage(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
					}
				}
				break;
				case CONTEXT_MENU_ALARM_SOUND_GROUP_ID: {
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							requestWriteSettingsPermissionOrStorage(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, position);
						}
					}
				}
				break;
				case CONTEXT_MENU_SHARE_GROUP_ID: {
					if(shareMenuEnabled) {
						// The intent stays null when the playlist or item is missing, so only the
						// error toast appears.
						Intent sendIntent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null) {
								String message = buildNowPlayingText(audioItem);
	                            if(message.length() == 0) {
	                                message = getString(R.string.listening_to, StationInfo.getName(this, stationId));
	                            }
		                        sendIntent = new Intent(Intent.ACTION_SEND);
		                        sendIntent.setType("text/plain");
		                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
	                    if(sendIntent != null) {
	                        startActivity(sendIntent);
	                    }
					}
				}
				break;
				case CONTEXT_MENU_TRACK_INFO_GROUP_ID: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							audioItem.kind.isStream();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
						}
					}
				}
				break;
	            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID: {
	                if(playlist != null) {
	                    AudioItem audioItem = playlist.getItem(position);
	                    // Only downloadable, non-stream items qualify. The third requestDownload
	                    // argument mirrors the AUTOPLAY extra of the intent fallback: true here,
	                    // false for a plain download.
	                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventKey();
                            getActivityTitleForAnalytics();
	                    }
	                }
	            }
	            break;
	            case CONTEXT_MENU_DOWNLOAD_GROUP_ID: {
	                if(playlist != null) {
	                    AudioItem audioItem = playlist.getItem(position);
	                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
	                    }
	                }
	            }
	            break;
	            case CONTEXT_MENU_CANCEL_CACHE_GROUP_ID: {
	                if(playlist != null && audioCacheService != null) {
	                    AudioItem audioItem = playlist.getItem(position);
	                    if(audioItem != null) {
	                        audioCacheService.cancelDownload(audioItem.uri);
	                    }
	                }
	            }
	            break;
				case CONTEXT_MENU_PLAY_GROUP_ID: {
					playTrackAt(position);
					getAnalyticsEventKey();
					getActivityTitleForAnalytics();
				}
				break;
				case CONTEXT_MENU_RESUME_GROUP_ID: {
					playTrackAt(position);
					getAnalyticsEventKey();
					getActivityTitleForAnalytics();
				}
				break;
				case CONTEXT_MENU_PAUSE_GROUP_ID: {
					// Pause and stop act only when the service plays this list and the position is
					// playable; they pause or stop the service's current track, not the chosen
					// row.
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
				case CONTEXT_MENU_STOP_GROUP_ID: {
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
				case CONTEXT_MENU_RESET_PROGRESS_GROUP_ID: {
					if(audioService != null && playlist != null) {
						boolean refresh = false;
						// For the active list the service track is rewound before the stored
						// progress is reset to 0.
						if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
	                        if(audioCacheService != null) {
	                            audioCacheService.setProgress(playlist.getUri(position), 0);
	                        }
							refresh = true;
	                    } else {
	                        // For a list the service is not playing, only the stored progress is
	                        // reset, and only while the cache service is bound.
	                        if(audioCacheService != null) {
	                            audioCacheService.setProgress(playlist.getUri(position), 0);
	                            refresh = true;
	                        }
	                    }
						if(refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case CONTEXT_MENU_DELETE_FILE_GROUP_ID: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
	                        if(audioCacheService != null) {
	                            audioCacheService.deleteCachedFile(audioItem.uri);
	                        } else {
	                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
	                                                           getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
	                            startService(intent);
	                        }
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(item);
			}
			consumed = true;
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	/**
	 * -1 takes the text color from the toolbar theme, keeping the previous color if the theme
	 * attribute is unset; any other value is used as is. The accent color starts from the text
	 * color, and the play, pause, stop, title and time views are tinted with the text color.
	 */
	private void applyThemeColor(int themeColor) {

	    if(themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = themeColor;
        }

        accentColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

		ImageView v = (ImageView)findViewById(R.id.play);
		if(v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if(v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView)findViewById(R.id.track_title);
		if(t != null) {
			t.setTextColor(textColor);
		}
		t = (TextView)findViewById(R.id.time_current);
		if(t != null) {
			t.setTextColor(textColor);
		}
		v = (ImageView)findViewById(R.id.stop);
		if(v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
    }

	/**
	 * Maps the three RingtoneManager types to their display names and throws for any other value.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a stream, and that telephony is present for ringtones. Only then is
	 * SetRingtoneService started with the item, folder and type; each failed check shows its own
	 * toast.
	 */
	private void setTrackSound(int position, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(item != null) {
					if(item.kind.isStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream,
									                   getSoundTypeName(type)),
									   Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() &&
					          type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
			                 getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			                 Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Example: title "T", album "A" and year "Y" give "T (A, Y)"; only artist "R" gives "T (R)".
     * Without a title the uri alone, or an empty string, is used without parentheses or uri
     * suffix. Every result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        String title = item != null ? item.title : null;
        if(title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasAlbum || hasArtist || hasYear) {
                text = title + " (";
                if(hasAlbum) {
                    text += album;
                    if(hasArtist) {
                        text += ", " + artist;
                    }
                    if(hasYear) {
                        text += ", " + year;
                    }
                } else if(hasArtist) {
                    text += artist;
                    if(hasYear) {
                        text += ", " + year;
                    }
                } else if(hasYear) {
                    text += year;
                }
                text += ")";
            } else {
                text = title;
            }
			if(item.showsUri()) {
				if(text.length() > 0) {
					text += " ";
				}
				text += item.uri;
			}
        } else {
            String uri = item != null ? item.uri : null;
            if(uri != null && uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings page for
     * this package and the flow resumes in onActivityResult; the other button or cancelling drops
     * the request.
     */
    private void requestWriteSettingsPermission(int mediaType, int position) {
		pendingRequestCode = mediaType;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
								  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					}
					break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

    /**
     * If WRITE_EXTERNAL_STORAGE is missing, it requests the permission with the media type as
     * request code, after a rationale dialog when the platform asks for one. If the permission is
     * already granted, it sets the sound at once and clears the pending pair.
     */
    private void requestWriteSettingsPermissionOrStorage(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
           != PackageManager.PERMISSION_GRANTED) {
            String requestMessage = getString(R.string.file_save_permission_request);
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(requestMessage,
                                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
	                        case DialogInterface.BUTTON_POSITIVE:
	                            // The request code is read from pendingRequestCode when the button
	                            // is pressed, so the answer reaches onRequestPermissionsResult
	                            // under the stored media type.
	                            ActivityCompat.requestPermissions(Radio192123.this,
		                                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                                                                        pendingRequestCode);
	                        break;
                            default:
	                            pendingRequestCode = -1;
	                            pendingTrackIndex = -1;
	                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                    pendingRequestCode = -1;
	                    pendingTrackIndex = -1;
	                }
	            });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch(type) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setTrackSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    setTrackSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM: {
                    setTrackSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventKey() {
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * The shuffle mode comes from the playlist, else from the service, else SEQUENTIAL; a playlist
     * that exists always wins, even over a different service mode.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	if(shuffleMode == null) {
	    	if(playlist != null) {
	    		shuffleMode = playlist.shuffleMode;
	    	} else if(audioService != null) {
	    		shuffleMode = audioService.getShuffleMode();
	    	} else {
	    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
    	}
    	return shuffleMode;
   }

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index; commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if(playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. A pending auto play starts track 0 when the service is stopped, or when it
     * is paused on a different list, and is cleared in every case.
     */
    private void refreshTrackList() {
        if(recyclerView == null) {
            return;
        }
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192123));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

		if(autoPlayPending && playlist != null && audioService != null) {
			boolean canCheckSameTrack = playlist.matches(audioService.getPlaylist());
			// This reads as isStopped() || (isPaused() && !canCheckSameTrack); a service paused on
			// this same list is not restarted.
			if(audioService.isStopped() || audioService.isPaused() && !canCheckSameTrack) {
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

    /**
     * The playing flag counts only when the service plays this activity's list. Pause is shown
     * while playing and play otherwise, so the two are never visible together.
     */
    private void updatePlayButtons(boolean playing) {
		playing = playing && isPlaybackActive();
	    if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
	    if(playButton != null) {
            if(playing) {
	            playButton.setVisibility(View.GONE);
            } else {
	            playButton.setVisibility(View.VISIBLE);
            }
		}
	    if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
	    if(pauseButton != null) {
            if(playing) {
	            pauseButton.setVisibility(View.VISIBLE);
            } else {
	            pauseButton.setVisibility(View.GONE);
            }
		}
    }

	/**
	 * True only when the service exists and its playlist matches ours; most service-driven UI
	 * updates are gated on it.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

    /**
     * The playlist reaches the manager through its static slot, not the intent, so it is set
     * before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null,
								    this, Radio192123_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_MANAGER_FILENAME);
		Radio192123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Without a menu item yet, the request is stored in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager reports back with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
		                           this, Radio192123_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_MANAGER_FILENAME);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

    /**
     * Seeds the manager's slot with a playlist built with the same path and modes as the fixed one
     * in onCreate, but without resource arrays; their ids travel as extras instead. It asks for a
     * save after expanding and starts the spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null,
									getApplicationContext(), Radio192123_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio192123/radio_playlist_687175_236164_192123";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = resolvePlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.className = getClass().getName();
        Radio192123_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192123_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192123_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192123_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192123_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

	/**
	 * Also records the text in statusText, which onSaveInstanceState keeps and the stopped-state
	 * checks compare against.
	 */
	private void setTrackTitle(String title) {
        statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String currentTime) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Sets the current index, then asks the service to play that position. Nothing reaches the
	 * service when the adapter has no item there or the service was never connected. After onStop
	 * the reference is still set but unbound, so the play intent is also used to bind again.
	 */
	private void playTrackAt(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
			startService(i);
            // Clearing the view field lets the following syncPlaybackUi write the new track's
            // title.
            trackTitleView = null;
			if(!audioServiceBound) {
				serviceStartRequested = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Updates both our playlist and the service's, which may be different objects, and stores the
	 * mode name under "PLAYLIST_MODE" in the shared audio preferences.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ?
                            audioService.getPlaylist() :
                            null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the mode to the service and to our playlist and stores it under "REPEAT_MODE"; a
	 * null or empty toast message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

    /**
     * One listener serves both OK and Cancel, which is why callers switch on the button code.
     */
    private void showConfirmDialog(String confirmDialogMessage,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(confirmDialogMessage)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

	/**
	 * Clears the fetch state at once and posts the dialog work to the handler created with the
	 * activity. The progress dialog is swapped for the info dialog, which always opens at scroll
	 * offset 0.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					hasNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A non-empty result adds the song title under the item title after a blank line and builds a
	 * status block: online or offline, current and unique listeners, peak, maximum and bitrate,
	 * one per line. Artist, album and year are always cleared, and the description comes from the
	 * item.
	 */
	private void setTrackInfo(AudioItem item, TrackResult s) {
		if(s != null && s != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if(s.getSongTitle().length() > 0) {
				trackInfoTitle = item.title +
						lineSeparator + lineSeparator +
						s.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (s.status != 0 ?
				                         getString(R.string.metadata_status_online) :
				                         getString(R.string.metadata_status_offline)) +
				       lineSeparator + getString(R.string.metadata_current_listeners,
				                                 Integer.valueOf(s.currentListeners),
				                                 Integer.valueOf(s.uniqueListeners)) +
				       lineSeparator + getString(R.string.metadata_peak_listeners,
				                                 Integer.valueOf(s.peakListeners)) +
				       lineSeparator + getString(R.string.metadata_max_listeners,
				                                 Integer.valueOf(s.maxListeners)) +
				       lineSeparator + getString(R.string.metadata_bitrate,
				                                 Integer.valueOf(s.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean hasNewErrorHtml(String htmlString) {
		return htmlString != null && !htmlString.equals(lastBadHtml);
	}

	/**
	 * Does nothing unless this list is the one playing. While playing, it removes any queued
	 * positionUpdater before posting a new one, so only one one-second loop runs.
	 */
	private void syncPlaybackUi() {
		if(audioService == null || !isPlaybackActive()) {
			return;
		}

		if(audioService.hasTrack()) {
			if(trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int current = audioService.getPosition();
			if(current != -1) {
				setTimeText(TimeFormatter.format(current));
			} else {
				setTimeText("0:00");
			}

			if(audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.removeCallbacks(positionUpdater);
				timeCurrentView.postDelayed(positionUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so it reports true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Keeps the service's current track selected when the service is switched to the new playlist
	private void mergePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.isSameObject(playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the item the service
					// is playing; otherwise that item is looked up in the new list by identity,
					// then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) leaves the new list's selection unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied in every case where the service has a playlist,
				// including when it already holds our current object.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Needs a bound cache service and a non-empty uri, and then checks the file at the cache's
	 * path for that uri on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	private void startBlinking() {
		if(blinkScheduler != null) {
			blinkScheduler.start();
		}
	}

	/**
	 * Blinking stops only while the time view exists, and the view is left visible because a tick
	 * may have hidden it.
	 */
	private void stopBlinking() {
		if(blinkScheduler != null && timeCurrentView != null) {
			blinkScheduler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then puts bar and time back to zero.
	 */
	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart;
	 * neither outcome changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * A loaded or expanded playlist replaces ours with repeat OFF and the current shuffle mode, is
	 * merged into the service and shown. A failed load falls back to expansion, and an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: the service gets the new
				// list only if it had none or its list matched ours.
				boolean updateService = true;
				if(audioService == null
				   || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the old list's shuffle mode carries over to the
				// loaded one.
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist loadedPlaylist = Radio192123_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshTrackList();
					// A loaded playlist is written straight back to the manager's file after it is
					// shown.
					savePlaylist();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if(audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if(audioService == null
				   || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist loadedPlaylist = Radio192123_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshTrackList();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if(!"com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			          && "com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if(errorName != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING changes anything.
					PlaylistStatus activityStatus = PlaylistStatus.valueOf(errorName);
					switch(activityStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless this list is playing. STATE_CHANGED drives buttons, blink,
	 * seek bar and title; POSITION_CHANGED moves the time; NOW_PLAYING_TEXT_CHANGED sets the
	 * title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(isPlaybackActive()) {
				if("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must name an AudioService.PlaybackState constant, because
					// valueOf throws otherwise.
					switch(AudioService.PlaybackState.valueOf(stateString)) {
						case Preparing: {
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
							updatePlayButtons(true);
							stopBlinking();
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						} break;
						case Stopped: {
							resetSeekBar();
							updatePlayButtons(false);
							stopBlinking();
                            // After a stop the title is blanked unless it is null or already shows
                            // the no-track text.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
						} break;
						case Playing: {
							syncPlaybackUi();
							updatePlayButtons(true);
							stopBlinking();
						} break;
						case Paused: {
							updatePlayButtons(false);
							startBlinking();
						} break;
						default:
						break;
					}

					// Every state change redraws all rows so their per-track play state follows
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						// A missing SEEK_POSITION extra reads as 0 and shows as the start of the
						// track.
						int current = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(current);
						setTimeText(TimeFormatter.format(current));
					} else {
						int current = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(current));
					}
				} else if("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if(message == null || message.length() == 0) {
						message = getString(R.string.no_track);
					} else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							message = "";
						}
					}
					setTrackTitle(message);
				} else if(!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
				          && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String status = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if(status != null) {
						setTrackTitle(status);
					}
				}
			}
		}
	}

	// Brings the cache state of each playlist item in line with the current playback
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Activity whose playlist and services the task reads; it must be assigned before execute.
		 */
		Radio192123 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if(activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For a list the service is not playing, the empty item stands in as current,
					// so no row is marked playing, streaming or paused.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if(activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded flag is cleared when caching is off or the cached
								// file is missing on disk.
								if(cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto download on, a queued, downloadable, non-stream item
								// is requested without auto play; this branch and the stop-marking
								// branch below exclude each other.
								if(autoDownload && status == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.kind.isStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								          && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item is marked STREAMING or PLAYING while the service
							// plays, or PAUSED while it is paused; a stopped service leaves the
							// mark as it is.
							if(samePlaylist && isCurrent) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are checked against the cache
					// setting and the files on disk.
					int size = activity.playlist.size();
					changed = false;
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(activity.audioCacheService.hasItem(uri)
							   && activity.audioCacheService.getItem(uri).downloaded
							   && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A task cancelled after finishing its work still skips the redraw.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
