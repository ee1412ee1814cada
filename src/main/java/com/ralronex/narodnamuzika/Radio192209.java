/*
 * An Android screen that lists a playlist of radio and audio tracks and controls playback. It
 * drives a bound AudioService by sending it start-service intents, and it follows the service
 * through broadcast receivers. A playlist that cannot be expanded is built at once from parallel
 * resource arrays. An expandable playlist is loaded, expanded and saved by the
 * Radio192209_PlaylistManager service, which replies by broadcast and hands back the list through
 * a static current-playlist slot. Long-pressing a row can share it, open a track info dialog
 * filled by background tasks, work the download cache, or set the track as a ringtone after a
 * chain of settings-write and storage permission checks. The playlist, the service reference, the
 * pending permission pair and the track info strings are shared between callbacks, and the track
 * info strings and flags are saved across recreation.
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

public class Radio192209 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * getEventName joins the lowercased activity type with this suffix, giving "radio_event".
     */
    private static final String EVENT_KEY_SUFFIX = "_event";
	
	/**
	 * File the playlist manager reads and writes; every load, save and expand request passes it as
	 * the FILENAME extra.
	 */
	private static final String PLAYLIST_FILENAME = "Radio192209_playlist.json";
	/**
	 * Cache index that cacheConnection asks the cache service to open as soon as it binds.
	 */
	private static final String CACHE_INDEX_FILENAME = "Radio192209_cache.dat";
	
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. Storage
	 * permission requests use the ringtone types 1 to 3 as their codes, so this value has to stay
	 * apart from them.
	 */
	protected static final int RC_SET_PERMISSION = 50;
	/**
	 * Milliseconds between progressUpdater runs while audio plays, so the elapsed time ticks once
	 * a second.
	 */
	private static final long SEEKBAR_TIME_UPDATE_INTERVAL = 1000;
	
	/**
	 * Static, so all instances share one checker; isParentReachable asks it whether up-navigation
	 * has a parent.
	 */
	private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    private static boolean isFirstLaunch = true;
    
	private TextView trackTitleView;
	/**
	 * Last text handed to setTrackTitleText. It is saved under "StatusText" so the title survives
	 * recreation, and the receiver compares it with the no-track string before clearing the title
	 * on stop.
	 */
	private String statusText;
	
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private int toolbarBackgroundColor;
	private int toolbarTextColor = -536870913;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item once it has found it.
	 */
	private boolean showRefreshProgress;
	/**
	 * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Service object taken from the binder in onServiceConnected. It is null before binding and
	 * after onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop unbinds, so onStart does not bind a second time
	 * while a bind is still in flight.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioStateReceiver;
	
	/**
	 * Set only by cacheConnection. While it is null, download and delete requests go to
	 * AudioCacheService as start-service intents instead of direct calls.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheListener cacheObserver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Radio192209.CacheSyncTask cacheSyncTask;
	
	/**
	 * Status page text kept from the last stream info failure with no status or an HTTP error.
	 * isNewStatusHtml compares a stream's uri with it, and on a match the dialog shows an empty
	 * result without fetching again. It is volatile because the stream info listener writes it.
	 */
	volatile String lastStatusHtml;
	
	private View trackInfoView;
	
	/**
	 * Track whose details are being fetched. It is saved as a parcelable so that, after
	 * recreation, the progress dialog can start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Scroll offset of the track info dialog, saved while that dialog is open and applied again
	 * after its description is set.
	 */
	int trackInfoScrollY;
	
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * When true, updateTrackList and onServiceConnected start track 0 and then clear it. onCreate
	 * resets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	
	/**
	 * Station index from StationInfo. It names the station in share text when nothing better is
	 * available; -1 means it has not been looked up yet.
	 */
	int regionId = -1;
	
	/**
	 * Ringtone request waiting on a permission: the type is 1 for ringtone, 2 for notification and
	 * 3 for alarm, and the next field holds the track index. -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * Read from PodcastPreferences every time the screen starts.
	 */
	private PlayerMode playbackSource = PlayerMode.STREAM;
	
	/**
	 * One toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	
	/**
	 * Toggles the elapsed-time view on each tick, so the time blinks while playback is paused.
	 */
	private BlinkTimer blinkTimer;
	private boolean blinkVisible = false;
	
	private boolean retainingInstance;

	private int defaultTextColor = -536870913;
	
	/**
	 * These flags decide which context menu entries appear. The ringtone, notification and alarm
	 * flags start off, so menu groups 1 to 3 are added only if they are switched on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * True while the track info dialog (id 2) should be showing. Both ways of closing it clear the
	 * flag, and it is saved so the dialog comes back after rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Created with no looper argument, so it is tied to the thread that builds the activity, which
	 * for an activity is the UI thread. Results and dialog changes are posted through it.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;
	
	/**
	 * The blink runnable shows the time when blinkVisible is true and hides it otherwise, then
	 * flips the flag. Starting from false, the first tick hides the time, the second shows it, and
	 * so on.
	 */
	public Radio192209() {
		super();
        blinkTimer = new BlinkTimer(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = (!blinkVisible);
                }
            }
        });
	}
	
	/**
	 * Sets up the controls and the list, restores saved state, and then either builds the playlist
	 * at once or asks the playlist manager for it. Which path runs depends on whether the playlist
	 * is expandable and whether the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Activity labels
		this.setToolbarTitle(R.string.Radio192209_activity_title);

		// Play/pause/stop buttons are implemented as a ViewStub, so inflate it
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls live in a ViewStub. NO_ID as the inflated id lets the inflated views keep
		// the ids from radio_controls, which the play, pause and stop lookups below depend on.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View content = stub.inflate();
			if (content == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Listen for play, pause and stop button presses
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
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// regionId stays -1 until it is first looked up, so the station index is read only once
		// per instance.
		if (regionId == -1) {
			regionId = StationInfo.getIndex(this);
		}
		
		// Load saved state
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored if a fetch was pending or the dialog was open.
			// That choice sets the load age limit below.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		pendingPlaylistRefresh = false;
		
		// New work starts only if the manager is not already loading or expanding. Otherwise
		// recreation during a load would send a second request, while the manager's broadcast will
		// still deliver the first result.
		if (!Radio192209_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192209_track_types, R.array.Radio192209_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally the saved playlist may be up to one day old; when a track info dialog
				// is being shown or restored, 0L is passed as the limit instead.
				loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Read in the list of audio files from a resources array
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Radio192209/radio_playlist_687175_236164_192209";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this, R.array.Radio192209_track_files,
						R.array.Radio192209_track_titles, R.array.Radio192209_track_descriptions,
						R.array.Radio192209_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.className = this.getClass().getName();
				playlist = resourceBuilder.build();
				updateTrackList();
			}
		}
		else {
			// On a fresh start while the manager is busy, no bundle holds the flags, so they are
			// recomputed; a restored instance keeps its saved values.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192209_track_types, R.array.Radio192209_track_files);
			}
            // While an expansion runs, the refresh spinner is shown; if the menu does not exist
            // yet, showRefreshAction only marks it to be shown later.
            if (Radio192209_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
		}
		
		// Volume keys control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Main area ads
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupContentAds(this, contentLayout);
		
		// Remember the screen rotation
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation time is kept in lastRotation.
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 means no toolbar text colour was supplied, so applyThemeColors takes it from the
        // theme.
        applyThemeColors(-1);
	}
    
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192209_activity_title);
	}
    
	/**
	 * The value is built but the callers in this class discard it.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + EVENT_KEY_SUFFIX;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A background of -1 means no colour was given, so the controls keep their current background.
	 * The text colour is passed on, and -1 there again means the theme decides.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyThemeColors(titleTextColor);
	}
	
	/**
	 * Sets defaultTextColor from the argument unless it is -1. In that case it uses the text
	 * colour of the toolbar_theme overlay if that attribute resolves, and otherwise keeps the
	 * previous value. toolbarTextColor becomes the overlay's accent colour, falling back to
	 * defaultTextColor. The icons are tinted with SRC_IN, so only their shapes remain, filled with
	 * the text colour.
	 */
	private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int settingsOverlayTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (settingsOverlayTheme != 0) {
                defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, settingsOverlayTheme));
            }
        }
        else {
            defaultTextColor = titleTextColor;
        }
		toolbarTextColor = defaultTextColor;
		int settingsOverlayTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (settingsOverlayTheme != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, settingsOverlayTheme), defaultTextColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultTextColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(defaultTextColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced onto the toolbar as an always-visible icon, or removed entirely
		// when shareMenuVisible is false.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists. If a refresh started before the
		// menu existed, its spinner is expanded now that the item is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
	    // Calls the base class's three-argument onCreateOptionsMenu with the inflater and menu.
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		
		case R.id.share:
			// Share what is playing as plain text
			String shareText = "";
			
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					// The no-track placeholder is not shared as a title.
					if (!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.showsUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item1.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationInfo.getName(this, regionId));
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				// Commands reach the service as start-service intents carrying its own stop action
				// and aimed at its runtime class.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved first so that updateTrackList can scroll back to it
			// after the expanded list arrives.
			savePlaylistPosition();
			refreshPlaylistFromResources();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		// The shuffle cases leave handled false, so the base class also sees these items.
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
			
		// This always shows the no-current-track message; it does not scroll the list.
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
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track details and dialog 3 is the progress dialog shown while those
		// details are fetched; any other id goes to the base class.
		Dialog dlg;
		
		switch (id) {
		
		case 2:
			// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
			// its fields. It is inflated again each time dialog 2 is created.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closing with OK or by cancel both clear the flag, so the dialog is not
						// shown again after the next rotation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dlg = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the task and clears the pending item so it is not saved for
			// restarting. removeDialog drops the dialog, so the next showDialog(3) builds a new
			// one and onPrepareDialog starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
			
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each optional section (artist, album, year, stream status, description) shows its
		// heading, divider and text only when its value is non-empty; otherwise all three are
		// GONE. A missing title is replaced by the no-title string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				View sep;
				
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				sep = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				sep = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				sep = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				sep = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				sep = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the view has laid out the new
							// description; before layout there is no content height to scroll
							// within.
							scrollView.post(new Runnable() {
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
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// The source decides the fetch. A stream uses StreamInfoTask unless its uri matches
			// lastStatusHtml, in which case an empty result is shown. A local asset uses
			// AssetInfoTask on its file descriptor. Anything else uses RemoteInfoTask on the uri.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					if (isNewStatusHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(TrackResult info) {
								showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String statusHtml, int code) {
								switch (code) {
								case StreamInfoTask.ERROR_NO_STATUS:
								case StreamInfoTask.ERROR_HTTP:
									// Only these two error codes keep the status text, so later
									// stream requests can be compared with it in isNewStatusHtml.
									lastStatusHtml = statusHtml;
									break;
								}
								// The progress dialog closes and a toast tells of the failure.
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio192209.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
                            }
                        };
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
							// Clearing the task and the pending item first keeps
							// onSaveInstanceState from saving a finished fetch. A null trackInfo
							// gives empty strings, which hide the artist, album and year sections.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = item.title;
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							// Files have no stream status, so that section stays hidden.
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
                        }
                    };
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is prefixed with the playlist's folder when that
							// folder is non-empty: folder "music" and uri "a.mp3" give
							// "music/a.mp3"; otherwise the uri is used alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, null);
										removeDialog(3);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// With no pending item there is nothing to fetch, so the empty progress dialog is
				// removed by a post rather than during its own preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

    @Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row position, so such items are left to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
		switch (item.getGroupId()) {
		case 1:
            if (ringtoneMenuEnabled) {
				// Groups 1 to 3 first make sure the app can write system settings (API 23 and up),
				// then go on to the storage permission check in setAudioWithPermission.
				if (canWriteSettings()) {
					setAudioWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
            }
			break;

		case 2:
            if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setAudioWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
            }
			break;

		case 3:
            if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setAudioWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
            }
			break;

		case 4:
            if (shareMenuEnabled) {
    			// Share the selected item as plain text
    			Intent shareIntent = null;
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(itemId);
    				if (audioItem != null) {
    					// When the chosen item yields no text, the station name is shared instead.
    					String shareText = buildNowPlayingText(audioItem);
    					if (shareText.length() == 0) {
    						shareText = getString(R.string.listening_to, StationInfo.getName(this, regionId));
    					}
    					shareIntent = new Intent(Intent.ACTION_SEND);
    					shareIntent.setType("text/plain");
    					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    				}
    				else {
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}

    			if (shareIntent != null) {
    				startActivity(shareIntent);
    			}
            }
			break;

		case 6:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(itemId);
				if (infoItem != null) {
					infoItem.kind.isStream();
					// Only the item is stored here; onPrepareDialog for dialog 3 starts the actual
					// fetch.
					pendingTrackInfoItem = infoItem;
					showDialog(3);
				}
			}
			break;

		// Groups 11 and 12 queue a download with autoplay on and off. Streams and items that are
		// not downloadable are skipped. Without a bound cache service, the same request goes out
		// as a DOWNLOAD intent.
		case 11:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.kind.isStream()) {
					if (cacheService != null) {
						cacheService.requestDownload(cacheItem.uri, false, true);
					}
					else {
						Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", cacheItem.uri);
						downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
			
		case 12:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.kind.isStream()) {
					if (cacheService != null) {
						cacheService.requestDownload(cacheItem.uri, false, false);
					}
					else {
						Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", cacheItem.uri);
						downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
			
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null) {
					cacheService.cancelDownload(cacheItem.uri);
				}
			}
			break;
			
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
			
		// Pause (16) and stop (17) act only when this row is the current track of the playlist the
		// service holds; otherwise nothing happens.
		case 16:
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
			
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
			
		// Group 18 clears the saved position of the row's uri. For the track being played it also
		// resets playback in the service. The rows are redrawn whenever a reset happened.
		case 18:
			if (audioService != null && playlist != null) {
				boolean refreshList;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
					}
					refreshList = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemId), 0);
					refreshList = true;
				}
				else {
					refreshList = false;
				}
				if (refreshList) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		case 19:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(cacheItem.uri);
					}
					else {
						Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", cacheItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

        default:
            return super.onContextItemSelected(item);
		}

        // Every handled group returns true so the base class does not handle the item again.
        return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is saved only while a fetch is running, and its presence restarts the
		// fetch on restore.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastStatusHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open; otherwise no
		// offset is saved and restore falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The default play mode is reread on every start, so preference changes made elsewhere
		// apply when the screen returns.
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
			Intent startServiceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			// Player type 3 is the same value this activity assigns wherever it hands the service
			// its playlist.
			startServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered once per start, and onStop unregisters it and nulls the
        // field, so start and stop stay paired.
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is already bound this refreshes the controls at once; otherwise
		// onServiceConnected does it.
		updatePlaybackViews();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding; an expansion
		// saves its own result.
		if (playlistExpandable && !Radio192209_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistService();
		}
			
		// Cancelling the sync task keeps it from touching the list after the screen is hidden.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (serviceBound) {
            // Both flags reset together so that the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
		}

        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// With the title view cleared, the next updatePlaybackViews takes the title from the
		// service again. With the seek bar cleared, progressUpdater uses the time view instead.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses the spinner and drops any deferred request to show it.
		hideRefreshAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The scroll position and the playback state are stored every time the screen leaves the
		// foreground.
		savePlaylistPosition();

		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return, an expandable playlist follows the manager's status: EXPANDED triggers a new
		// expansion from the resources, and SAVED reloads the saved file if it is at most one day
		// old.
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Radio192209_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling the fetch keeps its listener from opening dialogs on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}
	
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// The first row that is fully on screen is stored; -1, meaning no such row (for
			// example an empty list), is stored as 0. updateTrackList reads "listIndex" back to
			// scroll.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes further.
					editor.commit();
				}
			}
		}
	}
	
	// Show either the play or the pause button, depending on whether this playlist is playing
	private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing and holds this playlist; if another
        // playlist plays, this screen still shows play.
        boolean activePlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
            if (activePlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            if (activePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
		}
	}
	
	private void setTrackTitleText(String text) {
		// The text is stored even if the view is missing, so a later save and restore keeps it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Puts the seek bar at 0 and the time at "0:00", looking the bar up if it was cleared in
	 * onStop.
	 */
	private void resetPlaybackPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping always leaves the time visible, whatever phase the blink was in.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run shows the service position, with -1 shown as "0:00", then posts itself again one
	 * second later only while the service plays, so the loop ends by itself on pause or stop. It
	 * posts on the seek bar when there is one and on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, SEEKBAR_TIME_UPDATE_INTERVAL);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, SEEKBAR_TIME_UPDATE_INTERVAL);
					}
				}
			}
		}
	};
	
	private void updatePlaybackViews() {
        // Nothing changes unless the service holds this screen's playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is taken from the service only while the title view is unset (after
				// onStop or playTrack); otherwise broadcasts keep it current.
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Callbacks are removed before posting, so repeated calls never leave two
					// progress loops running.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, SEEKBAR_TIME_UPDATE_INTERVAL);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
        }
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist and starts at its current index, or at
					// 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Pause button clicked
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Prev button clicked
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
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
			else if (id == R.id.next) {
				// Next button clicked
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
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
			else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows the new
				// setting in a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a
				// missing playlist or mode counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	/**
	 * The template playlist with the shuffle, repeat and class settings is put into the manager's
	 * static slot before the EXPAND intent is sent, so the service expands it with the resource
	 * arrays. With SAVE_AFTER_EXPANDING set, the result is also written to the file. The manager
	 * answers with PLAYLIST_EXPANDED or ERROR, and both hide the spinner.
	 */
	private void refreshPlaylistFromResources() {
		Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192209_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio192209/radio_playlist_687175_236164_192209";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.className = this.getClass().getName();
		Radio192209_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192209_track_files);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192209_track_titles);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192209_track_descriptions);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192209_track_types);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}
	
	private void savePlaylistService() {
		Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.action.SAVE", null, this, Radio192209_PlaylistManager.class);
		saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The static slot has to be filled before the intent is sent, because the service saves
		// whatever playlist it finds there.
		Radio192209_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylistService(long maxAge) {
		Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.action.LOAD", null, this, Radio192209_PlaylistManager.class);
		loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager replies PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
		// receiver expand from the resources instead.
		loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	private void updateTrackList() {
		if (recyclerView != null) {
			// The adapter is created once and later only receives the new playlist, so the list
			// keeps its adapter across reloads.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192209));
			}
			else {
				PlaylistAdapter adapterCreator = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapterCreator != null) {
					adapterCreator.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				// A queued refresh starts track 0 when the service is stopped, or paused on a
				// different playlist; it never interrupts this playlist while it is paused.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// The pending pair is stored first so onActivityResult can resume the same request when
		// the user returns from the settings screen.
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the system write-settings page for this package; the result comes back
					// as RC_SET_PERMISSION.
					settingsIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
					startActivityForResult(settingsIntent, RC_SET_PERMISSION);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
				}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}

	private void setAudioWithPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		// The storage permission is checked next. Its request code is the ringtone type itself,
		// which onRequestPermissionsResult maps back to the ringtone kind.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio192209.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
						}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// With the permission already granted, the ringtone kind is set at once and the
			// pending pair is cleared.
			switch (type) {
			case 1:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String reason, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancel_listener) {
		new AlertDialog.Builder(this)
				.setMessage(reason)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancel_listener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The track comes from the pending pair, because the permission result carries no
				// track index.
				startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared after every result, granted or not, so a stale request can
		// never fire later.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Back from the settings screen: if writing is now allowed, the stored request runs again
		// and meets the storage check next; otherwise it is dropped.
		if (requestCode == RC_SET_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setAudioWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	/**
	 * The shuffle mode comes from the local playlist, then from the service, and defaults to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * The mode is set on both the local and the service playlist, which can be separate objects,
	 * and is stored as "PLAYLIST_MODE" in the shared audio preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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
	 * The service gets the mode through its setter, the local playlist gets it directly, and it is
	 * stored as "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist matching this one, whatever its playback
        // state.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // If the telephony manager is unavailable, the device is treated as having a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The local current index always moves. Playback starts only when the adapter has an item at
     * that index and the service is bound. If the binding is gone, the play intent is used to bind
     * again, and onServiceConnected refreshes the views.
     */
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

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the view makes updatePlaybackViews take the new title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackViews();
            }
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
			String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws for any
                    // other value, including null.
                    switch (AudioService.PlaybackState.valueOf(stateValue)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetPlaybackPosition();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop clears the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        case Playing:
                            updatePlaybackViews();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Notify the adapter to update the views with new state changes
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string. A non-empty text
                    // arriving while the service is stopped is blanked, unless the title already
                    // shows no-track.
                    if (newText != null && newText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                    else {
                        newText = getString(R.string.no_track);
                    }
                    setTrackTitleText(newText);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitleText(errorText);
                    }
                }
            }
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service takes the new list is decided before the field is replaced,
                // so it is compared with the old playlist. The shuffle mode below is also read
                // from the old playlist, before the swap.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The playlist manager has loaded the playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist tempPlaylist = Radio192209_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The new list is synced to the service's current track, shown, and saved.
					// Repeat is always reset to OFF.
					applyPlaylistToService(playlist);
					updateTrackList();
					savePlaylistService();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackViews();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved playlist exists, the list is rebuilt by expanding the
				// resources.
				refreshPlaylistFromResources();
			}
			else if ("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The playlist manager has expanded the playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist tempPlaylist = Radio192209_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Same as a load, but with no save here, since the expand request already
					// asked the manager to save.
					applyPlaylistToService(playlist);
					updateTrackList();
					
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
				}

				hideRefreshAction();
			}
			else if ("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					// Only an expansion error ends the spinner; other error statuses leave the
					// screen as it is.
					case ERROR_EXPANDING:
						hideRefreshAction();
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
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Without a menu item yet, the request is remembered and onCreateOptionsMenu expands the item
	 * later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
		else {
			showRefreshProgress = true;
		}
	}	
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}	
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The binder holds a reference to the service. If the service already has a matching
		// non-empty playlist, this screen adopts that same object so both share one current index.
		// If the service has none, it receives this playlist. A different non-empty playlist in
		// the service is left alone.
		public final void onServiceConnected(ComponentName className, IBinder service) {

            // Store reference to the service object
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
			
			// Update the on-screen time and title
			updatePlaybackViews();
			
			// Blink the time display when paused
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// A paused track starts the time blinking at once, because no state broadcast will
				// arrive for it.
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
					}
				}
				else {
					// Give the service our playlist if it has none
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
		}
		
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Moves the service onto a freshly loaded or expanded list without losing its place. If the
	 * service already holds this screen's current list object, only the playback state is copied.
	 * A different list that does not match is left untouched. Otherwise the service's index is
	 * kept when its item is the track playing; if not, the playing item is looked up in the new
	 * list, first as an item and then by uri. For example, with the service at index 4 and that
	 * row being the playing track, the new list also becomes current at 4.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isSameObject(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int serviceTrackIndex = serviceList.getCurrentIndex();
					if (serviceTrackIndex == -1 || !AudioItem.sameTrack(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioServiceTrack = audioService.getCurrentItem();
						if (audioServiceTrack != null) {
							serviceTrackIndex = newPlaylist.indexOf(audioServiceTrack);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUri(audioServiceTrack.uri);
							}
						}
						else {
							serviceTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// The new list takes over the service's playback state so the rows draw the right
				// status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
	}
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Store reference to the service object
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The index file is opened as soon as the service is reachable, before any cache
			// query.
			cacheService.openFile(CACHE_INDEX_FILENAME);
		}
		
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	private boolean isCachedFilePresent(String uri) {
		// A uri counts as cached only when the service is bound, the uri is non-empty and the file
		// at the service's path exists.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	private boolean isNewStatusHtml(String html) {
		// A null uri never counts as new, so a stream without a uri shows an empty result.
		return html != null && !html.equals(lastStatusHtml);
	}
		
	private void showTrackInfo(final AudioItem item, final TrackResult info) {
		// Clearing these before posting means a save in the meantime does not restart the fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					
					populateTrackInfo(item, info);
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					
					isNewStatusHtml(item.uri);
				}
			});
		}
	}
	
	private void populateTrackInfo(AudioItem item, TrackResult info) {
		// Stream details extend the title with the current song after a blank line, so "Station"
		// with song "Tune" becomes "Station", a blank line, then "Tune". The status block lists
		// online or offline, current and unique listeners, peak, maximum and bitrate on separate
		// lines. Artist, album and year are always blank for these results.
		if (info != null && info != TrackResult.empty()) {
			String linebreak = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + linebreak + linebreak + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + linebreak
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + linebreak
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + linebreak
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + linebreak
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private String getRingtoneTypeName(int type) {
		String typeName;
	
		// Only the three RingtoneManager types used by this class are accepted; any other value
		// throws.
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

	private void startSetRingtoneService(int index, int rtype) {
		// Checks run in order: external storage mounted, playlist present, index valid, not a
		// stream, and, for a ringtone, a phone on the device. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(rtype)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && rtype == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", rtype);
						startService(ringtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(rtype)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void showToast(String text) {
		// Empty text shows nothing; otherwise the single toast is updated and shown again.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Builds the listening_to text. A title gets artist, album and year in parentheses, joined by
	 * commas where present: "Song", "A" and "1999" give "Song (A, 1999)". The uri is appended when
	 * the item shows it. With no title the uri alone is used, and with neither an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String title;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);
	
				if (hasArtist || hasAlbum || hasYear) {
					String fullTitle = title + " (";
					if (hasArtist) {
						fullTitle += itemArtist;
						if (hasAlbum) {
							fullTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							fullTitle += ", " + itemYear;
						}
					}
					else if (hasAlbum) {
						fullTitle += itemAlbum;
						if (hasYear) {
							fullTitle += ", " + itemYear;
						}
					}
					else if (hasYear) {
						fullTitle += itemYear;
					}
					title = fullTitle + ")";
				}
	
				// Remote items get their address appended
				if (item.showsUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else {
                String itemLocation = item.uri;
                if (itemLocation != null && itemLocation.length() > 0) {
					title = item.uri;
				}
				else {
					title = "";
				}
			}
		}
		else {
			title = "";
		}
		return getString(R.string.listening_to, title);
	}

	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads the playlist and both services through this field, so it has to be set
		 * before execute.
		 */
		Radio192209 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so onStop's cancel ends it between
					// items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = AudioItem.sameTrack(item, currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A file marked downloaded is unmarked when storage is unavailable
								// or the file is gone.
								if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued files are requested again; a row
								// still marked playing or streaming that is not the current track
								// is set to STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.cacheService.requestDownload(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's row takes the service state: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the downloaded flags are checked; play states
					// are left alone.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(storageAvailable && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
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
			// The rows are redrawn only if some state changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
