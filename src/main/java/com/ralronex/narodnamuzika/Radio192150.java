/*
 * Runs a radio playlist screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and drives a bound AudioService by starting it with play, pause, stop, previous
 * and next intents. Loading, expanding and saving the playlist go through
 * Radio192150_PlaylistManager intents, and the results come back as broadcasts to
 * PlaylistManagerReceiver. Playback changes come back through the service connection and
 * AudioServiceReceiver, which update the title, the time text, the blink timer and the play/pause
 * buttons. Per-track context menus lead to ringtone setting (after write-settings and storage
 * permission steps), sharing, cache actions, or a track info dialog filled by background lookup
 * tasks. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so UI updates arrive only between those two calls.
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

public class Radio192150 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * SharedPreferences file that holds the shuffle and repeat modes, stored by enum name under
	 * "PLAYLIST_MODE" and "REPEAT_MODE" in setShuffleMode and setRepeatMode.
	 */
	private static final String AUDIO_ACTIVITY_SETTINGS_NAME =
		"com.ralronex.narodnamuzika.AudioActivity";

	// Dialog IDs
	protected static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this progress dialog is what starts a lookup, because onPrepareDialog launches the
	 * info task for pendingTrackItem each time the dialog is shown.
	 */
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key that differs
	 * between the two places restores as null, false or 0 without any error.
	 */
	private static final String SHOWING_TRACK_INFO =
		"ShowingTrackInfo";
	private static final String LAST_BAD7_HTML =
		"LastBad7Html";
	private static final String GETTING_TRACK_INFO =
		"GettingTrackInfo";
	private static final String TRACK_INFO_TITLE =
		"TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM =
		"TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST =
		"TrackInfoArtist";
	private static final String TRACK_INFO_YEAR =
		"TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST =
		"TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION =
		"TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y =
		"TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY =
		"StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION =
		"NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE =
		"PlaylistIsExpandable";
	private static final String STATUS_TEXT =
		"StatusText";

	/**
	 * Key in the activity's own preferences for the first fully visible list row;
	 * savePlaylistState writes it and updateAdapter scrolls back to it.
	 */
	static private final String PREF_LIST_INDEX = "listIndex";

	// Constants saved in saved preferences
	static private final String PREF_PLAYER_STATE = "playerState";
	static private final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Request codes for the storage permission prompt; onRequestPermissionsResult and
	 * requestStorageAndSetAudio map each one to a RingtoneManager type. REQUEST_WRITE_SETTINGS is
	 * kept apart so onActivityResult can recognise the return from the system write-settings
	 * screen.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstRun = true;

	/**
	 * -1 means not looked up yet; onCreate fills it from StationInfo.getIndex, and the share paths
	 * pass it to StationInfo.getName for the fallback text.
	 */
	int appThemeIndex = -1;
	/**
	 * The ringtone request in progress while dialogs, permission prompts or the settings screen
	 * are open; -1 in both means none, and every ending of the flow (grant, denial, cancel) resets
	 * both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Replaced in onStart by the default mode from PodcastPreferences.
	 */
	private PlayerMode playbackSource = PlayerMode.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker activityHelper =
		new AndromoActivity.ParentChecker();

	/**
	 * One Toast is kept and reused by showToast, so a new message replaces the text on screen
	 * instead of queuing another toast behind it.
	 */
	private Toast toast = null;
	private MenuItem refreshMenuItem;

	/**
	 * ARGB colors; defaultTextColor tints the controls, textColor receives the theme's accent
	 * color in applyToolbarColors.
	 */
	private int defaultTextColor = 0xdfffffff;
	private int textColor = 0xdfffffff;
	/**
	 * Set from onToolbarSwatchReady and painted as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * The activity's own playlist; onServiceConnected may replace it with the service's instance
	 * when the two match, after which changes such as shuffle mode reach both.
	 */
	private Playlist playlist;
	private CacheListener cacheWatcher;

	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect;
	 * serviceBinding keeps onStart from calling bindService again while a bind is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * audioCacheService stays null until cacheConnection connects; the context-menu cache actions
	 * check it and fall back to starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Views are looked up lazily with findViewById when null; onStop nulls trackTitleView and
	 * seekBar so they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitleText, kept even when the view is missing, saved in the
	 * bundle and compared with the no_track string by the receivers.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private AudioServiceReceiver audioServiceReceiver;
	private CacheUpdateTask cacheTask;

	/**
	 * Gate the context-menu entries: ringtone, notification and alarm entries start hidden, share
	 * starts shown; onContextItemSelected checks the same flags again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * The visibility the next blink tick applies to the time view; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Set when a refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;

	/**
	 * When true, the next updateAdapter or service connection starts track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Track info dialog contents: filled by fillTrackInfo or the TrackInfoListener, shown by
	 * onPrepareDialog, and saved and restored across recreation so an open dialog comes back with
	 * the same text.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the dialog's ScrollView; onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it, while each new lookup resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched; non-null means the progress dialog's lookup has not
	 * finished. It is parcelled on save so onCreate counts the lookup as pending.
	 */
	AudioItem pendingTrackItem;
	private int lastRotation = -1;

	/**
	 * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the page text from the last failed stream lookup; onPrepareDialog skips a network
	 * lookup for a stream whose uri equals this value and shows an empty result instead. volatile
	 * makes a write from the onError callback visible to the main thread.
	 */
	volatile String lastBad7Html;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created when the activity is constructed on the main thread, so the runnables posted to it
	 * by the lookup callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect the activity adopts the service, refreshes the UI and resumes blinking if paused,
	 * then reconciles playlists: a matching non-empty service playlist replaces the activity's
	 * own, while an empty or missing one is replaced by the activity's playlist.
	 */
	private ServiceConnection playerConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName comp, IBinder binder)
			{
				// serviceReference.get() may return null, which is why every later use of audioService
				// checks for null.
				audioService =
					(AudioService) ((ServiceBinder) binder).serviceReference.get();
				// Marked bound before updatePlaybackUi so that the UI refresh and the later
				// playTrack see the live service.
				serviceBound = true;
				updatePlaybackUi();
				if ((audioService != null) &&
					isPlayingCurrentPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused))
				{
					startBlinking();
				}
				if ((playlist != null) && (audioService != null))
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						// A non-empty service playlist that does not match is left alone, so
						// opening this screen never takes over a different station's playback.
						if (playlist.matches(servicePlaylist))
						{
							// From here on the activity and the service share one Playlist object,
							// and the adapter is pointed at it so the rows reflect the service's
							// current index.
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					// A refresh that finished before the service connected starts track 0 now that
					// a service exists to play it.
					if (refreshPending)
					{
						playTrack(0);
						refreshPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName comp)
			{
				serviceBound = false;
			}
		};

	/**
	 * On connect it opens this activity's cache data file; on disconnect it drops the cache
	 * watcher with the binding.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName comp, IBinder binder)
			{
				audioCacheService =
					(AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				audioCacheService.openFile("Radio192150_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName comp)
			{
				cacheBound = false;
				cacheWatcher = null;
			}
		};

	// Toggles the visibility of the current time while playback is paused
	private BlinkTimer blinkTimer =
		new BlinkTimer(
			new Runnable()
			{
				@Override
				public final void run()
				{
					// The time view is looked up lazily and may not exist yet, so a tick before
					// the first lookup does nothing.
					if (currentTimeView != null)
					{
						if (blinkVisible)
							currentTimeView.setVisibility(View.VISIBLE);
						else
							currentTimeView.setVisibility(View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Reads the service position and shows it, then reschedules itself one second later only while
	 * the service is playing, so the loop ends by itself on pause or stop. A position of -1 is
	 * shown as "0:00".
	 */
	private Runnable progressUpdater =
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					// The loop posts itself on the seek bar when one exists and on the time view
					// otherwise; onStop removes it from both views for that reason.
					if (seekBar != null)
					{
						int currentPosition = audioService.getPosition();
						if (currentPosition != -1)
						{
							seekBar.setProgress(currentPosition);
							setCurrentTimeText(
								TimeFormatter.format(currentPosition));
						}
						else
						{
							seekBar.setProgress(currentPosition);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
					else
					{
						int currentPosition = audioService.getPosition();
						if (currentPosition != -1)
						{
							setCurrentTimeText(
								TimeFormatter.format(currentPosition));
						}
						else
						{
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; with showsUri true the uri follows after a space. With no title the
	 * uri alone is used, and with neither the text is empty before being put into the listening_to
	 * string.
	 */
	private String buildNowPlayingText(
		AudioItem item)
	{
		String text;
		if (item != null)
		{
			if ((item.title == null) ||
				(item.title.length() == 0))
			{
				if (item.uri != null &&
					item.uri.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
			else
			{
				String finalMsg = item.title;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					finalMsg += " (";
					if (hasArtist)
					{
						finalMsg += item.artist;
						if (hasAlbum)
							finalMsg += ", " + item.album;
						if (hasYear)
							finalMsg += ", " + item.year;
					}
					else if (hasAlbum)
					{
						finalMsg += item.album;
						if (hasYear)
							finalMsg += ", " + item.year;
					}
					else if (hasYear)
					{
						finalMsg += item.year;
					}

					finalMsg += ")";
				}

				if (item.showsUri())
				{
					if (finalMsg.length() > 0)
						finalMsg += " ";

					finalMsg += item.uri;
				}

				text = finalMsg;
			}
		}
		else
		{
			text = "";
		}
		return(
			getString(
				R.string.listening_to,
				text));
	}

	/**
	 * Second step of setting a ringtone, notification or alarm sound: checks the storage
	 * permission, asks for it (with a rationale dialog when Android suggests one), or runs
	 * startSetRingtoneService at once when already granted. The index is stored first so the
	 * asynchronous answers can find it.
	 */
	private void requestStorageAndSetAudio(
		int requestCode,
		final int index)
	{
		pendingRequestCode = requestCode;
		pendingPermissionIndex = index;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int rc =
			ContextCompat.checkSelfPermission(
				this,
				permission);
		if (rc != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog asks with pendingRequestCode rather than requestCode because
			// the click may come later; Cancel, a negative click or dismissal clears both pending
			// fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				permission))
			{
				String msg =
					getString(R.string.file_save_permission_request);
				showConfirmDialog(
					msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog,
							int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio192150.this,
										new String[] { permission },
										pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingPermissionIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingPermissionIndex = -1;
						}
					});
			}
			else
			{

				// The answer arrives in onRequestPermissionsResult, which starts the service for a
				// grant and clears the pending fields either way.
				ActivityCompat.requestPermissions(
					Radio192150.this,
					new String[] { permission },
					requestCode);
			}
		}
		else
		{
			// Already granted: the switch reads pendingPermissionIndex, which was set to index at
			// the top of this method, then clears the pending state because nothing asynchronous
			// is left.
			switch (requestCode)
			{
				case REQUEST_PERMISSION_SET_RINGTONE:
					startSetRingtoneService(
						pendingPermissionIndex,
						RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_PERMISSION_SET_NOTIFICATION:
					startSetRingtoneService(
						pendingPermissionIndex,
						RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_PERMISSION_SET_ALARM:
					startSetRingtoneService(
						pendingPermissionIndex,
						RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
	 * milliseconds; the result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(
		long expirationTime)
	{
		Intent loadIntent =
			new Intent(
				"com.ralronex.narodnamuzika.Radio192150.PlaylistManager.action.LOAD",
				null,
				this,
				Radio192150_PlaylistManager.class);
		loadIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
			"Radio192150_playlist.json");
		loadIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
			expirationTime);
		startService(loadIntent);
	}

	/**
	 * Called from lookup callbacks that may run off the UI thread: it clears the task and pending
	 * item at once, then posts the dialog changes to the main-thread handler.
	 */
	private void showTrackInfo(
		final AudioItem audioItem,
		final TrackResult trackResult)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// The progress dialog is removed before the info dialog is shown, and the
						// scroll offset is reset so new text opens at the top.
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						fillTrackInfo(audioItem, trackResult);

						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewLastBad7Html(audioItem.uri);
					}
				});
		}
	}

	/**
	 * Fills the dialog fields from a stream lookup. Example: title "Radio X" with song "Song"
	 * gives "Radio X", two line separators, then "Song"; the shoutcast text has five lines: online
	 * or offline (online for any non-zero status), current and unique listeners, peak, max and
	 * bitrate. Artist, album and year are always emptied, so those sections stay hidden.
	 */
	private void fillTrackInfo(
		AudioItem audioItem,
		TrackResult trackResult)
	{
		if ((trackResult != null) &&
			(trackResult != TrackResult.empty()))
		{
			final String line_separator =
				System.getProperty("line.separator");

			if (trackResult.getSongTitle().length() > 0)
			{
				trackInfoTitle =
					audioItem.title +
						line_separator + line_separator +
						trackResult.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast =
				((trackResult.status != 0) ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline)) +
					line_separator +
					getString(
						R.string.metadata_current_listeners,
						trackResult.currentListeners,
						trackResult.uniqueListeners) +
					line_separator +
					getString(
						R.string.metadata_peak_listeners,
						trackResult.peakListeners) +
					line_separator +
					getString(
						R.string.metadata_max_listeners,
						trackResult.maxListeners) +
					line_separator +
					getString(
						R.string.metadata_bitrate,
						trackResult.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = audioItem.description;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist (possibly the same
	 * object), stores the enum name with a synchronous commit, and shows msg only when it is
	 * non-empty; the options menu passes null for no toast.
	 */
	private void setShuffleMode(
		Playlist.ShuffleMode shuffleMode,
		String msg)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist sharedPlaylist;
		if (audioService != null)
			sharedPlaylist = audioService.getPlaylist();
		else
			sharedPlaylist = null;
		if (sharedPlaylist != null)
			sharedPlaylist.shuffleMode = shuffleMode;

		SharedPreferences audioPrefs =
			getSharedPreferences(AUDIO_ACTIVITY_SETTINGS_NAME, Context.MODE_PRIVATE);
		if (audioPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Same pattern as setShuffleMode, but the service receives the mode through its setRepeatMode
	 * method instead of through its playlist's field.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode repeatMode,
		String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences audioPrefs =
			getSharedPreferences(AUDIO_ACTIVITY_SETTINGS_NAME, Context.MODE_PRIVATE);
		if (audioPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the current track. Callers assign
	 * playlist before calling, so isSameObject compares the service's playlist with the new one;
	 * when it is a different object and does not match, the method returns and the service keeps
	 * playing what it had.
	 */
	private void syncServicePlaylist(
		Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist =
				audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// The service playlist's index is trusted only when its item is the same track
					// the service is on; otherwise the service's current item is looked up in the
					// new playlist, first as an item and then by uri, and -1 means not found.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) ||
						!AudioItem.sameTrack(
							servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index not found leaves the new playlist's own current index as loaded.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * OK and Cancel share one click listener that tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder =
			new AlertDialog.Builder(
				this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only while the service is playing and holds
	 * this playlist. Example: the service playing a different playlist leaves play visible here.
	 */
	private void updatePlayPauseButtons(
		boolean isPlaying)
	{
		final boolean isPlayingThisPlaylist =
			isPlaying && (isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when there is no cache service or the uri is null or empty; otherwise checks the file
	 * at the path the cache service gives for the uri.
	 */
	private boolean cachedFileExists(String uri)
	{
		return(
			(audioCacheService != null) &&
				(uri != null) &&
				(uri.length() > 0) &&
				new File(audioCacheService.getPath(uri)).exists());
	}

	/**
	 * True for any non-null value different from the stored one; null is always false, so a stream
	 * item with a null uri never gets a network lookup.
	 */
	private boolean isNewLastBad7Html(String bad7Html)
	{
		return(
			(bad7Html != null) &&
				!bad7Html.equals(lastBad7Html));
	}

	/**
	 * First step when the app cannot write system settings: after OK it opens the system
	 * write-settings screen for this package, and onActivityResult continues into
	 * requestStorageAndSetAudio if permission was given. The pending code and index live only in
	 * fields while the screen is open.
	 */
	private void requestWriteSettingsAndSet(
		int requestCode,
		final int index)
	{
		pendingRequestCode = requestCode;
		pendingPermissionIndex = index;

		String writeSettingsMessage =
			getString(R.string.write_settings_permission_request);

		showConfirmDialog(
			writeSettingsMessage,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface dialog,
					int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent =
								new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(
								Uri.parse(
									"package:com.ralronex.narodnamuzika"));
							startActivityForResult(
								intent,
								REQUEST_WRITE_SETTINGS);
							break;

						default:
							pendingRequestCode = -1;
							pendingPermissionIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingPermissionIndex = -1;
				}
			});
	}

	/**
	 * Empty and null messages are ignored, so callers can pass an optional text directly.
	 */
	private void showToast(
		String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means derive the text color from the toolbar theme; any other value is used as is.
	 * textColor becomes the theme's accent with the default as fallback, while the icons and texts
	 * are tinted with defaultTextColor, and SRC_IN keeps each icon's shape while replacing its
	 * color.
	 */
	private void applyToolbarColors(
		int defaultColor)
	{
		if (defaultColor == -1)
		{
			int themeResId =
				ThemeUtils.resolveAttr(
					this,
					R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				defaultTextColor =
					ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(
							this,
							themeResId));
			}
		}
		else
		{
			defaultTextColor = defaultColor;
		}

		textColor = defaultTextColor;
		int themeResId =
			ThemeUtils.resolveAttr(
				this,
				R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			textColor =
				ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(
						this,
						themeResId),
					defaultTextColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(defaultTextColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(defaultTextColor);

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
			stopIcon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a stream, and for a ringtone that the device has a phone; each failure gives a
	 * long toast. Example: index 5 in a three-track playlist fails isValidIndex and shows
	 * error_could_not_get_selected_item.
	 */
	private void startSetRingtoneService(
		int trackIndex,
		int ringtoneType)
	{
		String mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				else
					audioItem = null;

				if (audioItem != null)
				{
					if (audioItem.kind.isStream())
					{
						String failMessage =
							getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
					}
					else if (
						!isPhoneCapable() &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneIntent =
							new Intent(
								this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
							"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
							audioItem);
						setRingtoneIntent.putExtra(
							"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						setRingtoneIntent.putExtra(
							"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String failMessage =
				getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(
				this,
				failMessage,
				Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(
		String text)
	{
		if (currentTimeView == null)
			currentTimeView =
				(TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The index is used both as the playlist position and the adapter position, so the two must
	 * list tracks in the same order. Nulling trackTitleView makes updatePlaybackUi fetch a fresh
	 * title from the service, since it refreshes the title only when that view is null.
	 */
	private void playTrack(
		int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter =
			(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem =
			(adapter != null) ? adapter.getItem(trackIndex) : null;
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent =
				new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra(
				"com.ralronex.narodnamuzika.extra.TRACK_INDEX",
				trackIndex);
			startService(playIntent);
			trackTitleView = null;
			// When not bound, the play intent also serves as the bind intent, and
			// onServiceConnected refreshes the UI once the connection exists.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored before the view lookup so the saved state keeps the text even when the
	 * view is absent.
	 */
	private void setTrackTitleText(
		String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView =
				(TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(
		int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return(name);
	}

	private static String getEventName()
	{
		return("Radio".toLowerCase() + "_event");
	}

	/**
	 * Hands the manager a playlist template (path, source, modes, class name) through its static
	 * setter, then asks it to expand the tracks from the four resource arrays and save the JSON.
	 * The manager answers with PLAYLIST_EXPANDED or with ERROR carrying ERROR_EXPANDING, and both
	 * stop the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
			new Intent(
				"com.ralronex.narodnamuzika.Radio192150.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio192150_PlaylistManager.class);
		Playlist.PlaylistExpander builder =
			new Playlist.PlaylistExpander(this);
		builder.path = "Radio192150/radio_playlist_687175_236164_192150";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio192150_PlaylistManager.setPlaylist(builder.build());
		expandIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio192150_track_files);
		expandIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio192150_track_titles);
		expandIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio192150_track_descriptions);
		expandIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio192150_track_types);
		expandIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
			"Radio192150_playlist.json");
		expandIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter with this activity as context and as both listeners;
	 * later calls only swap its playlist. The saved list position is then restored.
	 */
	private void updateAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(
					new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio192150));
			}
			else
			{
				PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different playlist, so a paused track of this playlist is not replaced.
			if (refreshPending && (playlist != null) && (audioService != null))
			{
				boolean samePlaylist =
					playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Priority: the activity's playlist, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return(shuffleMode);
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * an empty list, and that is stored as 0. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						prefsEditor.putString(
							PREF_PLAYER_STATE,
							playlist.playbackState.name());
						prefsEditor.putInt(
							PREF_CURRENT_TRACK,
							playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return(
			(audioService != null) &&
				(playlist != null) &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Below Android 6.0 it returns true without asking the system.
	 */
	private boolean canWriteSettings()
	{
		return(
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) :
				true);
	}

	/**
	 * Stopping leaves the time visible, so it cannot stay hidden at a blink's off phase.
	 */
	private void stopBlinking()
	{
		if ((blinkTimer != null) &&
			(currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when no TelephonyManager is available; false only when the device reports
	 * PHONE_TYPE_NONE.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return(
			(telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Expanding the refresh item's action view shows the progress; when the menu is not built yet,
	 * the flag makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is refreshed only when
	 * trackTitleView is null, and the progress loop is removed before it is posted again so
	 * repeated calls keep a single one-second loop.
	 */
	private void updatePlaybackUi()
	{
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitleText(audioService.getNowPlayingText());

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying() && (currentTimeView != null))
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through its static setter because the intent carries only
	 * the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent =
			new Intent(
				"com.ralronex.narodnamuzika.Radio192150.PlaylistManager.action.SAVE",
				null,
				this,
				Radio192150_PlaylistManager.class);
		saveIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
			"Radio192150_playlist.json");
		Radio192150_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Negative indexes, such as a row position that is no longer valid, are ignored.
	 */
	@Override
	public final void onTrackSelected(int trackIndex)
	{
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			String eventName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses its group id for the action and the track index as its item id;
	 * onContextItemSelected reads both back. Groups: 6 track info, 1 ringtone, 2 notification
	 * sound, 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(
		ContextMenu menu,
		int trackIndex)
	{
		if (playlist != null &&
			playlist.isValidIndex(trackIndex))
		{
			final AudioItem audioItem =
				playlist.getItem(trackIndex);
			final int order = 0;
			int groupId;

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				groupId = 6;
				menu.add(
					groupId,
					trackIndex,
					order,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(
					R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneCapable())
			{
				groupId = 1;
				menu.add(
					groupId,
					trackIndex,
					order,
					R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				groupId = 2;
				menu.add(
					groupId,
					trackIndex,
					order,
					R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				groupId = 3;
				menu.add(
					groupId,
					trackIndex,
					order,
					R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				groupId = 4;
				menu.add(
					groupId,
					trackIndex,
					order,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(
			getString(
				R.string.Radio192150_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Radio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return(
			getResources().getStringArray(
				R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(
			false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return(
			activityHelper.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(
			true);
	}

	/**
	 * On return from the write-settings screen the permission is checked again: when granted, the
	 * saved request continues into the storage step, otherwise the pending state is cleared. Every
	 * request code still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) &&
						(pendingPermissionIndex != -1))
					{
						requestStorageAndSetAudio(
							pendingRequestCode,
							pendingPermissionIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingPermissionIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or index 0 without a
	 * playlist. Pause and stop only send intents to the bound service.
	 */
	@Override
	public void onClick(
		View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent =
						new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int currentTrackIndex =
						playlist != null ?
							playlist.getCurrentIndex() :
							0;
					playIntent.putExtra(
						"com.ralronex.narodnamuzika.extra.TRACK_INDEX",
						currentTrackIndex);
					playIntent.putExtra(
						"com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
						3);
					startService(playIntent);
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent =
						new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent =
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist it changes tracks itself; otherwise only
				// the activity's current index moves and the list is redrawn, without starting
				// playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent =
						new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent =
						new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(
						Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, so any mode other than SEQUENTIAL turns
				// shuffle off.
				Playlist.ShuffleMode shuffleMode =
					currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode =
					(playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id the action. An id of -1 goes straight to the
	 * superclass. Known groups return true even when their feature flag is off and nothing
	 * happens.
	 */
	@Override
	public boolean onContextItemSelected(
		MenuItem item)
	{
		boolean handled;

		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneAllowed)
					{
						// Two-step order: write-settings permission first when missing, then the
						// storage permission inside requestStorageAndSetAudio.
						if (canWriteSettings())
							requestStorageAndSetAudio(
								REQUEST_PERMISSION_SET_RINGTONE,
								index);
						else
							requestWriteSettingsAndSet(
								REQUEST_PERMISSION_SET_RINGTONE,
								index);
					}
					handled = true;
					break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							requestStorageAndSetAudio(
								REQUEST_PERMISSION_SET_NOTIFICATION,
								index);
						else
							requestWriteSettingsAndSet(
								REQUEST_PERMISSION_SET_NOTIFICATION,
								index);
					}
					handled = true;
					break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							requestStorageAndSetAudio(
								REQUEST_PERMISSION_SET_ALARM,
								index);
						else
							requestWriteSettingsAndSet(
								REQUEST_PERMISSION_SET_ALARM,
								index);
					}
					handled = true;
					break;

				// Shares the item's now-playing text, falling back to the station name only when
				// that text comes out empty.
				case 4:
					if (shareAllowed)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem =
								playlist.getItem(index);
							if (audioItem != null)
							{
								String shareText =
									buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
									shareText =
										getString(
											R.string.listening_to,
											StationInfo.getName(
												this,
												appThemeIndex));
								shareIntent =
									new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
									Intent.EXTRA_TEXT,
									shareText);
							}
							else
							{
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;

				// Groups 11 and 12 request a download of a downloadable, non-stream track, with
				// autoplay true for 11 and false for 12; without a bound cache service the request
				// goes as a DOWNLOAD intent instead.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem =
							playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() &&
								!audioItem.kind.isStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.requestDownload(
										audioItem.uri,
										false,
										true);
								}
								else
								{
									Intent requestIntent =
										new Intent(
											"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									requestIntent.putExtra(
										"com.ralronex.narodnamuzika.extra.FROM_URI",
										audioItem.uri);
									requestIntent.putExtra(
										"com.ralronex.narodnamuzika.extra.AUTOPLAY",
										true);
									startService(requestIntent);
								}
								String eventName = getEventName();
								String activityTitle = getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				}

				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem =
							playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() &&
								!audioItem.kind.isStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.requestDownload(
										audioItem.uri,
										false,
										false);
								}
								else
								{
									Intent requestIntent =
										new Intent(
											"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									requestIntent.putExtra(
										"com.ralronex.narodnamuzika.extra.FROM_URI",
										audioItem.uri);
									requestIntent.putExtra(
										"com.ralronex.narodnamuzika.extra.AUTOPLAY",
										false);
									startService(requestIntent);
								}
							}
						}
					}
					handled = true;
					break;
				}

				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13:
					if (playlist != null &&
						audioCacheService != null)
					{
						AudioItem audioItem =
							playlist.getItem(index);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					handled = true;
					break;

				case 14:
				{
					playTrack(index);

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();

					handled = true;
					break;
				}

				case 15:
				{
					playTrack(index);

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();

					handled = true;
					break;
				}

				// Groups 16 and 17 act only when the row is the service's current track in a
				// matching playlist, so pausing or stopping from another row does nothing.
				case 16:
				{
					if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrent(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent =
							new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(pauseIntent);
					}
					handled = true;
					break;
				}

				case 17:
				{
					if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrent(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent =
							new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;
				}

				// Resets the stored progress of the track to 0; for the service's current track
				// playback is reset as well. The list is redrawn only when something was reset.
				case 18:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean shouldUpdateProgress;
						if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrent(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();

							if (audioCacheService != null)
								audioCacheService.setProgress(
									playlist.getUri(index),
									0);
							shouldUpdateProgress = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(
								playlist.getUri(index),
								0);
							shouldUpdateProgress = true;
						}
						else
						{
							shouldUpdateProgress = false;
						}

						if (shouldUpdateProgress)
						{
							RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					handled = true;
					break;
				}

				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem =
							playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent deleteIntent =
									new Intent(
										"com.ralronex.narodnamuzika.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra(
									"com.ralronex.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				}

				// Stores the item and shows the progress dialog; the lookup itself starts in
				// onPrepareDialog.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem =
							playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.kind.isStream();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					handled = true;
					break;
				}

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return(handled);
	}

	/**
	 * Builds the controls, restores saved state, then gets a playlist: when the manager is idle,
	 * an expandable playlist is loaded from its saved JSON and a fixed one is built from resources
	 * and shown at once. When the manager is already busy, its broadcasts will deliver the
	 * playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(
			R.string.Radio192150_activity_title);

		ViewStub controlsStub =
			(ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the radio controls layout; NO_ID keeps the stub's id off the
		// inflated view.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null)
				controlsStub.setVisibility(View.GONE);
		}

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

		recyclerView =
			(RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager =
			new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appThemeIndex == -1)
			appThemeIndex = StationInfo.getIndex(this);

		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			/* The activity is being restarted.*/
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A lookup counts as pending if an item was being fetched or the info dialog was
			// showing.
			trackInfoPending = (pendingTrackItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
				savedInstanceState.getString(
					TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
				savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y,
					0);

			statusText =
				savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitleText(statusText);

			startProgressWhenReady =
				savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction =
				savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable =
				savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			/* The activity is not being restarted.*/
			trackInfoPending = false;
		}

		refreshPending = false;

		if (!Radio192150_PlaylistManager.isLoading(this))
		{
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Radio192150_track_types,
					R.array.Radio192150_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long lastUpdateTime = 0;
				// The age limit is 0 instead of one day while the info dialog is showing or
				// pending.
				if (!showingTrackInfo &&
					!trackInfoPending)
					lastUpdateTime = DateUtils.DAY_IN_MILLIS; /* 1 day*/
				loadPlaylist(lastUpdateTime);
			}
			else
			{
				Playlist.PlaylistExpander builder =
					new Playlist.PlaylistExpander(this);
				builder.path =
					"Radio192150/radio_playlist_687175_236164_192150";
				Playlist.PlaylistExpander tracksBuilder =
					builder.withResources(
						this,
						R.array.Radio192150_track_files,
						R.array.Radio192150_track_titles,
						R.array.Radio192150_track_descriptions,
						R.array.Radio192150_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = currentShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();

				updateAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes the expandable flag here; a restart keeps the restored
			// values, and the refresh animation resumes if the manager is still expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Radio192150_track_types,
						R.array.Radio192150_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192150_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		/* Volume keys control the music stream */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setUpAds(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager wm =
			(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyToolbarColors take the color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColors(
			-1);
	}

	/**
	 * Each dialog is created once per id and reused until removeDialog; onPrepareDialog fills it
	 * on every show.
	 */
	@Override
	protected Dialog onCreateDialog(
		int id)
	{
		final Dialog dialog;
		final AlertDialog.Builder builder;
		final ProgressDialog progDialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView =
					LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);
				builder =
					new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog,
							int which)
						{
							// Clearing the flag on OK or cancel keeps a closed dialog from being
							// restored after recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				progDialog =
					new ProgressDialog(this);
				progDialog.setMessage(
					getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface di)
						{
							// Removing the dialog after cancelling makes the next show create a
							// new one and start a new lookup.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				dialog = progDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return(dialog);
	}

	/**
	 * Share and refresh are kept or removed by their flags, and refreshMenuItem is captured so the
	 * refresh animation can run on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(
		Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			final MenuItem shareMenuItem =
				menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean success =
			super.onCreateOptionsMenu(inflater, menu, false);

		return(success);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(
		MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			// Saves the scroll position before expanding the playlist from resources again.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			// The shuffle items return false so the superclass also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent =
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// Message order: the service's now-playing text (unless it equals no_track) plus the
			// item's uri when it shows one; otherwise the activity's current item; otherwise the
			// station name.
			case R.id.share:
			{
				String message = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) &&
						(title.length() > 0) &&
						!title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem =
						audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUri())
					{
						if (message.length() > 0)
							message += " ";
						message += audioItem.uri;
					}

				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem =
						playlist.getCurrentItem();
					message = buildNowPlayingText(audioItem);
				}

				if (message.length() == 0)
					message =
						getString(
							R.string.listening_to,
							StationInfo.getName(
								this,
								appThemeIndex));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return(handled);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here keeps the list position even when the activity is killed after pausing.
		savePlaylistState();

		retainingConfig = false;
	}

	/**
	 * For the info dialog each optional section (artist, album, year, shoutcast, description)
	 * shows or hides its heading, line and text together depending on whether the value is
	 * non-empty.
	 */
	@Override
	protected void onPrepareDialog(
		int id,
		Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo &&
				(trackInfoView != null))
			{
				TextView titleText =
					(TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (titleText != null)
				{
					if ((trackInfoTitle != null) &&
						(trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(
							getString(R.string.track_has_no_title));
					}
				}

				View artistHeading =
					trackInfoView.findViewById(
						R.id.artist_heading);

				View artistLine =
					trackInfoView.findViewById(
						R.id.artist_line);

				TextView artistText =
					(TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if ((trackInfoArtist != null) &&
					(trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading =
					trackInfoView.findViewById(
						R.id.album_heading);

				View albumLine =
					trackInfoView.findViewById(
						R.id.album_line);

				TextView albumText =
					(TextView) trackInfoView.findViewById(
						R.id.album_text);
				if ((trackInfoAlbum != null) &&
					(trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading =
					trackInfoView.findViewById(
						R.id.year_heading);

				View yearLine =
					trackInfoView.findViewById(
						R.id.year_line);

				TextView yearText =
					(TextView) trackInfoView.findViewById(
						R.id.year_text);
				if ((trackInfoYear != null) &&
					(trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading =
					trackInfoView.findViewById(
						R.id.shoutcast_heading);

				View shoutcastLine =
					trackInfoView.findViewById(
						R.id.shoutcast_line);

				TextView shoutcastText =
					(TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) &&
					(trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading =
					trackInfoView.findViewById(
						R.id.description_heading);

				View descriptionLine =
					trackInfoView.findViewById(
						R.id.description_line);

				TextView descriptionText =
					(TextView) trackInfoView.findViewById(
						R.id.description_text);
				if ((trackInfoDescription != null) &&
					(trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll is applied after the dialog lays out the new
							// description text.
							scrollView.post(
								new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									} });
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Starts the lookup for the pending item: streams go to StreamInfoTask unless the uri
			// equals lastBad7Html; local assets go to AssetInfoTask; other tracks go to
			// RemoteInfoTask.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				if (audioItem.kind.isStream())
				{
					if (isNewLastBad7Html(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						StreamInfoTask shoutcastTask =
							new StreamInfoTask(
								new StreamInfoTask.ResultListener()
								{
									@Override
									public void onResult(TrackResult trackResult)
									{
										showTrackInfo(audioItem, trackResult);
									}

									@Override
									public void onError(String html, int code)
									{
										// Codes -3 and -1 keep the failing page in lastBad7Html;
										// every failure closes the progress dialog with a toast.
										switch (code)
										{
											case StreamInfoTask.ERROR_HTTP:
											case StreamInfoTask.ERROR_NO_STATUS:
												lastBad7Html = html;
										}
										if (handler != null)
										{
											handler.post(
												new Runnable()
												{
													@Override
													public void run()
													{
														removeDialog(DIALOG_GETTING_TRACK_INFO);
														Toast.makeText(Radio192150.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
													}
												});
										}
									}
								});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(audioItem.uri);
					}
					else
					{
						showTrackInfo(audioItem, TrackResult.empty());
					}
				}
				else
				{
					pendingTrackItem = audioItem;
					TrackInfoListener listener =
						new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// The progress dialog goes first; with no info found the tag
								// fields are emptied, so values of an earlier track never show.
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTask = null;
								trackInfoTitle = audioItem.title;
								if (info != null)
								{
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
								}
								else
								{
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								pendingTrackItem = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
					if (audioItem.isLocalAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String fileName = audioItem.uri;
							String filePath = (playlist != null ? playlist.folder : null);
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String assetName =
								((filePath != null) && !"".equals(filePath)) ?
									filePath + "/" + fileName :
									fileName;
							AssetFileDescriptor afd =
								getAssets().openFd(assetName);
							task.execute(afd);
						}
						catch (IOException exc)
						{
							exc.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(audioItem, TrackResult.empty());
										}
									});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// No pending item, for example after recreation with nothing in progress, so the
				// progress dialog is removed through a post instead of during its own preparation.
				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant starts the service for the pending index, a denial does nothing, and the pending
	 * state is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_SET_RINGTONE:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtoneService(
						pendingPermissionIndex,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_PERMISSION_SET_NOTIFICATION:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtoneService(
						pendingPermissionIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_PERMISSION_SET_ALARM:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtoneService(
						pendingPermissionIndex,
						RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Only expandable playlists refresh: an EXPANDED status expands again from resources, a SAVED
	 * one reloads the JSON with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refreshAds();

			PlaylistStatus status =
				Radio192150_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS); /* 1 day*/
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(
		Bundle savedInstanceState)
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
		retainingConfig = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * The pending item is written only when non-null, so its absence restores as null. The scroll
	 * offset is captured only while the info dialog is showing; otherwise the key is absent and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(
		Bundle outState)
	{
		super.onSaveInstanceState(outState);

		AudioItem getInfoItem = pendingTrackItem;
		if (getInfoItem != null)
		{
			outState.putParcelable(
				GETTING_TRACK_INFO,
				getInfoItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBad7Html);
		outState.putBoolean(
			SHOWING_TRACK_INFO,
			showingTrackInfo);
		if (showingTrackInfo &&
			(trackInfoView != null))
		{
			View scrollView =
				trackInfoView.findViewById(
					R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(
					TRACK_INFO_SCROLL_Y,
					trackInfoScrollY);
			}
		}
		outState.putString(
			TRACK_INFO_TITLE,
			trackInfoTitle);
		outState.putString(
			TRACK_INFO_ALBUM,
			trackInfoAlbum);
		outState.putString(
			TRACK_INFO_ARTIST,
			trackInfoArtist);
		outState.putString(
			TRACK_INFO_YEAR,
			trackInfoYear);
		outState.putString(
			TRACK_INFO_SHOUTCAST,
			trackInfoShoutcast);
		outState.putString(
			TRACK_INFO_DESCRIPTION,
			trackInfoDescription);
		outState.putBoolean(
			START_PROGRESS_WHEN_ACTION_READY,
			startProgressWhenReady);
		outState.putBoolean(
			NEED_REFRESH_ACTION,
			needRefreshAction);
		outState.putBoolean(
			PLAYLIST_IS_EXPANDABLE,
			playlistExpandable);
		outState.putString(
			STATUS_TEXT,
			statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		final PlayerMode defaultSource =
			PodcastPreferences.getDefaultPlayMode(this);
		playbackSource = defaultSource;

		// Binds with the START action and player type 3; the connection callback, not this method,
		// fills audioService.
		if (!serviceBound &&
			!serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent =
				new Intent(
					"com.ralronex.narodnamuzika.audio.action.START",
					null,
					this,
					AudioService.class);
			serviceIntent.putExtra(
				"com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
				3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when null and nulled again in onStop, so one start/stop
		// pair registers it once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver =
				new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver =
				new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Takes effect only when the service is already connected; otherwise onServiceConnected
		// refreshes the UI later.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving, so two saves of the same file do not
		// overlap.
		if (playlistExpandable &&
			!Radio192150_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		if (blinkTimer != null)
			blinkTimer.stop();

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * rgbColor of -1 leaves the controls background unchanged; bodyTextColor goes to
	 * applyToolbarColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(
		int rgbColor,
		int bodyTextColor)
	{
		if (rgbColor != -1)
		{
			toolbarColor = rgbColor;

			LinearLayout linearLayout =
				(LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(
			bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		/* (Deliberately left blank.)*/
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives both ringtone broadcasts and does nothing for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Adopts playlists produced by the manager: after a load or an expansion it takes the
	 * manager's playlist with repeat OFF and the current shuffle mode, syncs it into the service
	 * and refreshes the list. A failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
			Context context,
			Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is reassigned: true when the service has no playlist or
				// its playlist matches the old one, which decides whether the service receives the
				// new playlist.
				boolean basePlaying =
					((audioService != null) &&
						((audioService.getPlaylist() == null) ||
							audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
					currentShuffleMode();
				Playlist loadedPlaylist =
					Radio192150_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();
					// A loaded playlist is saved again right away; after an expansion the manager
					// was already asked to save.
					savePlaylist();
					if (basePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if ((audioService != null) &&
						isPlayingCurrentPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean basePlaying =
					((audioService != null) &&
						((audioService.getPlaylist() == null) ||
							audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
					currentShuffleMode();
				Playlist loadedPlaylist =
					Radio192150_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();

					if (basePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// (Deliberately left blank.)
			} else if ("com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant, and valueOf throws for any
				// other name; only ERROR_EXPANDING stops the refresh animation.
				String statusString =
					intent.getStringExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusString);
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
	 * Receives broadcasts without acting on them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so another station's
	 * playback does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist())
			{
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
					String stateValue =
						intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					int playerType =
						intent.getIntExtra(
							"com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
							0);
					// The state extra must name a PlaybackState constant; valueOf throws for a
					// null or unknown name.
					AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateValue);
					switch (state)
					{
						// Preparing shows pause and a zero time, Playing restarts the progress
						// loop, Paused starts blinking, and Stopped resets the seek bar and clears
						// the title unless it shows no_track. The list is redrawn after any state.
						case Preparing:
							if (audioService != null)
								setTrackTitleText(audioService.getNowPlayingText());

							updatePlayPauseButtons(true);

							stopBlinking();

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							resetSeekBar();

							updatePlayPauseButtons(false);

							stopBlinking();

							if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
							break;

						case Playing:
							updatePlaybackUi();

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

					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition =
							intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition =
							intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION",
								0);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Missing or empty text becomes the no_track string; while the service is
					// stopped and the title is not already no_track, the text is blanked.
					String nowPlayingText =
						intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if ((nowPlayingText != null) &&
						(nowPlayingText.length() != 0))
					{
						if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						nowPlayingText =
							getString(R.string.no_track);
					}
					setTrackTitleText(nowPlayingText);
				}
				else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
				{
					// The service's error message replaces the title text.
					String nowPlayingText =
						intent.getStringExtra(
							"com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (nowPlayingText != null)
						setTrackTitleText(nowPlayingText);
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that brings cache entries in line with playback:
	 * downloaded entries whose file is missing are marked not downloaded, queued items are
	 * downloaded when auto-download is on, and playing or streaming marks move off every track but
	 * the service's current one. doInBackground returns whether anything changed so onPostExecute
	 * can redraw.
	 */
	final class CacheUpdateTask
		extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected final Object doInBackground(
			Object... params)
		{
			boolean uiChanged = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean shouldDeleteOnTrackChange =
					CacheSettings.isCacheEnabled();
				boolean shouldDownloadNext =
					CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean serviceUsesPlaylist =
						activity.playlist.matches(
							activity.audioService.getPlaylist());
					AudioItem serviceItem =
						(serviceUsesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount =
						activity.playlist.size();
					int trackIndex = 0;
					// isCancelled is checked before each track, so a cancel from onStop ends the
					// pass between items.
					while ((trackIndex < trackCount) && !isCancelled())
					{
						AudioItem audioItem =
							activity.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String itemUri = audioItem.uri;
							boolean itemIsPlaying = audioItem.isSameAs(serviceItem);
							if (activity.audioCacheService.hasItem(itemUri))
							{
								CacheItem cacheItem =
									activity.audioCacheService.getItem(itemUri);
								if (cacheItem.downloaded)
								{
									// When caching is disabled this is false for every file, so
									// every downloaded entry is marked not downloaded.
									boolean fileExists =
										shouldDeleteOnTrackChange &&
											activity.cachedFileExists(itemUri);
									if (!fileExists)
									{
										activity.audioCacheService.setDownloaded(itemUri, false);
										uiChanged = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (shouldDownloadNext &&
									(cacheState == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() &&
										!audioItem.kind.isStream())
									{
										activity.audioCacheService.requestDownload(audioItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING))
								{
									if (!serviceUsesPlaylist || !itemIsPlaying)
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										uiChanged = true;
									}
								}
							}

							if (serviceUsesPlaylist &&
								itemIsPlaying)
							{
								// The current track becomes STREAMING or PLAYING while playing,
								// PAUSED while paused, and keeps its state when stopped.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										uiChanged = true;
									}
									else
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										uiChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									uiChanged = true;
								}
							}
						}

						trackIndex++;
					}
				}
				else
				{
					int trackCount =
						activity.playlist.size();
					int trackIndex = 0;
					while ((trackIndex < trackCount) && !isCancelled())
					{
						AudioItem audioItem =
							activity.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String itemUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(itemUri) &&
								activity.audioCacheService.getItem(itemUri).downloaded)
							{
								boolean fileExists =
									shouldDeleteOnTrackChange &&
										activity.cachedFileExists(itemUri);
								if (!fileExists)
								{
									activity.audioCacheService.setDownloaded(itemUri, false);
									uiChanged = true;
								}
							}
						}

						trackIndex++;
					}
				}
			}

			return(new Boolean(uiChanged));
		}

		@Override
		protected final void onPostExecute(
			Object result)
		{
			Boolean uiChange = (Boolean) result;

			// Runs on the main thread; the list is redrawn only for an uncancelled pass that
			// changed something.
			if (!isCancelled() && uiChange && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		Radio192150 activity;
	}
}
