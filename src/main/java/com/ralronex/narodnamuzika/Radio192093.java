/*
 * Drives a radio-station screen: it shows a playlist of tracks in a RecyclerView, controls
 * playback through a bound AudioService, and keeps the title, elapsed time, seek bar and
 * play/pause buttons in step with the broadcasts that service sends. The playlist is either built
 * directly from resource arrays or, when expandable, obtained from Radio192093_PlaylistManager
 * through LOAD, EXPAND and SAVE intents, whose replies arrive at PlaylistManagerReceiver; the
 * playlist object itself passes through that manager's static current-playlist slot. onStart binds
 * the audio service and registers three receivers, and onStop unbinds, unregisters and stops the
 * timers, so the broadcast handlers run only between those calls. Shuffle and repeat choices are
 * stored in shared preferences. Per-track context-menu actions cover sharing, track information
 * dialogs, cache downloads, and setting a track as a ringtone, notification or alarm sound once
 * the needed permissions are granted.
 */
package com.ralronex.narodnamuzika;

import android.Manifest;
import android.app.Activity;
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

public class Radio192093
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Reacts to the audio service's broadcasts only while the service is playing this screen's
	 * playlist; broadcasts about any other playlist are dropped, so they cannot overwrite this
	 * screen's title, time or buttons.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingPlaylist())
			{
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
				{
					String stateStr = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The state arrives as an enum constant name; valueOf maps it back to
					// AudioService.PlaybackState and throws IllegalArgumentException for a name
					// that is not one of its constants.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state)
					{
						case Stopped:
							// seekBar is cleared in onStop, so it is looked up again here before
							// being reset to the start.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							// Stopping the blink and then forcing the time visible keeps the text
							// from being left hidden by a blink cycle that stopped halfway.
							if (blinkTimer != null && timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// The title is blanked only when it is not already the no-track text,
							// so that placeholder survives a stop.
							if (statusText != null && !statusText.equals(
									getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						case Preparing:
							// While a track is being prepared, the title shows the service's
							// now-playing text and the pause button appears at once, before any
							// audio is heard; the time is reset to 0:00.
							if (audioService != null)
							{
								String title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						case Playing:
							// updatePlaybackUi refreshes the time and starts the one-second
							// progress poll for the playing track.
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							// A paused track keeps its time text frozen, and the blink timer
							// flashes it until playback resumes or stops.
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;

						default:
							break;
					}

					// The list is redrawn after every state change so its rows are bound again
					// with the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED"
						.equals(action))
				{
					// SEEK_POSITION carries the playback position (0 when absent); both branches
					// update the time text, and the seek bar as well once it has been looked up.
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					}
					else
					{
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					}
				}
				else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action))
				{
					String nowPlaying = intent.getStringExtra(
							"com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

					// A missing or empty text falls back to the no-track string.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						// While the service is stopped and the title is not the no-track string,
						// the incoming text is replaced by an empty title, matching the Stopped
						// case above.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}

					setTrackTitle(nowPlaying);
				}
				else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED"
						.equals(action))
				{
				}
				else if ("com.ralronex.narodnamuzika.broadcast.ERROR"
						.equals(action))
				{
					// Error text goes into the title line; an ERROR broadcast without a message
					// leaves the title as it was.
					String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result broadcasts; both branches leave the
	 * screen unchanged.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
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
	 * Handles replies from Radio192093_PlaylistManager after LOAD, EXPAND and SAVE requests, and
	 * installs the playlist held by that manager as this screen's playlist.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: a service with no playlist, or one whose
				// playlist matches the old one, counts as playing this screen, so the new playlist
				// is pushed to it below.
				boolean waspPlayingThisActivity;
				if (audioService == null)
				{
					waspPlayingThisActivity = false;
				}
				else if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(
						playlist))
				{
					waspPlayingThisActivity = true;
				}
				else
				{
					waspPlayingThisActivity = false;
				}

				// Repeat is reset to OFF and shuffle is read through getPlaylistMode, overwriting
				// whatever modes the loaded playlist carried.
				Playlist.RepeatMode rpt = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shf = getPlaylistMode();

				Playlist pl = Radio192093_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = rpt;
					playlist.shuffleMode = shf;

					// syncServicePlaylist copies the service's current index and playback state
					// into the new playlist before refreshTrackList draws it, so the list reflects
					// where the service is.
					syncServicePlaylist(playlist);

					refreshTrackList();
					// The loaded playlist is written back through the manager's SAVE action.
					savePlaylist();

					if (waspPlayingThisActivity)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// The blink is restarted here so a paused track still flashes after the
					// playlist object has been swapped.
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no cached playlist could be loaded, a fresh one is requested by expanding
				// the playlist sources, which also starts the refresh indicator.
				expandPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Same takeover as for PLAYLIST_LOADED, except nothing is saved here; the EXPAND
				// request sent by expandPlaylist already asks the manager to save after expanding.
				boolean waspPlayingThisActivity = false;
				if (audioService == null)
				{
					waspPlayingThisActivity = false;
				}
				else if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(
						playlist))
				{
					waspPlayingThisActivity = true;
				}
				else
				{
					waspPlayingThisActivity = false;
				}

				Playlist.RepeatMode rpt = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shf = getPlaylistMode();

				Playlist pl = Radio192093_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = rpt;
					playlist.shuffleMode = shf;

					syncServicePlaylist(playlist);

					refreshTrackList();

					if (waspPlayingThisActivity)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh indicator is collapsed whether or not a playlist came back.
				hideRefreshAction();
			}
			else if ("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				// The STATUS extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
				// needs handling, to stop the refresh indicator started by expandPlaylist.
				String status = intent.getStringExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch (stat)
					{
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


	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background pass that reconciles the audio cache's per-track records with the playlist and
	 * the player: it clears download flags whose files are missing, queues pending downloads, and
	 * sets each track's PLAYING, STREAMING, PAUSED or STOPPED status. It returns a Boolean telling
	 * onPostExecute whether any record changed and the list needs redrawing. The owner field must
	 * be assigned before execute, because every step reads the activity through it.
	 */
	final class CacheSyncTask
			extends AsyncTask
	{
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean needSync = false;

			// Without both a playlist and a bound cache service nothing is checked and the result
			// is false.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean deleteOnNew = CacheSettings.isCacheEnabled();
				boolean downloadOnNew = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// currentTrack is the service's current item only when the service plays this
					// playlist; otherwise it is AudioItem.empty(), and isCurrentTrack is only
					// acted on when currentlyPlayingThisPlaylist is true.
					boolean currentlyPlayingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentTrack = (currentlyPlayingThisPlaylist ? owner.audioService.getCurrentItem()
							: AudioItem.empty());

					int playlistSize = owner.playlist.size();
					// The loop checks isCancelled on every item, so the cancel(true) in onStop
					// ends the pass between tracks.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem it = owner.playlist.getItem(i);
						if (it == null)
						{
							continue;
						}
						String uri = it.uri;
						boolean isCurrentTrack = it.isSameAs(currentTrack);
						if (owner.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								boolean fileDoesntExist = true;
								// The file is checked on disk only when the cache setting is on;
								// with it off fileDoesntExist stays true, so every entry marked
								// downloaded is unmarked.
								if (deleteOnNew)
								{
									if (owner.audioCacheService != null && uri != null && uri.length() > 0)
									{
										File cacheFile = new File(owner.audioCacheService.getPath(uri));
										fileDoesntExist = !cacheFile.exists();
									}
								}

								if (fileDoesntExist)
								{
									owner.audioCacheService.setDownloaded(uri, false);
									needSync = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, a QUEUED entry of a downloadable non-stream
							// track is handed to requestDownload; every other state falls to the
							// else branch.
							if (downloadOnNew && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (it.isDownloadable() && !it.kind.isStream())
								{
									owner.audioCacheService.requestDownload(it.uri, false, false);
								}
							}
							else
							{
								// A track still marked PLAYING or STREAMING that is not the
								// service's current track of this playlist is set to STOPPED,
								// clearing marks left from earlier playback.
								if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
								{
									boolean shouldStop = true;
									if (currentlyPlayingThisPlaylist && isCurrentTrack)
									{
										shouldStop = false;
									}

									if (shouldStop)
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needSync = true;
									}
								}
							}
						}

						// This step sits outside the hasItem check, so the current track's status
						// is set from the service whether or not a cache record was found above:
						// STREAMING or PLAYING while playing, PAUSED when paused.
						if (currentlyPlayingThisPlaylist && isCurrentTrack)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									needSync = true;
								}
								else
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									needSync = true;
								}
							}
							else if (owner.audioService.isPaused())
							{
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								needSync = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the missing-file check runs; no playback
					// statuses are changed.
					int plSize = owner.playlist.size();
					for (int i = 0; i < plSize && !isCancelled(); ++i)
					{
						AudioItem it = owner.playlist.getItem(i);
						if (it == null)
						{
							continue;
						}
						String uri = it.uri;

						if (owner.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								boolean fileDoesntExist = true;
								if (deleteOnNew)
								{
									if (owner.audioCacheService != null && uri != null && uri.length() > 0)
									{
										File cacheFile = new File(owner.audioCacheService.getPath(uri));
										fileDoesntExist = !cacheFile.exists();
									}
								}

								if (fileDoesntExist)
								{
									owner.audioCacheService.setDownloaded(uri, false);
									needSync = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(needSync);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// needSync is the Boolean from doInBackground; a cancelled task or a missing list
			// skips the redraw.
			Boolean needSync = (Boolean)result;

			if (!isCancelled() && needSync && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Activity whose playlist and services the task reads; it must be assigned before the task
		 * is executed.
		 */
		Radio192093 owner;
	}


	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Background color from the toolbar swatch, reused for the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * These flags gate the context-menu entries for ringtone, notification sound, alarm sound and
	 * per-track sharing; onContextItemSelected checks them again before acting.
	 */
	private boolean showRingtoneAction = false;
	private boolean showNotificationAction = false;
	private boolean showAlarmAction = false;

	private boolean showShareAction = true;

	/**
	 * When true the toolbar share item is forced into the action bar; when false it is removed
	 * from the menu.
	 */
	private boolean showShareMenu = true;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192093_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	private static boolean firstLaunch = true;

	/**
	 * True when the track resources describe a playlist that Radio192093_PlaylistManager must load
	 * or expand; it decides whether onCreate builds the playlist directly, and whether onStop and
	 * onRestart talk to the manager.
	 */
	private boolean playlistExpandable;

	private AudioService audioService;
	/**
	 * serviceStartRequested stops onStart from calling bindService again while an earlier bind is
	 * still waiting for onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service instance is taken from the binder's serviceReference; the code below
			// null-checks it before use.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			// Reconciles the two playlists: a service with no tracks receives this playlist
			// without autoplay, while a matching service playlist replaces the activity's, so both
			// share one object and the adapter is pointed at it.
			if (playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(svcPlaylist))
				{
					// Replace master playlist with newly loaded one.
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(svcPlaylist);
					}
				}

				// An autoplay request made before the connection completed starts the first track
				// now that the service exists.
				if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once connected, the cache service opens this screen's own cache file,
			// Radio192093_cache.dat.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.openFile("Radio192093_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheStatusTracker = null;
		}
	};
	private SetRingtoneReceiver ringtoneReceiver;

	// Toggles the elapsed time text on and off while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips visibility; blinkOn starts false, so the first tick hides the time and
		// the next shows it again.
		@Override
		public final void run()
		{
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
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables that background
	 * task callbacks post through it run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Builds the screen in a fixed order: inflate the controls stub, wire the buttons, set up the
	 * list, restore saved dialog and status state, then obtain a playlist. If an expandable
	 * playlist is already loading or expanding, only the refresh indicator is restored and the
	 * manager's broadcast delivers the playlist; otherwise the cached playlist is requested, or a
	 * plain playlist is built from resource arrays and shown at once. The audio service is bound
	 * later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final int activityTitle = R.string.Radio192093_activity_title;

		this.setToolbarTitle(activityTitle);

		// The controls layout is swapped in through a ViewStub; if inflation returns nothing the
		// stub is hidden.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View content = musicControlsStub.inflate();
			if (content == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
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

		// The list has a fixed size and a vertical LinearLayoutManager; layoutManager is also used
		// to save and restore the scroll position.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// fallbackNameId selects the station whose name StationInfo supplies for share text when
		// no track text exists.
		if (this.fallbackNameId == -1)
		{
			fallbackNameId = StationInfo.getIndex(this);
		}

		boolean havePlaylist = false;
		// Restores what onSaveInstanceState wrote. havePlaylist becomes true when a track-info
		// request or dialog was open, which later sets the cache load's maxAge to 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			havePlaylist = (trackInfoItem != null || showingTrackInfo);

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
				// The saved status text is put straight back into the title view.
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;

		// While the manager is still working no new request is sent. Expandability is computed
		// only on a fresh launch, since a restored state already carries it.
		if (Radio192093_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192093_track_types,
						R.array.Radio192093_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192093_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192093_track_types,
					R.array.Radio192093_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// maxAge is 0 when a track-info request or dialog is being restored, otherwise one
				// day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms); it is sent with LOAD as the
				// MAX_AGE_MILLISECS extra.
				long maxAge = (showingTrackInfo || havePlaylist
						? 0L
						: DateUtils.DAY_IN_MILLIS);
				loadPlaylistFromCache(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the track arrays, with
				// repeat OFF and the stored shuffle mode, and shown without involving the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192093/radio_playlist_687175_236164_192093";
				Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio192093_track_files,
						R.array.Radio192093_track_titles,
						R.array.Radio192093_track_descriptions,
						R.array.Radio192093_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.className = getClass().getName();
				playlist = resources.build();
				refreshTrackList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		}

		// -1 means no swatch accent is known yet, so the toolbar theme's text color is used until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 leaves the controls bar color unchanged; the accent goes to
	 * applyToolbarTheme, where -1 again means fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int accent)
	{
		if (background != -1)
		{
			this.toolbarColor = background;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(accent);
	}

	/**
	 * primaryColor is the given accent or, for -1, the text color of the toolbar theme;
	 * accentColor is then derived from the theme and primaryColor. The play, pause and stop icons
	 * and the title and time text are all tinted with primaryColor.
	 */
	private void applyToolbarTheme(int accent)
	{
		if (accent == -1)
		{
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			primaryColor = accent;
		}
		accentColor = primaryColor;

		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme),
					primaryColor);
		}
		ImageView im = (ImageView)findViewById(R.id.play);
		if (im != null)
		{
			im.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		im = (ImageView)findViewById(R.id.pause);
		if (im != null)
		{
			im.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);

		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		im = (ImageView)findViewById(R.id.stop);
		if (im != null)
		{
			im.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starting values kept until applyToolbarTheme replaces them; with accent -1 and a theme
	 * attribute that resolves to 0, primaryColor keeps its current value.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * The refresh item stays in the menu only when needRefreshAction is set, and its reference is
	 * kept so the refresh indicator can be expanded and collapsed later; a refresh requested
	 * before the menu existed is applied here through refreshAnimating.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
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
			if (refreshAnimating)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Share text is the service's now-playing text plus the item's uri when the item shows
			// it; without a service track it falls back to the playlist's current item, and if
			// still empty to the station name.
			case R.id.share:
			{
				String statusText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						statusText = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.showsUri())
					{
						if (statusText.length() > 0)
						{
							statusText += " ";
						}
						statusText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					statusText = getNowPlayingText(playlist.getCurrentItem());
				}

				if (statusText.length() == 0)
				{
					statusText = getString(R.string.listening_to,
							StationInfo.getName(this, fallbackNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// Scroll position and playback state are saved before the playlist is rebuilt by
				// expanding.
				savePlaybackState();
				expandPlaylist();

				getEventTag();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Shuffle menu items leave handled false, so the superclass also receives the
				// selection after the mode is stored.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			// Repeat items act only when a playlist exists; otherwise the selection goes to the
			// superclass.
			case R.id.repeat_mode_off:
			{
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
			}

			case R.id.repeat_mode_single:
			{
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
			}

			case R.id.repeat_mode_all:
			{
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
			}

			// This item only shows the no-current-track message.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return (handled);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int viewId = v.getId();

		if (viewId == R.id.play)
		{
			// Play hands this playlist to the service and sends the play action with the
			// playlist's current index, or 0 without a playlist, plus PLAYER_TYPE 3.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

				startService(intent);

				getEventTag();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// Previous and next go to the service when it plays this playlist; otherwise only the
			// playlist's cursor moves and the list is redrawn, without starting playback.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// The shuffle indicator flips between SEQUENTIAL and SHUFFLE; any mode other than
			// SEQUENTIAL turns shuffle off.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it starts
			// from OFF, so a tap selects ONE_TRACK.
			Playlist.RepeatMode repeat = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (repeat)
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
				{
					break;
				}
			}
		}
	}


	/**
	 * Applies the repeat mode to the service and the local playlist and saves its enum name under
	 * REPEAT_MODE; commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies the shuffle mode to both the local playlist and the service's playlist, which may be
	 * the same object, and saves it under PLAYLIST_MODE, where getPlaylistMode looks first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
			String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Polls the service once a second: it shows the position, or 0:00 when getPosition returns -1,
	 * and reposts itself only while the service is playing, so a pause or stop ends the loop. It
	 * posts on the seek bar when one has been found, otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int position;
				if (seekBar != null)
				{
					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	}

			;

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public final void onTrackSelected(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);
			getEventTag();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Always returns the lower-case tag radio_event.
	 */
	private static String getEventTag()
	{
		return ("radio" + "_" +
				"event").toLowerCase();
	}

	/**
	 * Null until the menu is built with a refresh entry; showRefreshAction and hideRefreshAction
	 * only touch it when non-null.
	 */
	private MenuItem refreshMenuItem;

	private CacheListener cacheStatusTracker;

	private CacheSyncTask cacheTask;

	/**
	 * refreshAnimating records a refresh request made before the menu existed; needRefreshAction
	 * decides whether the refresh item stays in the menu.
	 */
	private boolean refreshAnimating;
	private boolean needRefreshAction;

	/**
	 * Track-info dialog contents are kept in fields so onSaveInstanceState can store them and
	 * onPrepareDialog can fill the dialog again after recreation.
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
	 * trackInfoItem is the track whose information is being fetched and trackInfoTask the running
	 * fetch; both are cleared when a result or an error arrives.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;


	int fallbackNameId = -1;

	/**
	 * Declared volatile; it is written in the stream task's error callback, whose UI work is
	 * posted through mainHandler.
	 */
	volatile String lastErrorHtml;

	private int lastRotation = -1;
	private Playlist playlist;
	private PlayerMode playerMode = PlayerMode.STREAM;
	private String statusText;
	private Toast toast = null;
	private View trackInfoView;

	/**
	 * The item id is the track's playlist index, as set by menu.add in onCreateTrackContextMenu,
	 * and the group id selects the action; each listed group reports the item as handled even when
	 * its guard fails, and -1 as an id skips straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					// Sound actions first need permission to change system settings; without it
					// the choice is kept pending and the settings screen is offered.
					if (showRingtoneAction)
					{
						if (canWriteSettings())
						{
							setTrackAsSoundWithPermission(ACTION_SET_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsThen(ACTION_SET_RINGTONE, index);
						}
					}
					handled = true;
					break;

				case 2:
					if (showNotificationAction)
					{
						if (canWriteSettings())
						{
							setTrackAsSoundWithPermission(ACTION_SET_NOTIFICATION_SOUND, index);
						}
						else
						{
							requestWriteSettingsThen(ACTION_SET_NOTIFICATION_SOUND, index);
						}
					}
					handled = true;
					break;

				case 3:
					if (showAlarmAction)
					{
						if (canWriteSettings())
						{
							setTrackAsSoundWithPermission(ACTION_SET_ALARM_SOUND, index);
						}
						else
						{
							requestWriteSettingsThen(ACTION_SET_ALARM_SOUND, index);
						}
					}
					handled = true;
					break;

				case 4:
				{
					// Shares this track's now-playing text, or the station name when that text is
					// empty; a missing item or playlist shows an error toast instead.
					if (showShareAction)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String shareText = getNowPlayingText(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
											StationInfo.getName(this, fallbackNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					handled = true;
					break;
				}

				case 6:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							if (!item2.kind.isStream())
							{
							}
							// Showing the progress dialog is what starts the fetch:
							// onPrepareDialog reads trackInfoItem and launches the matching task.
							trackInfoItem = item2;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					handled = true;
					break;

				// Group 11 downloads with autoplay and group 12 without; a downloadable non-stream
				// track goes to the bound cache service, or to a DOWNLOAD intent for
				// AudioCacheService when it is not bound.
				case 11:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isDownloadable() && !item2.kind.isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.requestDownload(item2.uri, false, true);
							}
							else
							{
								Intent intent = new Intent(
										"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventTag();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isDownloadable() && !item2.kind.isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.requestDownload(item2.uri, false, false);
							}
							else
							{
								Intent intent = new Intent(
										"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							// Group 13 cancels a download, and only while the cache service is
							// bound.
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					handled = true;
					break;

				// Groups 14 and 15 both play the chosen track.
				case 14:
				case 15:
					playTrackAt(index);
					getEventTag();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 16:
					// Pause and stop act only when the service plays this playlist and the index
					// is playable; the command is sent to the service as an intent.
					if (audioService != null &&
							playlist != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isPlayable(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					handled = true;
					break;

				case 17:
					if (audioService != null &&
							playlist != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isPlayable(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					handled = true;
					break;

				case 18:
				{
					// Resets the track's saved progress to 0: when the service plays this playlist
					// and the track is playable, the service's playback is reset as well;
					// otherwise only the cache record changes, provided the cache service is
					// bound.
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.resetPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView recycler = recyclerView;
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
				}

				// Group 19 deletes the cached file, through the bound cache service or by a DELETE
				// intent to AudioCacheService.
				case 19:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item2.uri);
							}
							else
							{
								Intent intent = new Intent(
										"com.ralronex.narodnamuzika.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				default:
					break;
			}
		}


		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}
		return (handled);
	}

	/**
	 * Builds the long-press menu for one track, using the playlist index as each item's id; a
	 * missing playlist or invalid index leaves the menu empty. The ringtone entry additionally
	 * needs phone service.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneAction && hasPhoneService())
			{
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (showNotificationAction)
			{
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmAction)
			{
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareAction)
			{
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the pending sound
	 * action; without it the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setTrackAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Remembers which sound action and track were chosen, then asks the user to allow writing
	 * system settings; OK opens this app's settings page with REQUEST_SETTINGS, and any other
	 * button or a cancel clears the pending pair.
	 */
	private void requestWriteSettingsThen(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.ralronex.narodnamuzika");
								intent.setData(uri);
								startActivityForResult(intent, REQUEST_SETTINGS);
								break;
							}

							case Dialog.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							case Dialog.BUTTON_NEUTRAL:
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
	 * Second permission step, for WRITE_EXTERNAL_STORAGE. The permission request uses the action
	 * constant (1, 2 or 3) as its request code so onRequestPermissionsResult knows which sound to
	 * set; when already granted the ringtone service starts at once. Example: alarm sound for
	 * track 4 stores 3 and 4, requests with code 3, and a grant calls startSetRingtoneService(4,
	 * TYPE_ALARM).
	 */
	private void setTrackAsSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the explanation dialog comes first
			// and its OK repeats the request with the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Radio192093.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									case Dialog.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}

									case Dialog.BUTTON_NEUTRAL:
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
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case ACTION_SET_RINGTONE:
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case ACTION_SET_NOTIFICATION_SOUND:
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ACTION_SET_ALARM_SOUND:
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}


	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument;
	 * dismissing with back goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so true is returned;
	 * from M on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Codes 1 to 3 are the sound actions from setTrackAsSoundWithPermission; a first grant result
	 * of PERMISSION_GRANTED starts the service with the remembered track. Other codes go to the
	 * superclass, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case ACTION_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ACTION_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ACTION_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ids for showDialog: 2 is the track info dialog, 3 the progress dialog shown while
	 * information is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding from the service is
	 * done in onStop.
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
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Builds the two managed dialogs; their contents and the fetch are handled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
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

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next request builds it anew.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return progress;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs before each showing of a managed dialog: for the track info dialog it fills the views
	 * from the trackInfo fields, and for the progress dialog it starts the fetch for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each field follows one rule: non-empty text shows its heading, divider and text,
				// otherwise all three are GONE. Only the title falls back to the
				// track_has_no_title string.
				if (this.showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							tv.setText(trackInfoTitle);
						}
						else
						{
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading;
					View line;
					TextView text;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView
									= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog has laid out
								// its text, restoring the position saved in onSaveInstanceState.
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
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GET_TRACK_INFO:
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// Streams get listener statistics from StreamInfoTask; when the uri equals the
					// text in lastErrorHtml, hasNewErrorHtml is false and an empty result is shown
					// without a request.
					if (item.kind.isStream())
					{
						if (hasNewErrorHtml(item.uri))
						{
							trackInfoItem = item;
							StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener()
							{
								@Override
								public void onResult(TrackResult result)
								{
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String errorMessage, int errorCode)
								{
									// Codes -1 and -3 keep the error text in lastErrorHtml; other
									// codes leave it as it was. Any failure tells the user.
									switch (errorCode)
									{
										case StreamInfoTask.ERROR_HTTP:
										case StreamInfoTask.ERROR_NO_STATUS:
											lastErrorHtml = errorMessage;
											break;
									}
									mainHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);
											Toast.makeText(Radio192093.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							});
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackResult.empty());
						}
					}
					else
					{
						// Files have their tags read: local assets through AssetInfoTask on an
						// opened asset descriptor, other uris through RemoteInfoTask, both
						// reporting to the same callback.
						trackInfoItem = item;
						TrackInfoListener callback = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo tags)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// Title and description come from the playlist item; tags
										// that could not be read leave artist, album and year blank.
										trackInfoTask = null;
										trackInfoItem = null;
										removeDialog(DIALOG_GET_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoAlbum = (tags != null ? tags.album : "");
										trackInfoArtist = (tags != null ? tags.artist : "");
										trackInfoYear = (tags != null ? tags.year : "");
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						};

						if (item.isLocalAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try
							{
								String songAsset = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								// The asset path joins the playlist folder and the uri, for
								// example folder audio and uri a.mp3 give audio/a.mp3; a null or
								// empty folder uses the uri alone.
								String assetPath = (assetFolder != null && !"".equals(assetFolder) ?
										assetFolder + "/" + songAsset : songAsset);
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (mainHandler != null)
								{
									// Fall back to the information stored with the playlist item.
									mainHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);
											trackInfoTitle = item.title;
											trackInfoAlbum = item.album;
											trackInfoArtist = item.artist;
											trackInfoYear = item.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed and the failure
					// toast shown; posting runs this after onPrepareDialog has returned.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
								Toast.makeText(Radio192093.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Clears the fetch references at once, then on the UI thread closes the progress dialog, fills
	 * the fields from the stream result and opens the info dialog scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult trackResult)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillStreamTrackInfo(item, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A non-empty result appends the current song after a blank line, so item title Radio and song
	 * Tune give Radio, two line breaks, then Tune; the Shoutcast text lists online or offline
	 * (non-zero status means online), current and unique listeners, peak, maximum and bitrate on
	 * five lines. Artist, album and year are cleared in every case.
	 */
	private void fillStreamTrackInfo(AudioItem item, TrackResult trackResult)
	{
		if (trackResult != null && trackResult != TrackResult.empty())
		{
			String newline = System.getProperty("line.separator");
			if (trackResult.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + trackResult.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = new StringBuilder()
					.append(trackResult.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackResult.currentListeners),
							Integer.valueOf(trackResult.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackResult.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackResult.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True when the uri is non-null and differs from the text held in lastErrorHtml.
	 */
	private boolean hasNewErrorHtml(String urlString)
	{
		return (urlString != null && !urlString.equals(lastErrorHtml));
	}

	/**
	 * Binds AudioService with PLAYER_TYPE 3 and BIND_AUTO_CREATE unless bound or a bind is
	 * pending, registers the audio, ringtone and playlist receivers once each, and refreshes the
	 * playback views for an already bound service.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound)
		{
			if (!serviceStartRequested)
			{
				serviceStartRequested = true;
				Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				bindService(intent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				this.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				this.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Set when the first track should start once both playlist and service exist; refreshTrackList
	 * and onServiceConnected consume and clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Undoes onStart: an expandable playlist is saved unless the manager is already saving or
	 * expanding, the cache task is cancelled, and the service is unbound with both bind flags
	 * reset so the next onStart binds again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio192093_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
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
			serviceStartRequested = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// With trackTitleView null, setTrackTitle looks it up again and updatePlaybackUi rewrites
		// the title on its next call; seekBar is looked up again by the Stopped handler.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// Playback state is saved on every pause, so it is stored even if the activity is never
		// stopped.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Stores in this activity's preferences the first fully visible list row (0 when the call
	 * returns -1) and, with a playlist, its playback state name and current index;
	 * refreshTrackList reads listIndex back to restore scrolling.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
			if (p != null)
			{
				SharedPreferences.Editor editor = p.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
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
	 * The playlist is placed in the manager's static slot with setCurrentPlaylist before the SAVE
	 * intent is sent; the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.action.SAVE", null, this,
				Radio192093_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192093_playlist.json");
		Radio192093_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * True when the service's playlist matches this screen's; most updates from the service are
	 * gated on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	// Brings the given playlist in line with the one the audio service is currently using.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepare();
				// The index only needs recovering when the service's playlist is not the
				// activity's own object. If it is, the index already lines up and only the
				// playback state is copied.
				if (!svcPlaylist.isSameObject(playlist))
				{
					// A service playlist that does not match the new one is left alone, and the
					// method returns without handing the new playlist over.
					if (!svcPlaylist.matches(newPlaylist))
					{
						return;
					}

					// If the service's index is -1 or no longer points at the service's current
					// item, that item is looked up in the new playlist, first by item and then by
					// uri, giving -1 when it is not found.
					int svcPlaylistCurrentIndex = svcPlaylist.getCurrentIndex();
					if (svcPlaylistCurrentIndex == -1 || !AudioItem.sameTrack(svcPlaylist.getItem(svcPlaylistCurrentIndex),
							audioService.getCurrentItem()))
					{
						AudioItem svcCurrentItem = audioService.getCurrentItem();
						if (svcCurrentItem != null)
						{
							svcPlaylistCurrentIndex = newPlaylist.indexOf(svcCurrentItem);
							if (svcPlaylistCurrentIndex == -1)
							{
								svcPlaylistCurrentIndex = newPlaylist.indexOfUri(svcCurrentItem.uri);
							}
						}
						else
						{
							svcPlaylistCurrentIndex = -1;
						}
					}

					// An invalid index leaves the new playlist's own cursor unchanged.
					if (newPlaylist.isValidIndex(svcPlaylistCurrentIndex))
					{
						newPlaylist.setCurrentIndex(svcPlaylistCurrentIndex);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service has no playlist; the new one is then simply handed
			// over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For expandable playlists, the manager's stored status chooses the path on return: EXPANDED
	 * expands again, SAVED reloads from the cache file, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio192093_PlaylistManager.getStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Refresh once a day.
				this.loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Asks the manager to load Radio192093_playlist.json with maxAge as the MAX_AGE_MILLISECS
	 * limit; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
	 */
	private void loadPlaylistFromCache(long maxAge)
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.action.LOAD", null, this,
				Radio192093_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192093_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Writes the keys onCreate reads back; the dialog's scroll position is taken from the live
	 * view only while the info dialog is showing, and otherwise TrackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Moves the playlist cursor, then starts the item at that index in the service without
	 * autoplay, passing the index as TRACK_INDEX. The item comes from the adapter, and nothing is
	 * sent when it is null or no service exists. trackTitleView is cleared so updatePlaybackUi
	 * writes the new title; an unbound service is bound with the same intent.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		RecyclerView recycler = recyclerView;
		PlaylistAdapter adapter
				= (PlaylistAdapter)recycler.getAdapter();
		final AudioItem item
				= (adapter != null ? adapter.getItem(index) : null);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Refreshes the title (only when trackTitleView was cleared), the time and the buttons, and
	 * does nothing unless the service plays this playlist. While playing, it removes any pending
	 * poll before posting a new one, so only one one-second loop runs.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					String temp = audioService.getNowPlayingText();
					setTrackTitle(temp);
				}
				int position = audioService.getPosition();
				if (position != -1)
				{
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Creates the PlaylistAdapter on first use, with this activity as click and context-menu
	 * listener, or gives the existing adapter the current playlist; then scrolls to the listIndex
	 * saved by savePlaybackState.
	 */
	private void refreshTrackList()
	{
		RecyclerView recycler = recyclerView;

		if (recycler != null)
		{
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter == null)
			{
				adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio192093);
				recycler.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
			if (p != null)
			{
				int index = p.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			// Autoplay starts track 0 only when the service is stopped, or paused on a different
			// playlist; the flag is cleared either way.
			if (autoPlayPending && playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(svcPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Builds a playlist from the expander settings alone (path, source, modes, class name),
	 * publishes it with setCurrentPlaylist, and sends EXPAND with the four resource array ids, the
	 * file name and a request to save after expanding. The refresh indicator runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192093.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio192093_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192093/radio_playlist_687175_236164_192093";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();

		Playlist pl = expander.build();
		Radio192093_PlaylistManager.setCurrentPlaylist(pl);

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192093_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192093_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192093_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192093_track_types);

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192093_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Collapses the refresh action view when the menu exists and clears any deferred request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			// Enable and show when menu is ready.
			refreshAnimating = true;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Reuses one Toast, so a new message replaces the previous text instead of queuing another
	 * toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A stored PLAYLIST_MODE wins; without it the local playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity",
				Context.MODE_PRIVATE);
		String storedMode = preferences.getString("PLAYLIST_MODE", null);
		if (storedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * statusText is updated even when no title view exists, so it is still saved and compared with
	 * the no-track string later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String timeString)
	{
		// The time view is looked up on first use; if the layout lacks it the text is simply not
		// shown.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String soundTypeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return soundTypeName;
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as having phone service.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a stream and, for ringtones, that a phone exists, each failure showing its own
	 * toast; otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.kind.isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and the service plays this playlist;
	 * every other case shows play and hides pause. Both buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playVisible = false;
		if (isPlaying && isPlayingPlaylist())
		{
			playVisible = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playVisible)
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
			if (playVisible)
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
	 * Builds share and status text from an item's title, artist, album, year and, when the item
	 * shows it, its uri; an item with no title uses its uri, and a null item gives empty text.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingText;

		if (item != null)
		{
			nowPlayingText = item.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0)
			{
				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;

				String artist;
				String album;
				String year;

				artist = item.artist;
				album = item.album;
				year = item.year;

				if (artist != null && artist.length() > 0)
				{
					haveArtist = true;
				}
				if (album != null && album.length() > 0)
				{
					haveAlbum = true;
				}
				if (year != null && year.length() > 0)
				{
					haveYear = true;
				}

				// Example: title Song, artist A, no album and year 1999 give Song (A, 1999); album
				// B with no artist and no year gives Song (B).
				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlayingText += " (";
					if (haveArtist)
					{
						nowPlayingText += artist;
						if (haveAlbum)
						{
							nowPlayingText += ", " + album;
						}
						if (haveYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else
					{
						if (haveAlbum)
						{
							nowPlayingText += album;
							if (haveYear)
							{
								nowPlayingText += ", " + year;
							}
						}
						else if (haveYear)
						{
							nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				}

				if (item.showsUri())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					nowPlayingText = item.uri;
				}
				else
				{
					nowPlayingText = "";
				}
			}
		}
		else
		{
			nowPlayingText = "";
		}

		// The text is always wrapped in the listening_to format string, even when it is empty.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Action codes serve both as pendingRequestCode values and as permission request codes;
	 * REQUEST_SETTINGS marks the return from the write-settings screen.
	 */
	private static final int ACTION_SET_RINGTONE = 1;
	private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
	private static final int ACTION_SET_ALARM_SOUND = 3;

	private static final int REQUEST_SETTINGS = 50;
}
