/*
 * Shows a radio station's track list in a RecyclerView and drives playback through a bound
 * AudioService, which it steers with action intents carrying a track index and PLAYER_TYPE. The
 * list is either built at once from resource arrays or loaded or expanded in the background by
 * Radio192067_PlaylistManager, whose result broadcasts PlaylistManagerReceiver turns into a new
 * playlist that is synced with and handed to the service. AudioServiceReceiver keeps the title,
 * time, seek bar and play/pause buttons current, but only while the service holds a playlist
 * matching the activity's. A track-info dialog pair runs an async lookup between a progress dialog
 * and a result dialog. Setting a ringtone-type sound runs through a write-settings step and then a
 * storage-permission step, joined by pendingSoundType and pendingTrackIndex. onStart binds the
 * service and registers three receivers, and onStop undoes both, so the two must stay paired.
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
 * Radio activity, plays streaming radio stations
 **/
public class Radio192067 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	// Constants

	private static final String PLAYLIST_ID = "Radio192067/radio_playlist_687175_236164_192067";
	/**
	 * File name passed to the playlist manager with every save, load and expand request, so all
	 * three work on the same stored playlist.
	 */
	private static final String FILENAME = "Radio192067_playlist.json";

	/**
	 * Keys in the activity-private store from getPreferences: the list scroll index is written by
	 * saveListPosition and read back by updateList, and the track index and playback state are
	 * written alongside it.
	 */
	private static final String LISTINDEX_PREFERENCE = "listIndex";
	private static final String TRACK_INDEX_PREFERENCE = "currentTrack";
	private static final String PLAYBACK_STATE_PREFERENCE = "playerState";

	/**
	 * Assigned to audioService.playerType and sent as the PLAYER_TYPE extra on start and play
	 * intents, so each command from this screen carries the same player type.
	 */
	private static final int PLAYER_TYPE = 3;

	/**
	 * Ids for the managed dialogs; showDialog with one of them runs onCreateDialog on first use
	 * and onPrepareDialog on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These values are used as context-menu group ids, while the menu item id carries the track
	 * index, so onContextItemSelected switches on the group and reads the index from the item id.
	 */
	private static final int MENU_TRACK_PLAY = 14;
	private static final int MENU_TRACK_RESUME = 15;
	private static final int MENU_TRACK_PAUSE = 16;
	private static final int MENU_TRACK_STOP = 17;
	private static final int MENU_TRACK_RESET = 18;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_ALARM_SOUND = 3;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_DELETE_DOWNLOADED = 19;
	private static final int MENU_SHARE = 4;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it differs
	 * from the codes 1 to 3 that the storage-permission requests use.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Shared-preferences file that stores the shuffle and repeat mode names, separate from the
	 * per-activity store that holds the list position.
	 */
	private static final String MY_PREFERENCES = "com.ralronex.narodnamuzika.AudioActivity";
	private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

	private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";


	// Members

	private static boolean firstLaunch = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with a fixed theme name.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set in onServiceConnected and cleared in onDestroy; almost every playback path checks it for
	 * null because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; bindPending stops
	 * onStart from issuing a second bindService while one is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * The activity's own playlist; onServiceConnected can swap it for the service's object when
	 * the two match, so both then share one instance and its current index.
	 */
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Feature switches for the context menu; both onCreateTrackContextMenu and
	 * onContextItemSelected test them, so a disabled action is neither offered nor run.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareMenu = true;

	/**
	 * Track index held across the permission dialogs for a pending sound change; -1 means nothing
	 * is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Toggled on each blink tick and decides whether the next tick shows or hides the current
	 * time.
	 */
	private boolean timeVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Created once and reused by showToast, so rapid mode changes replace the shown text instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;

	private CacheListener cacheListener;

	/**
	 * When set, updateList and onServiceConnected start track 0 once a playlist and the service
	 * are both present, then clear it.
	 */
	private boolean trackInfoPending;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills its sections and onSaveInstanceState reads
	 * the scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * True while the track-info dialog is open; it is saved in the instance state, and both dialog
	 * buttons clear it so a dismissed dialog is not shown again after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Texts and scroll offset shown by the track-info dialog; all are saved and restored, so the
	 * dialog reappears with the same content after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means a lookup is under way, and it is parcelled
	 * into the saved state so the lookup can restart.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the stream-info error callback, compared by isNewUrl and saved in the instance
	 * state; volatile makes each write visible to any thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist must be expanded from its resource arrays by the playlist manager; it
	 * selects between the background load, save and refresh paths and the plain resource-built
	 * list.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity is retaining an instance across a configuration change and cleared in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is built or when the refresh action was removed;
	 * startRefreshAnimation then sets startProgressWhenReady instead of animating.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved and
	 * restored, and compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * startProgressWhenReady defers the refresh spinner until the menu item exists, and
	 * needRefreshAction decides whether the refresh item stays in the menu; both survive
	 * recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Background color taken from onToolbarSwatchReady when it is not -1 and applied to the
	 * controls layout.
	 */
	private int swatchColor;
	/**
	 * -1 means not yet read; onCreate fills it from StationInfo.getIndex, and it is then passed to
	 * StationInfo.getName to build the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * Starting values that applyThemeColor replaces with theme colors, or with a custom color,
	 * before the controls are tinted.
	 */
	private int textColor = -536870913;
	private int highlightColor = -536870913;

	/**
	 * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Set by cacheConnection; when it is null the download and delete actions fall back to
	 * starting AudioCacheService with an intent, and cancel and reset skip the cache step.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Returns true when no TelephonyManager is available, so only a device that reports
	 * PHONE_TYPE_NONE counts as phoneless; that case hides the ringtone menu item and blocks
	 * setting a ringtone.
	 */
	private boolean hasPhone() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * From Android M on the user must grant write-settings through the system screen, so
	 * Settings.System.canWrite is asked; on older versions the manifest permission alone decides.
	 */
	private boolean canWriteSettings() {
		boolean granted;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		} else {
			// Permission was granted in the manifest
			granted = true;
		}

		return granted;
	}


	/**
	 * Sound type held across the permission dialogs: 1 ringtone, 2 notification, 3 alarm, -1 none.
	 * The same number is used as the storage-permission request code, so
	 * onRequestPermissionsResult maps it back to the sound type.
	 */
	private int pendingSoundType = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192067_activity_title);

		// The controls are inflated from a stub before the buttons are looked up, so the lookups
		// below can find them; View.NO_ID leaves the inflated root with the id from its own
		// layout.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			final View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}


		// Each button is looked up only if still null and routed to onClick; a layout without one
		// of them simply leaves it null.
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

		// The recycler view is used without a null check, so the content layout must contain it.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = StationInfo.getIndex(this);
		}

		boolean needDownloadTrackInfo = false;
		// needDownloadTrackInfo is true when a lookup was in progress or the info dialog was open;
		// it forces a fresh playlist load with maximum age zero.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needDownloadTrackInfo = (trackInfoItem != null) || showingTrackInfo;

			// Restore state of track info dialog in case we re-show it
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, so the controls are not blank while the service is
			// still binding.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		trackInfoPending = false;

		// Three paths: manager idle and list expandable sends a background load; manager idle and
		// not expandable builds the playlist at once from the four resource arrays; manager busy
		// waits for its broadcast, recomputing the flags only on a fresh start and showing the
		// spinner if it is expanding.
		if (!Radio192067_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192067_track_types, R.array.Radio192067_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age zero will force a refresh; one day will expand only if over a day old
				loadPlaylist((!showingTrackInfo && !needDownloadTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_ID;
				// In onCreate both playlist and audioService are still null, so currentShuffleMode
				// gives SEQUENTIAL here; repeat always starts OFF for this list.
				final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192067_track_files, R.array.Radio192067_track_titles, R.array.Radio192067_track_descriptions, R.array.Radio192067_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.className = this.getClass().getName();
				playlist = resourceExpander.build();
				updateList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192067_track_types, R.array.Radio192067_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192067_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the text color from the toolbar theme instead of a
		// custom color.
		applyThemeColor(-1);

	}

	/**
	 * Managed dialogs are built once per id and cached until removeDialog, which is why the
	 * progress dialog is removed rather than dismissed after each lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Kept in a field because onPrepareDialog and onSaveInstanceState need the
				// inflated views after creation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so a closed dialog is not
								// reopened after the next recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running lookup, forgets the item so it is not saved, and
				// removes the dialog so the next show builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog: for the info dialog it copies the stored texts into the views, and
	 * for the progress dialog it starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled unless the dialog is meant to be showing, so stale texts are
				// not written into a hidden dialog.
				if (showingTrackInfo) {
					if (trackInfoView != null) {

						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							// An empty or null title shows the track_has_no_title text instead.
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
								titleView.setText(trackInfoTitle);
							} else {
								titleView.setText(getString(R.string.track_has_no_title));
							}
						}

						View listHeading = trackInfoView.findViewById(R.id.artist_heading);
						View listDivider = trackInfoView.findViewById(R.id.artist_line);
						TextView listView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Each section (artist, album, year, stream status, description) follows
						// one rule: heading, divider and text are all VISIBLE with a non-empty
						// value and all GONE otherwise.
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (listHeading != null) {
								listHeading.setVisibility(View.VISIBLE);
							}
							if (listDivider != null) {
								listDivider.setVisibility(View.VISIBLE);
							}
							if (listView != null) {
								listView.setText(trackInfoArtist);
								listView.setVisibility(View.VISIBLE);
							}
						} else {
							if (listHeading != null) {
								listHeading.setVisibility(View.GONE);
							}
							if (listDivider != null) {
								listDivider.setVisibility(View.GONE);
							}
							if (listView != null) {
								listView.setVisibility(View.GONE);
							}
						}

						listHeading = trackInfoView.findViewById(R.id.album_heading);
						listDivider = trackInfoView.findViewById(R.id.album_line);
						listView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (listHeading != null) {
								listHeading.setVisibility(View.VISIBLE);
							}
							if (listDivider != null) {
								listDivider.setVisibility(View.VISIBLE);
							}
							if (listView != null) {
								listView.setText(trackInfoAlbum);
								listView.setVisibility(View.VISIBLE);
							}
						} else {
							if (listHeading != null) {
								listHeading.setVisibility(View.GONE);
							}
							if (listDivider != null) {
								listDivider.setVisibility(View.GONE);
							}
							if (listView != null) {
								listView.setVisibility(View.GONE);
							}
						}

						listHeading = trackInfoView.findViewById(R.id.year_heading);
						listDivider = trackInfoView.findViewById(R.id.year_line);
						listView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (listHeading != null) {
								listHeading.setVisibility(View.VISIBLE);
							}
							if (listDivider != null) {
								listDivider.setVisibility(View.VISIBLE);
							}
							if (listView != null) {
								listView.setText(trackInfoYear);
								listView.setVisibility(View.VISIBLE);
							}
						} else {
							if (listHeading != null) {
								listHeading.setVisibility(View.GONE);
							}
							if (listDivider != null) {
								listDivider.setVisibility(View.GONE);
							}
							if (listView != null) {
								listView.setVisibility(View.GONE);
							}
						}

						listHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						listDivider = trackInfoView.findViewById(R.id.shoutcast_line);
						listView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (listHeading != null) {
								listHeading.setVisibility(View.VISIBLE);
							}
							if (listDivider != null) {
								listDivider.setVisibility(View.VISIBLE);
							}
							if (listView != null) {
								listView.setText(trackInfoShoutcast);
								listView.setVisibility(View.VISIBLE);
							}
						} else {
							if (listHeading != null) {
								listHeading.setVisibility(View.GONE);
							}
							if (listDivider != null) {
								listDivider.setVisibility(View.GONE);
							}
							if (listView != null) {
								listView.setVisibility(View.GONE);
							}
						}

						listHeading = trackInfoView.findViewById(R.id.description_heading);
						listDivider = trackInfoView.findViewById(R.id.description_line);
						listView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (listHeading != null) {
								listHeading.setVisibility(View.VISIBLE);
							}
							if (listDivider != null) {
								listDivider.setVisibility(View.VISIBLE);
							}
							if (listView != null) {
								listView.setText(trackInfoDescription);
								listView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the newly set
									// description has been laid out; trackInfoScrollY is 0 for a
									// fresh lookup or the saved offset after recreation.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (listHeading != null) {
								listHeading.setVisibility(View.GONE);
							}
							if (listDivider != null) {
								listDivider.setVisibility(View.GONE);
							}
							if (listView != null) {
								listView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}

			// Three lookup routes: stream tracks use StreamInfoTask unless the URL equals
			// lastBadHtml, local assets use AssetInfoTask on the asset's file descriptor, and
			// others use RemoteInfoTask; each ends by removing the progress dialog and showing the
			// info dialog.
			case DIALOG_GETTING_TRACK_INFO: {
				// Copied into a final local so the listeners keep the item even after the field is
				// cleared.
				final AudioItem trackInfoItem1 = trackInfoItem;
				if (trackInfoItem1 != null) {
					if (trackInfoItem1.kind.isStream()) {
						if (isNewUrl(trackInfoItem1.uri)) {
							this.trackInfoItem = trackInfoItem1;
							final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
								@Override
								public void onResult(TrackResult result) {
									showTrackInfo(trackInfoItem1, result);
								}

								@Override
								public void onError(String html, int errorCode) {
									// Only codes -3 and -1 keep the failing HTML, in lastBadHtml.
									switch (errorCode) {
										case StreamInfoTask.ERROR_HTTP:
										case StreamInfoTask.ERROR_NO_STATUS:
											lastBadHtml = html;
											break;
									}
									// The lookup failed: the progress dialog closes with a toast
									// (the station's error runnable, Radio192067$18).
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												Toast.makeText(Radio192067.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};
							// Kept in trackInfoTask so the progress dialog's cancel and onDestroy
							// can stop it.
							final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{trackInfoItem1.uri});
						} else {
							// A known-bad URL has no track info available, so show the empty info now
							showTrackInfo(trackInfoItem1, TrackResult.empty());
						}
					} else {
						this.trackInfoItem = trackInfoItem1;
						// The listener replaces every text field, so the dialog never mixes values
						// from the previous track with the new one.
						final TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = trackInfoItem1.title;
								// With no info, the texts are blanked so values from the previous
								// track are not shown (Radio192067$16).
								if (info != null) {
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
								} else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = trackInfoItem1.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						if (trackInfoItem1.isLocalAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String filename = trackInfoItem1.uri;
								// A non-empty playlist folder is put in front of the asset name:
								// folder "songs" and uri "a.mp3" open "songs/a.mp3"; with a null
								// or empty folder the uri is opened as given.
								final String folderName = playlist != null ? playlist.folder : null;
								if ((folderName != null) && !"".equals(folderName)) {
									filename = folderName + "/" + filename;
								}
								assetInfoTask.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								this.trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Show empty track info, showing the title
											showTrackInfo(trackInfoItem1, TrackResult.empty());
										}
									});
								}
							}
						} else {
							final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{trackInfoItem1.uri});
						}
					}
				} else {
					// With no item to look up, the progress dialog is closed through a post, so
					// the removal runs after the current show has finished.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Close the progress dialog
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml, which sends the stream lookup straight to
	 * the empty result.
	 */
	private boolean isNewUrl(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup fields at once so a save in between doesn't restart the lookup, then swaps
	 * the progress dialog for the info dialog on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * With a real result the title gets the song title after two line separators, for example
	 * "Station" and "Song" give "Station", a blank line, then "Song"; the stream block lists
	 * status, current and unique listeners, peak, maximum and bitrate on five lines. Artist, album
	 * and year are cleared in every case.
	 */
	private void setTrackInfo(AudioItem item, TrackResult result) {
		if ((result != null) && (result != TrackResult.empty())) {
			final String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(result.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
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
	 * Created with the activity, so it posts to the looper of the thread that built the activity;
	 * dialog changes from lookup callbacks go through it.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The share action is pinned to the toolbar when enabled; the refresh action is kept only when
	 * the playlist can be expanded, and a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show the share action if we're supposed to.
		if (showShareMenu) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Applies the mode to the service and to the activity's playlist, then commits the mode name
	 * synchronously to the shared preferences before showing the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save modes to preferences
		final SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service's playlist is updated separately because it can be a different object from the
	 * activity's; the mode name is then committed to the shared preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		if (audioService != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = shuffleMode;
			}
		}

		// Save modes to preferences
		final SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Reuses the single toast, so only the latest message stays on screen.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Negative indexes are ignored; any other index is played through playTrack.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The track index goes into each item's id and the action into its group id; the info item
	 * appears only when the row resolves to an item, and the ringtone item also needs a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			final AudioItem trackItem = playlist.getItem(index);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Items with id -1 go straight to the base class; an unknown group returns the base result,
	 * while every known group reports handled even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
				// Write-settings comes first: if it is already allowed the storage-permission step
				// runs, otherwise the write-settings dialog is shown and the flow resumes in
				// onActivityResult.
				case MENU_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;

				case MENU_SET_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;

				case MENU_SET_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;

				case MENU_SHARE:
					if (shareEnabled) {
						Intent shareIntent;
						if (playlist != null) {
							final AudioItem trackItem = playlist.getItem(itemId);
							if (trackItem != null) {
								// The share text comes from buildNowPlayingText; an empty result
								// is replaced by the listening_to text with the station name.
								String shareText = buildNowPlayingText(trackItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case MENU_TRACK_INFO:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							trackItem.kind.isStream();
							// Only the item is recorded here; showing the progress dialog triggers
							// onPrepareDialog, which starts the lookup.
							trackInfoItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(itemId);
						// Streams and items that are not downloadable are skipped; a bound cache
						// service gets the request directly, otherwise AudioCacheService is
						// started with a DOWNLOAD intent whose AUTOPLAY extra is true.
						if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(trackItem.uri, false, true);
							} else {
								final Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case MENU_DOWNLOAD:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(itemId);
						// Same as download-and-play but with autoplay off.
						if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.kind.isStream()) {
							if (cacheService != null) {
								cacheService.requestDownload(trackItem.uri, false, false);
							} else {
								final Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case MENU_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; without it this does nothing.
					if ((playlist != null) && (cacheService != null)) {
						final AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;

				case MENU_TRACK_PLAY: {
					playTrack(itemId);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_TRACK_RESUME: {
					playTrack(itemId);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_TRACK_PAUSE:
					// Pause and stop act only when the service holds this playlist and the row is
					// its current track; autoplay is turned off before the command is sent.
					if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case MENU_TRACK_STOP:
					if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case MENU_TRACK_RESET:
					if ((audioService != null) && (playlist != null)) {
						boolean changed;
						// For the current track of the service's playlist, playback is reset and
						// the cached progress set to 0; for any other track only the cached
						// progress is reset, which needs the cache service. The list is redrawn
						// only if something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_DELETE_DOWNLOADED:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							// A bound cache service deletes the file directly; otherwise a DELETE
							// intent starts AudioCacheService with the track URI.
							if (cacheService != null) {
								cacheService.deleteCachedFile(trackItem.uri);
							} else {
								final Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Play hands the activity's playlist to the service and plays its current index, or 0 without
	 * a playlist. Previous and next go to the service when it holds this playlist; otherwise only
	 * the activity's playlist index moves and the list is redrawn.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Only SEQUENTIAL counts as off, so any other mode switches back to SEQUENTIAL.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The cycle order is OFF, ONE_TRACK, ALL_TRACKS, OFF. The current mode is taken from
				// the playlist, or OFF when there is none.
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	 * Share text comes first from the service's now-playing text, skipping the no_track text and
	 * adding the item URI when it is shown; then from the playlist's current item; then from the
	 * station name. For example, text "Song" and a shown URI give listening_to("Song"), a space,
	 * then the URI.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String shareText = "";
				if ((audioService != null) && audioService.hasTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem trackItem = audioService.getCurrentItem();
					if ((trackItem != null) && trackItem.showsUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += trackItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expanding, so updateList scrolls back to it
				// when the expanded list arrives.
				saveListPosition();

				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				// handled stays false for both shuffle items, so the item is passed on to the base
				// class as well.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				// Without a playlist the repeat items change nothing and fall through to the base
				// class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}

		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The item is saved only while a lookup is running, and the scroll offset only while the info
	 * dialog is open; onCreate reads all keys back, so the key strings must stay identical on both
	 * sides, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds, and unregisters the three receivers that onStart registered.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio192067_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound) {
			// Detach our existing connection
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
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
		if (seekBar != null) {
			seekBar.removeCallbacks(timeUpdater);
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(timeUpdater);
		}

		// Dropping the cached views makes updatePlaybackUi set the title again after the next
		// start, since it writes the title only when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

	}

	/**
	 * Refreshes the play mode, binds the player service with a START intent, registers the
	 * receivers that onStop removes, and redraws the controls from any already-bound service.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// bindPending stays set until onStop clears it, so repeated starts before the connection
		// arrives don't bind twice.
		if (!serviceBound && !bindPending) {
			bindPending = true;

			// Send a start intent that points to the player service
			Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);

			// Attach a new connection to the player service
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Receives the playlist manager's results: LOADED and EXPANDED install the manager's playlist,
	 * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, because afterwards the comparison
				// would be made against the new object; it is true when the service has no
				// playlist and false when no service is bound.
				boolean playlistMatches = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement so the old playlist's shuffle mode carries over to
				// the loaded one; repeat is reset to OFF.
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				final Playlist loadedPlaylist = Radio192067_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync playlist item with modified state from service, if any
					syncPlaylistWithService(playlist);

					updateList();
					// The loaded playlist, now synced with the service, is written back through
					// the manager.
					savePlaylist();

					// If our playlist is (still) the same as the service's playlist then point the service to the newly-loaded playlist
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					// Restore state of playback buttons and other UI from the new playlist
					updatePlaybackUi();

					// A paused service on this playlist makes the restored time blink again.
					if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}

				}
			} else if ("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If we can't load the playlist, try expanding it from the resources
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatches = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				final Playlist expandedPlaylist = Radio192067_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync playlist item with modified state from service, if any
					syncPlaylistWithService(playlist);

					updateList();

					// If our playlist is (still) the same as the service's playlist then point the service to the newly-loaded playlist
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}
				// Whether or not a playlist came back, the expansion is over, so the spinner
				// stops.
				stopRefreshAnimation();
			} else if ("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action
			} else if ("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the manager sends a name outside PlaylistStatus.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Used to handle broadcasts from ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * True whenever the service holds a playlist matching the activity's, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Used to handle broadcasts from mediaplayer service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every service broadcast is ignored unless the service holds this activity's playlist, so
		 * another screen's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Only react to broadcasts while our playlist is the one in the service
			if (isCurrentPlaylistPlaying()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					final String stateText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// valueOf throws on a null or unknown state text.
					switch (AudioService.PlaybackState.valueOf(stateText)) {

						// Preparing shows the pause button, stops blinking and zeroes the seek bar
						// and time.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						}

						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// The title is blanked on stop unless it is null or already the
							// no_track text.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}

						case Playing: {
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}

						case Paused: {
							updatePlayPauseButtons(false);
							// While paused the time blinks; every other state stops the blinking.
							startBlinking();
							break;
						}

						default:
							break;
					}

					// Redrawn after every state change so row indicators follow the service.
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						final int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; while the service is stopped and the title
					// isn't already no_track, a new text is blanked instead of shown.
					if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
						// Suppress updating Now Playing text if service is in stopped state
						if (audioService != null) {
							if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
					// No action
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}

		}
	}

	/**
	 * Second step of setting a sound: records the request, then sets the sound at once if storage
	 * permission is held; otherwise it asks, either after a rationale dialog or directly, using
	 * the sound type as the request code.
	 */
	private void setSoundWithPermission(int soundType, int trackIndex) {
		this.pendingSoundType = soundType;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Request the permission
								ActivityCompat.requestPermissions(Radio192067.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Treat a cancel the same as a negative button
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission; the sound type is the request code
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			// Permission has already been granted
			switch (soundType) {
				case 1:
					// pendingTrackIndex was set to trackIndex at the top, so the requested track
					// is used; both pending values are cleared afterwards.
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingSoundType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1, 2 and 3 map to ringtone, notification and alarm; an empty or denied result sets
	 * nothing. The pending values are cleared in every case, including for codes passed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step of setting a sound: explains why write-settings is needed and, on OK, opens the
	 * system screen for this package; the result returns to onActivityResult.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		this.pendingSoundType = soundType;
		this.pendingTrackIndex = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Treat a cancel the same as a negative button
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; cancel
	 * goes to its own listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the system screen, the storage step runs only if writing is now allowed
		// and a request is still pending; otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			// Check to see if write-settings is allowed now
			if (canWriteSettings()) {
				// Continue with the storage permission
				if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				// Permission was not granted
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Used to connect and disconnect to/from service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				// If service has no playlist defined then set the newly-loaded playlist
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				} else {
					// If our playlist is (still) the same as the service's playlist then take over the service's playlist
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				if (trackInfoPending) {
					playTrack(0);
					trackInfoPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service opens this screen's cache file; a disconnect clears the bound
	 * flag and the listener.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Load cache file from flash storage
			cacheService.openFile("Radio192067_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192067_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The parent check is always made against the "material" theme name.
	 */
	@Override
	protected boolean isParentReachable() {
		final String themeName = "material";
		return parentChecker.isReachable(this, themeName);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	protected void setContentView() {
		// Called by the base activity to set the layout; audio_main must contain the views looked
		// up in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being retained; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the text tint is applied in every
	 * case, from custom when it is not -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int custom) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			// Apply swatch-color to Play/Stop controls.
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColor(custom);
	}

	/**
	 * With custom -1 the text color comes from the toolbar theme, keeping the previous value if
	 * the theme attribute is missing; highlightColor is the theme accent, falling back to the text
	 * color. Play, pause and stop are tinted and the title and time recolored.
	 */
	private void applyThemeColor(int custom) {
		// Text color of the controls comes from the toolbar theme unless a custom color is given
		if (custom == -1) {
			final int textAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (textAttrId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textAttrId));
			}
		} else {
			textColor = custom;
		}

		highlightColor = textColor;
		final int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), textColor);
		}

		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}

		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Adds the non-empty artist, album and year in brackets, comma-separated: title "Song", artist
	 * "Band", no album, year "Y" gives "Song (Band, Y)". Without a title the URI alone is used.
	 * The result is always wrapped in the listening_to text.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String text = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				final String artist = trackItem.artist;
				final String album = trackItem.album;
				final String year = trackItem.year;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				text = trackTitle;
				if (trackItem.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += trackItem.uri;
				}
			} else {
				final String url = trackItem.uri;
				text = (url != null) && (url.length() > 0) ? trackItem.uri : "";
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * A cached copy counts only if the cache service is bound, the URL is non-empty, and a file
	 * exists at the cache service's path for it.
	 */
	private boolean isCachedFileAvailable(String url) {
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * The playlist is handed over through setCurrentPlaylist before the SAVE request is sent; the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.action.SAVE", null, this, Radio192067_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", FILENAME);
		Radio192067_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMilliSecs) {
		// This will NOT be blocking; it will complete asynchronously and result in a broadcast
		final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.action.LOAD", null, this, Radio192067_PlaylistManager.class);
		// The result is expected among the manager broadcasts that PlaylistManagerReceiver
		// handles, such as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Sent with the application context and the four resource-array ids, and asks the manager to
	 * save after expanding; the spinner started here stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192067.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio192067_PlaylistManager.class);
		// Make a partial playlist here with just the playlist-ID, and hand it to the playlist-manager
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = this.getClass().getName();
		Radio192067_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192067_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192067_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192067_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192067_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady, and
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this playlist. The title is set only if the view was
	 * dropped, a position of -1 shows "0:00", and while playing the time updater is removed and
	 * reposted so exactly one tick is queued a second later.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && (timeCurrentView != null)) {
					timeCurrentView.removeCallbacks(timeUpdater);
					timeCurrentView.postDelayed(timeUpdater, 1000L);
				}

			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private static String analyticsEventName() {
		// Gives "radio_event": "Radio" lowercased with "_event" appended.
		return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * The playlist index moves even without a service; with a row item and a service, the service
	 * gets the playlist and a play intent for this index, and the same intent is used to bind if
	 * the service isn't bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		final AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;
		if ((trackItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);

			// Switching tracks clears the previous track info
			trackTitleView = null;

			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so it can be saved and restored.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The adapter is created once, with this activity as both click and context-menu listener, and
	 * later just given the new playlist; the list then scrolls to the saved index, 0 by default.
	 */
	private void updateList() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				final int layout = R.layout.audio_list_row_radio192067;
				final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layout);
				playlistView.setAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Set scroll-position
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt(LISTINDEX_PREFERENCE, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (trackInfoPending && (playlist != null) && (audioService != null)) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				final boolean playlistMatches = playlist.matches(audioServicePlaylist);
				// Track 0 starts only if the service is stopped, or paused on a different
				// playlist, so a paused track of this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
				trackInfoPending = false;
			}
		}
	}

	/**
	 * setSound passes only the three RingtoneManager types handled here; any other value throws.
	 */
	private String soundTypeName(int soundtype) {
		switch (soundtype) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + soundtype);
		}
	}

	/**
	 * Refuses when external storage isn't mounted, the index isn't valid, the track is a live
	 * stream, or a ringtone is asked for on a phoneless device; otherwise SetRingtoneService gets
	 * the item, the playlist folder and the sound type.
	 */
	private void setSound(int trackIndex, int soundtype) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				final AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (trackItem != null) {
					if (trackItem.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundtype)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && soundtype == RingtoneManager.TYPE_RINGTONE) {
						// A ringtone can't be set on a device without a phone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundtype);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundtype)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * The pause button shows only when enabled and the service holds this playlist; play and pause
	 * are kept mutually exclusive, and missing views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean enabled) {
		final boolean usePause = enabled && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usePause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usePause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows or hides the time according to timeVisible and then flips it, so the
		// time alternates between visible and invisible.
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The time view is made visible again so it is not left hidden in mid-blink.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (timeCurrentView != null)) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * The view is looked up on first use and again after onStop dropped the cached references.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's playback state and
	 * current index, committed synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LISTINDEX_PREFERENCE, index);
					if (playlist != null) {
						editor.putString(PLAYBACK_STATE_PREFERENCE, playlist.playbackState.name());
						editor.putInt(TRACK_INDEX_PREFERENCE, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so updateList can scroll back after
		// recreation or reload.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED one
		// reloads if the stored copy is over a day old, and any other status leaves the list
		// alone.
		if (playlistExpandable) {
			AdManager.resume();

			final PlaylistStatus status = Radio192067_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running lookup is cancelled and the lookup item and service reference dropped, so late
		// callbacks find nothing to act on.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	private Runnable timeUpdater = new Runnable() {

		@Override
		public final void run() {

			// Updates the seek bar and time from the service position, with -1 showing "0:00", and
			// reposts itself a second later on whichever view is present for as long as the
			// service keeps playing.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(timeUpdater, 1000L);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(timeUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Copies the service's current track and playback state into a matching playlist, then gives
	 * that playlist to the service. A different service playlist that doesn't match returns early,
	 * leaving the service unchanged.
	 */
	private void syncPlaylistWithService(Playlist activityPlaylist) {
		if ((audioService != null) && (activityPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Don't re-sync from service if this is the same playlist as the current one
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(activityPlaylist)) {
						return;
					}
					// The service's index is trusted only when its item is the same track the
					// service is playing; otherwise the activity's playlist is searched for that
					// item, then by its URI, and an index that isn't valid is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							index = activityPlaylist.indexOf(trackItem);
							if (index == -1) {
								index = activityPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (activityPlaylist.isValidIndex(index)) {
						activityPlaylist.setCurrentIndex(index);
					}
				}

				activityPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(activityPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Updates the cache state of the playlist items in the background
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * All work reads the activity through this field, so it must be set before execute.
		 */
		Radio192067 activity;

		/**
		 * Reconciles cache records with reality: the downloaded flag is cleared when the file or
		 * storage is gone, queued items are requested when auto-download is on, stale playing or
		 * streaming states become STOPPED, and the current track gets STREAMING, PLAYING or
		 * PAUSED. Without a service only the downloaded flags are checked; the result says whether
		 * anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				final boolean storageAvailable = CacheSettings.isStorageAvailable();
				final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds another playlist an empty item is compared instead of
					// the service's current one.
					final AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							final String url = trackItem.uri;
							final boolean isCurrent = trackItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								final CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (trackItem.isDownloadable() && !trackItem.kind.isStream()) {
										activity.cacheService.requestDownload(trackItem.uri, false, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playlistMatches || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is written on every pass while playing or
							// paused, so the result is true whenever that track is active.
							if (playlistMatches && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							final String url = trackItem.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
									&& !(storageAvailable && activity.isCachedFileAvailable(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only for a run that wasn't cancelled and changed something.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.playlistView != null)) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
