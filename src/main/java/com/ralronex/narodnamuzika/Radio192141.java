/*
 * Shows one radio station's playlist in a RecyclerView and controls playback by sending action
 * intents to a bound AudioService. Broadcast receivers registered in onStart bring the service's
 * state, position and now-playing text back into the controls, but only while the service plays
 * this same playlist. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Radio192141_PlaylistManager, whose broadcasts replace the shown playlist
 * and pass it to the service. A track's context menu opens a track info dialog filled by a
 * background task, or sets the track as a sound after a settings and storage permission chain.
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

public class Radio192141 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * File name given to the playlist manager in every LOAD, SAVE and EXPAND intent, so all three
	 * actions work on one stored playlist.
	 */
	private static final String PLAYLIST_FILE = "Radio192141_playlist.json";

	// player type passed to the audio service for radio playback
	private static final int PLAYER_TYPE_RADIO = 3;


	private static boolean initialized = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


	/**
	 * Set only by cacheConnection: true after it connects, false after it disconnects.
	 */
	private boolean cacheServiceBound;
	/**
	 * Non-null only after cacheConnection connects; context menu groups 11, 12 and 19 call it
	 * directly when set and otherwise send intents to AudioCacheService, and CacheSyncTask does
	 * nothing while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop, so it is never left running while the activity is stopped.
	 */
	private Radio192141.CacheSyncTask cacheSyncTask;
	private CacheListener cacheListener;

	/**
	 * The playlist shown in the list; replaced by the manager's playlist on load and expand
	 * broadcasts, or by the service's own object when onServiceConnected finds that they match,
	 * after which both share one cursor.
	 */
	private Playlist playlist;

	// UI fields
	protected RecyclerView trackList;
	/**
	 * Also used to read the first visible row in savePlaylistPosition and to scroll back to it in
	 * refreshTrackList.
	 */
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Non-null only while the options menu holds a refresh item; while null, a requested refresh
	 * animation is remembered in progressPending instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Looked up only when a Stopped broadcast arrives and cleared in onStop; while it is null,
	 * position updates change only the time text.
	 */
	private SeekBar seekBar;

	/**
	 * Looked up lazily by setCurrentTimeText; progressUpdater and progressBlinker post to and
	 * change this view.
	 */
	private TextView currentTimeView;

	/**
	 * Cleared in onStop and in playTrackAt so the next setTrackTitle or updateFromService looks it
	 * up again and rewrites the title.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from StationInfo.getIndex and it is later
	 * passed to StationInfo.getName to build the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Max age values for the manager's LOAD action; DAY_EXPIRES is 1000 * 60 * 60 * 24 =
	 * 86,400,000 milliseconds.
	 */
	private static final long NEVER_EXPIRE = 0;
	private static final long DAY_EXPIRES = (1000L * 60L * 60L * 24L);
	/**
	 * True while the track info dialog is open; saved over rotation, and onPrepareDialog fills
	 * that dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Kept so the music controls background can be painted with the toolbar color reported by
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Together with pendingTrackIndex, carries a sound request across the settings screen and the
	 * permission prompt; -1 means none, and 1, 2 and 3 mean ringtone, notification sound and alarm
	 * sound, matching the context menu group ids and permission request codes.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	// player mode from the preferences
	private PlayerMode playerType = PlayerMode.STREAM;
	// to display toasts
	private Toast toast = null;
	/**
	 * Both text colors are replaced by applyThemeColors, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the swatch's detail color.
	 */
	private int textColor = -1 - 0x20000000;
	private int secondaryTextColor = -1 - 0x20000000;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after onStop it may still hold
	 * the service from the earlier binding.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect;
	 * serviceBindRequested keeps onStart from binding a second time while a bind is pending, and
	 * both are reset together in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered: created and
	 * registered in onStart, unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved over rotation and compared with the no_track string.
	 */
	private String statusText;

	/**
	 * The context menu offers an entry only when its flag is true, and onContextItemSelected
	 * checks the same flag again before acting.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean shareVisible = true;

	/**
	 * Created with the activity on the main thread; results from background track info tasks are
	 * posted through it so dialogs are opened and closed on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped by every progressBlinker tick to alternate the time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	private int lastRotation = -1;

	/**
	 * True when Playlist.isExpandable reports that the resource track list needs expanding; then
	 * the playlist goes through the manager service, onRestart reloads it and onStop saves it.
	 */
	private boolean playlistExpandable;

	// autoplay settings
	private boolean autoPlayPending;

	/**
	 * Compared by hasNewStatus with a stream's URI; while they are equal, opening that stream's
	 * track info skips the network fetch. Volatile because StreamResultListener writes it from a
	 * callback that may not run on the UI thread.
	 */
	private volatile String lastBadHtml;

	// these instance variables keep state while rotating the screen
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the track info dialog shows; they are saved and restored over
	 * rotation so onPrepareDialog can rebuild the same dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog was open, so onCreate
	 * passes NEVER_EXPIRE instead of DAY_EXPIRES and onPrepareDialog starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * and is saved over rotation.
	 */
	private boolean needRefreshAction;


	/**
	 * -1 means no color was found: only a real toolbar color repaints the music controls
	 * background, but the detail color is always forwarded so the text and icon colors are
	 * recomputed.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int detailColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(detailColor);
	}


	/**
	 * With -1 the text color comes from the toolbar theme attribute, and stays unchanged if the
	 * attribute does not resolve (resolves to 0); any other value is used as the text color
	 * directly. The secondary color starts equal to it and is replaced by the theme's accent
	 * color; then the play, pause and stop icons are tinted with SRC_IN and the title and time
	 * texts recolored.
	 */
	private void applyThemeColors(int detailColor)
	{
		if (detailColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			this.textColor = detailColor;
		}

		// set initial state of colors
		this.secondaryTextColor = this.textColor;
		// Resolved again because the value from the first branch is scoped to that block.
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}

		// set the initial text colors of views that can display text
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.textColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is delegated to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192141_activity_title);
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/**
	 * audio_main holds the music_controls ViewStub and the recycler that onCreate expects to find.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * The view is looked up lazily because onStop and playTrackAt clear the cached field; the text
	 * is stored first so it survives even when no view is present.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(titleText);
		}
	}


	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}


	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up because they
	 * live in the radio_controls layout, and state is restored before the playlist path is chosen
	 * because the restored flags choose the load age and whether the manager is asked at all.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set the activity title so it will show in the toolbar
		setToolbarTitle(R.string.Radio192141_activity_title);

		// set up the audio controls layout for this radio station
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id given in the radio_controls layout
			// instead of overriding it.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// get the play, pause, and stop buttons
		if (playButton == null)
		{
			// Each button is looked up only if not yet cached and registered with this activity,
			// whose onClick dispatches on the view id.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// set up the track list
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Changes to the adapter's content do not change the RecyclerView's own size, so item
		// updates do not trigger a full layout of the list.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// determine accent color
		if (accentColor == -1)
		{
			// Resolved once; a value already set is kept.
			accentColor = StationInfo.getIndex(this);
		}

		// restore instance state
		boolean restoringProgressDialog = false;
		// Every key read here is written by onSaveInstanceState under the same name.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved fetch item means the progress dialog was open at save time.
			if (this.pendingTrackInfoItem != null)
			{
				restoringProgressDialog = true;
			}

			// restore variables that hold track info dialog stuff so we can restore it after rotating the screen
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title view is refilled at once from the saved text so the status shows before
			// any service update arrives.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.autoPlayPending = false;
		// While the manager is already loading or expanding, no second request is sent; its result
		// arrives as a broadcast once onStart registers the receiver.
		if (!Radio192141_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Example: on a first launch with no saved state this passes DAY_EXPIRES (86,400,000
			// ms); after a rotation with the track info dialog or its progress dialog open it
			// passes NEVER_EXPIRE (0).
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192141_track_types, R.array.Radio192141_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillisecs = NEVER_EXPIRE;
				if (this.showingTrackInfo || restoringProgressDialog)
				{
					maxAgeMillisecs = NEVER_EXPIRE;
				}
				else
				{
					maxAgeMillisecs = DAY_EXPIRES;
				}
				loadPlaylistFile(maxAgeMillisecs);
			}
			else
			{
				// A playlist that needs no expanding is built synchronously from the resource
				// arrays, with the same source, repeat mode and class name that
				// startPlaylistExpand uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192141/radio_playlist_687175_236164_192141";
				Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio192141_track_files,
						R.array.Radio192141_track_titles, R.array.Radio192141_track_descriptions,
						R.array.Radio192141_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// In a fresh activity both playlist and audioService are still null here, so
				// getPlaylistMode yields SEQUENTIAL.
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.className = getClass().getName();
				this.playlist = loadedExpander.build();
				refreshTrackList();
			}
		}
		else
		{
			// With no saved state the flags are computed here so the menu still shows a refresh
			// item; after a rotation they were restored from the Bundle.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192141_track_types, R.array.Radio192141_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Radio192141_PlaylistManager.isExpanding(this))
			{
				// The menu does not exist yet in onCreate, so this only sets progressPending for
				// onCreateOptionsMenu.
				startRefreshAnimation();
			}
		}

		// allow the volume controls to adjust media stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// initialize the ad banner
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// remember the current display rotation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The current rotation is stored in lastRotation for later comparison.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// apply the initial theme colors for controls
		applyThemeColors(-1);

	}


	/**
	 * The scroll offset is read live from the dialog only while it shows; otherwise no
	 * TrackInfoScrollY is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// if we have a task still fetching track info, save the track that is being fetched
		if (this.pendingTrackInfoItem != null)
		{
			// Saving the item lets a rotation during a fetch recreate the progress dialog, whose
			// onPrepareDialog starts the fetch again.
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);

		// save the track info dialog state
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo)
		{
			if (this.trackInfoView != null)
			{
				View view = null;
				view = this.trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					this.trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is fetched;
	 * showDialog creates each once and onPrepareDialog fills it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2: // track info
				// Kept as a field because onPrepareDialog and onSaveInstanceState read its child
				// views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Both dismissal paths clear the flag so a later rotation does not
								// reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling drops the task and the pending item and removes the dialog,
						// so the next showDialog(3) builds a new one and starts a new fetch; the
						// removal happens only while a task is set.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	/**
	 * For dialog 2 the fields are copied into the views; for dialog 3 preparing the dialog is what
	 * launches the fetch task, so every showDialog(3) starts one.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (this.showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					// An empty or null title shows the track_has_no_title string instead.
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					// artist
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					// Each section, here and below, shows its heading, divider and text only when
					// its field is non-empty; otherwise all three are hidden with GONE so no empty
					// heading remains.
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					// album
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					// year
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					// SHOUTcast server stats
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// description
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog is laid out and the
							// content height is known; trackInfoScrollY is 0 for a freshly opened
							// dialog and the saved offset after a rotation.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			// Set by context menu group 6 before showDialog(3), or restored from the saved state.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null)
			{
				if (item.kind.isStream())
				{
					// A stream whose URI equals lastBadHtml is not fetched again; its own info
					// shows at once through an empty TrackResult.
					if (hasNewStatus(item.uri))
					{
						pendingTrackInfoItem = item;
						StreamResultListener listener = new Radio192141.StreamResultListener(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						// The task is stored so cancelling the dialog or destroying the activity
						// can cancel it.
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{ item.uri });
					}
					else
					{
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else // audio file
				{
					pendingTrackInfoItem = item;
					TrackInfoTaskListener listener = new TrackInfoTaskListener(this, item);

					// Bundled files are opened as asset descriptors, and other files are read from
					// their URI by a remote task.
					if (item.isLocalAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						AssetFileDescriptor result = null;
						try
						{
							String itemFilename = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when present: folder "a" with uri
							// "b.mp3" opens "a/b.mp3", while a null or empty folder opens "b.mp3".
							if ((playlistFolder != null) && (!"".equals(playlistFolder)))
							{
								itemFilename = playlistFolder + '/' + itemFilename;
							}

							result = getAssets().openFd(itemFilename);
							assetInfoTask.execute(new AssetFileDescriptor[]{ result });
						}
						catch (IOException e)
						{
							// On failure the pending fields are cleared first so a rotation does
							// not restart the fetch, then the failure runnable closes the progress
							// dialog and shows a toast.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Radio192141.TrackInfoFailedRunnable(this, item));
							}
						}
					}
					else // remote audio file
					{
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{ item.uri });
					}
				}
			}
			else
			{
				// With no item to fetch, the progress dialog is closed again with a failure toast.
				if (handler != null)
				{
					handler.post(new Radio192141.NoTrackInfoRunnable(this));
				}
			}
		}
	}


	/**
	 * A null URI is never new; with lastBadHtml null every non-null URI is new.
	 */
	private boolean hasNewStatus(String html)
	{
		boolean result = (html != null) && (!html.equals(this.lastBadHtml));
		return result;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * The share item is either pinned to the toolbar with its icon or removed; the refresh item is
	 * kept only when needRefreshAction is set, and an animation requested earlier through
	 * progressPending starts once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;

		// load the menu resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// set share visibility
		if (this.shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// get a handle to the refresh menu action object
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
			{
				startRefreshAnimation();
			}
		}
		else // no refresh needed, remove the refresh item
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base overload receives the inflater and false along with the menu.
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}


	@Override
	protected void onResume()
	{
		super.onResume();

	}


	/**
	 * The list position and current track are stored before the activity leaves the foreground so
	 * refreshTrackList can scroll back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;
	}


	/**
	 * Called only when the activity is recreated for a configuration change, so retainingInstance
	 * marks a rotation until the next onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// note that we are rotating the screen
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Only expandable playlists are refreshed: an EXPANDED manager status expands again and a
	 * SAVED status reloads the file with the one-day limit; any other status leaves the playlist
	 * as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.resume();

			// re-expand or reload the playlist depending on the playlist manager status
			PlaylistStatus playlistStatus = Radio192141_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(DAY_EXPIRES);
			}
		}
	}


	/**
	 * audioService is cleared only in onDestroy, so after a restart updateFromService works from
	 * the reference kept from the earlier binding; on the first start it is null and the UI waits
	 * for onServiceConnected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// set player type
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bind player service if not already bound
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// The bind intent carries the START action and the radio player type so the service
			// starts in radio mode.
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register audio service receiver
		if (audioServiceReceiver == null)
		{
			// The filter lists the five service broadcasts that AudioServiceReceiver dispatches
			// on.
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// register set ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// register playlist manager receiver
		if (this.playlistReceiver == null)
		{
			// The playlist manager broadcasts carry this station's class name in their actions, so
			// only this station's manager results arrive here.
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				registerReceiver(this.playlistReceiver, filter);
			}
		}

		updateFromService();
	}


	@Override
	protected void onStop()
	{
		super.onStop();

		// save the playlist
		if (this.playlistExpandable)
		{
			// The playlist is not saved while the manager is saving or expanding, because an
			// expand was started with SAVE_AFTER_EXPANDING and saves on its own.
			if (!Radio192141_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// cancel cache sync task
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// unbind the service connection
		if (serviceBound)
		{
			// Both binding flags are reset so the next onStart binds again.
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		// unregister audio service receiver
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// unregister set ringtone receiver
		if (this.ringtoneReceiver != null)
		{
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		// unregister playlist manager receiver
		if (this.playlistReceiver != null)
		{
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}

		// Cleared so the views are looked up again after the activity returns.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh item and clears progressPending.
		stopRefreshAnimation();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancelling the task and dropping the item keeps a finished fetch from opening a dialog
		// on a destroyed activity.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		audioService = null;
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			// The list position is saved before expanding so refreshTrackList can scroll back once
			// the expanded playlist arrives.
			case R.id.refresh:
				result = true;
				savePlaylistPosition();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				result = true;

				// figure out what the default share text should be
				{
					String text = "";
					// Share text comes from the service's now-playing text plus the item's URI
					// when it shows one; otherwise from the playlist's current track; otherwise
					// from the station name.
					if ((audioService != null) && (audioService.hasTrack()))
					{
						String titleText = audioService.getNowPlayingText();
						// Text equal to the no_track string is not shared as a title.
						if ((titleText != null) && (titleText.length() > 0)
								&& (!titleText.equals(getString(R.string.no_track))))
						{
							text = getString(R.string.listening_to, titleText);
						}

						AudioItem audioItem = audioService.getCurrentItem();
						if ((audioItem != null) && (audioItem.showsUri()))
						{
							if (text.length() > 0)
							{
								text += " ";
							}
							text += audioItem.uri;
						}
					}
					else if (playlist != null)
					{
						// -1 means the playlist has no current track, leaving the text empty for
						// the station name fallback.
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1)
						{
							text = describeTrack(playlist.getCurrentItem());
						}
					}

					if (text.length() == 0)
					{
						text = getString(R.string.listening_to, StationInfo.getName(this, this.accentColor));
					}

					// send the share text
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					startActivity(shareIntent);
				}
				break;
			case R.id.stop:
				result = true;
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// The shuffle cases leave result false, so the base class is also offered these items.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					result = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					result = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					result = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			// This case always answers with the no_current_track toast.
			case R.id.goto_current_track:
				result = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
		}
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	/**
	 * True only while the service is bound, this activity has a playlist and the two playlists
	 * match; most UI updates are skipped otherwise.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = (audioService != null) && (playlist != null)
				&& (playlist.matches(audioService.getPlaylist()));
		return result;
	}


	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
	 * a space and the URI when showsUri is true. A track with no title falls back to its URI or to
	 * an empty string, and a null item gives an empty string; the result is always formatted
	 * through listening_to.
	 */
	private String describeTrack(AudioItem item)
	{
		String song = "";
		if (item != null)
		{
			song = item.title;
			if ((song != null) && (song.length() > 0))
			{
				// check for artist, album, and year
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// add the artist, album, and year to the song title
				if (hasArtist || hasAlbum || hasYear)
				{
					song += " (";
					if (hasArtist)
					{
						song += artist;
						if (hasAlbum)
						{
							song += ", " + album;
						}
						if (hasYear)
						{
							song += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						song += album;
						if (hasYear)
						{
							song += ", " + year;
						}
					}
					else if (hasYear)
					{
						song += year;
					}
					song += ")";
				}

				// add the link to the song title
				if (item.showsUri())
				{
					if (song.length() > 0)
					{
						song += " ";
					}
					song += item.uri;
				}
			}
			else
			{
				String stream = item.uri;
				if ((stream != null) && (stream.length() > 0))
				{
					song = item.uri;
				}
				else
				{
					song = "";
				}
			}
		}

		String result = getString(R.string.listening_to, song);

		return result;
	}


	/**
	 * Play hands this playlist to the service and sends the play action with the playlist's
	 * current index, or 0 when there is no playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int which = view.getId();
			if (which == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (which == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (which == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (which == R.id.prev)
			{
				// When the service plays this playlist it moves to the previous track itself;
				// otherwise only the local playlist cursor moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Radio192141.this,
								getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (which == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Radio192141.this,
								getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (which == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
				// SEQUENTIAL switches to SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (which == R.id.indicator_repeat)
			{
				// A missing playlist or repeat mode counts as OFF, so the first tap cycles to
				// ONE_TRACK; the cycle is OFF, ONE_TRACK, ALL_TRACKS, OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}


	/**
	 * The group id of each entry encodes the action and the item id encodes the track position;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio, while notification and alarm sounds
			// do not.
			if (canSetRingtone && hasCellularRadio())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * The item id is the track position, and -1 or an unknown group is passed to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean success = true;
		int index = menuItem.getItemId();
		if (index != -1)
		{
			switch (menuItem.getGroupId())
			{
				// Groups 1 to 3 first need write settings access, then storage permission; each
				// step stores the request in pendingRequestType and pendingTrackIndex so the next
				// step can continue it.
				case 1:
					if (canSetRingtone)
					{
						if (canWriteSettings())
						{
							requestStorageAndSave(1, index);
						}
						else
						{
							requestWriteSettings(1, index);
						}
					}
					break;
				case 2:
					if (canSetNotificationSound)
					{
						if (canWriteSettings())
						{
							requestStorageAndSave(2, index);
						}
						else
						{
							requestWriteSettings(2, index);
						}
					}
					break;
				case 3:
					if (canSetAlarmSound)
					{
						if (canWriteSettings())
						{
							requestStorageAndSave(3, index);
						}
						else
						{
							requestWriteSettings(3, index);
						}
					}
					break;
				case 4:
					if (canShare)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								String text = describeTrack(item);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, StationInfo.getName(this, this.accentColor));
								}

								// build the share intent
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this,
										getString(R.string.error_could_not_get_selected_item),
										Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.kind.isStream();
							// The item must be stored before showDialog(3), because preparing the
							// progress dialog reads it to pick the fetch task.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 differ only in the autoplay flag: a direct call when the cache
				// service is bound, otherwise a DOWNLOAD intent carrying the URI and the flag;
				// only downloadable non-stream items are sent.
				case 11:
					if (playlist != null)
					{
						AudioItem streamingItem = playlist.getItem(index);
						if ((streamingItem != null) && streamingItem.isDownloadable() && (!streamingItem.kind.isStream()))
						{
							if (cacheService != null)
							{
								cacheService.requestDownload(streamingItem.uri, false, true);
							}
							else
							{
								Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", streamingItem.uri);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem streamingItem = playlist.getItem(index);
						if ((streamingItem != null) && streamingItem.isDownloadable() && (!streamingItem.kind.isStream()))
						{
							if (cacheService != null)
							{
								cacheService.requestDownload(streamingItem.uri, false, false);
							}
							else
							{
								Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", streamingItem.uri);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// A download can only be cancelled through a bound cache service; otherwise
					// nothing happens.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem cachedItem = playlist.getItem(index);
						if (cachedItem != null)
						{
							cacheService.cancelDownload(cachedItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the selected row is the current track of the
					// playlist the service is playing; auto play is turned off first.
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrent(index))
						{
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrent(index))
						{
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						boolean handled = false;
						// For the current track the playback is reset and its cached progress
						// zeroed; for any other track only the cached progress is zeroed, and only
						// while the cache service is bound. The list is redrawn only when one of
						// these happened.
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrent(index))
						{
							handled = true;
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							handled = true;
						}
						if (handled)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy directly when bound, otherwise through a DELETE intent.
				case 19:
					if (playlist != null)
					{
						AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(deleteItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", deleteItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					success = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else
		{
			success = super.onContextItemSelected(menuItem);
		}
		return success;
	}


	/**
	 * Confirming opens the system write settings screen for this package with
	 * WRITE_SETTINGS_REQUEST, whose result onActivityResult handles; declining or cancelling
	 * clears the pending request.
	 */
	private void requestWriteSettings(final int type, final int index)
	{
		this.pendingRequestType = type;
		this.pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}


	/**
	 * Before Android 6.0 the permission is granted at install time, so the check only runs on
	 * later versions.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}


	/**
	 * The ringtone type doubles as the permission request code (1, 2 or 3), so
	 * onRequestPermissionsResult can map the answer back to the type.
	 */
	private void requestStorageAndSave(final int type, final int index)
	{
		this.pendingRequestType = type;
		this.pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a confirm dialog explains it before the system prompt; the
			// prompt is then requested with pendingRequestType as its code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio192141.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(Radio192141.this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else // already have permission
		{
			// With permission already held, the service starts at once and the pending request is
			// cleared.
			switch (type)
			{
				case 1:
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestType = -1;
			this.pendingTrackIndex = -1;
		}
	}


	/**
	 * Checks run in order, each failure ending with its own toast: external storage mounted, a
	 * playlist present, a valid index, an item found, the item not a live stream, and a phone
	 * radio for ringtones only. Example: a notification sound on a device without a radio passes,
	 * since only TYPE_RINGTONE needs one.
	 */
	private void startSetRingtoneService(int position, int type)
	{
		String storageState = Environment.getExternalStorageState();
		String mountedState = Environment.MEDIA_MOUNTED;
		if (mountedState.equals(storageState))
		{
			AudioItem audioItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					if (!audioItem.kind.isStream())
					{
						// ringtones are only set on devices with a phone radio
						if ((hasCellularRadio()) || (type != RingtoneManager.TYPE_RINGTONE))
						{
							// start the set ringtone service
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							// The service receives the item, the playlist folder and the
							// RingtoneManager type.
							setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
						else
						{
							Toast.makeText(Radio192141.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else // live stream, not supported
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Radio192141.this,
							getString(R.string.error_could_not_get_selected_item),
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio192141.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio192141.this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Assumes a radio when no TelephonyManager is available; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasCellularRadio()
	{
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		return result;
	}


	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String typeName = null;
		switch (type)
		{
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


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 come from requestStorageAndSave; an empty grantResults array means the
		// prompt was cancelled and nothing is set.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted, use the ringtone service to save the ringtone
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted, use the ringtone service to save the notification sound
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted, use the ringtone service to save the alarm sound
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every code, including those handled by the base
		// class.
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}


	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same click listener serves both buttons and tells them apart by the which argument.
		AlertDialog dialog = builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();

		dialog.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The WRITE_SETTINGS permission was requested on Android 6.0 or later
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			// The result code is not consulted; the permission is checked again, and if it is
			// granted and a request is pending the storage step continues.
			if (canWriteSettings())
			{
				if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1))
				{
					requestStorageAndSave(this.pendingRequestType, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}


	/**
	 * The activity field must be set before execute, since doInBackground reads the playlist and
	 * both services through it. It walks the playlist on a worker thread, brings each cache entry
	 * in line with the files on disk and the service's playback state, and returns whether any
	 * entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio192141 activity;


		@Override
		protected final void onCancelled()
		{
		}


		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// When isCacheEnabled is false, exists starts false, so each entry marked
				// downloaded is marked not downloaded; when true, only entries whose file is
				// missing are.
				boolean removeUnavailableCachedFiles = CacheSettings.isCacheEnabled();
				boolean deleteUncachedQueuedFiles = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					int itemCount = 0;
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// For a playlist the service is not playing, the current item is compared
					// against AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						// Checked on every row so a cancel from onStop ends the walk early.
						if (isCancelled())
						{
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String songUrl = audioItem.uri;

							// check if this item is the current item
							boolean itemIsCurrent = audioItem.isSameAs(currentItem);

							// check to make sure the file is actually available
							if (activity.cacheService.hasItem(songUrl))
							{
								CacheItem cachedItem = activity.cacheService.getItem(songUrl);
								if (cachedItem.downloaded)
								{
									// get the path and cached status, and verify that the file exists
									boolean exists = removeUnavailableCachedFiles;
									if (exists)
									{
										exists =
												(activity.cacheService != null)
														&& (songUrl != null)
														&& (songUrl.length() > 0)
														&& new File(activity.cacheService.getPath(songUrl)).exists();
									}

									// mark as uncached
									if (!exists)
									{
										activity.cacheService.setDownloaded(songUrl, false);
										changed = true;
									}
								}

								// check for incomplete downloads
								CacheItem.CacheState status = cachedItem.state;
								// With auto download enabled, queued entries for downloadable
								// non-stream items are requested again.
								if (deleteUncachedQueuedFiles && (status == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable())
									{
										if (!audioItem.kind.isStream())
										{
											activity.cacheService.requestDownload(audioItem.uri, false, false);
										}
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING)
										|| (status == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING entry that is not the service's
									// current item is set to STOPPED.
									if (!isCurrent || !itemIsCurrent)
									{
										activity.cacheService.setStatus(songUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// handle current item status change
							if (isCurrent && itemIsCurrent)
							{
								// The current item mirrors the service: playing and streaming
								// gives STREAMING, playing otherwise gives PLAYING, paused gives
								// PAUSED, and a stopped service leaves the entry as it was.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(songUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(songUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(songUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else // nothing playing
				{
					// With no bound audio service, only the downloaded files are checked.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						// check to make sure the file is actually available
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String songUrl = audioItem.uri;
							if (activity.cacheService.hasItem(songUrl))
							{
								CacheItem cachedItem = activity.cacheService.getItem(songUrl);
								if (cachedItem.downloaded)
								{
									// get the path and cached status, and verify that the file exists
									boolean exists = removeUnavailableCachedFiles;
									if (exists)
									{
										exists =
												(activity.cacheService != null)
														&& (songUrl != null)
														&& (songUrl.length() > 0)
														&& new File(activity.cacheService.getPath(songUrl)).exists();
									}

									// mark as uncached
									if (!exists)
									{
										activity.cacheService.setDownloaded(songUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}


		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A task cancelled after its work finished does not touch the list.
			if (isCancelled())
			{
				return;
			}

			if (changed)
			{
				if (activity.trackList != null)
				{
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	/**
	 * Every broadcast is ignored unless the service plays this playlist, so another station's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist())
			{
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) // state changed
				{
					String encodedState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlaybackState constant name; valueOf throws on
					// null or an unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(encodedState);
					switch (state)
					{
						// Stopped resets the seek bar and time to "0:00", shows the play button,
						// stops blinking and forces the time visible because the blinker may have
						// left it hidden, then blanks the title unless it shows the no_track text.
						case Stopped:
							// reset the seekbar
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							// reset current time text
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							if (progressBlinker != null)
							{
								if (currentTimeView != null)
								{
									progressBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									setTrackTitle("");
								}
							}
							break;
						// Preparing shows the pause button and the service's now-playing text and
						// resets the position.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (progressBlinker != null)
							{
								if (currentTimeView != null)
								{
									progressBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							// updateFromService also restarts the once-a-second progress updater.
							updateFromService();
							updatePlayPauseButtons(true);

							if (progressBlinker != null)
							{
								if (currentTimeView != null)
								{
									progressBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							// Paused makes the time blink until another state stops the blinker.
							updatePlayPauseButtons(false);
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
							break;
						default:
							break;
					}
					// The list is redrawn after every state change so the rows reflect the new
					// playback state.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) // playback position changed
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) // now playing text changed
				{
					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; non-empty text is blanked while the
					// service is stopped, unless the title already shows no_track.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						// clear the text if playback is stopped
						if (audioService != null)
						{
							AudioService.PlaybackState currentState = audioService.getState();
							if (currentState == AudioService.PlaybackState.Stopped)
							{
								if (statusText != null)
								{
									if (!statusText.equals(getString(R.string.no_track)))
									{
										nowPlayingText = "";
									}
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
				{
					// do nothing
				}
				else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
				{
					// A service error message replaces the title; an error with no message leaves
					// the title unchanged.
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}


	/**
	 * The title is written only when the cached title view is null, after onStop or playTrackAt
	 * cleared it; setTrackTitle then caches the view again.
	 */
	private void updateFromService()
	{
		if ((audioService != null) && (isPlayingThisPlaylist()))
		{
			if (audioService.hasTrack())
			{
				// set track title
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// set the time
				int playPosition = audioService.getPosition();
				// A position of -1 shows "0:00".
				if (playPosition != -1)
				{
					setCurrentTimeText(TimeFormatter.format(playPosition));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				// start checking for time changes
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Any pending update is removed before posting so only one progressUpdater
						// chain runs.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	private void playTrackAt(int positionToPlay)
	{
		if (playlist != null)
		{
			// The cursor moves first so the service gets the playlist already at the chosen track.
			playlist.setCurrentIndex(positionToPlay);
		}
		// The item comes from the adapter, so nothing plays before refreshTrackList has set one.
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem selectedAudioItem = ((adapter != null) ? adapter.getItem(positionToPlay) : null);
		if (selectedAudioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", positionToPlay);
				startService(intent);
				// Cleared so updateFromService rewrites the title for the new track.
				trackTitleView = null;
				// When not yet bound, the play intent is also used to bind, and onServiceConnected
				// refreshes the UI; otherwise the UI is refreshed at once.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateFromService();
				}
			}
		}
	}

	/**
	 * The mode is applied to both the local and the service playlist and stored by name under
	 * PLAYLIST_MODE; a toast shows only for a non-empty message, so the menu paths passing null
	 * stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// save preference
		SharedPreferences audioPrefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (audioPrefs != null)
		{
			editor = audioPrefs.edit();
		}
		if (editor != null)
		{
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}

		// show status
		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}


	/**
	 * The mode is taken from the local playlist first, then from the service, and is SEQUENTIAL
	 * when neither exists; the playlist's own value is returned as it is, even if null.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result = null;

		// read from playlist
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}


	/**
	 * The service gets the mode before the local playlist, and the name is stored under
	 * REPEAT_MODE in the same preferences as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// save preference
		SharedPreferences audioPrefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (audioPrefs != null)
		{
			editor = audioPrefs.edit();
		}
		if (editor != null)
		{
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}

		// show status
		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}


	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				// One Toast is reused, so quick repeated messages replace its text instead of
				// queueing new toasts.
				if (this.toast == null)
				{
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (this.toast != null)
				{
					this.toast.setText(message);
					this.toast.show();
				}
			}
		}
	}


	/**
	 * The pause button shows only while playing and the service plays this playlist; in every
	 * other case the play button shows, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// show/hide the play and pause buttons
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	private void savePlaylistPosition()
	{
		if (trackLayoutManager != null)
		{
			// The first fully visible row is stored, or 0 when none is, so refreshTrackList can
			// scroll back to it.
			int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = null;
			if (preferences != null)
			{
				editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The playback state name and current index are stored in the activity's
						// own preferences next to the list position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/*
	 * Updates the seekbar and the current time once a second for as
	 * long as the audio service is playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// The update reschedules itself on whichever view exists, the seek bar or the time view,
		// and the chain ends once the service stops playing. A position of -1 shows "0:00" and is
		// passed to the seek bar as it is.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int playPosition = audioService.getPosition();
					if (playPosition != -1)
					{
						seekBar.setProgress(playPosition);
						setCurrentTimeText(TimeFormatter.format(playPosition));
					}
					else
					{
						seekBar.setProgress(playPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int playPosition = audioService.getPosition();
					if (playPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(playPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick shows or hides the time view and flips blinkVisible; Paused states start it and
	 * the Stopped, Preparing and Playing states stop it.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Connection to the AudioService that plays the audio.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// After marking the binding, it refreshes the UI and starts blinking if this playlist is
		// paused, then reconciles playlists: an empty service playlist receives this one, while a
		// matching service playlist replaces the local object so both share one cursor. A pending
		// auto play starts last.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)(binder.serviceReference.get());
			serviceBound = true;
			updateFromService();

			// if the audioService is playing but paused, set the pulsing progress
			if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
					}
					else // match the playlist UI to the service playlist UI
					{
						if (playlist.matches(servicePlaylist))
						{
							// Adopting the service's object also points the adapter at it, so row
							// states follow the service's cursor.
							playlist = servicePlaylist;
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					if (autoPlayPending)
					{
						// Track 0 plays, and the flag is cleared so it runs only once.
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its reference.
			serviceBound = false;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both ringtone service outcomes are received and left without a UI change.
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// no action needed
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
				// no action needed
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The service playlist is replaced only if it is empty or matches the old local
			// playlist; this is decided before the local playlist is swapped.
			if ("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// replace the service playlist if it matches this playlist
				boolean replaceServicePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

				// load some persisted state
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still set, so its shuffle mode carries over to
				// the loaded one; repeat always starts OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// get the playlist
				Playlist restoredPlaylist = Radio192141_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null)
				{
					// The loaded playlist is handed to the service, shown in the list and saved to
					// the file again.
					playlist = restoredPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update the service playlist
					updateServicePlaylist(playlist);

					// update the UI
					refreshTrackList();

					// persist the playlist
					savePlaylist();

					if (replaceServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}

					// update the play/pause buttons and start the progress updater if playing
					updateFromService();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that found no usable file falls back to expanding from the resources.
				startPlaylistExpand();
			}
			else if ("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// replace the service playlist if it matches this playlist
				boolean replaceServicePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

				// load some persisted state
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Same handling as a load, except that the expand request already asked the
				// manager to save, and the refresh animation stops.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// get the playlist
				Playlist restoredPlaylist = Radio192141_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null)
				{
					playlist = restoredPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// update the service playlist
					updateServicePlaylist(playlist);

					// update the UI
					refreshTrackList();

					if (replaceServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String encodedStatus = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (encodedStatus != null)
				{
					// Only an ERROR_EXPANDING status stops the refresh animation; other statuses
					// leave it running.
					PlaylistStatus status = PlaylistStatus.valueOf(encodedStatus);
					switch (status)
					{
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

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The cache file for this station is opened as soon as the service connects.
			cacheService = (AudioCacheService)(binder.serviceReference.get());
			cacheServiceBound = true;

			// create or open cache file and load data
			cacheService.openFile("Radio192141_cache.dat");
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The listener is dropped along with the binding.
			cacheListener = null;
		}
	};

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}


	private static String getAnalyticsEventName()
	{
		// Always yields "radio_event".
		String result = "Radio".toLowerCase() + "_event";
		return result;
	}


	private void loadPlaylistFile(long maxAgeMillisecs)
	{
		// The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.action.LOAD", null, this, Radio192141_PlaylistManager.class);
		loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}


	private void savePlaylist()
	{
		// The playlist is handed over through the manager's static setter, while the intent names
		// only the file.
		Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.action.SAVE", null, this, Radio192141_PlaylistManager.class);
		saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio192141_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}


	private void startPlaylistExpand()
	{
		// The expander playlist set here carries the path, source, modes and class name, while the
		// intent carries the resource array ids, the file name and SAVE_AFTER_EXPANDING; the
		// result comes back as PLAYLIST_EXPANDED.
		Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192141.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192141_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192141/radio_playlist_687175_236164_192141";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192141_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192141_track_files);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192141_track_titles);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192141_track_descriptions);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192141_track_types);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Shows progress now, or marks it pending until the menu exists.
		startRefreshAnimation();
	}


	/**
	 * The first call creates the adapter with this activity as context and as click and context
	 * menu listener; later calls only swap its playlist. The list then scrolls to the stored
	 * listIndex, 0 when none was stored.
	 */
	private void refreshTrackList()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() != null)
			{
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			else
			{
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192141));
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listPosition = preferences.getInt("listIndex", 0);
				if (trackLayoutManager != null)
				{
					trackLayoutManager.scrollToPosition(listPosition);
				}
			}
			if (this.autoPlayPending)
			{
				// Auto play starts track 0 when the service is stopped, or paused on a different
				// playlist; the flag is cleared only when both playlist and service exist, so
				// otherwise onServiceConnected handles it.
				if ((this.playlist != null) && (this.audioService != null))
				{
					boolean equivalent = this.playlist.matches(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || ((this.audioService.isPaused()) && !equivalent))
					{
						playTrackAt(0);
					}
					this.autoPlayPending = false;
				}
			}
		}
	}


	// hand the updated playlist to the service, keeping the track that is currently playing selected
	private void updateServicePlaylist(Playlist updated)
	{
		// A service with no playlist simply receives the updated one; a different service playlist
		// that does not match returns without changing anything.
		if ((audioService != null) && (updated != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.matches(updated))
					{
						return;
					}
					// The index is kept when the service playlist's current item is still the
					// service's current item; otherwise the service's current item is looked up in
					// the updated list, by item and then by URI. Example: a track at index 4 of
					// the old list that now sits at index 2 sets the updated cursor to 2.
					int keepIndex = servicePlaylist.getCurrentIndex();
					boolean servicePlaylistTrackSame = false;
					if (keepIndex != -1)
					{
						AudioItem oldItem = servicePlaylist.getItem(keepIndex);
						AudioItem newItem = audioService.getCurrentItem();
						servicePlaylistTrackSame = AudioItem.sameTrack(oldItem, newItem);
					}
					if (!servicePlaylistTrackSame)
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							keepIndex = updated.indexOf(oldItem);
							if (keepIndex == -1)
							{
								keepIndex = updated.indexOfUri(oldItem.uri);
							}
						}
						else
						{
							keepIndex = -1;
						}
					}
					// A -1 from a failed lookup leaves the updated playlist's cursor as it was.
					if (updated.isValidIndex(keepIndex))
					{
						updated.setCurrentIndex(keepIndex);
					}
				}

				// The service's playback state is copied so the updated playlist reports what the
				// service is doing.
				updated.playbackState = audioService.getState();
			}
			audioService.setPlaylist(updated);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}


	/**
	 * With a menu item the action view is expanded at once; otherwise progressPending asks
	 * onCreateOptionsMenu to do it later.
	 */
	private void startRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressPending = false;
		}
		else
		{
			this.progressPending = true;
		}
	}


	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressPending = false;
	}


	/**
	 * Clears the fetch fields at once so a rotation does not restart the fetch, then posts the
	 * dialog work to the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult track)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					String lineSeparator = System.getProperty("line.separator");
					// With a real result the title becomes the item title, two line breaks and the
					// song title, and the stats list online or offline, current and unique
					// listeners, peak, maximum and bitrate on separate lines; with an empty result
					// only the item title shows.
					if ((track != null) && (track != TrackResult.empty()))
					{
						if (track.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + track.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = ((track.status != 0)?getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline))
								+ lineSeparator + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners, track.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, track.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, track.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so values from an earlier track do not
					// show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewStatus(item.uri);
				}
			});
		}
	}


	/**
	 * A static class holding the activity in a field: it closes the progress dialog and picks the
	 * toast by whether the item is a stream.
	 */
	private static class TrackInfoFailedRunnable implements Runnable
	{
		Radio192141 activity;
		AudioItem item;


		TrackInfoFailedRunnable(Radio192141 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}


		public void run()
		{
			this.activity.removeDialog(3);
			if (item != null)
			{
				if (item.kind.isStream())
				{
					this.activity.showToast(this.activity.getString(R.string.error_getting_metadata));
				}
				else
				{
					this.activity.showToast(this.activity.getString(R.string.failed_to_get_track_info));
				}
			}
		}
	}


	/**
	 * Closes the progress dialog with the generic failure toast when no item was pending.
	 */
	private static class NoTrackInfoRunnable implements Runnable
	{
		Radio192141 activity;


		NoTrackInfoRunnable(Radio192141 activity)
		{
			this.activity = activity;
		}


		public void run()
		{
			this.activity.removeDialog(3);
			this.activity.showToast(this.activity.getString(R.string.failed_to_get_track_info));
		}
	}


	/**
	 * Posts stream results to the activity's handler so the dialog work runs on the UI thread.
	 */
	private static class StreamResultListener implements StreamInfoTask.ResultListener
	{
		Radio192141 listener;
		AudioItem item;


		StreamResultListener(Radio192141 listener, AudioItem item)
		{
			this.listener = listener;
			this.item = item;
		}


		@Override
		public void onResult(TrackResult track)
		{
			if (this.listener.handler != null)
			{
				this.listener.handler.post(new Radio192141.UpdateStreamInfoRunnable(this.listener, this.item, track));
			}
		}


		/**
		 * Only the codes -3 and -1 keep the returned HTML in lastBadHtml; every failure closes the
		 * progress dialog with a message before the empty result shows the track's own info.
		 */
		@Override
		public void onError(String html, int errorCode)
		{
			switch (errorCode)
			{
				case StreamInfoTask.ERROR_HTTP:
				case StreamInfoTask.ERROR_NO_STATUS:
					// Storing the HTML makes hasNewStatus return false for a later stream URI
					// equal to it, so that fetch is skipped.
					this.listener.lastBadHtml = html;
					break;
				default:
					break;
			}
			// Only the failure runnable is posted here: it closes the progress dialog and shows a
			// toast, and no track info dialog follows from this path.
			if (this.listener.handler != null)
			{
				this.listener.handler.post(new Radio192141.TrackInfoFailedRunnable(this.listener, this.item));
			}
		}
	}

	/**
	 * Forwards file metadata to the UI thread through the activity's handler.
	 */
	private static class TrackInfoTaskListener implements TrackInfoListener
	{
		Radio192141 listener;
		AudioItem item;


		TrackInfoTaskListener(Radio192141 listener, AudioItem item)
		{
			this.listener = listener;
			this.item = item;
		}


		@Override
		public void onTrackInfo(TrackInfo metaData)
		{
			if (this.listener.handler != null)
			{
				this.listener.handler.post(new Radio192141.UpdateTrackInfoRunnable(this.listener, this.item, metaData));
			}
		}
	}


	/**
	 * Closes the progress dialog, then calls showTrackInfo, which posts one more runnable that
	 * removes dialog 3 again and opens dialog 2.
	 */
	private static class UpdateStreamInfoRunnable implements Runnable
	{
		Radio192141 listener;
		AudioItem item;
		TrackResult track;


		UpdateStreamInfoRunnable(Radio192141 listener, AudioItem item, TrackResult track)
		{
			this.listener = listener;
			this.item = item;
			this.track = track;
		}


		public void run()
		{
			this.listener.removeDialog(3);
			this.listener.showTrackInfo(item, track);
		}
	}


	/**
	 * Runs on the UI thread with the metadata read for a file track.
	 */
	private static class UpdateTrackInfoRunnable implements Runnable
	{
		Radio192141 listener;
		AudioItem item;
		TrackInfo metaData;


		UpdateTrackInfoRunnable(Radio192141 listener, AudioItem item, TrackInfo metaData)
		{
			this.listener = listener;
			this.item = item;
			this.metaData = metaData;
		}


		/**
		 * The fields start from the track itself, its title and description, so no value of an
		 * earlier track shows; only non-empty metadata fields replace them. With no metadata the
		 * track's own info is shown.
		 */
		public void run()
		{
			listener.removeDialog(3);
			// Clearing these means a rotation after this point no longer saves GettingTrackInfo,
			// so the fetch does not restart.
			listener.trackInfoTask = null;
			listener.pendingTrackInfoItem = null;
			listener.trackInfoTitle = item.title;
			listener.trackInfoArtist = "";
			listener.trackInfoAlbum = "";
			listener.trackInfoYear = "";
			listener.trackInfoShoutcast = "";
			listener.trackInfoDescription = item.description;

			if (metaData != null)
			{
				String title = metaData.title;
				String artist = metaData.artist;
				String album = metaData.album;
				String year = metaData.year;
				if ((title != null) && (title.length() > 0))
				{
					listener.trackInfoTitle = title;
				}
				if ((artist != null) && (artist.length() > 0))
				{
					listener.trackInfoArtist = artist;
				}
				if ((album != null) && (album.length() > 0))
				{
					listener.trackInfoAlbum = album;
				}
				if ((year != null) && (year.length() > 0))
				{
					listener.trackInfoYear = year;
				}
			}

			listener.trackInfoScrollY = 0;
			listener.showingTrackInfo = true;
			listener.showDialog(2);

			listener.removeDialog(3);
		}
	}


	/**
	 * Request code used only for the write settings screen, checked in onActivityResult apart from
	 * the permission request codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

}
