/*
 * Runs a radio screen: a RecyclerView of playlist entries with play, pause and stop controls that
 * drive a bound AudioService and follow its state through broadcasts. onCreate either builds the
 * playlist directly from resource arrays or, when it is expandable, asks
 * Radio192044_PlaylistManager to load it; the manager's loaded, not-loaded and expanded broadcasts
 * then install it through PlaylistManagerReceiver. onStart binds the player and registers the
 * three receivers, and onStop unbinds and unregisters them, so broadcasts are only handled between
 * those two calls. Track details go through two managed dialogs: showDialog(3) starts a background
 * lookup in onPrepareDialog, and the lookup's listener fills the trackInfo fields and opens dialog
 * 2. Setting a ringtone passes through a write-settings step and a storage-permission step,
 * carrying the request in pendingRequestCode and pendingItemIndex.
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
 * The activity serves as the click listener for the control buttons and as the track click and
 * context-menu listener that refreshAdapter hands to PlaylistAdapter. Its fields mix UI state that
 * is saved to and restored from the Bundle with references to the bound services, which are only
 * valid between a service connection and onStop or onDestroy.
 */
public class Radio192044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track info dialog (id 2) is meant to be open. It is saved in the Bundle so
	 * that onPrepareDialog fills the dialog after recreation, and the dialog's OK and cancel
	 * listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet resolved; onCreate fills it from StationInfo.getIndex, and the share
	 * actions pass it to StationInfo.getName as the fallback text when no track description is
	 * available.
	 */
	int listenerType = -1;
	private static ParentChecker helper = new ParentChecker();
	/**
	 * When true, the next service connection or refreshAdapter call plays track 0 and then clears
	 * the flag. onCreate resets it to false each time.
	 */
	private boolean pendingAutoStart;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request for the refresh spinner made before the options menu, and so
	 * refreshMenuItem, exists; onCreateOptionsMenu starts the spinner once the item is available.
	 * It is saved in the Bundle so a rotation in mid-refresh keeps the spinner.
	 */
	private boolean startProgressWhenReady;
	static private boolean initialized = true;
	protected RecyclerView recyclerView;
	private int toolbarColor;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Delegates to the shared static ParentChecker, passing this activity and the key "material".
	 */
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	protected boolean isDetailActivity() {
		return false;
	}
	protected boolean isToolbarEnabled() {
		return true;
	}
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * A mainColor of -1 leaves the controls' background unchanged; titleColor goes on to
	 * applyThemeColors, where -1 means the text color is read from the toolbar theme instead.
	 */
	protected void onToolbarSwatchReady(int mainColor, int titleColor) {
		if (mainColor != -1) {
			toolbarColor = mainColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * True when the track resource arrays describe a playlist that Radio192044_PlaylistManager
	 * must expand, load and save, rather than one built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * pendingRequestCode and pendingItemIndex hold a ringtone request (1 ringtone, 2 notification
	 * sound, 3 alarm sound) and the track index across the write-settings screen and the storage
	 * permission prompt. -1 in either field means nothing is pending, and every decline, cancel or
	 * completion path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Replaced in onStart with PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	/**
	 * Initial text colors; applyThemeColors replaces both from the theme or the toolbar swatch.
	 */
	private int textColor = -536870913;
	private int textColorAlt = -536870913;
	/**
	 * serviceStarting stops onStart from calling bindService a second time while a bind is still
	 * pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags gate the context menu entries and their handlers; with the initial values only
	 * Share is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Flipped by the blink timer's runnable on each tick so the time view alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so the runnables posted by showTrackInfo and
	 * onPrepareDialog run on that thread's looper.
	 */
	private final Handler uiHandler = new Handler();
	private int screenRotation = -1;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheListener loader;
	private CacheUpdateTask cacheUpdateTask;
	protected void onResume() {
		super.onResume();
	}
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * On connection, takes the AudioService from the binder, refreshes the controls and restarts
	 * blinking if this playlist is paused, then reconciles playlists. A non-empty service playlist
	 * that matches ours replaces ours so both sides share one object; an empty or missing one is
	 * replaced with ours; a non-empty service playlist that does not match is left alone and ours
	 * is not given to the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The service comes through the binder's reference and can be null, so every later
			// step checks audioService.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p != null && p.size() != 0) {
						// Adopting the service's own instance lets the adapter see current-index
						// and state changes the service makes without copying them.
						if (playlist.matches(p)) {
							playlist = p;
							// Player type 3 and autoplay off are set here as in the other places
							// where this activity hands the service a playlist.
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							RecyclerView recyclerView = Radio192044.this.recyclerView;
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
				    			adapter.setPlaylist(p);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					// The pending auto start is only consumed when both a playlist and a service
					// exist; otherwise it waits for refreshAdapter.
					if (pendingAutoStart) {
						playTrack(0);
						pendingAutoStart = false;
					}
				}
			}
		}
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * On connection, keeps the cache service and opens its "Radio192044_cache.dat" file; on
	 * disconnection, clears the flag and the loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.openFile("Radio192044_cache.dat");
		}
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			loader = null;
		}
	};
	/**
	 * The item whose details are being looked up. It is set before showDialog(3) because
	 * onPrepareDialog reads it to start the lookup, it is parcelled in onSaveInstanceState so a
	 * restored activity knows a lookup was running, and it is cleared when a result arrives or the
	 * lookup is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, if any; the progress dialog's cancel listener and onDestroy cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Error text kept from a failed stream lookup. isNewHtml compares a stream's URI against it,
	 * and when they are equal onPrepareDialog skips the network lookup and shows an empty result
	 * instead.
	 */
	volatile String lastBadHtml;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	String trackInfoTitle;
	private String statusText;
	/**
	 * Scroll offset of the info dialog's scroll view; onSaveInstanceState reads it from the live
	 * view and onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Receives results for non-stream items from the asset and remote lookup tasks. It closes the
	 * progress dialog, copies artist, album and year (or blanks for a null result), always clears
	 * the Shoutcast section because it applies only to streams, resets the scroll and opens dialog
	 * 2.
	 */
	static class TrackInfoListener implements com.ralronex.narodnamuzika.TrackInfoListener {
		private Radio192044 activity;
		private AudioItem item;
		public TrackInfoListener(Radio192044 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		public void onTrackInfo(TrackInfo trackInfo) {
			activity.trackInfoTask = null;
			activity.pendingTrackItem = null;
			activity.removeDialog(3);
			activity.trackInfoTitle = item.title;
			// A null result still opens the dialog, with empty artist, album and year, so that
			// no stale values show.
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
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
	/**
	 * Receives results for stream items from StreamInfoTask. Success goes through showTrackInfo,
	 * which posts the dialog work to the UI handler.
	 */
	static class StreamInfoListener implements StreamInfoTask.ResultListener {
		private Radio192044 activity;
		private AudioItem item;
		public StreamInfoListener(Radio192044 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		/**
		 * The item is passed back with the result because the stream lookup returns only status
		 * and listener figures, while the dialog title and description come from the item.
		 */
		public void onResult(TrackResult result) {
			activity.showTrackInfo(item, result);
		}
		public void onError(String errorText, int errorCode) {
			// Only codes -3 and -1 keep their text in lastBadHtml.
			switch (errorCode) {
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_NO_STATUS:
				activity.lastBadHtml = errorText;
				break;
			default:
				break;
			}
			// The lookup failed: the progress dialog closes with a toast (the station's error
			// runnable, Radio192044$18).
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Clears the task and the pending item right away, then posts the dialog work to uiHandler, so
	 * it runs on the activity's thread whichever thread delivered the result. An empty result
	 * shows only the item title and description; otherwise the song title and a block of station
	 * statistics are added.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					// The == test matches the instance returned by TrackResult.empty(), which is
					// what AssetErrorRunnable and the repeated-stream path in onPrepareDialog
					// pass.
					if (result == null || result == TrackResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						// Example: item "Radio One" with song title "Track A" gives "Radio One",
						// two line separators, then "Track A"; an empty song title keeps just
						// "Radio One".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines joined by the platform line separator: online or offline (any
						// nonzero status counts as online), current and unique listeners, peak,
						// maximum and bitrate.
						trackInfoShoutcast =
								(result.status != 0 ?
										getString(R.string.metadata_status_online) :
											getString(R.string.metadata_status_offline)) + newline +
											 		getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
											 		getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
											 		getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
											 		getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Stream lookups carry no artist, album or year, so these sections are blanked
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Posted when an asset cannot be opened, so the dialog still appears with just the item's
	 * title and description.
	 */
	static class AssetErrorRunnable implements Runnable {
		Radio192044 activity;
		private AudioItem item;
		public AssetErrorRunnable(Radio192044 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		public void run() {
			activity.showTrackInfo(item, TrackResult.empty());
		}
	}
	/**
	 * Posted when dialog 3 is prepared with no pending item, so the progress dialog closes instead
	 * of spinning with no lookup behind it.
	 */
	static class NoTrackRunnable implements Runnable {
		Radio192044 activity;
		public NoTrackRunnable(Radio192044 activity) {
			this.activity = activity;
		}
		public void run() {
			activity.removeDialog(3);
		}
	}
	/**
	 * False for a null URI or one equal to lastBadHtml; while lastBadHtml is null, every non-null
	 * URI counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	/**
	 * Inflates the radio controls into the stub, wires the buttons and list, restores saved state,
	 * then chooses where the playlist comes from: built directly, loaded or expanded by the
	 * manager, or left to the manager's broadcast when a load or expansion is already running.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192044_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			viewStub.setInflatedId(View.NO_ID);
			View controls = viewStub.inflate();
			if (controls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
        // Each button is looked up only if not yet known and gets this activity as its click
        // listener; a missing button is skipped.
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
    	// Resolved only on first use, so later calls keep the same station index.
    	if (listenerType == -1) {
    		listenerType = StationInfo.getIndex(this);
    	}
		// Becomes true when a parcelled pending item survived recreation, meaning a lookup was in
		// progress.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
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
		// Cleared unconditionally, so only a later assignment can request an automatic start.
		pendingAutoStart = false;
		// When the manager is idle, expandability is recomputed from the resource arrays. When it
		// is busy on a fresh start, it is recomputed and also decides the refresh action; when
		// busy after recreation, the restored values stand.
		boolean loadingOrExpanding = Radio192044_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192044_track_types, R.array.Radio192044_track_files);
		} else if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192044_track_types, R.array.Radio192044_track_files);
			needRefreshAction = playlistExpandable;
		}
		if (!loadingOrExpanding) {
			if (playlistExpandable) {
				needRefreshAction = true;
				long staleMillis;
				// A day is the normal maximum age for the saved playlist; while the info dialog is
				// showing or a lookup is running, 0 is passed instead.
				if (!showingTrackInfo
						&& !gettingTrackInfo
		    			) {
					staleMillis = DateUtils.DAY_IN_MILLIS;
				} else {
					staleMillis = 0;
				}
				loadPlaylistService(staleMillis);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with repeat off and the shuffle mode from getPlaylistMode; since playlist is
				// still null here, that mode comes from the service or defaults to SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192044/radio_playlist_687175_236164_192044";
				Playlist.PlaylistExpander tracksExpander =
						expander
						.withResources(
							this, 
							R.array.Radio192044_track_files, 
							R.array.Radio192044_track_titles, 
							R.array.Radio192044_track_descriptions, 
							R.array.Radio192044_track_types);
				// The same path, source, repeat mode and class name are used by expandPlaylist, so
				// both build paths describe the same playlist.
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaylistMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.className = getClass().getName();
				playlist = tracksExpander.build();
		        refreshAdapter();
			}
		} else {
			// With a load or expansion already running, the playlist arrives later through
			// PlaylistManagerReceiver; only an expansion shows the refresh spinner.
			if (Radio192044_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Points the hardware volume keys at the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // Volume keys control music only
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display dpy = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Get current screen rotation
		if (dpy != null) {
			screenRotation = dpy.getRotation();
		}
		// -1 makes applyThemeColors read the text color from the toolbar theme, until
		// onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the scroll position saved by saveListState and, if an automatic start is pending
	 * and the service is bound, may play track 0.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
        		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192044));
        	} else {
    			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        		}
        	}
            // "listIndex" is read from this activity's own preferences, where saveListState writes
            // it; 0 applies when nothing was saved.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int listViewItemIndex = sp.getInt("listIndex", 0);
	            if (layoutManager != null) {
	                layoutManager.scrollToPosition(listViewItemIndex);
	            }
            }
	        if (pendingAutoStart && playlist != null && audioService != null) {
				boolean same = playlist.matches(audioService.getPlaylist());
				// Track 0 is started only if the service is preparing, or paused on a different
				// playlist; a service already playing this playlist is left alone. The flag is
				// cleared either way.
				if (audioService.isPreparing()
						|| 
						(audioService.isPaused() && !same)) {
					playTrack(0);
				}
	    		pendingAutoStart = false;
	    	}
		}
	}
	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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
	 * Sets the mode on both the activity's and the service's playlist (which may be the same
	 * object), stores its name under PLAYLIST_MODE, and shows a toast only when a non-empty
	 * message is given; the options menu passes null, so its changes are silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// A service with no playlist yet only gets the mode later, through whatever playlist it is
		// handed.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// commit writes the preference synchronously, so the stored mode is in place before this
		// method returns.
		SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("PLAYLIST_MODE", shuffleMode.name());
				spe.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Same pattern as setPlaylistMode, but the service is changed through setRepeatMode rather
	 * than through its playlist, and the value is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("REPEAT_MODE", repeatMode.name());
				spe.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Stores the first fully visible row plus, when a playlist exists, its playback state name and
	 * current index in this activity's preferences; refreshAdapter reads the row back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION occurs for an empty list or when no row fits fully on screen; 0 is
			// stored instead so refreshAdapter never scrolls to -1.
			if (position == RecyclerView.NO_POSITION) {
			    position = 0;
			}
	        // Save list view scroll position
	        SharedPreferences sp = getPreferences(MODE_PRIVATE);
	        if (sp != null) {
	            SharedPreferences.Editor spe = sp.edit();
	            if (spe != null) {
	                spe.putInt("listIndex", position);
			    	if (playlist != null) {
				    	spe.putString("playerState", playlist.playbackState.name());
				    	spe.putInt("currentTrack", playlist.getCurrentIndex());
			    	}
	                spe.commit();
	            }
	        }
		}
	}
	/**
	 * Writes the track info fields, the refresh flags and the status text under the keys onCreate
	 * reads back; the pending item is only written when a lookup is running.
	 */
	public void onSaveInstanceState(Bundle state) {
    	super.onSaveInstanceState(state);
    	if (pendingTrackItem != null) {
	    	state.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
    	state.putString("LastBad7Html", lastBadHtml);
    	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, and only while the dialog is
		// showing; otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	            trackInfoScrollY = scrollView.getScrollY();
	            state.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
    	state.putString("TrackInfoTitle", trackInfoTitle);
    	state.putString("TrackInfoAlbum", trackInfoAlbum);
    	state.putString("TrackInfoArtist", trackInfoArtist);
    	state.putString("TrackInfoYear", trackInfoYear);
    	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	state.putString("TrackInfoDescription", trackInfoDescription);
    	state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	state.putBoolean("NeedRefreshAction", needRefreshAction);
    	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	state.putString("StatusText", statusText);
	}
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Saving here means the scroll position and track state are stored each time the activity
	 * leaves the foreground.
	 */
	protected void onPause() {
        super.onPause();
        saveListState();
		retainingInstance = false;
	}
	/**
	 * Only an expandable playlist is refreshed on return: an EXPANDED status triggers a fresh
	 * expansion, SAVED a load with a day's maximum age, and any other status does nothing.
	 */
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
        	AdManager.resume();
	        PlaylistStatus status = Radio192044_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylistService(DateUtils.DAY_IN_MILLIS);
	        }
        }
	}
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio192044_activity_title);
    }
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }
    private static String getEventName() {
    	return "Radio".toLowerCase() + "_event";
    }
	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;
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
	/**
	 * Builds a share line from the item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", then " " plus the URI if showsUri is true. An empty title falls back
	 * to the URI alone, or "" without one, and the result is always wrapped in the listening_to
	 * string.
	 */
	private String getTrackDescription(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String maybeLinePrefix = " ";
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Only present fields are listed, separated by ", ", so no empty brackets or
				// doubled commas appear.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							 title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.showsUri()) {
					if (title.length() > 0) {
						title += maybeLinePrefix;
					}
					title += item.uri;
				}
			} else {
				// With no title, the URI stands in for the whole description.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}
		return getString(R.string.listening_to, title);
	}
	/**
	 * Each entry's group id is the action code handled in onContextItemSelected and its item id is
	 * the track index. Nothing is added for an invalid index; a null item still gets the other
	 * entries under a generic header.
	 */
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires isOnCellularNetwork, mirroring the check
			// setAsRingtone makes for ringtones.
			if (ringtoneEnabled
					&& isOnCellularNetwork()
					) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * The text color comes from titleColor, or from the toolbar theme when titleColor is -1 and
	 * the theme attribute resolves. textColorAlt becomes the theme's accent color when the
	 * attribute resolves; the play, pause and stop icons and the two text views all use textColor.
	 */
	private void applyThemeColors(int titleColor) {
		if (titleColor == -1) { // Take the color from the theme
			int titleColorAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (titleColorAttrId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, titleColorAttrId));
			}
		} else {
			textColor = titleColor;
		} 
		// textColorAlt starts equal to textColor, so it still has a value when the theme attribute
		// does not resolve.
		textColorAlt = textColor;
		int disabledControlsAttrColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (disabledControlsAttrColor != 0) {
			textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, disabledControlsAttrColor), textColor);
		}
		ImageView playSymbol = (ImageView) findViewById(R.id.play);
		if (playSymbol != null) {
			playSymbol.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseSymbol = (ImageView) findViewById(R.id.pause);
		if (pauseSymbol != null) {
			pauseSymbol.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(textColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}
		ImageView stopSymbol = (ImageView) findViewById(R.id.stop);
		if (stopSymbol != null) {
			stopSymbol.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The menu item's id is the track index and its group id selects the action; an id of -1, or
	 * an unknown group, goes to the superclass. handled stays true for every group listed here,
	 * even when the action is skipped.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;
		int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				// Groups 14 and 15 both play the chosen track.
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop are only sent when the service is playing this very playlist and
				// the index is playable, so a track in another list is never affected.
				case 16:
					if (audioService != null &&
                        playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)
						/* Only pause if it's also the playing track */)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Pause the track
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null &&
                        playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)
						/* Only stop if it's also the playing track */)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Stop the track
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Resets the track's saved position. When the service plays this playlist,
				// playback is reset and the cached progress zeroed; otherwise only the cached
				// progress is zeroed, and the list is redrawn only if something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						if (playlist.matches(audioService.getPlaylist()) && 
								playlist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								String uri = playlist.getUri(index);
								audioCacheService.setProgress(uri, 0);
							}
							needRefresh = true;
						} else {
							if (audioCacheService != null) {
								String uri = playlist.getUri(index);
								audioCacheService.setProgress(uri, 0);
								needRefresh = true;
							}
						}
						if (needRefresh) {
			    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Group 12 downloads without autoplay and group 11 with it; streams and
				// non-downloadable items are skipped. Without a bound cache service, the same
				// request goes to AudioCacheService as a DOWNLOAD intent whose AUTOPLAY extra
				// mirrors the third argument.
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item.uri, false, false);
							} else {
					            Intent intent = 
					            		new Intent(
					            				"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", 
					            				null, getApplicationContext(), AudioCacheService.class);
					    		intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
					            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
					            startService(intent);
							}
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item.uri, false, true);
							} else {
					            Intent intent = 
					            		new Intent(
					            				"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", 
					            				null, getApplicationContext(), AudioCacheService.class);
					    		intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
					            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
					            startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the selection is ignored.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				// Deletes the cached file, through the bound service if present, otherwise through
				// a DELETE intent to AudioCacheService.
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								Intent intent = 
										new Intent(
												"com.ralronex.narodnamuzika.AudioCache.action.DELETE", 
												null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				// Setting the pending item before showDialog(3) matters: onPrepareDialog reads it
				// to choose and start the lookup.
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							item.kind.isStream();
							pendingTrackItem = item;
							showDialog(3);
						}
					}
					break;
				// Groups 1 to 3 first make sure the app may write system settings, then ask for
				// storage permission; the group number travels on as the request code.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
		            break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
		            break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
		            break;
				// Builds the same plain-text share as the Share option, but for the long-pressed
				// track; a missing item or playlist gives an error toast and no share.
				case 4: {
					Intent intent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
		                        String text = getTrackDescription(item);
		                        // An empty description falls back to the station name in the
		                        // listening_to string.
		                        if (text.length() == 0) {
		                        	text = getString(R.string.listening_to, StationInfo.getName(this, listenerType));
		                        }
								// Share as plain text
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				}
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
        return handled;
    }
	/**
	 * 50 is the request code used when opening the write-settings screen. If writing is now
	 * allowed, the stored ringtone request moves on to the storage step; otherwise it is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
	            pendingRequestCode = -1;
	            pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm, using the index stored by
	 * requestStoragePermission. A denied or empty grant does nothing.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including ones passed to the superclass, so a finished
		// prompt never leaves a stale request.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	/**
	 * False while the service is unbound or there is no playlist; the receiver and the controls
	 * use it to ignore a service playing a different list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
			}
		}
		return isPlayingThisPlaylist;
	}
	/**
	 * The same click listener serves both buttons and switches on which one was pressed;
	 * dismissing the dialog reaches the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Stores the request first so that onActivityResult can continue it after the settings screen
	 * returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The screen is opened for this app's package with request code
								// 50, the value onActivityResult checks.
								Intent manageWrite = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								manageWrite.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							    startActivityForResult(manageWrite, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
					            pendingRequestCode = -1;
					            pendingItemIndex = -1;
						        break;
							default:
					            pendingRequestCode = -1;
					            pendingItemIndex = -1;
								break;
				    	}
					}
		    	},
		    	new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface dialog) {
			            pendingRequestCode = -1;
			            pendingItemIndex = -1;
		    		}
		    	}
		);
	}
	/**
	 * Three outcomes: explain and then ask, ask directly, or, with the permission already granted,
	 * set the sound at once and clear the pending request.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's positive button asks with pendingRequestCode, so the stored
			// request code reaches onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display UI and wait for user interaction
				showPermissionDialog(
						getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
						    	switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
								        ActivityCompat.requestPermissions(
								        		Radio192044.this, 
								        		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
							            pendingRequestCode = -1;
							            pendingItemIndex = -1;
								        break;
									default:
							            pendingRequestCode = -1;
							            pendingItemIndex = -1;
										break;
						    	}
							}
				    	},
				    	new DialogInterface.OnCancelListener() {
				    		@Override
				    		public void onCancel(DialogInterface dialog) {
					            pendingRequestCode = -1;
					            pendingItemIndex = -1;
				    		}
				    	}
				);
			} else {
		        // Just request the permission, the system will prompt automatically
		        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 select ringtone, notification and alarm, the same mapping
			// onRequestPermissionsResult uses.
			switch (requestCode) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE); 
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
		            break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
		            break;
			}
            pendingRequestCode = -1;
            pendingItemIndex = -1;
		}
	}
	/**
	 * Before API 23 (M) there is no separate write-settings permission, so this always returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? Settings.System.canWrite(this)
			: true;
	}
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, and a non-stream item,
	 * with a toast for each failure. The work is then handed to SetRingtoneService with the item,
	 * the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.kind.isStream()) {
		        		Toast.makeText(
		        				Radio192044.this, 
	        					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
	        					Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are always allowed; a ringtone
						// additionally needs isOnCellularNetwork to return true.
						if (isOnCellularNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
				            Intent intent = new Intent(Radio192044.this, SetRingtoneService.class);
				            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
				            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				            startService(intent);
						} else {
			        		Toast.makeText(
			        				Radio192044.this, 
	        						R.string.unable_to_set_ringtone_on_wifi, 
	        						Toast.LENGTH_LONG)
	        					.show();
						}
					}
				} else {
	        		Toast.makeText(
	        				Radio192044.this, 
	        				R.string.error_could_not_get_selected_item, 
	        				Toast.LENGTH_LONG)
	        			.show();
				}
			} else {
        		Toast.makeText(
        				Radio192044.this, 
        				R.string.error_no_playlist, 
        				Toast.LENGTH_LONG)
        			.show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
    		Toast.makeText(
    				Radio192044.this, 
    				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), 
    				Toast.LENGTH_LONG)
    			.show();
		}
	}
	/**
	 * Moves the activity playlist's current index, reads the item from the adapter at the same
	 * index, and does nothing more without an item or a service. Otherwise the playlist goes to
	 * the service and a play command carries the track index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		// The item comes from the adapter, so an index outside the adapter's list leaves item null
		// and nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
		        startService(intent);
		        // Clear on next update from service
		        trackTitleView = null;
		        // serviceBound can be false while audioService is still set, because
		        // onServiceDisconnected clears only the flag; in that case the service is bound
		        // again with the same play intent. Clearing trackTitleView above makes the next
		        // updatePlaybackUi rewrite the title from the service.
		        if (!serviceBound) {
		        	serviceStarting = true;
		            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
        }
	}
    public void onBackPressed() {
    	super.onBackPressed();
    }
	/**
	 * Reads the play mode, binds to the player once, and registers each receiver only if not
	 * already registered, so a second onStart without onStop adds no duplicate. On the first start
	 * audioService is still null, so updatePlaybackUi does nothing until the connection arrives.
	 */
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
    	// Binding uses the START action with player type 3; onServiceConnected then finishes
    	// setup.
    	if (!serviceBound && !serviceStarting) {
    		serviceStarting = true;
        	// Bind to the service
			Intent bindIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
        	bindIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	// Create audio playback broadcast receiver
    	if (audioServiceReceiver == null) {
	        // These five actions are the ones AudioServiceReceiver handles; DEFAULT category is
	        // added to each filter.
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
    	// Create ringtone receiver
    	if (setRingtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, intentFilter);
            }
    	}
    	if (playlistManagerReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
		        registerReceiver(playlistManagerReceiver, intentFilter);
            }
    	}
		// Refreshes the controls from an already bound service, for example when the activity
		// returns to the foreground.
		updatePlaybackUi();
	}
	/**
	 * Acts only when the service plays this playlist. It writes the title if the title view is not
	 * cached, shows the position or "0:00", starts the one-second progress loop while playing, and
	 * sets the play and pause buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					// The title is only rewritten while trackTitleView is null, which playTrack
					// and onStop arrange, so broadcast text is not overwritten on every refresh.
					if (trackTitleView == null) {
			    		setTrackTitle(audioService.getNowPlayingText());
					}
	            	int seekPosition = audioService.getPosition();
	            	// A position of -1 means none is known and shows as "0:00".
	            	if (seekPosition != -1) {
	    				setCurrentTime(TimeFormatter.format(seekPosition));
	            	} else {
	    				setCurrentTime("0:00");
	            	}
	            	// Removing the pending callback before posting keeps a single progress loop,
	            	// however often this method runs.
	            	if (audioService.isPlaying()) {
	            		if (currentTimeView != null) {
		            		currentTimeView.removeCallbacks(progressRunnable);
		            		currentTimeView.postDelayed(progressRunnable, 1000);
	            		}
	            	}
				} else {
		    		setCurrentTime("0:00");
				}
	        	updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	/**
	 * The pause button shows only when playing and the service plays this playlist; in every other
	 * case the play button shows. The two are never visible together.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Each run reads the position, updates the seek bar if one is known and the time text, and
	 * reposts itself after 1000 ms while playing, so the loop ends by itself when playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
        public void run() {
        	if (audioService != null) {
	        	if (seekBar != null) {
	            	int seekPosition = audioService.getPosition();
	            	if (seekPosition != -1) {
	                	seekBar.setProgress(seekPosition);
	    				setCurrentTime(TimeFormatter.format(seekPosition));
	            	} else {
	                	// The raw -1 is passed to the seek bar as well, while the text shows
	                	// "0:00".
	                	seekBar.setProgress(seekPosition);
	    				setCurrentTime("0:00");
	            	}
	        	    if (audioService.isPlaying()) {
	        	    	// Repeat every second
	        	    	seekBar.postDelayed(progressRunnable, 1000);
	        	    }
	        	} else {
	            	int seekPosition = audioService.getPosition();
	            	if (seekPosition != -1) {
	    				setCurrentTime(TimeFormatter.format(seekPosition));
	            	} else {
	    				setCurrentTime("0:00");
	            	}
	        	    if (audioService.isPlaying()) {
	        	    	// Repeat every second
	            		currentTimeView.postDelayed(progressRunnable, 1000);
	        	    }
	        	}
        	}
        }
    };
	/**
	 * Each tick flips the time view between visible and invisible; it is started for Paused and
	 * stopped for Preparing, Playing and Stopped, which also force the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	private void setCurrentTime(String item) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(item);
		}
	}
	/**
	 * Also stores the text as statusText, which is saved in the Bundle and compared with the
	 * no_track string when playback stops.
	 */
	private void setTrackTitle(String item) {
		statusText = item;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(item);
		}
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache update, unbinds, unregisters the receivers, stops the blink and progress loops, and
	 * forgets cached views so they are looked up again on the next start.
	 */
	protected void onStop() {
		super.onStop();
		// Skipping the save while the manager is busy avoids a second save racing its own.
		if (playlistExpandable) {
			if (!Radio192044_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancelling here stops the background pass from touching the playlist and the cache
		// service after the activity stops.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		// Clearing these views makes the next updatePlaybackUi and Stopped broadcast look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	/**
	 * Play sends the playlist's current index, or 0 without a playlist; pause and stop are sent
	 * whatever the service is playing. Prev and next go to the service only when it plays this
	 * playlist; otherwise they just move the local current index and redraw the list.
	 */
	public void onClick(View theButton) {
		if (theButton != null) {
			int id = theButton.getId();
			if (id == R.id.play) {
		    	if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
		    		// Play the selected track
		    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            // The PLAYER_TYPE extra is added only on this play intent, matching the value
		            // set on the service just above.
		            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
		            startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
		    	}
			} else if (id == R.id.pause) {
		    	if (audioService != null) {
		    		// Pause the selected track
		    		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(intent);
		    	}
			} else if (id == R.id.stop) {
		    	if (audioService != null) {
					// Stop the current track
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
		    	}
			} else if (id == R.id.prev) {
				// Without the service playing this list, moving the local index prepares which
				// track the play button will start.
				if (isPlayingThisPlaylist()) {
					// Go to previous track
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	                startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
				    	RecyclerView recyclerView = Radio192044.this.recyclerView;
				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    	if (adapter != null) {
				   			adapter.notifyDataSetChanged();
				    	}
					} else {
		        		Toast.makeText(
		        				Radio192044.this, 
		        				R.string.error_no_playlist, 
		        				Toast.LENGTH_LONG)
		        			.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Go to next track
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(intent);
				} else {
					if (playlist != null) {
				    	playlist.advance(Playlist.AdvanceReason.MANUAL);
				    	RecyclerView recyclerView = Radio192044.this.recyclerView;
				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    	if (adapter != null) {
				   			adapter.notifyDataSetChanged();
				    	}
					} else {
		        		Toast.makeText(
		        				Radio192044.this, 
		        				R.string.error_no_playlist, 
		        				Toast.LENGTH_LONG)
		        			.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
	        	// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
	        	// state.
	        	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	        		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
	        		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        } else if (id == R.id.indicator_repeat) {
	    		// The cycle moves on from the playlist's current mode.
	    		Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
                // its toast.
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
		}
	}
	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place. If the
	 * service holds a different playlist object that does not match the new one, nothing changes
	 * at all; if it matches, the service's current track is located in the new playlist before the
	 * switch.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Index carry-over is only needed when the service holds another object; for the
				// same object the index already agrees.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Example: the service is at index 2 and item 2 of its playlist is still its
					// current item, so index 2 is used. If the current item has since changed, it
					// is looked up in the new playlist by item, then by URI, and -1 is kept if
					// neither finds it.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 ||
						!AudioItem.sameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Keep service's state
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no playlist or it matched, so a service already playing
			// an unrelated list is never given this one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Installs playlists the manager finishes loading or expanding, starts an expansion when no
	 * saved playlist was loaded, and hides the spinner on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is computed before the playlist is replaced: false when no service
				// is bound or the service holds a playlist that does not match the old one, true
				// when it has none or a matching one.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				// New playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getPlaylistMode runs before the playlist is replaced, so the old playlist's
				// shuffle mode carries over; repeat is always reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio192044_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					// A freshly loaded playlist is saved again at once through the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
		    			if (isPlayingThisPlaylist()) {
					        if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as for a loaded playlist, without the extra save, since
				// expandPlaylist already asked the manager to save after expanding; the spinner is
				// hidden even when no playlist arrived.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				// New playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio192044_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf requires the extra to name a PlaylistStatus constant and
				// throws IllegalArgumentException for any other name; a missing extra is skipped
				// by the null check.
				String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING stops the spinner; other error statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Follows the player's broadcasts, but only while the service plays this playlist, so a
	 * different list playing elsewhere does not disturb these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is ignored unless the service's playlist matches this one.
			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// valueOf needs the STATE extra to name a PlaybackState constant; a missing or
					// unknown name throws.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
	    		        	if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
			            	// Reset playing indicators
	    		        	updatePlayPauseButtons(true);
	    		    		// Preparing shows the pause button and a steady zeroed time, so a
	    		    		// blink left over from a pause does not continue into the new track.
	    		    		if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
	    		        	if (seekBar != null) {
				            	seekBar.setProgress(0);
	    		        	}
        					setCurrentTime("0:00");
							break;
						case Playing:
	        		        // updatePlaybackUi restarts the one-second progress loop for the
	        		        // playing track.
	        		        updatePlaybackUi();
	    		        	updatePlayPauseButtons(true);
	    		    		if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Stopped:
	        				// The seek bar is only looked up here, and onStop clears it, so the
	        				// progress loop only moves it after a Stopped broadcast in the same
	        				// run.
	        				if (seekBar == null) {
				    			seekBar = (SeekBar) findViewById(R.id.seekbar);
	        				}
	    		        	if (seekBar != null) {
				            	seekBar.setProgress(0);
	    		        	}
		    				setCurrentTime("0:00");
	    		        	updatePlayPauseButtons(false);
	    		    		if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
	    		        	// A stopped player blanks the title unless it already shows the
	    		        	// no_track text, so that message is not erased.
	    		        	if (statusText != null) {
	    		        		if (!statusText.equals(getString(R.string.no_track))) {
			    		        	setTrackTitle("");	
		    		        	}
		    		        }
							break;
						// Paused leaves the position shown and makes it blink.
						case Paused:
	    		        	updatePlayPauseButtons(false);
	    		    		if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}
					// Every state change redraws the list, so row indicators follow the player.
					RecyclerView recyclerView = Radio192044.this.recyclerView;
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null) {
				   			adapter.notifyDataSetChanged();
		    			}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// Both branches format the reported position; only the seek bar update depends
					// on the seek bar being known.
					if (seekBar != null) {
						int value = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(value);
						setCurrentTime(TimeFormatter.format(value));
					} else {
						int value = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(value));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text shows the no_track string. A non-empty text arriving while the
					// service is stopped is blanked unless the title currently shows no_track,
					// matching the Stopped handling.
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
				        	if (audioService.getState() == AudioService.PlaybackState.Stopped) {
				        		if (statusText != null) {
				        			if (!statusText.equals(getString(R.string.no_track))) {
				    		        	text = "";
									}
								}
				        	}
						}
					}
	    			setTrackTitle(text);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// A player error message replaces the title; a missing message leaves it
					// unchanged.
					String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (error != null) {
    		        	setTrackTitle(error);
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
    /**
     * Builds the two managed dialogs: 2 shows the inflated track info view kept in trackInfoView
     * so onPrepareDialog can fill it, and 3 is an indeterminate progress dialog whose cancel also
     * cancels the lookup.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
	        case 2:
	        	LayoutInflater factory = LayoutInflater.from(this);
	        	// The view is inflated without a parent because the dialog builder attaches it.
	        	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog =
                	new AlertDialog.Builder(this)
                		.setTitle(R.string.audio_context_menu_track_info)
                    	.setView(
                    		trackInfoView)
                	    .setPositiveButton(android.R.string.ok,
                	    	new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int which) {
		                    		showingTrackInfo = false;
		                		}
                			}
                	).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
		                    		showingTrackInfo = false;
						}
					}
                	)
                    .create();
                break;
	        // Dialog 3 is closed with removeDialog elsewhere, so each showDialog(3) builds a fresh
	        // one and onPrepareDialog starts a new lookup.
	        case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				// Cancelling the progress dialog stops the running task and drops the pending
				// item, so a late result cannot open the info dialog.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
			
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel the getting of track info
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
			                	// Release the track info
								trackInfoTask = null;
			                	pendingTrackItem = null;
			                	removeDialog(3);
							}
						}
				    }
		        );
	        	break;
        	default:
        		dialog = super.onCreateDialog(id);
        		break;
        }
        return dialog;
    }
	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup matching the
	 * pending item. The lookup listeners rely on this method being called before any result.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch(id) {
	        case 2:
	        	// Nothing is filled unless the dialog is meant to show and its view exists.
	        	if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty or null title shows the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, Shoutcast and description sections follow the same
					// rule: heading, divider and text are visible only when the value is non-empty
					// and hidden otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
					        // Scrolling is posted so it runs after layout, when the text has a
					        // height to scroll within.
					        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					        if (scrollView != null) {
					            scrollView.post(new Runnable() { 
					                    public void run() { 
					                        scrollView.scrollTo(0, trackInfoScrollY); 
					                    } 
					            });
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
	        	}
	        	break;
	        case 3:
	        	if (pendingTrackItem != null) {
		    		AudioItem item = pendingTrackItem;
					// Streams use StreamInfoTask unless the URI equals the last failed lookup's
					// text, in which case an empty result is shown without a network request.
					if (item.kind.isStream()) {
			    		if (isNewHtml(item.uri)) {
			                // Holds on to the pending item in the activity for change
			                // configurations
			    			pendingTrackItem = item;
			    			// The task's listener holds this activity and the item, so the result
			    			// can be shown without reading pendingTrackItem again.
			    			StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoListener(this, item));
			    			trackInfoTask = streamInfoTask;
			    			// And starts the actual get in a background task
							streamInfoTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, TrackResult.empty());
						}
					} else {
		                // Holds on to the pending item in the activity for change
		                // configurations
		    			pendingTrackItem = item;
		    			TrackInfoListener listener = new TrackInfoListener(this, item);
		    			// Choose task based on whether the track is an asset or a remote file
				    	if (item.isLocalAsset()) {
				    		// Example: with folder "tracks" and item URI "a.mp3", the asset opened
				    		// is "tracks/a.mp3"; an empty or null folder leaves the URI as is.
				    		AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
				    		trackInfoTask = assetInfoTask;
				    		try {
				    			String uri = item.uri;
		        				String theAudioFolder = playlist != null ? playlist.folder : null;
		        				if (theAudioFolder != null && !"".equals(theAudioFolder)) {
		        					uri = theAudioFolder + "/" + uri;
		        				}
					    		// Track is in local storage, so extract its meta data
					            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							} catch (IOException e) {
								// A missing asset clears the lookup state and still shows a dialog
								// with the item's own title and description.
								e.printStackTrace();
								trackInfoTask = null;
				            	pendingTrackItem = null;
					    		if (uiHandler != null) {
					    			uiHandler.post(new AssetErrorRunnable(this, item));
					    		}
							}
				    	} else {
				    		// Non-asset, non-stream items are looked up remotely by URI.
				    		RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
				    		trackInfoTask = remoteInfoTask;
				    		// Try remote file
				    		remoteInfoTask.execute(new String[] { item.uri });
				    	}
					}
	        	} else {
		    		// Without a pending item there is nothing to look up, so the progress dialog
		    		// is closed through a posted runnable.
		    		if (uiHandler != null) {
		    			uiHandler.post(new NoTrackRunnable(this));
		    		}
	        	}
	        	break;
        }
    }
	/**
	 * Places the current playlist in the manager's shared slot before starting the SAVE action, so
	 * the service saves exactly what this activity holds, to the same file LOAD reads.
	 */
	private void savePlaylist() {
		// Save
		Intent intentSave = 
				new Intent("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.action.SAVE", 
						null, 
						Radio192044.this, Radio192044_PlaylistManager.class);
		intentSave.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192044_playlist.json");
		Radio192044_PlaylistManager.setCurrentPlaylist(playlist);
		Radio192044.this.startService(intentSave);
	}
	/**
	 * Seeds the manager with a new, empty playlist built like the direct one in onCreate, passes
	 * the four resource array ids, asks it to save after expanding and shows the spinner; the
	 * result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = 
				new Intent("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.action.EXPAND", 
						null, 
						getApplicationContext(), Radio192044_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192044/radio_playlist_687175_236164_192044";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192044_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192044_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192044_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192044_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192044_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192044_playlist.json");
		// Saving right after expansion lets a later LOAD find the playlist without expanding
		// again.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		Radio192044.this.startService(intent);
		showRefreshProgress();
	}
	/**
	 * Judged by the phone type, not by the current connection.
	 */
	private boolean isOnCellularNetwork() {
        // A device without telephony reports PHONE_TYPE_NONE
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager also counts as true.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Asks the manager to load the saved playlist file, passing staleMillis as the maximum age;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylistService(long staleMillis) {
		Intent intent = 
				new Intent("com.ralronex.narodnamuzika.Radio192044.PlaylistManager.action.LOAD", 
						null, this, Radio192044_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192044_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
		startService(intent);
	}
	protected void onUserLeaveHint() {
	}
	/**
	 * Keeps the share action always visible when showShareAction is set and removes it otherwise.
	 * The refresh item is kept only when needRefreshAction is set, and it is held in
	 * refreshMenuItem so a deferred spinner request can start now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
	    if (showShareAction) {
		    MenuItem menuItem = menu.findItem(R.id.share);
		    if (menuItem != null) {
		    	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
		    }
		} else {
		    menu.removeItem(R.id.share);
	    }
	    // Without refresh, refreshMenuItem is nulled, so showRefreshProgress falls back to setting
	    // startProgressWhenReady.
	    if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
		    	// Start
			    showRefreshProgress();
		    }
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    // This three-argument overload belongs to the superclass, not to Activity.
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Expands the refresh item's action view if the menu exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
		    MenuItemCompat.expandActionView(refreshMenuItem);
		    startProgressWhenReady = false;
		} else {
	    	startProgressWhenReady = true;
		}
	}
	/**
	 * Clears the deferred request even without a menu item, so a later menu does not start a
	 * spinner after the work is done.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Cancels any running lookup and drops the service reference so later callbacks find no
	 * service.
	 */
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
	 * Share, stop and refresh and the three repeat items (given a playlist) are marked handled.
	 * The shuffle items leave handled false, so they also reach the superclass, and anything not
	 * handled goes there.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
				// The service's now-playing text is used whenever it has a track, whatever
				// playlist it plays; the no_track text is skipped, and the current item's URI is
				// added when it shows its URI.
				if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
					// Append the link of the current item
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUri()) {
                        if (text.length() > 0) {
                        	text += " ";
                        }
                        text += audioItem.uri;
                    }
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is described instead.
					AudioItem item2 = playlist.getCurrentItem();
                    text = getTrackDescription(item2);
                }
				// Example: nothing found gives the listening_to string with the station name for
				// listenerType.
				if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationInfo.getName(this, listenerType));
                }
                // Share as plain text
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
				handled = true;
                break;
            case R.id.stop:
            	if (audioService != null) {
					// Stop the current track
					Intent iIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(iIntent);
            	}
				handled = true;
                break;
            case R.id.refresh:
            	{
        	        // Save list view scroll position
            		saveListState();
		        	// Query and expand
	        		expandPlaylist();

					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
                }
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
    		// This entry always reports that there is no current track.
    		case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			handled = true;
    			break;
    	}
        if (!handled) {
        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
	/**
	 * One Toast is reused, so quick successive messages replace the shown text instead of queueing
	 * new toasts.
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
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * False without a bound cache service or with a null or empty URI; otherwise checks for a file
	 * at the path the cache service gives for the URI.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	/**
	 * Background pass that brings the cache records in line with the player: it clears stale
	 * downloaded flags, resumes queued downloads, and sets each item's state to playing,
	 * streaming, paused or stopped. It reads everything through the activity field, which has to
	 * be assigned before execute, and reports whether anything changed.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
		Radio192044 activity;
		protected Object doInBackground(Object... data) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// These two settings are read once per pass, so a change during the pass takes
				// effect on the next one.
				boolean deleteUnusedEnabled = CacheSettings.isCacheEnabled();
				boolean resumeQueuedEnabled = CacheSettings.isAutoDownloadEnabled();
				// Without a bound player, only the downloaded flags are checked.
				if (activity.audioService != null) {
			        boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// itemIsCurrent is only used together with playingCurrent, so when another
					// playlist plays, no item here is treated as current.
					AudioItem currentItem = playingCurrent
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i); 
						if (item != null) {
							String itemUri = item.uri;
							boolean itemIsCurrent = 
									item.isSameAs(currentItem);
							// Example: a record marked downloaded whose file is gone, or any
							// downloaded record while the cache is disabled, loses the flag; it is
							// kept only when the cache is enabled and the file exists.
							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.downloaded
										&& !(deleteUnusedEnabled && activity.cachedFileExists(itemUri))) {
									activity.audioCacheService.setDownloaded(itemUri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are only re-requested when auto-download is
								// enabled, and never for streams or non-downloadable items.
								if (resumeQueuedEnabled &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& !(playingCurrent && itemIsCurrent)) {
									// An item still marked playing or streaming that is not the
									// player's current track is set to STOPPED.
									activity.audioCacheService.setStatus(itemUri, 
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is set from the player: streaming or
							// playing while playing, paused while paused; any other player state
							// leaves the record as it is.
							if (playingCurrent && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUri, 
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(itemUri, 
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUri, 
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// This branch applies the same downloaded-flag rule as above.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i); 
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.hasItem(itemUri)
									&& activity.audioCacheService.getItem(itemUri).downloaded
									&& !(deleteUnusedEnabled && activity.cachedFileExists(itemUri))) {
								activity.audioCacheService.setDownloaded(itemUri, false);
								changed = true;
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether the list needs redrawing.
			return new Boolean(changed);
		}
		@Override
		protected void onCancelled() {
		}						
		@Override
		protected void onPostExecute(Object v) {
			Boolean result = (Boolean) v;
			// A cancelled pass does not redraw, and an unchanged one leaves the list alone.
			if (!isCancelled()) {
		        if (result) {
		        	if (activity.recyclerView != null) {
						RecyclerView.Adapter<?> adapter = (RecyclerView.Adapter<?>) activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
		        	}
		        }
			}
		}
	}
	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored; any other index plays
	 * through playTrack, which checks it against the adapter.
	 */
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
}
