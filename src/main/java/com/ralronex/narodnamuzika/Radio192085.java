/*
 * Runs a radio screen that shows a station playlist in a RecyclerView and controls playback
 * through a bound AudioService. onStart binds the audio service and registers receivers for player
 * state, ringtone results and playlist-manager broadcasts, and onStop undoes each of these steps.
 * The playlist is built at once from string-array resources, or requested from
 * Radio192085_PlaylistManager, which loads, expands and saves a JSON file and reports back by
 * broadcast. Row context menus set sounds after a two-step permission flow, share text, drive the
 * AudioCacheService and fetch track info, which is shown in a wait dialog and then an info dialog.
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

public class Radio192085
		extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.TrackContextMenuListener,
		PlaylistAdapter.TrackClickListener
{
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
	 * recreation, and the Stopped handling compares it with the no_track string to decide whether
	 * to clear the title.
	 */
	private String statusText;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * True while the info dialog should be on screen. It is restored in onCreate, where it also
	 * forces a maximum age of 0 for the playlist load, and it is cleared by the dialog's OK button
	 * and cancel listener.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's ScrollView. onSaveInstanceState captures it, and
	 * onPrepareDialog applies it again with a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the texts of the info dialog; a null or empty value hides that
	 * section's heading, divider line and text view.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the wait dialog is up. It is parcelled on save, so a
	 * recreated activity that shows the wait dialog again starts a new fetch for the same item.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Fetch currently running; the wait dialog's cancel listener and onDestroy cancel it, and the
	 * completion paths set it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the stream task's error callback and read by isNewLastBad7Html, which skips a new
	 * stream request when the stream URL equals this value; it is also saved across recreation.
	 */
	volatile String lastBad7Html;
	/**
	 * Whether the options menu keeps the refresh item. It is set when the track resources are
	 * expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers that a spinner was requested while the refresh menu item did not exist yet, so
	 * onCreateOptionsMenu can start it once the item is created.
	 */
	private boolean progressSpinnerActive;
	private MenuItem refreshMenuItem;

	private static boolean sFirstRun = true;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private static ParentChecker parentChecker = new ParentChecker();
	private CacheSyncTask cacheSyncTask;

	private Playlist playlist;
	/**
	 * True when the resource playlist must be expanded through the manager; it gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When set, the next service connection or list refresh starts track 0 and clears the flag;
	 * onCreate always resets it to false.
	 */
	private boolean refreshingTrack;
	private boolean retainingInstance;
	private int toolbarColor;
	/**
	 * -1 marks the value as unset; onCreate fills it once from StationInfo.getIndex, and it is
	 * passed to StationInfo.getName to build the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and list position carried through the
	 * permission dialogs and their results; -1 in both fields means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestItem = -1;
	private PlayerMode preferenceType = PlayerMode.STREAM;

	private static final int DIALOG_TYPE_TRACK_INFO = 2;
	private static final int DIALOG_TYPE_GETTING_TRACK_INFO = 3;

	/**
	 * Single toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play, pause and stop buttons and the title and time text; applyThemeColor
	 * replaces it from the toolbar theme or a swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int themeColorAlt = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Phase of the blinking time display, flipped on each blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it by the info
	 * callbacks touch views and dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Set by cacheServiceConnection; most cache actions fall back to starting AudioCacheService
	 * with an intent when this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheListener trackInfoCache;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192085_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names treated as parents of this screen, read from a resource array.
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
	 * current one and is pushed to the service; a failed load falls back to expansion; an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service with the old
				// list. It is also true when the service has no playlist at all, so a fresh
				// service adopts the new list.
				boolean wasPlayingThisPlaylist = (audioService != null) && (
						(audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().matches(playlist))
					);

				// Apply the repeat and shuffle modes to the loaded playlist
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				// Shuffle is read from the old list or the service before the swap, so the user's
				// choice survives a reload, while repeat is always reset to OFF.
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// The manager hands the result over through a static slot; when it is null,
				// nothing in the screen changes.
				Playlist currentPlaylist = Radio192085_PlaylistManager.getPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Replace old playlist with the new one in the AudioService
					updateServicePlaylist(playlist);

					// Update the adapter and save the playlist file.
					refreshList();
					// Saving right after loading writes the reapplied modes back to the JSON file
					// through the manager.
					savePlaylist();

					if (wasPlayingThisPlaylist)
					{
						// updateServicePlaylist returns early when the service list does not match
						// the new one, so this makes sure a list that was playing still ends up in
						// the service. Player type 3 is the same value that onStart sends when
						// binding.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerUi();
					if (audioService != null)
					{
						// A paused track shows a blinking time, and the blink restarts here
						// because the controls were just refreshed.
						if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
						{
							if (blinkTask != null)
							{
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When loading delivers nothing, expansion from the resource arrays starts
				// instead, which also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlayingThisPlaylist = (audioService != null) && (
						(audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().matches(playlist))
					);

				// Apply the repeat and shuffle modes to the expanded playlist
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist currentPlaylist = Radio192085_PlaylistManager.getPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Replace old playlist with the new one in the AudioService
					updateServicePlaylist(playlist);

					// Update the adapter, and maybe start the first track.
					refreshList();

					if (wasPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stops the spinner that expandPlaylist started, even when the manager slot was
				// empty.
				stopRefreshAnimation();
			}
			else if ("com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
				// changes the UI, by stopping the spinner.
				String statusString = intent.getStringExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					default:
						break;
					}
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
	 * Mirrors the service's broadcasts in the player controls. Every broadcast is dropped unless
	 * the service's playlist matches this screen's, so playback started from another screen leaves
	 * these controls alone.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString =
						intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra(
						"com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				// Each state sets the play or pause button and the blink. Preparing and Playing
				// show the time steadily, Paused makes it blink, and Stopped resets the bar and
				// the time to zero.
				switch (state)
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					if ((blinkTask != null) && (currentTimeView != null))
					{
						// Stop blinking the time, and force it to be visible.
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// Progress bar should be reset.
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					// Text should display 0:00
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);

					if ((blinkTask != null) && (currentTimeView != null))
					{
						// Stop blinking the time, and force it to be visible.
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTask != null)
					{
						blinkTask.start();
					}

					break;

				case Stopped:
					if (seekBar == null)
					{
						// onStop drops the seek bar reference, so it is looked up again here
						// before it is reset.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						// Progress bar should be reset.
						seekBar.setProgress(0);
					}

					// Text should display 0:00
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					if ((blinkTask != null) && (currentTimeView != null))
					{
						// Stop blinking the time, and force it to be visible.
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// Stopping clears the title unless it already shows the no_track text.
					if ((statusText != null) && !statusText.equals(
							getString(R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;

				default:
					break;
				}

				// Update the playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{
				// The same SEEK_POSITION value drives the bar and TimeFormatter, so the bar's
				// range and the time share one unit; a missing extra shows 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
							"com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra(
							"com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
						"com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

				// Missing or empty text shows no_track. Otherwise, while the service is stopped
				// and the title is not no_track, the title is cleared instead, which matches the
				// Stopped branch above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// When stopped, clear the title unless it shows "no track".
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && (!statusText.equals(getString(R.string.no_track)))
						)
					{
						setTrackTitle("");
						return;
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title in place.
				String errorMessage =
						intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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
			final String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Each tick toggles the time view between visible and invisible. The timing lives in
	 * BlinkTimer, and code that stops the timer forces the view visible afterwards so it does not
	 * stay hidden.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Don't access the views from any thread other than the UI thread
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
	 * Reads the service position once, then posts itself again after 1000 ms only while the
	 * service reports playing, so a pause or stop ends the loop after one more tick. It posts on
	 * the seek bar when there is one, else on the time view, and a position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connection this stores the service, refreshes the UI, restarts the blink for a paused
	 * track, and then reconciles playlists. An empty service list receives this screen's list
	 * without autoplay, and a matching one becomes this screen's list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlayerUi();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if (blinkTask != null)
					{
						blinkTask.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist aPlaylist = audioService.getPlaylist();
				if ((aPlaylist == null) || (aPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(aPlaylist))
				{
					// The service's instance replaces the screen's copy, so an index or mode
					// changed by the service shows in the adapter, and both sides share one
					// object.
					playlist = aPlaylist;

					audioService.playerType = 3;
					boolean doPlay = false;
					audioService.setAutoPlay(doPlay);

					// Update the adapter
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null)
					{
						playlistAdapter.setPlaylist(aPlaylist);
					}
				}

				// A pending refresh starts the first track once the service is available and then
				// clears the flag.
				if (refreshingTrack)
				{
					int index = 0;
					playTrack(index);
					refreshingTrack = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Reconciles the cache service's records with the playlist off the UI thread. Downloads whose
	 * file is missing are unmarked, queued items are requested when auto-download is on, and the
	 * current item's PLAYING, STREAMING or PAUSED state is written. A true result makes
	 * onPostExecute rebind the list; the radio field must be set before execute.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean>
	{
		Radio192085 radio;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... aParams)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service there is nothing to compare, and the
			// result is false.
			if ((radio.playlist == null) || (radio.cacheService == null))
			{
				return changed;
			}

			// clean gates the file check: with caching disabled, every downloaded record is
			// unmarked even when its file exists.
			boolean clean = CacheSettings.isCacheEnabled();
			boolean queue = CacheSettings.isAutoDownloadEnabled();

			if (radio.audioService != null)
			{
				// There is an AudioService instance

				boolean sameList = radio.playlist.matches(radio.audioService.getPlaylist());
				// When the service holds a different list, the current item is AudioItem.empty(),
				// so no row counts as current.
				AudioItem currentItem = (sameList ? radio.audioService.getCurrentItem() : AudioItem.empty());
				int itemCount = radio.playlist.size();
				boolean itemIsCurrent = false;
				String currentUri;

				for (int i = 0; (i < itemCount) && !isCancelled(); i++)
				{
					AudioItem item = radio.playlist.getItem(i);
					if (item == null)
					{
						continue;
					}
					currentUri = item.uri;
					itemIsCurrent = item.isSameAs(currentItem);

					// If service has cache info for this track, update it's fields in the table
					// Only update fields that can be changed

					if (radio.cacheService.hasItem(currentUri))
					{
						CacheItem cacheItem = radio.cacheService.getItem(currentUri);
						// A downloaded item whose file is not confirmed is marked as not downloaded
						if (cacheItem.downloaded && !(clean && radio.cachedFileExists(currentUri)))
						{
							radio.cacheService.setDownloaded(currentUri, false);
							changed = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued items are requested only when they are downloadable and not
						// streams, and only while auto-download is on.
						if (queue && (cacheState == CacheItem.CacheState.QUEUED))
						{
							if (item.isDownloadable() && !item.kind.isStream())
							{
								// Download
								radio.cacheService.requestDownload(item.uri, false, false);
							}
						}
						else if ((cacheState == CacheItem.CacheState.PLAYING) ||
								(cacheState == CacheItem.CacheState.STREAMING))
						{
							// A PLAYING or STREAMING record left from earlier playback is reset to
							// STOPPED unless it is the current item of the list the service is
							// playing.
							boolean cachePlaying = sameList && itemIsCurrent;
							if (!cachePlaying)
							{
								radio.cacheService.setStatus(currentUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The current item then receives the live state, which overrides the reset
					// above; a stopped service writes nothing for it.
					if (sameList && itemIsCurrent)
					{
						if (radio.audioService.isPlaying())
						{
							if (radio.audioService.isStreaming())
							{
								radio.cacheService.setStatus(currentUri, CacheItem.CacheState.STREAMING);
								changed = true;
							}
							else
							{
								radio.cacheService.setStatus(currentUri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
						}
						else if (radio.audioService.isPaused())
						{
							radio.cacheService.setStatus(currentUri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else // There is no AudioService
			{
				// Without a service only the downloaded flags are checked, and playback states
				// stay as recorded.
				int itemCount = radio.playlist.size();
				String currentUri;

				for (int i = 0; (i < itemCount) && !isCancelled(); i++)
				{
					AudioItem item = radio.playlist.getItem(i);
					if (item == null)
					{
						continue;
					}
					currentUri = item.uri;

					if (radio.cacheService.hasItem(currentUri)
							&& radio.cacheService.getItem(currentUri).downloaded
							&& !(clean && radio.cachedFileExists(currentUri)))
					{
						radio.cacheService.setDownloaded(currentUri, false);
						changed = true;
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean aChanged)
		{
			// Don't modify the UI if this was cancelled
			if (isCancelled())
			{
				return;
			}

			// Rows are rebound only when some record changed, so an idle sync costs no redraw.
			if (aChanged && (radio.recyclerView != null))
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the cache service and opens the data file named after this screen, so its records are
	 * kept apart from other screens'.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			ServiceBinder binder = (ServiceBinder) service;

			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			cacheService.openFile("Radio192085_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			trackInfoCache = null;
		}
	};

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service gives for that URI.
	 */
	private boolean cachedFileExists(String aUri)
	{
		return (cacheService != null) && (aUri != null) && (aUri.length() > 0)
				&& new File(cacheService.getPath(aUri)).exists();
	}

	/**
	 * Builds share text from an item: the title, then the artist, album and year joined by commas
	 * in parentheses, then the URI when the item shows it. An item without a title uses its URI
	 * alone. The result is always wrapped in the listening_to string. Example: title Song, artist
	 * A, no album, year 1999 gives Song (A, 1999).
	 */
	private String buildNowPlayingText(AudioItem aItem)
	{
		String trackTitle = "";
		if (aItem != null)
		{
			trackTitle = aItem.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				// Append the artist name, album name, and year in parentheses
				String artistName = aItem.artist;
				String albumName = aItem.album;
				String yearName = aItem.year;
				boolean hasArtist = (artistName != null) && (artistName.length() > 0);
				boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
				boolean hasYear = (yearName != null) && (yearName.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if (hasArtist)
					{
						trackTitle += artistName;
						if (hasAlbum)
						{
							trackTitle += ", " + albumName;
						}
						if (hasYear)
						{
							trackTitle += ", " + yearName;
						}
					}
					else if (hasAlbum)
					{
						trackTitle += albumName;
						if (hasYear)
						{
							trackTitle += ", " + yearName;
						}
					}
					else if (hasYear)
					{
						trackTitle += yearName;
					}

					trackTitle += ")";
				}

				// Append the file URI
				if (aItem.showsUri())
				{
					// The title is non-empty on this path, so a space always separates it from the
					// URI.
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += aItem.uri;
				}
			}
			else
			{
				String fileUri = aItem.uri;
				if ((fileUri != null) && (fileUri.length() > 0))
				{
					trackTitle = aItem.uri;
				}
				else
				{
					trackTitle = "";
				}
			}
		}

		// A null item leaves the title empty, and it is still wrapped in listening_to.
		String nowPlayingText = getString(R.string.listening_to, trackTitle);

		return nowPlayingText;
	}

	/**
	 * Records the request, then checks storage write permission. Without it, the system request is
	 * made, first behind an explanation dialog when Android asks for one, and the answer comes to
	 * onRequestPermissionsResult under the same code. With it, codes 1 to 3 save the track at once
	 * and the pending pair is cleared.
	 */
	private void startSaveWithPermission(int aRequestCode, int aItemId)
	{
		pendingRequestCode = aRequestCode;
		pendingRequestItem = aItemId;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the sound type, so
									// onRequestPermissionsResult can choose the ringtone kind from
									// it alone.
									ActivityCompat.requestPermissions(Radio192085.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining forgets the pending request, so a later result
									// cannot act on it.
									pendingRequestCode = -1;
									pendingRequestItem = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRequestItem = -1;
							}
						}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						aRequestCode);
			}
		}
		else
		{
			// Permission has already been granted

			switch (aRequestCode)
			{
			case 1: // Set ringtone
				saveTrackAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // Set notification sound
				saveTrackAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // Set alarm sound
				saveTrackAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * Codes 1 to 3 map to the ringtone, notification and alarm types, and they save the pending
	 * item only when the first result is granted. The pending pair is cleared after every result,
	 * including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults)
	{
		switch (requestCode)
		{
		case 1: // Set ringtone
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					saveTrackAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
		case 2: // Set notification
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					saveTrackAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
		case 3: // Set alarm
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					saveTrackAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingRequestItem = -1;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(String aMessage,
			DialogInterface.OnClickListener aClickListener,
			DialogInterface.OnCancelListener aCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(aMessage)
				.setPositiveButton(android.R.string.ok, aClickListener)
				.setNegativeButton(android.R.string.cancel, aClickListener)
				.setOnCancelListener(aCancelListener)
				.create()
				.show();
	}

	/**
	 * The adapter reports a row tap here; negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int aPosition)
	{
		if (aPosition >= 0)
		{
			playTrack(aPosition);
			getLogEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action and the item id the list position, which
	 * onContextItemSelected reads back. The ringtone entry also needs telephony, and the track
	 * info entry appears only when the row has an item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu aMenu, int aPosition)
	{
		if ((playlist != null) && playlist.isValidIndex(aPosition))
		{
			AudioItem item = playlist.getItem(aPosition);
			if (item != null)
			{
				aMenu.setHeaderTitle(item.title);

				// 6 = Track info
				aMenu.add(6, aPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				aMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// 1 = Set ringtone
			if (ringtoneEnabled && isTelephonyAvailable())
			{
				aMenu.add(1, aPosition, 0, R.string.audio_context_menu_ringtone);
			}

			// 2 = Set notification sound
			if (notificationEnabled)
			{
				aMenu.add(2, aPosition, 0, R.string.audio_context_menu_notification_sound);
			}

			// 3 = Set alarm sound
			if (alarmEnabled)
			{
				aMenu.add(3, aPosition, 0, R.string.audio_context_menu_alarm_sound);
			}

			// 4 = Share
			if (shareEnabled)
			{

				aMenu.add(4, aPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Code 50 returns from the system write-settings screen. If writing is now allowed, the
	 * pending request moves on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRequestItem != -1))
				{
					startSaveWithPermission(pendingRequestCode, pendingRequestItem);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and starts it at the list's current index. Prev and next
	 * go through the service only when it plays this list; otherwise they just move the list's
	 * cursor and redraw without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Commands reach the service as startService intents aimed at its own class and
				// action, not as direct method calls.
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(intent);

				getLogEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// isPlayingThisPlaylist implies a non-null service, so the service getters below can
			// be called.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other current mode turns
			// into SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
			// counts as OFF.
			Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
			case OFF:
				nextMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(nextMode, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				nextMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				nextMode = Playlist.RepeatMode.OFF;
				setRepeatMode(nextMode, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The item id is the list position, and -1 passes the item to the superclass. Groups 1 to 3
	 * need write-settings access and then storage permission, 4 shares, 6 opens the info flow, and
	 * 11 to 19 drive the cache and the player for that row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem)
	{
		int position = aMenuItem.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(aMenuItem);
		}

		switch (aMenuItem.getGroupId())
		{
		case 1:
			{
				if (ringtoneEnabled)
				{
					// Without write-settings access the system settings screen is requested first,
					// and onActivityResult resumes with the same code and position.
					if (canWriteSettings())
					{
						startSaveWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
		case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						startSaveWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
		case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						startSaveWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
		case 4:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
							{
								String appName = StationInfo.getName(this, accentColor);
								nowPlayingText = getString(R.string.listening_to, appName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast toast = Toast.makeText(
									this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}
		case 6:
			{
				// Track information
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.kind.isStream();

						// Only the item is stored here; showDialog leads to onPrepareDialog, which
						// starts the fetch for it.
						gettingTrackInfoItem = item;
						showDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
					}
				}
				break;
			}
		// Downloads a non-stream item with autoplay: directly when the cache service is bound,
		// otherwise through a DOWNLOAD intent that starts the service.
		case 11:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(position);
				if ((selectedItem != null) && selectedItem.isDownloadable() &&
						!selectedItem.kind.isStream())
				{
					if (cacheService != null)
					{
						cacheService.requestDownload(selectedItem.uri, false, true);
					}
					else
					{
						Intent intent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
						startService(intent);
					}

					getLogEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		// Same as group 11, but the download does not autoplay.
		case 12:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(position);
				if ((selectedItem != null) &&
						selectedItem.isDownloadable() && !selectedItem.kind.isStream())
				{
					if (cacheService != null)
					{
						cacheService.requestDownload(selectedItem.uri, false, false);
					}
					else
					{
						Intent intent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service, and there is no intent fallback.
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null)
				{
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
			playTrack(position);
			getLogEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack(position);
			getLogEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause the selected track if it is the current one
			if ((audioService != null) && (playlist != null) &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrent(position))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent op = new Intent(audioService.getPauseAction(),
						null, Radio192085.this, audioService.getClass());
				startService(op);
			}
			break;
		case 17:
			// Stop the selected track if it is the current one
			if ((audioService != null) && (playlist != null) &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrent(position))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent op = new Intent(audioService.getStopAction(),
						null, Radio192085.this, audioService.getClass());
				startService(op);
			}
			break;
		// Restart resets the stored progress of the row to 0, and also resets service playback
		// when the row is the current track of this list. The list redraws only when something was
		// reset.
		case 18:
			if ((audioService != null) && (playlist != null))
			{
				boolean updatePlaylist;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					updatePlaylist = true;
				}
				else if (cacheService != null)
				{
					// Currently playing something else
					cacheService.setProgress(playlist.getUri(position), 0);
					updatePlaylist = true;
				}
				else
				{
					updatePlaylist = false;
				}

				if (updatePlaylist)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the row's cached file, directly or through a DELETE intent when the cache
		// service is not bound.
		case 19:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(selectedItem.uri);
					}
					else
					{
						Intent intent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(aMenuItem);
		}

		// Every handled group returns true, even when its guard did nothing.
		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons and the list, and restores dialog and title
	 * state. It then obtains the playlist: expandable resources go through the manager's LOAD,
	 * other lists are built at once from resource arrays, and when the manager is already busy its
	 * broadcast delivers the list instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192085_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated view with the id from its own layout rather than giving it
			// the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedButtons = controlsStub.inflate();
			if (inflatedButtons == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation fills the colour index; -1 marks it as unset.
		if (accentColor == -1)
		{
			accentColor = StationInfo.getIndex(this);
		}

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// The spinner flag is saved under the key StartProgressWhenActionReady, so the names
			// must stay in step with onSaveInstanceState.
			progressSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshingTrack = false;

		if (!Radio192085_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The manager is neither loading nor expanding, so the playlist is requested here.
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio192085_track_types,
							R.array.Radio192085_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A file up to one day old is normally accepted; while track info is showing or
				// being fetched, 0 is passed as the maximum age instead.
				long refreshAge = DateUtils.DAY_IN_MILLIS;
				long maxAgeFromFile = refreshAge;
				if (showingTrackInfo || (gettingTrackInfoItem != null))
				{
					maxAgeFromFile = 0;
				}
				loadPlaylist(maxAgeFromFile);
			}
			else
			{
				// None of the URLs need to be updated
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same path, so both routes name the playlist alike.
				expander.path = "Radio192085/radio_playlist_687175_236164_192085";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio192085_track_files,
						R.array.Radio192085_track_titles,
						R.array.Radio192085_track_descriptions,
						R.array.Radio192085_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();

				refreshList();
			}
		}
		else // the manager is loading or expanding
		{
			// Its broadcast will deliver the playlist

			if (savedInstanceState == null)
			{
				// Only a first creation recomputes these flags; a recreated activity keeps the
				// values restored above.
				needRefreshAction = Playlist.isExpandable(this, R.array.Radio192085_track_types,
						R.array.Radio192085_track_files);
				playlistExpandable = needRefreshAction;
			}

			// Loading alone shows no spinner; only expansion does.
			if (Radio192085_PlaylistManager.isExpanding(this))
			{
				// The playlist is being expanded; a progress spinner should be made active.
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor read the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Builds the info dialog around a fresh layout, kept in trackInfoView for onPrepareDialog to
	 * fill, and an indeterminate wait dialog whose cancel stops the running fetch. Closing the
	 * info dialog by button or cancel clears showingTrackInfo so it is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_TYPE_TRACK_INFO:
			{
				// Track Info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}
		case DIALOG_TYPE_GETTING_TRACK_INFO:
			{
				// Please wait
				ProgressDialog wait = new ProgressDialog(this);
				dialog = wait;

				wait.setMessage(getString(R.string.getting_track_info));
				wait.setIndeterminate(true);
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						// Cleanup runs only when a task is running; cancelling without a task
						// leaves the dialog registered with the activity.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
						}
					}
				};
				wait.setOnCancelListener(listener);
				break;
			}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Keeps the share item always in the bar or removes it, and keeps refresh only when needed,
	 * storing it so the spinner can be controlled later. A spinner requested before the menu
	 * existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressSpinnerActive)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running info fetch and forgets the pending item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text plus the current item's URI, then the list's
	 * current item through buildNowPlayingText, and finally the station name, each wrapped in
	 * listening_to.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem)
	{
		boolean handled = false;
		switch (aMenuItem.getItemId())
		{
		case R.id.share:
			{
				handled = true;

				String nowPlayingText = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					// The no_track text is never shared as a track title.
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							!trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					// Append the URI of the current item in the service
					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && item.showsUri())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += item.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}

				if (nowPlayingText.length() == 0)
				{
					String appName = StationInfo.getName(this, accentColor);
					nowPlayingText = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				break;
			}
		case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		// Preferences are saved first, so refreshList scrolls back to the current row when the
		// expanded list arrives.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			getLogEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// The shuffle entries leave handled false, so the superclass also sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(aMenuItem);
	}

	/**
	 * Saves the list position, playback state and current index every time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * For the info dialog it copies the trackInfo fields into the views and hides each section
	 * whose text is empty. For the wait dialog it starts the fetch for gettingTrackInfoItem, so
	 * each preparation, including one after recreation, starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int aType, Dialog aDialog)
	{
		super.onPrepareDialog(aType, aDialog);
		if (aType == DIALOG_TYPE_TRACK_INFO)
		{
			// Fields are filled only while showingTrackInfo is set and the view from
			// onCreateDialog exists.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText =
						(TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new description has been
							// laid out and the content has its full height.
							scrollView.post(new Runnable()
							{
								@Override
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
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (aType == DIALOG_TYPE_GETTING_TRACK_INFO)
		{
			final AudioItem item = gettingTrackInfoItem;

			if (item != null)
			{
				// Streams are queried with StreamInfoTask unless their URL equals lastBad7Html, in
				// which case the dialog appears without server data.
				if (item.kind.isStream())
				{
					if (isNewLastBad7Html(item.uri))
					{
						gettingTrackInfoItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult(TrackResult aTrackResult)
							{
								showTrackInfo(item, aTrackResult);
							}

							// The page HTML is kept only for codes -3 and -1 (Radio192085$15);
							// every error closes the waiting dialog with a toast (Radio192085$18).
							@Override
							public void onError(String aHtml, int aCode)
							{
								switch (aCode)
								{
								case StreamInfoTask.ERROR_HTTP:
								case StreamInfoTask.ERROR_NO_STATUS:
									lastBad7Html = aHtml;
									break;
								default:
									break;
								}
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
											Toast.makeText(Radio192085.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						// The task is stored so the wait dialog's cancel listener and onDestroy
						// can cancel it.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;

						task.execute(item.uri);
					}
					else
					{
						// Request is predictably unproductive
						TrackResult unavailableResult = TrackResult.empty();
						showTrackInfo(item, unavailableResult);
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					// Fills the fields from the file's tags (Radio192085$16); without tags the
					// artist, album and year are cleared so values from an earlier track do not
					// remain.
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo aTrackInfo)
						{
							removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							trackInfoTitle = item.title;
							if (aTrackInfo != null)
							{
								trackInfoArtist = aTrackInfo.artist;
								trackInfoAlbum = aTrackInfo.album;
								trackInfoYear = aTrackInfo.year;
							}
							else
							{
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TYPE_TRACK_INFO);
						}
					};

					// Asset paths are relative to the playlist's folder, and a null or empty
					// folder uses the URI as it stands. Example: folder music and URI a.mp3 open
					// music/a.mp3.
					if (item.isLocalAsset())
					{
						// This is a file in the app's assets
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String filepath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && !("".equals(folder)))
							{
								filepath = folder + "/" + filepath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filepath);
							task.execute(afd);
						}
						catch (IOException aException)
						{
							// When the asset cannot be opened, the info dialog still appears with
							// the item's own data.
							aException.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									// Shows dialog 2 with only the item's own title and
									// description (Radio192085$17).
									@Override
									public void run()
									{
										removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						// This is a remote file
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else // this a gettingTrackInfoItem == null
			{
				// With nothing to fetch, the wait dialog is removed on a later turn of the main
				// loop, after showDialog has finished.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable lists, a manager status of EXPANDED starts a fresh expansion and SAVED a
	 * reload with a one-day limit; any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus playlistStatus =
					Radio192085_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog, spinner and title state that onCreate reads back. The scroll offset is
	 * saved only while the info dialog is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewContainer != null)
			{
				trackInfoScrollY = scrollViewContainer.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressSpinnerActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start, with serviceStarting keeping a second onStart from
	 * binding again before the connection arrives. It then registers the three receivers, each
	 * only when not already registered; onStop undoes every step, so the two methods must stay
	 * paired.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		preferenceType = PodcastPreferences.getDefaultPlayMode(this);

		if (serviceBound)
		{
		}
		else
		{
			if (!serviceStarting)
			{
				serviceStarting = true;

				Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				// The START action and the player type travel in the bind intent, and
				// BIND_AUTO_CREATE creates the service when it is not running.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction(
					"com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneServiceFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction(
					"com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
					"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
					"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
					"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
					"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// If the service is already connected, the controls reflect it at once; otherwise
		// onServiceConnected does it.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service, unregisters the receivers and stops both timers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio192085_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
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
		if (blinkTask != null)
		{
			blinkTask.stop();
		}

		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
		}

		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressRunnable);
		}

		// Dropped references are looked up again later; a null trackTitleView also lets
		// updatePlayerUi set the title anew.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The first swatch colours the control bar unless it is -1. The second becomes the tint, where
	 * -1 means the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int aFirstSwatch,
			int aSecondSwatch)
	{
		if (aFirstSwatch != -1)
		{
			toolbarColor = aFirstSwatch;

			LinearLayout musicButtonsHolder = (LinearLayout) findViewById(R.id.music_controls);
			if (musicButtonsHolder != null)
			{
				musicButtonsHolder.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(aSecondSwatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// ****************************************
	// Private scope instance methods
	// ****************************************

	private void savePlaylist()
	{
		// The playlist is placed in the manager's static slot before the SAVE intent starts the
		// service, so the service finds it when it handles the intent.
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.action.SAVE",
				null, this, Radio192085_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192085_playlist.json");

		Radio192085_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Stores the first fully visible row, with -1 turned into 0, plus the playback state name and
	 * current index in this activity's private preferences. Nothing is saved before the layout
	 * manager exists.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1)
			{
				i = 0;
			}

			// Save the preference
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", i);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps the playlist into it, then scrolls to the
	 * row saved by savePreferences.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio192085));
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restore the saved list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh plays track 0 when the service is stopped, or paused on a
			// different list, and is cleared either way.
			if (refreshingTrack && (playlist != null) && (audioService != null))
			{
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
				refreshingTrack = false;
			}
		}
	}

	/**
	 * Gives the service a new list while keeping its place. When the service holds a different
	 * object that matches the new list, its index is carried over, or found again by item and then
	 * by URI when the old index no longer points at the playing item. A non-matching service list
	 * is left unchanged.
	 */
	private void updateServicePlaylist(Playlist aPlaylist)
	{
		if ((audioService != null) && (aPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.matches(aPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// Example: the service list is at index 2 but plays track X, and the new list
					// has X at 5; index 2 fails the sameTrack test, indexOf finds 5, and the new
					// list is set to 5.
					if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Find the index of the current track in the new
						// playlist.
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = aPlaylist.indexOf(item);
							if (index == -1)
							{
								index = aPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (aPlaylist.isValidIndex(index))
					{
						aPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so its rows draw the right
				// status.
				aPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(aPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when a service is held and this list matches the service's list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isThisPlaylist = ((audioService != null) && (playlist != null) &&
				playlist.matches(audioService.getPlaylist()));
		return isThisPlaylist;
	}

	/**
	 * False for a null URL and for a URL equal to lastBad7Html; true otherwise.
	 */
	private boolean isNewLastBad7Html(final String aStreamUrl)
	{
		boolean isNew =
				(aStreamUrl != null) && !aStreamUrl.equals(lastBad7Html);

		return isNew;
	}

	/**
	 * Before Android 6.0 there is no write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}

		return allowed;
	}

	/**
	 * Stores the request, explains it, then opens the system write-settings screen for this
	 * package with code 50, where onActivityResult picks up. Declining or dismissing clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int aRequestCode, int aListPosition)
	{
		pendingRequestCode = aRequestCode;
		pendingRequestItem = aListPosition;

		// Request permission
		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
								int requestCode = 50;
								startActivityForResult(intent, requestCode);
								break;
							}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestItem = -1;
							break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestItem = -1;
					}
				};
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	/**
	 * Applies the mode to this list and the service's list, stores it as PLAYLIST_MODE in the
	 * shared AudioActivity preferences, and shows a non-empty message as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode aShuffleMode, String aMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = aShuffleMode;
		}

		Playlist aPlaylist = null;
		if (audioService != null)
		{
			aPlaylist = audioService.getPlaylist();
		}
		if (aPlaylist != null)
		{
			aPlaylist.shuffleMode = aShuffleMode;
		}

		// Save the new shuffle mode in the shared preferences.
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
						"PLAYLIST_MODE",
						aShuffleMode.name());
				editor.commit();
			}
		}

		if ((aMessage != null) && (aMessage.length() > 0))
		{
			showToast(aMessage);
		}
	}

	/**
	 * The service is told through setRepeatMode rather than by editing its list; the mode is
	 * stored as REPEAT_MODE in the same preferences as shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode aRepeatMode, String aMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(aRepeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = aRepeatMode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
						"REPEAT_MODE",
						aRepeatMode.name());
				editor.commit();
			}
		}

		if ((aMessage != null) && (aMessage.length() > 0))
		{
			showToast(aMessage);
		}
	}

	/**
	 * One toast object is reused, so a quick second message replaces the text of the first instead
	 * of waiting behind it.
	 */
	private void showToast(String aMessage)
	{
		if ((aMessage != null) && (aMessage.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(aMessage);
				toast.show();
			}
		}
	}

	/**
	 * Places a seed playlist, built from this screen's path and modes, in the manager's static
	 * slot, then sends EXPAND with the four resource arrays and the JSON filename and asks for a
	 * save afterwards. The answer is PLAYLIST_EXPANDED or ERROR, and both end the spinner started
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent expanderIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Radio192085_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path =
				"Radio192085/radio_playlist_687175_236164_192085";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192085_PlaylistManager.setPlaylist(expander.build());
		expanderIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192085_track_files);
		expanderIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192085_track_titles);
		expanderIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192085_track_descriptions);
		expanderIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192085_track_types);
		expanderIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192085_playlist.json");
		expanderIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);

		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the JSON file, passing aMaxAge as MAX_AGE_MILLISECS; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long aMaxAge)
	{
		Intent refreshIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.action.LOAD",
				null, Radio192085.this, Radio192085_PlaylistManager.class);
		refreshIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192085_playlist.json");
		refreshIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAge);
		startService(refreshIntent);
	}

	/**
	 * Clears the fetch state at once, then on the main thread closes the wait dialog, fills the
	 * info fields and shows the info dialog. A stream result puts its song title under the item
	 * title after a blank line and builds a five-line status block; artist, album and year are
	 * always cleared.
	 */
	private void showTrackInfo(final AudioItem aItem, TrackResult aTrackResult)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			final TrackResult trackResult = aTrackResult;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);

					if ((trackResult != null) &&
							(trackResult != TrackResult.empty()))
					{
						String newline = System.getProperty("line.separator");

						if (trackResult.getSongTitle().length() > 0)
						{
							trackInfoTitle = aItem.title + newline + newline +
									trackResult.getSongTitle();
						}
						else
						{
							trackInfoTitle = aItem.title;
						}

						// A status of 0 reads offline, and any other value reads online.
						String listenerStatus = (trackResult.status != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						String currentListeners =
								getString(R.string.metadata_current_listeners,
										trackResult.currentListeners, trackResult.uniqueListeners);
						String peakListeners =
								getString(R.string.metadata_peak_listeners,
										trackResult.peakListeners);
						String maxListeners =
								getString(R.string.metadata_max_listeners,
										trackResult.maxListeners);
						String currentBitrate =
								getString(R.string.metadata_bitrate,
										trackResult.bitrate);

						trackInfoShoutcast =
								listenerStatus + newline +
										currentListeners + newline +
										peakListeners + newline +
										maxListeners + newline +
										currentBitrate;
					}
					else
					{
						trackInfoTitle = aItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = aItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TYPE_TRACK_INFO);

					isNewLastBad7Html(aItem.uri);
				}
			});
		}
	}

	/**
	 * Records the text even when the view is missing, so it is saved and compared later.
	 */
	private void setTrackTitle(String aText)
	{
		statusText = aText;

		// Set the title of the track
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(aText);
		}
	}

	private void setCurrentTimeText(String aText)
	{
		// Set the elapsed time text
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(aText);
		}
	}

	/**
	 * Shows pause only when playing and the service plays this list, otherwise play; exactly one
	 * of the two found buttons is made visible.
	 */
	private void updatePlayPauseButtons(boolean aIsPlaying)
	{
		boolean isPlaying = aIsPlaying;

		if (isPlaying && isPlayingThisPlaylist())
		{
			isPlaying = true;
		}
		else
		{
			isPlaying = false;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

	/**
	 * Prefers this list's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE means there is no
	 * telephony.
	 */
	private boolean isTelephonyAvailable()
	{
		boolean telephonyAvailable = false;

		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			telephonyAvailable = true;
		}

		return telephonyAvailable;
	}

	/**
	 * Moves the list to the position, then sends a play command with that index, but only if the
	 * adapter has an item there and a service is held. An unbound service is bound with the same
	 * intent; otherwise the UI refreshes at once. Dropping trackTitleView lets updatePlayerUi set
	 * the new title.
	 */
	private void playTrack(int aPosition)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(aPosition);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
				((PlaylistAdapter) adapter).getItem(
						aPosition) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", aPosition);
				startService(intent);

				trackTitleView = null;
				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Does nothing unless the service plays this list. With a loaded track it shows the position,
	 * sets the title only when the title view has not been found yet, and restarts the one-second
	 * progress loop while playing; without a track it shows 0:00.
	 */
	private void updatePlayerUi()
	{
		if (audioService == null)
		{
			return;
		}

		if (isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// There is a track loaded (paused, playing, preparing, etc.)

				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing first keeps a single pending progress callback, even when this
						// runs repeatedly.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			boolean isPlaying = false;
			isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);

		}

	}

	/**
	 * Collapsing the action view of the refresh item ends the spinner, and the pending flag is
	 * cleared either way.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressSpinnerActive = false;
	}

	/**
	 * Expanding the action view of the refresh item shows the spinner, and the flag is cleared
	 * because nothing is left pending.
	 */
	private void startRefreshAnimation()
	{
		// If the menu item hasn't been created yet, the spinner is started
		// when it is created in onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItem actionRefresh = refreshMenuItem;
			MenuItemCompat.expandActionView(actionRefresh);
			progressSpinnerActive = false;
		}
		else
		{
			progressSpinnerActive = true;
		}
	}

	/**
	 * Names the sound type for error toasts; any type other than ringtone, notification or alarm
	 * throws.
	 */
	private String getSoundTypeName(int aRingtoneType)
	{
		String rc = "";

		switch (aRingtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			rc = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			rc = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			rc = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + aRingtoneType);
		}

		return rc;
	}

	/**
	 * -1 derives the tint from the toolbar theme's text colour, and themeColorAlt becomes the
	 * theme's accent colour for that tint. The tint goes to the play, pause and stop buttons and
	 * to the title and time text.
	 */
	private void applyThemeColor(int aColor)
	{
		if (aColor == -1)
		{
			int themeValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeValue != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeValue));
			}
		}
		else
		{
			themeColor = aColor;
		}

		themeColorAlt = themeColor;

		int themeValueId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeValueId != 0)
		{
			themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeValueId), themeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(themeColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(themeColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the row is
	 * valid, that it is not a stream, and for ringtones that telephony exists; each failure shows
	 * a toast and stops. Otherwise SetRingtoneService receives the item, the list's folder and the
	 * type.
	 */
	private void saveTrackAsSound(int aListPosition, int aRingtoneType)
	{
		String downloadState =
				Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(downloadState))
		{
			String error =
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(aRingtoneType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			return;
		}

		AudioItem ringItem = null;

		if (playlist.isValidIndex(aListPosition))
		{
			ringItem = playlist.getItem(aListPosition);
		}

		if (ringItem != null)
		{
			if (ringItem.kind.isStream())
			{
				String error =
						getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(aRingtoneType));
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();

				return;
			}

			if (!isTelephonyAvailable() &&
					(aRingtoneType == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", ringItem);
			intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", aRingtoneType);
			startService(intent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Always returns radio_event.
	 */
	private static String getLogEventName()
	{
		String eventName = "Radio".toLowerCase() + "_event";

		return eventName;
	}
}
