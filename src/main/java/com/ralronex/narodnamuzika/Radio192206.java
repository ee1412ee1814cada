/*
 * Runs one radio playlist screen: it lists the tracks in a RecyclerView, drives the bound
 * AudioService through intents, and reflects the player's broadcasts in the title, time and
 * play/pause controls. The playlist comes either from resource arrays built on the spot, or from
 * Radio192206_PlaylistManager, which loads, expands and saves it in the background and reports
 * back by broadcast to PlaylistManagerReceiver. The screen's `playlist` and the service's playlist
 * are two references that are reconciled on connect and on every new list, and most controls check
 * isPlaylistPlaying before acting on the service. onStart binds the service and registers three
 * receivers, and onStop undoes this in reverse and saves the playlist. Ringtone, notification and
 * alarm actions run a two-stage permission flow whose request code and track index wait in
 * pendingRequestCode and pendingTrackIndex.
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
 * Implements the transport button clicks plus PlaylistAdapter's row-tap and row-context-menu
 * callbacks. Wherever this activity hands its playlist to the service or issues a context-menu
 * command, it also sets the service's playerType to 3.
 */
public class Radio192206
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	// Private static constants
	private static boolean sShowTransport = true;
	/**
	 * Shared by every instance, and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Private members
	private Toast toast = null;

	/**
	 * Both colours start as partly transparent white (alpha 0xdf) and keep that value until
	 * applyToolbarColors sets them from the theme or from a toolbar swatch.
	 */
	private int textColor = 0xdfffffff;
	private int themedTextColor = 0xdfffffff;
	/**
	 * Swatch colour reported by onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	/**
	 * Set when bindService is requested. Together with serviceBound it stops onStart from binding
	 * a second time while a bind is still pending. onStop clears it only if the bind had
	 * completed.
	 */
	private boolean serviceBinding = false;
	/**
	 * The three sound-setting flags and showShareMenu decide both which entries
	 * onCreateTrackContextMenu adds and whether onContextItemSelected acts on that group.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;
	/**
	 * When true, the toolbar share item is promoted to an action button with its own icon;
	 * otherwise it is removed from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Phase of the paused-time blink, flipped by blinkTask on each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Built with the activity on the main thread, so runnables posted here from lookup callbacks
	 * touch dialogs and views on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; it stays -1 if no default display was returned.
	 */
	private int initialRotation = -1;
	/**
	 * StationInfo index resolved once in onCreate; StationInfo.getName uses it for share text when
	 * a track gives no description.
	 */
	int fallbackTitleRes = -1;
	/**
	 * -1 means no permission flow is pending. Otherwise it holds 1, 2 or 3, the same values as the
	 * context-menu groups, and the next field holds the track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Last text passed to setTrackTitle. It is kept even when no title view exists, so it survives
	 * recreation through the saved state.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheListener cacheHandle;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again whenever that item is
	 * removed because no refresh action is needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the menu existed.
	 * onCreateOptionsMenu replays it through showRefreshItem.
	 */
	private boolean progressSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable on this screen's resource arrays. When true, the playlist is
	 * loaded, saved and re-expanded through the manager service instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection, or the next refreshList with a bound service, starts
	 * track 0 and then clears the flag.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * True from the moment showTrackInfo or onTrackInfo fills the fields until dialog 2 is
	 * dismissed by OK or cancel. It is saved so the dialog content can be rebuilt after
	 * recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info the progress dialog 3 is fetching. It is saved as a Parcelable, and its
	 * presence after recreation makes onCreate request the playlist with a zero maximum age.
	 */
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoDescription are the content shown by dialog 2. The lookup
	 * callbacks fill them, onPrepareDialog reads them, and the instance state saves and restores
	 * them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Lookup in progress, if any. Cancelling the progress dialog and onDestroy both cancel it and
	 * clear the reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The string the stream lookup passed to onError for an HTTP or no-status failure. isNewHtml
	 * compares a stream URI against it so a stream that just failed is not queried again. Volatile
	 * so a write from another thread is seen.
	 */
	volatile String lastBadHtml;
	private boolean retainingConfig;
	private PlayerMode audioSource = PlayerMode.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Non-null only after cacheConnection connects. Several context-menu actions fall back to
	 * sending an intent to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Runs when the playback service binding completes: it stores the service, then decides which
	 * playlist object both sides share.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder baService)
		{
			// The binder holds the service behind serviceReference. Its get() result is checked
			// for null below before anything is sent to the service.
			ServiceBinder binder = ( ServiceBinder ) baService;
			audioService = ( AudioService ) binder.serviceReference.get();
			serviceBound = true;

			// At this point this only redraws if this activity's playlist already matches the
			// service's, because updatePlaybackUi returns early otherwise.
			updatePlaybackUi();

			if ( audioService != null )
			{
				// onStop stopped the blinker. If the service is paused on this playlist, the
				// blinking of the elapsed time resumes here.
				if ( isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
				{
					if ( blinkTask != null )
						blinkTask.start();
				}
			}

			if ( playlist != null && audioService != null )
			{
				Playlist playlist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, is given this activity's list with
				// autoplay turned off.
				if ( playlist == null || playlist.size() == 0 )
				{
					audioService.setPlaylist(Radio192206.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if ( Radio192206.this.playlist.matches(playlist) )
				{
					// When the service already holds an equivalent list, the activity adopts the
					// service's instance so both share one object, and the adapter is pointed at
					// it. If the lists differ, the service keeps its own list and this screen
					// stays detached from it.
					Radio192206.this.playlist = playlist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();

					if ( adapter != null )
						adapter.setPlaylist(playlist);
				}

				// A pending refresh starts the first track as soon as there is a service to play
				// it.
				if ( pendingPlaylistRefresh )
				{
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder baService)
		{
			ServiceBinder binder = ( ServiceBinder ) baService;
			cacheService = ( AudioCacheService ) binder.serviceReference.get();
			cacheServiceBound = true;

			// Opens this screen's own cache file as soon as the cache service is available.
			cacheService.openFile("Radio192206_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};
	/**
	 * Each time the timer runs this, currentTimeView is made visible or invisible in turn, which
	 * makes the time flash. It is started on Paused and stopped on Playing, Preparing, Stopped and
	 * in onStop.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkOn )
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = ! blinkOn;
			}
		}
	});
	private CacheSyncTask cacheSyncTask;

	/**
	 * Shows the service position once and reschedules itself one second later only while the
	 * service reports isPlaying, so the loop ends by itself on pause or stop. A position of -1 is
	 * shown as 0:00. It posts on the seek bar if there is one, otherwise on the time view, and
	 * onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int milliseconds = audioService.getPosition();

					if ( milliseconds != -1 )
					{
						seekBar.setProgress(milliseconds);
						setCurrentTimeText(TimeFormatter.format(milliseconds));
					}
					else
					{
						seekBar.setProgress(milliseconds);
						setCurrentTimeText("0:00");
					}

					if ( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int milliseconds = audioService.getPosition();

					if ( milliseconds != -1 )
						setCurrentTimeText(TimeFormatter.format(milliseconds));
					else
						setCurrentTimeText("0:00");

					if ( audioService.isPlaying() )
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Private methods
	private void applyToolbarColors(int swatchRgb)
	{
		// applyToolbarColors: a swatchRgb of -1 means no swatch, so the text colour comes from the
		// toolbar_theme context; if that attribute does not resolve, the previous textColor is
		// kept. Any other value is used as the text colour as is. themedTextColor is then taken
		// from the theme's accent colour, with textColor as its fallback.
		if ( swatchRgb == -1 )
		{
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if ( toolbarThemeId != 0 )
			{
				Context context = ThemeUtils.getThemedContext(this, toolbarThemeId);
				textColor = ThemeUtils.getTextColor(context);
			}
		}
		else
			textColor = swatchRgb;

		themedTextColor = textColor;

		int toolbarIconThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if ( toolbarIconThemeId != 0 )
		{
			Context context = ThemeUtils.getThemedContext(this, toolbarIconThemeId);
			themedTextColor = ThemeUtils.getAccentColor(context, textColor);
		}

		// Apply a theme-compliant color to the play/pause icons
		ImageView play = (ImageView) findViewById(R.id.play);

		if ( play != null )
		{
			// SRC_IN keeps each icon's shape and alpha but replaces its pixels with textColor. The
			// same happens to the stop icon below, and views missing from the layout are skipped.
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if ( pause != null )
		{
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// Also apply the theme-compliant color to the time label view
		TextView titleView = ( TextView ) findViewById(R.id.track_title);

		if ( titleView != null )
		{
			titleView.setTextColor(textColor);
		}

		TextView timeView = ( TextView ) findViewById(R.id.time_current);

		if ( timeView != null )
		{
			timeView.setTextColor(textColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);

		if ( stop != null )
		{
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if ( v != null )
		{
			// Dispatches on the clicked view id. Each service command is a startService intent
			// whose action the service itself supplies.
			int id = v.getId();

			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					// Play hands the whole playlist to the service before requesting the current
					// index. Without a playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else
			if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else
			if ( id == R.id.prev )
			{
				// isPlaylistPlaying guarantees audioService is non-null here. If the service is on
				// another playlist or none, only the local selection moves and the rows are
				// redrawn, with no playback.
				if ( isPlaylistPlaying() )
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			if ( id == R.id.next )
			{
				if ( isPlaylistPlaying() )
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				if ( playlist != null )
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			if ( id == R.id.indicator_shuffle )
			{
				// Shuffle toggles between its two modes and shows a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else
			if ( id == R.id.indicator_repeat )
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
				// playlist or a null mode counts as OFF, so the first tap there selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = ( playlist != null && playlist.repeatMode != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch ( repeatMode )
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		// The item id is the track index, and the group id is the action, as set by menu.add in
		// onCreateTrackContextMenu. An id of -1 goes straight to the superclass.
		int index = item.getItemId();

		if ( index != -1 )
		{
			AudioItem audioItem;

			switch ( item.getGroupId() )
			{
				case 1:
				{
					if ( showRingtoneMenu )
					{
						// The sound-setting groups first need the system write-settings grant.
						// Without it, the user is sent to the settings screen and the flow resumes
						// in onActivityResult with request code 50; saveWithPermission then checks
						// storage permission.
						if ( canWriteSettings() )
						{
							saveWithPermission(1, index);
						}
						else
							requestWriteSettingsPermission(1, index);
					}

					break;
				}

				case 2:
				{
					if ( showNotificationMenu )
					{
						if ( canWriteSettings() )
						{
							saveWithPermission(2, index);
						}
						else
							requestWriteSettingsPermission(2, index);
					}

					break;
				}

				case 3:
				{
					if ( showAlarmMenu )
					{
						if ( canWriteSettings() )
						{
							saveWithPermission(3, index);
						}
						else
							requestWriteSettingsPermission(3, index);
					}

					break;
				}

				case 4:
				{
					if ( showShareMenu )
					{
						String message = "";
						Intent shareIntent = null;

						if ( playlist != null )
						{
							// Shares the tapped row's description, not the playing track's, as a
							// text/plain ACTION_SEND.
							audioItem = playlist.getItem(index);

							if ( audioItem != null )
							{
								message = describeTrack(audioItem);

								if ( message.length() == 0 )
									message = getString(R.string.listening_to, StationInfo.getName(this, fallbackTitleRes));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if ( shareIntent != null )
							startActivity(shareIntent);
					}

					break;
				}

				// Track info
				case 6:
				{
					if ( playlist != null )
					{
						audioItem = playlist.getItem(index);

						if ( audioItem != null )
						{
							audioItem.kind.isStream();

							// Only the item is recorded here. Showing dialog 3 runs
							// onPrepareDialog, which starts the actual lookup.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}

					break;
				}

				// Download and play
				case 11:
				{
					if ( playlist != null )
					{
						audioItem = playlist.getItem(index);

						// Only downloadable items that are not streams are fetched. The third
						// requestDownload argument is true here and false in the plain-download
						// case, mirroring the AUTOPLAY extra sent when the cache service is not
						// bound.
						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.kind.isStream() )
						{
							if ( cacheService != null )
								cacheService.requestDownload(audioItem.uri, false, true);
							else
							{
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}

				// Download
				case 12:
				{
					if ( playlist != null )
					{
						audioItem = playlist.getItem(index);

						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.kind.isStream() )
						{
							if ( cacheService != null )
								cacheService.requestDownload(audioItem.uri, false, false);
							else
							{
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				// Cancel Download
				case 13:
				{
					// Cancelling needs the bound cache service. Unlike download and delete, there
					// is no intent fallback.
					if ( playlist != null && cacheService != null )
					{
						audioItem = playlist.getItem(index);

						if ( audioItem != null )
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				// Play
				case 14:
				{
					// Groups 14 and 15 behave the same: select the index and ask the service to
					// play it.
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Play
				case 15:
				{
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause
				case 16:
				{
					if ( audioService != null && playlist != null )
					{
						// Pause, stop and reset touch the player only when the service holds an
						// equivalent playlist and the chosen row is its current track. A command
						// on any other row does nothing.
						boolean trackMatches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);

						if ( trackMatches )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				// Stop
				case 17:
				{
					if ( audioService != null && playlist != null )
					{
						boolean trackMatches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);

						if ( trackMatches )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				// Reset
				case 18:
				{
					if ( audioService != null && playlist != null )
					{
						boolean trackMatches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
						boolean handledReset = false;

						if ( trackMatches )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// Resetting the playing track rewinds the player and zeroes its stored
							// cache progress. For any other row only the stored progress is
							// zeroed, and only when the cache service is bound.
							audioService.resetPlayback();

							if ( cacheService != null )
								cacheService.setProgress(playlist.getUri(index), 0);

							handledReset = true;
						}
						else
						{
							if ( cacheService != null )
							{
								cacheService.setProgress(playlist.getUri(index), 0);
								handledReset = true;
							}
						}

						// The rows are redrawn only if a reset actually happened, so progress
						// shown in the list matches the cache.
						if ( handledReset )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				// Delete
				case 19:
				{
					if ( playlist != null )
					{
						audioItem = playlist.getItem(index);

						if ( audioItem != null )
						{
							// Delete uses the bound cache service, or else an intent, so the
							// cached file is removed even while unbound.
							if ( cacheService != null )
								cacheService.deleteCachedFile(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
					handled = super.onContextItemSelected(item);
			}

		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Building the controls, list, playlist, volume stream, ad and colours all happens here,
		// before onStart binds the service.
		setToolbarTitle(R.string.Radio192206_activity_title);

		ViewStub musicControls = ( ViewStub ) findViewById(R.id.music_controls);

		if ( musicControls != null )
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes inflate keep the id the radio_controls layout gives its root instead of
			// overriding it.
			musicControls.setInflatedId(View.NO_ID);
			View v = musicControls.inflate();

			if ( v == null )
				musicControls.setVisibility(View.GONE);
		}

		// Buttons are looked up only if not already cached, then all three route their clicks to
		// onClick.
		if ( playButton == null )
			playButton = ( ImageButton ) findViewById(R.id.play);

		if ( playButton != null )
			playButton.setOnClickListener(this);

		if ( pauseButton == null )
			pauseButton = ( ImageButton ) findViewById(R.id.pause);

		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);

		if ( stopButton == null )
			stopButton = ( ImageButton ) findViewById(R.id.stop);

		if ( stopButton != null )
			stopButton.setOnClickListener(this);

		// The audio_main layout must contain the recycler view: it is used here and in several
		// later methods without a null check.
		recyclerView = ( RecyclerView ) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance.
		if ( fallbackTitleRes == -1 )
			fallbackTitleRes = StationInfo.getIndex(this);

		pendingPlaylistRefresh = false;
		boolean hasHtml = false;
		boolean showedTrackInfo = false;

		if ( savedInstanceState != null )
		{
			// Restores everything onSaveInstanceState wrote, under the same keys. hasHtml records
			// that a track-info lookup was in progress.
			showingTrackInfo = showedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if ( pendingTrackInfoItem != null )
				hasHtml = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if ( statusText != null )
				setTrackTitle(statusText);

			progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Load or build the playlist unless the manager is already working on it
		if ( ! Radio192206_PlaylistManager.isLoadingOrExpanding(this) )
		{
			// When the manager service is idle, the playlist is either requested from it or, if
			// not expandable, built directly from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192206_track_types,
				R.array.Radio192206_track_files);

			// If the playlist can be expanded, try to load it. If this fails
			// we will get notified via a broadcast, after which we will re-expand
			// the playlist from the resources
			if ( playlistExpandable )
			{
				// A zero maximum age is passed instead of one day (86,400,000 ms) when track info
				// was on screen or in progress.
				needRefreshAction = true;

				if ( showedTrackInfo || hasHtml )
					loadPlaylist(0L);
				else
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// The non-expandable list is built synchronously with repeat OFF and the current
				// shuffle mode, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio192206/radio_playlist_687175_236164_192206";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192206_track_files,
					R.array.Radio192206_track_titles,
					R.array.Radio192206_track_descriptions,
					R.array.Radio192206_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.className = getClass().getName();

				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already busy, so no new request is made. On a fresh start, the flags
			// it would have set are recomputed, and an expansion in progress shows the refresh
			// spinner.
			if ( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192206_track_types,
					R.array.Radio192206_track_files);
			}

			if ( Radio192206_PlaylistManager.isExpanding(this) )
			{
				showRefreshItem();
			}
		}

		// This way we can use the volume buttons to adjust playback volume,
		// and not have the controls attenuate the ringtone or alarm.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load a banner ad.
		AdManager.loadInto(this, ( LinearLayout ) findViewById(R.id.contentAdLayout));

		// The default display can be null; initialRotation then stays at -1.
		WindowManager wm = ( WindowManager ) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if ( display != null )
		{
			initialRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take colours from the theme until a swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track details and dialog 3 shows lookup progress. Any other id is left to
		// the superclass.
		Dialog dialog = null;

		switch ( id )
		{
			// Track info
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int type)
						{
							// Dismissing dialog 2 either way clears showingTrackInfo, so it is not
							// shown again after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			// Getting track info
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress cancels the lookup and removes dialog 3, so the
						// next showDialog(3) builds a new one and starts a new lookup.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Menu items are adjusted after inflation: share is either promoted or removed, and
		// refresh is kept only when a refresh action is needed.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if ( showShareAction )
		{
			MenuItem item = menu.findItem(R.id.share);

			if ( item != null )
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if ( item != null )
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if ( needRefreshAction )
		{
			// A spinner requested before the menu existed is shown now that the refresh item can
			// be found.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if ( progressSpinning )
				showRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The lookup is cancelled so its callbacks do not act on a destroyed activity. The service
		// reference is dropped as well.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		// handled starts true. Cases that set it false, and the default case, also let the
		// superclass see the item.
		switch ( item.getItemId() )
		{
			case R.id.stop:
			{
				if ( audioService != null )
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_on:
			{
				// The shuffle items set the mode but return false, so the superclass still
				// receives them.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items are handled here only when there is a playlist; otherwise they pass
				// to the superclass.
				if ( playlist != null )
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;

				break;
			}

			case R.id.share:
			{
				String message = "";
				AudioItem audioItem;

				// With a loaded track, the share text is "listening to" plus the service's
				// now-playing text, unless that text is empty or the no_track string. The item's
				// URI is appended after a space when the item shows its URI. Otherwise the current
				// playlist row is described, and an empty result falls back to the station name.
				if ( audioService != null && audioService.hasTrack() )
				{
					String title = audioService.getNowPlayingText();

					if ( title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)) )
						message = getString(R.string.listening_to, title);

					audioItem = audioService.getCurrentItem();

					if ( audioItem != null && audioItem.showsUri() )
					{
						if ( message.length() > 0 )
							message += " ";

						message += audioItem.uri;
					}
				}
				else
				{
					if ( playlist != null && playlist.getCurrentIndex() != -1 )
						message = describeTrack(playlist.getCurrentItem());
				}

				if ( message.length() == 0 )
					message = getString(R.string.listening_to, StationInfo.getName(this, fallbackTitleRes));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				break;
			}

			case R.id.refresh:
			{
				// Refresh saves the list position and state first, then starts a fresh expansion
				// that also shows the spinner.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			default:
				handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are written each time the activity leaves the
		// foreground.
		savePreferences();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if ( id == 2 )
		{
			// Fills dialog 2 from the trackInfo fields. The title row is always filled, and each
			// other section's heading, line and text are hidden when its value is null or empty.
			if ( showingTrackInfo && trackInfoView != null )
			{
				// The title is always displayed
				TextView titleText = ( TextView ) trackInfoView.findViewById(R.id.title_text);

				if ( titleText != null )
				{
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				// Artist may or may not be shown
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = ( TextView ) trackInfoView.findViewById(R.id.artist_text);

				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility(View.VISIBLE);

					if ( artistLine != null )
						artistLine.setVisibility(View.VISIBLE);

					if ( artistText != null )
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility(View.GONE);

					if ( artistLine != null )
						artistLine.setVisibility(View.GONE);

					if ( artistText != null )
						artistText.setVisibility(View.GONE);
				}

				// Album may or may not be shown
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = ( TextView ) trackInfoView.findViewById(R.id.album_text);

				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility(View.VISIBLE);

					if ( albumLine != null )
						albumLine.setVisibility(View.VISIBLE);

					if ( albumText != null )
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility(View.GONE);

					if ( albumLine != null )
						albumLine.setVisibility(View.GONE);

					if ( albumText != null )
						albumText.setVisibility(View.GONE);
				}

				// Year may or may not be shown
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = ( TextView ) trackInfoView.findViewById(R.id.year_text);

				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility(View.VISIBLE);

					if ( yearLine != null )
						yearLine.setVisibility(View.VISIBLE);

					if ( yearText != null )
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility(View.GONE);

					if ( yearLine != null )
						yearLine.setVisibility(View.GONE);

					if ( yearText != null )
						yearText.setVisibility(View.GONE);
				}

				// Shoutcast may or may not be shown (for radio streams)
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = ( TextView ) trackInfoView.findViewById(R.id.shoutcast_text);

				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility(View.VISIBLE);

					if ( shoutcastLine != null )
						shoutcastLine.setVisibility(View.VISIBLE);

					if ( shoutcastText != null )
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility(View.GONE);

					if ( shoutcastLine != null )
						shoutcastLine.setVisibility(View.GONE);

					if ( shoutcastText != null )
						shoutcastText.setVisibility(View.GONE);
				}

				// Description may or may not be shown
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = ( TextView ) trackInfoView.findViewById(R.id.description_text);

				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility(View.VISIBLE);

					if ( descriptionLine != null )
						descriptionLine.setVisibility(View.VISIBLE);

					if ( descriptionText != null )
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById(R.id.scrollview);

						if ( scrollView != null )
						{
							// The scroll is posted so it runs after the newly filled text has been
							// laid out; otherwise there would be no content height to scroll into.
							// The scroll position is restored only when a description is shown.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility(View.GONE);

					if ( descriptionLine != null )
						descriptionLine.setVisibility(View.GONE);

					if ( descriptionText != null )
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else
		if ( id == 3 )
		{
			// Dialog 3 starts a lookup matching the item's kind. A stream that is not the last
			// failing one queries its status page, and a failing one is shown at once with an
			// empty result. A local asset is read from its file descriptor, and anything else is
			// fetched by URI.
			AudioItem audioItem = pendingTrackInfoItem;

			if ( audioItem != null )
			{
				if ( audioItem.kind.isStream() )
				{
					if ( isNewHtml(audioItem.uri) )
					{
						pendingTrackInfoItem = audioItem;
						// Captured as a final for the listener below, which reports back after the
						// task finishes.
						final AudioItem track = audioItem;

		// Show live stream track info when done
		StreamInfoTask.ResultListener resultListener = new StreamInfoTask.ResultListener()
		{
			@Override
			public void onResult(TrackResult result)
			{
				showTrackInfo(track, result);
			}

			@Override
			public void onError(String html, int errorCode)
			{
				// Only the codes -3 and -1 keep the failing HTML; other failures are ignored.
				switch ( errorCode )
				{
				// Only these two codes record the failing string in lastBadHtml, which isNewHtml
				// then checks.
				case StreamInfoTask.ERROR_HTTP:
				case StreamInfoTask.ERROR_NO_STATUS:
					lastBadHtml = html;
					break;
				}

				// Dialog 3 is closed and the user told that track info could not be fetched.
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
						Toast.makeText(Radio192206.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		};

						StreamInfoTask trackTask = new StreamInfoTask(resultListener);
						// Kept in trackInfoTask so cancelling dialog 3 or destroying the activity
						// can cancel it.
						trackInfoTask = trackTask;
						trackTask.execute(audioItem.uri);
					}
					else
						showTrackInfo(audioItem, TrackResult.empty());
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					final AudioItem track = audioItem;

		// Show received track info
		TrackInfoListener resultListener = new TrackInfoListener()
		{
			// Clears the task and dialog 3, then fills dialog 2. Title and description come from
			// the playlist item; artist, album and year come from the result, or are left empty
			// when it is null. The Shoutcast section stays empty for tracks that are not streams.
			@Override
			public void onTrackInfo(TrackInfo trackInfo)
			{
				trackInfoTask = null;
				pendingTrackInfoItem = null;
				removeDialog(3);
				trackInfoTitle = track.title;
				if ( trackInfo != null )
				{
					trackInfoArtist = trackInfo.artist;
					trackInfoAlbum = trackInfo.album;
					trackInfoYear = trackInfo.year;
				}
				else
				{
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
				}
				trackInfoShoutcast = "";
				trackInfoDescription = track.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		};

					if ( audioItem.isLocalAsset() )
					{
						AssetInfoTask trackTask = new AssetInfoTask(resultListener);
						trackInfoTask = trackTask;

						try
						{
							// The asset path joins the playlist folder and the item URI: a folder
							// of "music" with "a.mp3" opens "music/a.mp3", and a null or empty
							// folder uses the URI alone.
							String to = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder == null || "".equals(folder) ? to : folder + "/" + to;
							AssetFileDescriptor afd = getAssets().openFd(path);
							trackTask.execute(afd);
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the lookup is abandoned: dialog 3 is
							// removed and the track title is rewritten.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if ( handler != null )
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										// Clearing the cached view makes setTrackTitle look the
										// title view up again.
										trackTitleView = null;
										setTrackTitle(track.title);
									}
								});
						}
					}
					else
					{
						RemoteInfoTask trackTask = new RemoteInfoTask(resultListener);
						trackInfoTask = trackTask;
						trackTask.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// With no item to look up, the progress dialog is removed on the next main-loop
				// turn instead of staying open.
				if ( handler != null )
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 match the context-menu groups. pendingTrackIndex holds the track
	 * index saved by saveWithPermission. Both pending fields are cleared afterwards whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults)
	{
		// Only one permission is requested at a time, so grantResults[0] is the whole answer. An
		// empty array (cancelled request) sets nothing.
		switch ( requestCode )
		{
			case 1:
			{
				// If the request was cancelled, the result arrays are empty
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				// If the request was cancelled, the result arrays are empty
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				// If the request was cancelled, the result arrays are empty
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When the screen comes back, the manager's last status is acted on: EXPANDED starts a new
		// expansion and SAVED reloads with a one-day maximum age; other statuses are left alone.
		// Screens that are not expandable skip all of this, including the ad refresh.
		if ( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Radio192206_PlaylistManager.readStatus(this);

			if ( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else
			if ( status == PlaylistStatus.SAVED )
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears it
		// again.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys written here must match exactly the ones onCreate reads back.
		if ( pendingTrackInfoItem != null )
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is shown. Otherwise the key
		// is not written, and onCreate's default of 0 applies.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if ( scrollView != null )
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The default play mode is re-read on each start.
		audioSource = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to the player service while this activity is started
		if ( ! serviceBound && ! serviceBinding )
		{
			// BIND_AUTO_CREATE creates the service if needed. The intent also carries player type
			// 3 and the START action.
			serviceBinding = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for when the player changes state or track
		if ( audioServiceReceiver == null )
		{
			// Each receiver is registered only while its field is null, so a second onStart
			// without an onStop does not register it twice; onStop unregisters and nulls all
			// three.
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if ( audioServiceReceiver != null )
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Listen for ringtone results
		if ( ringtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if ( ringtoneReceiver != null )
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if ( playlistReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192206.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192206.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192206.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if ( playlistReceiver != null )
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Until the binding completes, this does nothing. onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the manager is still busy with it
		if ( playlistExpandable )
		{
			// The playlist is saved on stop unless the manager is already saving or expanding it.
			if ( ! Radio192206_PlaylistManager.isSavingOrExpanding(this) )
				savePlaylistFile();
		}

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if ( serviceBound )
		{
			// Only an established binding is unbound. serviceBinding is cleared with it so the
			// next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if ( audioServiceReceiver != null )
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if ( currentTimeView != null )
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if ( seekBar != null )
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		if ( blinkTask != null )
		{
			blinkTask.stop();
		}

		// The cached views are forgotten, so the next updatePlaybackUi sets the title again from
		// the service instead of keeping stale text.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * Asks the manager to load this screen's saved JSON playlist, passing timeToLive as the
	 * maximum age in milliseconds. The answer comes back as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long timeToLive)
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192206.PlaylistManager.action.LOAD", null, this, Radio192206_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192206_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", timeToLive);
		startService(intent);
	}

	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192206.PlaylistManager.action.SAVE", null, this, Radio192206_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192206_playlist.json");
		// The intent carries only the file name; the playlist object reaches the manager through
		// setCurrentPlaylist, which is called before the service starts.
		Radio192206_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlaybackUi()
	{
		// Nothing is redrawn unless the service exists and holds an equivalent playlist. The title
		// is written only when no title view is cached.
		if ( audioService != null && isPlaylistPlaying() )
		{
			if ( audioService.hasTrack() )
			{
				if ( trackTitleView == null )
					setTrackTitle(audioService.getNowPlayingText());

				int milliseconds = audioService.getPosition();

				if ( milliseconds != -1 )
					setCurrentTimeText(TimeFormatter.format(milliseconds));
				else
					setCurrentTimeText("0:00");

				if ( audioService.isPlaying() && currentTimeView != null )
				{
					// Removing before posting keeps at most one pending copy of progressUpdater,
					// so repeated calls do not stack several one-second loops.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setCurrentTimeText("0:00");

			updatePlayControls(audioService.isPlaying());
		}
	}

	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indices from the adapter are ignored.
		if ( index >= 0 )
		{
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Each entry uses its action as the group and the row index as the item id, which is how
		// onContextItemSelected finds both. The info entry appears only when the row has an item.
		if ( playlist != null && playlist.isValidIndex(index) )
		{
			AudioItem audioItem = playlist.getItem(index);

			if ( audioItem != null )
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if ( showRingtoneMenu )
			{
				// The ringtone entry is offered only on devices with telephony, per hasTelephony.
				if ( hasTelephony() )
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if ( showNotificationMenu )
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if ( showAlarmMenu )
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if ( showShareMenu )
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	private void expandPlaylist()
	{
		// Expansion builds a list with no tracks, passes it through setCurrentPlaylist, and sends
		// the resource array ids so the manager fills the tracks and saves them to the JSON file.
		// The result comes back as PLAYLIST_EXPANDED, or ERROR with an ERROR_EXPANDING status.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192206.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192206_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio192206/radio_playlist_687175_236164_192206";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();

		Playlist playlist = expander.build();
		Radio192206_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192206_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192206_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192206_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192206_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192206_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until one of those two broadcasts arrives.
		showRefreshItem();
	}

	private void refreshList()
	{
		// Creates the adapter the first time; later calls only swap the playlist into it. The list
		// then scrolls to the saved "listIndex" row, or to row 0 if none was saved.
		if ( recyclerView != null )
		{
			if ( recyclerView.getAdapter() == null )
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio192206));
			}
			else
			{
				PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();

				if ( adapter != null )
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if ( prefs != null )
			{
				int index = prefs.getInt("listIndex", 0);

				if ( layoutManager != null )
					layoutManager.scrollToPosition(index);
			}

			// If playlist is expanded after a refresh, start to play the first track
			if ( pendingPlaylistRefresh && playlist != null && audioService != null )
			{
				boolean thisIsService = playlist.matches(audioService.getPlaylist());

				// By precedence this reads isStopped() || (isPaused() && !thisIsService): a
				// stopped player always starts track 0, while a paused one does so only if it is
				// paused on a different playlist.
				if ( audioService.isStopped() || audioService.isPaused() && ! thisIsService )
					playTrackAt(0);

				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Selects the index even when no row exists there. Playback is requested only if the adapter
	 * returns an item and a service reference exists.
	 */
	private void playTrackAt(int index)
	{
		if ( playlist != null )
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if ( audioItem != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the title view makes the next updatePlaybackUi set the new track's
				// title.
				trackTitleView = null;

				// If the binding was lost, the play intent is also used to bind, and
				// onServiceConnected redraws once it completes.
				if ( ! serviceBound )
				{
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is set even when no title view exists, so the text is saved and restored with the
	 * instance.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if ( trackTitleView == null )
			trackTitleView = ( TextView ) findViewById(R.id.track_title);

		if ( trackTitleView != null )
			trackTitleView.setText(title);
	}

	/**
	 * The time view is looked up once and then cached.
	 */
	private void setCurrentTimeText(String currentTime)
	{
		if ( currentTimeView == null )
			currentTimeView = ( TextView ) findViewById(R.id.time_current);

		if ( currentTimeView != null )
			currentTimeView.setText(currentTime);
	}

	private void updatePlayControls(boolean isPlaying)
	{
		// Playing counts only when the service is on this playlist. If the service plays another
		// list, isPlaying becomes false and the play button stays visible.
		isPlaying = isPlaying && isPlaylistPlaying();

		if ( playButton == null )
			playButton = ( ImageButton ) findViewById(R.id.play);

		if ( playButton != null )
		{
			if ( isPlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if ( pauseButton == null )
			pauseButton = ( ImageButton ) findViewById(R.id.pause);

		if ( pauseButton != null )
		{
			if ( isPlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The shuffle mode is taken from the local playlist first, then from the service, and is
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else
			if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The mode is written to both the local and the service playlist objects, then persisted
		// by name under PLAYLIST_MODE in the shared AudioActivity preferences.
		if ( playlist != null )
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist;

		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if ( servicePlaylist != null )
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showMessage(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The repeat mode goes to the service, the local playlist and the REPEAT_MODE preference
		// in the same shared file as the shuffle mode.
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);

		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showMessage(message);
	}

	private void savePreferences()
	{
		if ( layoutManager != null )
		{
			// Saves the first fully visible row. -1, when no row is fully visible, is stored as 0
			// so that refreshList always has a valid scroll target.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if ( position == -1 )
				position = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();

				if ( editor != null )
				{
					editor.putInt("listIndex", position);

					if ( playlist != null )
					{
						// The playback state and current index are stored only when a playlist
						// exists. These go to the activity's own preferences, not the shared
						// AudioActivity file.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service already holds another list that does not match, the method returns and
		// the service keeps its own list. A service without a playlist simply receives the new
		// one.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if ( servicePlaylist != null )
			{
				Playlist.prepare();

				if ( ! servicePlaylist.isSameObject(playlist) )
				{
					if ( ! servicePlaylist.matches(newPlaylist) )
						return;

					// The service's index is kept only if it still points at the item the service
					// is playing. Otherwise that item is looked up in the new list, first as an
					// item and then by URI: a track at index 4 of the old list that sits at index
					// 2 of the new one gives index 2.
					int index = servicePlaylist.getCurrentIndex();

					if ( index == -1 || ! AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if ( currentItem != null )
						{
							index = newPlaylist.indexOf(currentItem);

							if ( index == -1 )
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if ( newPlaylist.isValidIndex(index) )
						newPlaylist.setCurrentIndex(index);
				}

				// The new list takes the service's playback state so that rows show the real
				// player state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * requestCode selects ringtone, notification or alarm (1, 2, 3) and `index` is the track
	 * index. Both are kept in the pending fields because the permission answer arrives later in
	 * onRequestPermissionsResult.
	 */
	private void saveWithPermission(int requestCode, int index)
	{
		// Stored first because both the rationale dialog and the system permission answer arrive
		// later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED )
		{
			// If a rationale is due, the explanation dialog comes first, and only OK sends the
			// request. Cancel, back or any other button clear the pending values.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch ( which )
						{
							case Dialog.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio192206.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							}

							case Dialog.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Storage permission is already granted, so the sound is set at once and the pending
			// values are cleared.
			switch ( requestCode )
			{
				case 1:
				{
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Keeps the type and index, then explains why the system write-settings grant is needed. OK
	 * opens this package's write-settings screen with request code 50.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRequestCode = type;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch ( which )
				{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, 50);
						break;
					}

					case Dialog.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}

					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument. Back or an
	 * outside touch reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch ( requestCode )
		{
			// Returned from the write settings screen
			case 50:
			{
				// After returning from the settings screen, a granted permission resumes the
				// stored request through saveWithPermission, which checks storage permission next.
				// A refusal drops it.
				if ( canWriteSettings() )
				{
					if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
						saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Three checks come before any work: external storage must be mounted, the index must be
	 * valid, and the item must not be a stream. A ringtone additionally needs telephony.
	 * SetRingtoneService does the work, and its result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();

		if ( Environment.MEDIA_MOUNTED.equals(state) )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = playlist.isValidIndex(index) ?
					playlist.getItem(index) : null;

				if ( audioItem != null )
				{
					if ( audioItem.kind.isStream() )
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else
					if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName = "";

		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return typeName;
	}

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isPlaylistPlaying()
	{
		// True whenever the service holds an equivalent playlist, whether or not anything is
		// playing. Callers read it as "the service is on this list".
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Before Android 6.0 (API 23) no runtime grant exists, so writing settings is always
		// allowed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	private boolean hasTelephony()
	{
		// If this device doesn't have a telephony, don't allow ringtones to be set
		TelephonyManager telephony = ( TelephonyManager ) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as telephony being present; only PHONE_TYPE_NONE
		// blocks ringtones.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isCachedFileOnDisk(String uri)
	{
		// False when the cache service is unbound or the URI is null or empty; otherwise it checks
		// the path the cache service maps the URI to.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	private void showRefreshItem()
	{
		// Without a menu item yet, the request is remembered in progressSpinning and replayed by
		// onCreateOptionsMenu.
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressSpinning = false;
		}
		else
			progressSpinning = true;
	}

	private void hideRefreshItem()
	{
		if ( refreshMenuItem != null )
			MenuItemCompat.collapseActionView(refreshMenuItem);

		progressSpinning = false;
	}

	private String describeTrack(AudioItem audioItem)
	{
		// Builds "title (artist, album, year)", skipping any empty part and dropping the brackets
		// when all three are empty. For example, title "Song", album "LP", year "1990" and no
		// artist give "Song (LP, 1990)". The URI is appended after a space when the item shows it.
		// An item without a title gives its URI alone, and the text is wrapped in the listening_to
		// string.
		String message = "";

		if ( audioItem != null )
		{
			String title = audioItem.title;

			if ( title != null && title.length() > 0 )
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ( hasArtist || hasAlbum || hasYear )
				{
					message = title + " (";

					if ( hasArtist )
					{
						message += artist;

						if ( hasAlbum )
							message += ", " + album;

						if ( hasYear )
							message += ", " + year;
					}
					else
					if ( hasAlbum )
					{
						message += album;

						if ( hasYear )
							message += ", " + year;
					}
					else
					if ( hasYear )
						message += year;

					message += ")";
				}
				else
					message = title;

				if ( audioItem.showsUri() )
				{
					if ( message.length() > 0 )
						message += " ";

					message += audioItem.uri;
				}
			}
			else
			{
				// Show the URI
				String to = audioItem.uri;

				if ( to != null && to.length() > 0 )
					message = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, message);
	}

	private void showMessage(String message)
	{
		if ( message != null && message.length() > 0 )
		{
			// One Toast is reused, so quick repeated toggles replace its text instead of queueing
			// several toasts.
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if ( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		// A null URI counts as not new, so a stream with a null URI is never queried.
		return html != null && ! html.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem track, final TrackResult result)
	{
		// May be called from a lookup's callback, so the task fields are cleared at once and all
		// view work is posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if ( handler != null )
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					if ( result != null && result != TrackResult.empty() )
					{
						String newLine = System.getProperty("line.separator");

						// With a result, the stream's current song goes under the track title
						// after two line separators, and the Shoutcast section lists status,
						// current and unique listeners, peak and maximum listeners, and bitrate. A
						// null or empty result leaves only the track title.
						if ( result.getSongTitle().length() > 0 )
							trackInfoTitle = track.title + newLine + newLine +
								result.getSongTitle();
						else
							trackInfoTitle = track.title;

						StringBuilder sb = new StringBuilder();
						// A non-zero status reads as online, and zero as offline.
						sb.append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newLine);
						sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newLine);
						sb.append(getString(R.string.metadata_bitrate, result.bitrate));

						trackInfoShoutcast = sb.toString();
					}
					else
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewHtml(track.uri);
				}
			});
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.ralronex.narodnamuzika.Radio192206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Decided before the list is replaced. It is true when the service has no playlist
				// or one matching the old list, and false when there is no service.
				boolean isCurrentList = ! ( audioService == null ||
					audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before replacing the list, so the old list's shuffle mode carries over to
				// the new one. Repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist freshList = Radio192206_PlaylistManager.getCurrentPlaylist();

				// Use the freshly loaded playlist
				if ( freshList != null )
				{
					playlist = freshList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded list is saved right away. The expanded branch below does not save,
					// since expansion was requested with SAVE_AFTER_EXPANDING.
					savePlaylistFile();

					if ( isCurrentList )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if ( audioService != null )
					{
						// If the service is paused on this list, the time starts blinking again.
						if ( isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused )
						{
							if ( blinkTask != null )
								blinkTask.start();
						}
					}
				}
			}
			else
			if ( "com.ralronex.narodnamuzika.Radio192206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// No playlist file was loaded, expand a new one asynchronously
				expandPlaylist();
			}
			else
			if ( "com.ralronex.narodnamuzika.Radio192206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				boolean isCurrentList = ! ( audioService == null ||
					audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist freshList = Radio192206_PlaylistManager.getCurrentPlaylist();

				// Use the freshly expanded playlist
				if ( freshList != null )
				{
					playlist = freshList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if ( isCurrentList )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when the manager returns no list.
				hideRefreshItem();
			}
			else
			if ( "com.ralronex.narodnamuzika.Radio192206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else
			if ( "com.ralronex.narodnamuzika.Radio192206.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

				if ( statusName != null )
				{
					// valueOf throws IllegalArgumentException on a name that is not a
					// PlaylistStatus. Only ERROR_EXPANDING has an effect, which is hiding the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action) )
			{

			}
			else
			if ( "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action) )
			{

			}
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is on this playlist, so another
			// screen's playback does not disturb these controls.
			if ( isPlaylistPlaying() )
			{
				if ( "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action) )
				{
					String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch ( state )
					{
						// Playing shows the pause button and stops the blink with the time left
						// visible. Paused shows the play button and starts the blink. Stopped
						// zeroes the seek bar and time and blanks any real title. Preparing shows
						// the new title and zeroes the time.
						case Playing:
						{
							updatePlaybackUi();
							updatePlayControls(true);

							if ( blinkTask != null )
							{
								if ( currentTimeView != null )
								{
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							break;
						}

						case Paused:
						{
							updatePlayControls(false);

							if ( blinkTask != null )
								blinkTask.start();

							break;
						}

						case Stopped:
						{
							if ( seekBar == null )
								seekBar = ( SeekBar ) findViewById(R.id.seekbar);

							if ( seekBar != null )
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");
							updatePlayControls(false);

							if ( blinkTask != null && currentTimeView != null )
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
								setTrackTitle("");

							break;
						}

						case Preparing:
						{
							if ( audioService != null )
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayControls(true);

							if ( blinkTask != null )
							{
								if ( currentTimeView != null )
								{
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if ( seekBar != null )
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");
							break;
						}

						default:
							break;
					}

					// The rows are redrawn after every state change so the current row's state
					// marker follows the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				if ( "com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action) )
				{
					// The position arrives in milliseconds; a missing extra counts as 0.
					if ( seekBar != null )
					{
						int milliseconds = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

						seekBar.setProgress(milliseconds);
						setCurrentTimeText(TimeFormatter.format(milliseconds));
					}
					else
					{
						int milliseconds = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(milliseconds));
					}
				}
				else
				if ( "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
				{
					String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no_track string. While the player is stopped, new
					// text blanks a real title instead of showing, as in the Stopped case.
					if ( title == null || title.length() == 0 )
						title = getString(R.string.no_track);
					else
					if ( audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped )
					{
						if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
							title = "";
					}

			setTrackTitle(title);
				}
				else
				if ( "com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action) )
				{
				}
				else
				if ( "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action) )
				{
					// Player errors are shown in the title slot. A null message leaves the title
					// as it is.
					String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

					if ( message != null )
						setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles cache entries with what is on disk and with the player, off the main thread. The
	 * activity field must be assigned before execute, since doInBackground reads it without a
	 * check.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Radio192206 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if ( activity.playlist != null && activity.cacheService != null )
			{
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if ( activity.audioService != null )
				{
					boolean trackMatches = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// against each row as the current item.
					AudioItem currentItem = trackMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// isCancelled is checked on each step so a cancel from onStop ends the loop
					// early.
					for ( int i = 0; i < count && ! isCancelled(); i += 1 )
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if ( audioItem != null )
						{
							String uri = audioItem.uri;
							boolean currentTrackMatches = AudioItem.sameTrack(audioItem, currentItem);

							if ( activity.cacheService.hasItem(uri) )
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Reset the cached flag unless the file is kept and still on disk
								if ( cacheItem.downloaded && ! ( keepCached && activity.isCachedFileOnDisk(uri) ) )
								{
									// An entry marked downloaded loses that mark unless caching is
									// enabled and the file is still on disk.
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, queued entries that are downloadable and
								// not streams are requested.
								if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
								{
									if ( audioItem.isDownloadable() && ! audioItem.kind.isStream() )
										activity.cacheService.requestDownload(audioItem.uri, false, false);
								}
								else if ( ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
									&& ( ! trackMatches || ! currentTrackMatches ) )
								{
									// An entry still marked as playing or streaming that is no
									// longer the service's current track is set back to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the player.
							if ( trackMatches && currentTrackMatches )
							{
								// Set the Playing state on the current item
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else
								if ( activity.audioService.isPaused() )
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded marks are checked.
					int count = activity.playlist.size();

					for ( int i = 0; i < count && ! isCancelled(); i += 1 )
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if ( audioItem != null )
						{
							String uri = audioItem.uri;

							// Reset the cached flag unless the file is kept and still on disk
							if ( activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
								&& ! ( keepCached && activity.isCachedFileOnDisk(uri) ) )
							{
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			// The result tells onPostExecute whether any entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = ( Boolean ) result;

			// The rows are redrawn only when something changed and the task was not cancelled.
			if ( ! isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Protected methods
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title is the same string as the toolbar title set in onCreate.
		return getString(R.string.Radio192206_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screen classes are read from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether a parent is reachable, using "material" as its second
		// argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int textRgb)
	{
		// -1 means no swatch: the controls keep their background and only the text colour is
		// applied. Otherwise the swatch paints the music controls and textRgb becomes the text
		// colour.
		if ( swatchRgb != -1 )
		{
			toolbarColor = swatchRgb;
			final LinearLayout musicControls = ( LinearLayout ) findViewById(R.id.music_controls);

			if ( musicControls != null )
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textRgb);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does nothing
	}
}
