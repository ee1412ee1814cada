/*
 * Drives a radio station screen: a RecyclerView of tracks backed by a Playlist, play, pause and
 * stop controls, a track info dialog and per-track context actions. Playback happens in
 * AudioService, which the activity binds to in onStart and unbinds from in onStop. Commands go out
 * as startService intents, and state, position and title come back as broadcasts that
 * AudioServiceReceiver applies only when isPlaybackOfPlaylist() says the service is playing this
 * activity's playlist. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by Radio192119_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver and replace the shared playlist field. Ringtone, notification and alarm
 * actions pass through a write-settings check and then a storage permission check, carrying the
 * chosen action and track in pendingRequestCode and pendingTrackIndex until setAsSound runs.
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

import com.ralronex.narodnamuzika.AudioService.PlaybackState;
import com.ralronex.narodnamuzika.CacheItem.CacheState;
import com.ralronex.narodnamuzika.Playlist.AdvanceReason;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/*
 * The activity manages the user interface and communication with the AudioService.
 */
public class Radio192119 extends AndromoActivity implements View.OnClickListener,
                                                     PlaylistAdapter.TrackClickListener,
                                                     PlaylistAdapter.TrackContextMenuListener
{
	static private boolean firstLaunch = true;
    /**
     * One checker is shared by all instances of the activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    static private ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 means the station language index has not been looked up yet; onCreate fills it from
	 * StationInfo.getIndex, and it selects the station name used as fallback share text.
	 */
	int languageIndex = -1;

	// The playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced wholesale when the playlist manager delivers a loaded or expanded list, and swapped
	 * for the service's own instance in onServiceConnected when the two match, so that the current
	 * index and playback state are then shared with the service.
	 */
	private Playlist playlist;

	// The actual service doing the playback
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered in onStop; null means no receiver is currently
	 * registered, which is how onStart avoids registering it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set once bindService has been requested, before onServiceConnected has necessarily run;
	 * together with serviceBound it keeps onStart from binding a second time, and onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Registered and unregistered in step with the other receivers in onStart and onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Set from the binder in cacheServiceConnection; while it is null the cache context actions
	 * fall back to sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheListener cacheHelper;

	/**
	 * Cancelled and dropped in onStop so a background pass over the playlist does not outlive the
	 * visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	// Pending permission request and the track it is for
	private int pendingRequestCode = -1;
	/**
	 * Both pending fields hold -1 when no ringtone, notification or alarm request is in progress;
	 * request codes 1, 2 and 3 map to those three sound types in ensureStorageAccess and
	 * onRequestPermissionsResult.
	 */
	private int pendingTrackIndex = -1;

    /**
     * Control views are looked up by id where first needed, and some are reset to null in onStop
     * and playTrack so that the next use finds them again.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Last text passed to setTrackTitle; kept even when the view is missing and saved under
     * "StatusText" so the title reappears after the activity is recreated.
     */
    private String statusText;
	/**
	 * One Toast is reused by showToast so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * ARGB colors; these starting values hold until applyThemeColors reads the toolbar theme or
	 * receives a color from onToolbarSwatchReady.
	 */
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * These switches decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them; the ringtone entry also needs isOnCellular() to be true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, saved on recreation and restored by a posted
	 * scrollTo in onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; saved as a parcelable so a
	 * recreated activity knows a fetch was under way, and cleared when the fetch ends or is
	 * cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the stream info error callback and read by isUntriedUrl on the main thread, hence
	 * volatile; it is also kept across recreation in the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be on screen; its OK button and its cancel listener clear
	 * it, and onCreate uses it to ask for a fresh playlist load instead of accepting a day-old
	 * one.
	 */
	boolean showingTrackInfo;

	/**
	 * Decided from the track type and file resource arrays; when true the playlist goes through
	 * the manager (load, expand, save on stop, reload on restart), otherwise onCreate builds it in
	 * place.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshTrackList or onServiceConnected plays track 0 once both the playlist and
	 * the service are available, then clears it so the request fires only once.
	 */
	private boolean playFirstPending;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh action item, kept only while refreshNeeded is true; null until
	 * onCreateOptionsMenu runs.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set true only for an expandable
	 * playlist.
	 */
	private boolean refreshNeeded;

	/**
	 * Display rotation captured in onCreate; -1 until then or when no display is available.
	 */
	private int lastRotation = -1;

	// Blinks the current-time text while paused
	private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it
     * so that they run on that thread.
     */
    private final Handler handler = new Handler();

	/**
	 * Connection to AudioService; on connect it reconciles the service's playlist with this
	 * activity's and refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice)
			{
				// The binder holds a reference to the service that can yield null, which is why
				// each later use checks audioService.
				audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
				serviceBound = true;
				updateNowPlayingUi();
				// A paused service playing this list resumes the blinking time display that onStop
				// halted.
				if (audioService != null &&
					isPlaybackOfPlaylist() &&
					audioService.getState() == PlaybackState.Paused)
					{
						if (blinkTimer != null)
		    			    blinkTimer.start();
					}

				// Reconciles playlists. A service with no playlist or an empty one gets this
				// activity's list without waiting for the manager broadcast; a matching service
				// playlist is adopted instead, so the list display, current index and playback
				// state follow the instance the service is actually driving. Autoplay is turned
				// off in both cases so the handoff itself does not start playback.
				if (playlist != null && audioService != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0)
							{
								// This is faster to set here than waiting for playlistManagerReceiver
								audioService.setPlaylist(playlist);
								// The value 3 is the same player type this class sets on every
								// playlist handoff and sends as the PLAYER_TYPE extra.
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
							}
						else if (playlist.matches(servicePlaylist))
							{
								// This will update in playlistManagerReceiver,
								// but updating here is fast.
								playlist = servicePlaylist;
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null)
									adapter.setPlaylist(servicePlaylist);
							}

						// Covers the case where the playlist was ready before the service
						// connected.
						if (playFirstPending)
							{
								playTrack(0);
								playFirstPending = false;
							}
					}
			}

		@Override
		public final void onServiceDisconnected(ComponentName className)
			{
				serviceBound = false;
			}
	};

	/**
	 * Connection to the cache service; as soon as it connects, it opens the cache data file named
	 * for this screen.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder iservice)
				{
					audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
					cacheServiceBound = true;
					audioCacheService.openFile("Radio192119_cache.dat");
				}

			@Override
			public final void onServiceDisconnected(ComponentName name)
				{
					cacheServiceBound = false;
					cacheHelper = null;
				}
		};

	/**
	 * Each tick flips the current-time text between visible and invisible. It runs while playback
	 * of this list is paused and is stopped on Preparing, Playing and Stopped broadcasts and in
	 * onStop; the broadcast handlers also force the text visible where the view exists.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
				{
					if (timeCurrentView != null)
						{
							// blinkOn is read before it is flipped: starting from false, the first
							// tick hides the text and the next one shows it again.
							if (blinkOn)
								timeCurrentView.setVisibility(View.VISIBLE);
							else
								timeCurrentView.setVisibility(View.INVISIBLE);

							blinkOn = !blinkOn;
						}
				}
		});

    // The runnable for updating the progress (seek) bar as the
    // current track plays.
    private Runnable progressUpdater = new Runnable()
    {
        // Each run reads the service position, shows it, and reposts itself one second later only
        // while the service is still playing, so the loop ends by itself after a pause or stop;
        // updateNowPlayingUi starts it.
        @Override
        public final void run()
        	{
    			if (audioService != null)
    				{
					    if (seekBar != null)
                            {
						        int position = audioService.getPosition();
						        // -1 is the service's value for no known position; the time
						        // display then falls back to 0:00.
						        if (position != -1)
	                                {
						                seekBar.setProgress(position);
						                setCurrentTimeText(TimeFormatter.format(position));
	                                }
							    else
	                                {
							            // ProgressBar clamps the -1 to the bar's minimum.
							            seekBar.setProgress(position);
							            setCurrentTimeText("0:00");
	                                }

						        if (audioService.isPlaying())
	                                {
							            seekBar.postDelayed(progressUpdater, 1000);
	                                }
                            }
					    else
                            {
						        // Without a seek bar the loop keeps running on the time view
						        // instead.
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
			        			        timeCurrentView.postDelayed(progressUpdater, 1000);
	                                }
                            }
    				}
        	}
    };

	// Builds the "listening to" text for an item.
	private String getNowPlayingText(AudioItem item)
		{
			// Builds "title (artist, album, year)" leaving out empty parts, appends the URI when
			// the item asks for it, and falls back to the bare URI when there is no title.
			// Example: title "Song", empty artist, album "Live", year "1999" gives "Song (Live,
			// 1999)". Every path ends in the listening_to format string, so the result is that
			// format applied to the built part, even when the part is empty.
			String text;
			if (item != null)
				{
					text = item.title;
					if (text != null && text.length() > 0)
						{
							String artist = item.artist;
							String album = item.album;
							String year = item.year;
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasYear = year != null && year.length() > 0;
							if (hasArtist || hasAlbum || hasYear)
								{
									// Commas go only between parts that exist; with artist and
									// year but no album the bracket reads "(artist, year)".
									String s = text + " (";
									if (hasArtist)
										{
											s = s + artist;
											if (hasAlbum)
												s = s + ", " + album;

											if (hasYear)
												s = s + ", " + year;
										}
									else if (hasAlbum)
										{
											s = s + album;
											if (hasYear)
												s = s + ", " + year;
										}
									else if (hasYear)
										s = s + year;

									text = s + ")";
								}

							if (item.showsUri())
								{
									if (text.length() > 0)
										text = text + " ";

									text = text + item.uri;
								}
						}
					else
						{
							// With no title the URI stands alone, and an item without a URI gives
							// an empty inner text.
							String uri = item.uri;
							if (uri != null && uri.length() > 0)
								text = item.uri;
							else
								text = "";
						}
				}
			else
				text = "";

			return getString(R.string.listening_to, text);
		}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only up to
	 * maxAgeMillis old. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver, and the latter falls back to expanding from resources.
	 */
	private void loadPlaylist(long maxAgeMillis)
		{
			Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.action.LOAD",
									   null,
									   this,
									   Radio192119_PlaylistManager.class);
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192119_playlist.json");
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
			startService(intent);
		}

	/**
	 * Ends a fetch: the task and item are dropped first so a later recreation does not restart it,
	 * then on the handler's thread progress dialog 3 is removed and info dialog 2 is shown from
	 * the freshly set fields, scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult metadata)
		{
			trackInfoTask = null;
			trackInfoItem = null;
			if (handler != null)
				{
					handler.post(new Runnable()
						{
							@Override
							public final void run()
								{
									removeDialog(3);
									setTrackInfo(item, metadata);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
									isUntriedUrl(item.uri);
								}
						});
				}
		}

	/**
	 * TrackResult.empty() is compared by identity and means no stream data. A stream song
	 * title, when present, goes under the item title after a blank line. Artist, album and year
	 * are always cleared here.
	 */
	private void setTrackInfo(AudioItem item, TrackResult metadata)
		{
			if (metadata != null && metadata != TrackResult.empty())
				{
					String newline = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0)
						trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
					else
						trackInfoTitle = item.title;

					// Builds five lines for the stream section: online or offline (status 0 reads
					// as offline, any other value as online), current and unique listeners, peak,
					// maximum and bitrate, joined by the platform line separator.
					trackInfoShoutcast = new StringBuilder()
							.append(metadata.status != 0 ? getString(R.string.metadata_status_online)
															   : getString(R.string.metadata_status_offline))
							.append(newline)
							.append(getString(R.string.metadata_current_listeners,
											  Integer.valueOf(metadata.currentListeners),
											  Integer.valueOf(metadata.uniqueListeners)))
							.append(newline)
							.append(getString(R.string.metadata_peak_listeners,
											  Integer.valueOf(metadata.peakListeners)))
							.append(newline)
							.append(getString(R.string.metadata_max_listeners,
											  Integer.valueOf(metadata.maxListeners)))
							.append(newline)
							.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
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
	 * True only when the cache service is bound, the URI is non-empty and the file the service
	 * maps it to exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri)
		{
			return audioCacheService != null &&
				   uri != null &&
				   uri.length() > 0 &&
				   new File(audioCacheService.getPath(uri)).exists();
		}

	// True if the URL is not the last one that failed.
	private boolean isUntriedUrl(String url)
		{
			return url != null && !url.equals(lastBadHtml);
		}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service
	 * holds a list that is neither the activity's current playlist nor a match for the new one, it
	 * returns without touching the service. Otherwise the index comes from the service when its
	 * list's current item is the one playing, or else is looked up in newPlaylist by item and then
	 * by URI. Example: service index -1 and the current item's URI at position 2 of the new list
	 * give newPlaylist an index of 2. The playback state is copied before the handoff.
	 */
	private void checkAndUpdateServicePlaylist(Playlist newPlaylist)
		{
			if (audioService != null && newPlaylist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null)
						{
							Playlist.prepare();
							if (!servicePlaylist.isSameObject(playlist))
								{
									// A non-matching list belongs to other playback, which must
									// not be replaced.
									if (!servicePlaylist.matches(newPlaylist))
										return;

									int index = servicePlaylist.getCurrentIndex();
									if (index == -1 ||
										!AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
										{
											AudioItem current = audioService.getCurrentItem();
											if (current != null)
												{
													index = newPlaylist.indexOf(current);
													if (index == -1)
														index = newPlaylist.indexOfUri(current.uri);
												}
											else
												index = -1;
										}

									// An index of -1, or one outside the new list, leaves
									// newPlaylist's own current index unchanged.
									if (newPlaylist.isValidIndex(index))
										newPlaylist.setCurrentIndex(index);
								}

							newPlaylist.playbackState = audioService.getState();
						}

					audioService.setPlaylist(newPlaylist);
					audioService.playerType = 3;
				}
		}

	/**
	 * Writes the shuffle mode to both the activity's and the service's playlists so they agree,
	 * and stores its name under PLAYLIST_MODE in the shared settings file; commit writes
	 * synchronously. The toast shows only when text is given, so the menu choices, which pass
	 * null, stay silent.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String toastText)
		{
			if (playlist != null)
				playlist.shuffleMode = shuffleMode;

			Playlist servicePlaylist = null;
			if (audioService != null)
				servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
				servicePlaylist.shuffleMode = shuffleMode;

			SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
			if (settings != null)
		    {
			    SharedPreferences.Editor editor = settings.edit();
			    if (editor != null)
			        {
				        editor.putString("PLAYLIST_MODE", shuffleMode.name());
				        editor.commit();
			        }
		    }

			if (toastText != null && toastText.length() > 0)
				showToast(toastText);
		}

	/**
	 * Same pattern as setPlaylistMode for the repeat mode: the service is told through
	 * setRepeatMode, the activity's playlist is updated and the mode name is stored under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
		{
			if (audioService != null)
				audioService.setRepeatMode(repeatMode);

			if (playlist != null)
				playlist.repeatMode = repeatMode;

			SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
			if (settings != null)
		    {
			    SharedPreferences.Editor editor = settings.edit();
			    if (editor != null)
			        {
				        editor.putString("REPEAT_MODE", repeatMode.name());
				        editor.commit();
			        }
		    }

			if (toastText != null && toastText.length() > 0)
				showToast(toastText);
		}

    /**
     * Builds the controls and the list, restores saved dialog and refresh state, then obtains the
     * playlist either from the manager or by building it in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
       	{
       		// setContentView() is called in super.onCreate().
    		super.onCreate(savedInstanceState);

        	setToolbarTitle(R.string.Radio192119_activity_title);

    		// The controls come from a stub in the main layout, inflated with the radio_controls
    		// layout; NO_ID keeps the ids declared inside that layout, which the later lookups of
    		// play, pause, stop and the time text rely on.
    		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    		if (stub != null)
    			{
    				stub.setLayoutResource(R.layout.radio_controls);
    				stub.setInflatedId(View.NO_ID);
    				View musicControlsView = stub.inflate();
    				if (musicControlsView == null)
    					stub.setVisibility(View.GONE);
    			}

    		// Each control button found gets this activity as click listener; onClick tells them
    		// apart by view id.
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

    		// The layout must provide the RecyclerView; rows are laid out vertically, and
    		// setHasFixedSize tells it that content changes do not alter its own size.
    		recyclerView = (RecyclerView) findViewById(R.id.recycler);
    		recyclerView.setHasFixedSize(true);
    		layoutManager = new LinearLayoutManager(this);
    		recyclerView.setLayoutManager(layoutManager);

    		if (languageIndex == -1)
    			languageIndex = StationInfo.getIndex(this);

    		boolean showingOrFetchingInfo;
    		// Restores what onSaveInstanceState wrote. A saved trackInfoItem means a fetch was in
    		// progress, which counts the same as an open info dialog.
    		if (savedInstanceState != null)
    			{
    				showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    				lastBadHtml = savedInstanceState.getString("LastBad7Html");
    				trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    				showingOrFetchingInfo = trackInfoItem != null ? true : showingTrackInfo;
    				trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    				trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    				trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    				trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    				trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    				trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    				trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    				statusText = savedInstanceState.getString("StatusText");
    				if (statusText != null)
    					setTrackTitle(statusText);

    				progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    				refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
    				playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    			}
    		else
    			showingOrFetchingInfo = false;

    		playFirstPending = false;
    		// When the manager is idle, decide where the playlist comes from. Example: an
    		// expandable playlist with the info dialog open loads with a maximum age of 0; with no
    		// dialog, a saved list up to one day old is accepted.
    		if (!Radio192119_PlaylistManager.isLoadingOrExpanding(this))
    			{
    				playlistExpandable = Playlist.isExpandable(this,
    														   R.array.Radio192119_track_types,
    														   R.array.Radio192119_track_files);
    				if (playlistExpandable)
    					{
    						refreshNeeded = true;
    						// A day-old saved playlist is fine unless the track info is being shown.
    						loadPlaylist(!showingTrackInfo && !showingOrFetchingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
    					}
    				else
    					{
    						// Non-expandable case: the playlist is built here from four parallel
    						// resource arrays with an automatic source, the current shuffle mode,
    						// repeat off and this class's name, then shown at once.
    						Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    						builder.path = "Radio192119/radio_playlist_687175_236164_192119";
    						Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
    																		   R.array.Radio192119_track_files,
    																		   R.array.Radio192119_track_titles,
    																		   R.array.Radio192119_track_descriptions,
    																		   R.array.Radio192119_track_types);
    						tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    						tracksBuilder.shuffleMode = getShuffleMode();
    						tracksBuilder.repeatMode = RepeatMode.OFF;
    						tracksBuilder.className = getClass().getName();
    						playlist = tracksBuilder.build();
    						refreshTrackList();
    					}
    			}
    		else
    			{
    				// The manager is already busy, so no new request is made; on a fresh start
    				// both flags are computed from the resources, and a running expansion shows
    				// the refresh progress.
    				if (savedInstanceState == null)
    					refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
    																			   R.array.Radio192119_track_types,
    																			   R.array.Radio192119_track_files);

    				if (Radio192119_PlaylistManager.isExpanding(this))
    					showRefreshProgress();
    			}

    		// Volume keys on this screen adjust the music stream.
    		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    		// Get the initial display rotation
    		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    		if (display != null)
    			lastRotation = display.getRotation();

            // -1 tells applyThemeColors to take the text color from the toolbar theme.
            applyThemeColors(-1);
        }

	// Two-button dialog, e.g., for permissions
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancel)
		{
			// Both buttons share one listener that switches on which button was pressed; the
			// cancel listener covers dismissing by back or by touching outside.
			new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
		}

	/**
	 * The pause button shows only while the service is playing this activity's playlist; otherwise
	 * the play button shows. Example: the service playing another list makes playing false, so
	 * play is visible even though audio is running.
	 */
	private void updatePlayPauseButtons(boolean playing)
    	{
			playing = playing && isPlaybackOfPlaylist();
    		if (playButton == null)
            	playButton = (ImageButton) findViewById(R.id.play);

	    	if (playButton != null)
	            {
    	            if (playing)
    	           	 	playButton.setVisibility(View.GONE);
    	            else
    	           	 	playButton.setVisibility(View.VISIBLE);
	            }

    	    if (pauseButton == null)
	           	pauseButton = (ImageButton) findViewById(R.id.pause);

	        if (pauseButton != null)
	            {
	    	        if (playing)
    		           	pauseButton.setVisibility(View.VISIBLE);
    		        else
    		           	pauseButton.setVisibility(View.GONE);
    	    	}
    	}

	/**
	 * Records the requested action and track, then explains that system settings must be writable.
	 * OK opens the system screen for this package with request code 50, and onActivityResult
	 * checks again before continuing into ensureStorageAccess. Negative, cancel or any other
	 * outcome clears the pending pair.
	 */
	private void ensureWriteSettingsAccess(final int requestCode, final int index)
		{
			pendingRequestCode = requestCode;
			pendingTrackIndex = index;
			String message = getString(R.string.write_settings_permission_request);
			showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
        			@Override
        			public final void onClick(DialogInterface dialog, int which)
            			{
            				switch (which)
    					    	{
    					            case Dialog.BUTTON_NEGATIVE:
    					            	pendingRequestCode = -1;
    					            	pendingTrackIndex = -1;
						                break;

    						    	case Dialog.BUTTON_POSITIVE:
    							        // Open the system screen for the write-settings permission
    								    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    							    intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
	    							    startActivityForResult(intent, 50);
    						            break;

    					                default:
    						            pendingRequestCode = -1;
					                	pendingTrackIndex = -1;
						                break;
					                }
            			}
			        }, new DialogInterface.OnCancelListener()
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
	 * Null or empty text is ignored.
	 */
	private void showToast(String text)
    	{
    		if (text != null && text.length() > 0)
	    		{
	    			if (toast == null)
	    				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

	    			if (toast != null)
		    			{
    			       		toast.setText(text);
    			       		toast.show();
		    			}
	    		}
    	}

    /**
     * Resolves the text color, -1 meaning read it from the toolbar theme (left unchanged when that
     * theme attribute does not resolve), derives the accent color from the same theme with the
     * text color as fallback, and applies the text color to the play, pause and stop icons and to
     * the title and time texts. SRC_IN replaces an icon's color while keeping its shape.
     */
    private void applyThemeColors(int textColor)
    	{
    		if (textColor == -1)
    			{
	    			// We can't get an attribute from the toolbar style, so we use the
	    			// toolbar_theme instead.
	    			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	    			if (themeId != 0)
	    				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
    			}
    		else
    			this.textColor = textColor;

    		accentColor = this.textColor;
    		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (themeId != 0)
    			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
	    									      			  this.textColor);

    		// Apply some colors
    		ImageView playImageView = (ImageView) findViewById(R.id.play);
    		if (playImageView != null)
    			playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

    		playImageView = (ImageView) findViewById(R.id.pause);
    		if (playImageView != null)
    			playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

    		TextView textView = (TextView) findViewById(R.id.track_title);
    		if (textView != null)
    			textView.setTextColor(this.textColor);

    		textView = (TextView) findViewById(R.id.time_current);

    		if (textView != null)
    			textView.setTextColor(this.textColor);

    		playImageView = (ImageView) findViewById(R.id.stop);
    		if (playImageView != null)
    			playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    	}

	/**
	 * Checks in order: external storage mounted, a playlist exists, the index gives an item, the
	 * item is not a live stream, and for ringtones that the device has a phone radio. Only when
	 * all hold is SetRingtoneService started with the item, the playlist folder and the
	 * RingtoneManager type; each failed check shows a long toast instead.
	 */
	private void setAsSound(int trackIndex, int type)
    	{
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state))
				{
	    			if (playlist != null)
	    				{
	    					AudioItem item = null;
	    					if (playlist.isValidIndex(trackIndex))
	    						item = playlist.getItem(trackIndex);

	    					if (item != null)
	    						{
	    							if (item.kind.isStream())
	    								{
	    									String message = getString(R.string.unable_to_set_live_stream,
	    															   getSoundTypeName(type));
	    									Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	    								}
	    							else if (!isOnCellular() && type == RingtoneManager.TYPE_RINGTONE)
	    								{
	    									Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
	    						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    				}
	    			else
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
			else
				{
					String message = getString(R.string.unable_to_set_no_external_storage,
											   getSoundTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
    	}

    /**
     * Looks the view up lazily because onStop and playTrack can drop cached views; does nothing if
     * the layout has no time view.
     */
    private void setCurrentTimeText(String text)
    	{
    		if (timeCurrentView == null)
    			{
    				timeCurrentView = (TextView) findViewById(R.id.time_current);
    			}

    		if (timeCurrentView != null)
		    	timeCurrentView.setText(text);
    	}

    /**
     * Moves this playlist's cursor to index; then, when the adapter yields an item and the service
     * exists, hands over the playlist with autoplay off and sends the play action with
     * TRACK_INDEX. startService keeps the service running beyond the binding. Clearing
     * trackTitleView makes updateNowPlayingUi write the title again, since it sets the title only
     * while that field is null. An unbound service is bound with the same intent; a bound one gets
     * the controls refreshed now.
     */
    private void playTrack(int index)
    	{
            if (playlist != null)
            	{
            		playlist.setCurrentIndex(index);
            	}

            AudioItem item = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                item = adapter.getItem(index);

    		if (item != null && audioService != null)
    			{
		            audioService.setPlaylist(playlist);
		            audioService.playerType = 3;
		            audioService.setAutoPlay(false);
		            Intent intent = new Intent(audioService.getPlayAction(),
		            						   null,
		            						   this,
		            						   audioService.getClass());
		            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
		            startService(intent);
	   				trackTitleView = null;
		            if (!serviceBound)
		            	{
			            	// Bind to the service, which will load and play the selected track
			            	serviceBinding = true;
	    	    			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		            	}
		            else
		            	{
						    updateNowPlayingUi();
		            	}
    			}
    	}

    // Sets the text of the streaming title.
    private void setTrackTitle(String title)
    	{
    		// The text is remembered even when no title view exists, so it can be saved and
    		// restored later.
    		statusText = title;
    		if (trackTitleView == null)
    			trackTitleView = (TextView) findViewById(R.id.track_title);

    		if (trackTitleView != null)
		    	trackTitleView.setText(title);
    	}

	/**
	 * Turns a RingtoneManager type into its display label; any other value throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
	 */
	private String getSoundTypeName(int type)
		{
			String name;
			switch (type)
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
						throw new IllegalArgumentException("Invalid type: " + type);
				}

			return name;
		}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName()
		{
			return "Radio".toLowerCase() + "_event";
		}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays. A skeleton playlist
	 * with the same path, source and modes as the one built in onCreate is placed in the manager
	 * first; the intent carries the four array ids, the JSON file name and a request to save after
	 * expanding. The outcome arrives as PLAYLIST_EXPANDED or ERROR, where the progress shown here
	 * is hidden again.
	 */
	private void expandPlaylist()
		{
			Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.action.EXPAND",
									   null,
									   getApplicationContext(),
									   Radio192119_PlaylistManager.class);
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			builder.path = "Radio192119/radio_playlist_687175_236164_192119";
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = RepeatMode.OFF;
			builder.className = getClass().getName();
			Radio192119_PlaylistManager.setCurrentPlaylist(builder.build());
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
							R.array.Radio192119_track_files);
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Radio192119_track_titles);
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio192119_track_descriptions);
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio192119_track_types);
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192119_playlist.json");
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}

	/**
	 * Creates the adapter on first call, with this activity as context, track click listener and
	 * context menu listener, or gives the existing adapter the current playlist. It then scrolls
	 * to the row stored by savePlaybackState (0 if none) and handles a pending play-first request.
	 */
	private void refreshTrackList()
		{
			if (recyclerView != null)
				{
					if (recyclerView.getAdapter() == null)
						{
							recyclerView.setAdapter(new PlaylistAdapter(this,
																		this,
																		this,
																		playlist,
																		R.layout.audio_list_row_radio192119));
						}
					else
						{
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playlist);
						}

					SharedPreferences settings = getPreferences(MODE_PRIVATE);
					if (settings != null)
						{
							int index = settings.getInt("listIndex", 0);
							if (layoutManager != null)
								layoutManager.scrollToPosition(index);
						}

					if (playFirstPending && playlist != null && audioService != null)
						{
							boolean matches = playlist.matches(audioService.getPlaylist());
							// && binds tighter than ||: track 0 plays when the service is stopped,
							// or when it is paused on a different playlist; a service paused on
							// this same list is left alone.
							if (audioService.isStopped() || audioService.isPaused() && !matches)
								playTrack(0);

							playFirstPending = false;
						}
				}
		}

	/**
	 * Order of preference: the activity's playlist, then the service, then SEQUENTIAL when neither
	 * exists.
	 */
	private ShuffleMode getShuffleMode()
		{
			ShuffleMode shuffleMode = null;
			if (shuffleMode == null)
				{
					if (playlist != null)
						shuffleMode = playlist.shuffleMode;
					else if (audioService != null)
						shuffleMode = audioService.getShuffleMode();
					else
						shuffleMode = ShuffleMode.SEQUENTIAL;
				}

			return shuffleMode;
		}

	/**
	 * Stores the first fully visible row (0 when none is) plus the playlist's playback state name
	 * and current index in this activity's own preferences, separate from the shared file used for
	 * shuffle and repeat. refreshTrackList reads listIndex back to restore the scroll position.
	 */
	private void savePlaybackState()
    	{
		    // Save the first visible index and the playlist state.
		    if (layoutManager != null)
		    	{
		    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		    		if (index == RecyclerView.NO_POSITION)
		    			index = 0;

				    SharedPreferences settings = getPreferences(MODE_PRIVATE);
				        if (settings != null)
					    {
						    SharedPreferences.Editor editor = settings.edit();
						    if (editor != null)
						        {
						        	editor.putInt("listIndex", index);
						        	if (playlist != null)
						        		{
									        editor.putString("playerState",
									        				 playlist.playbackState.name());
				    			    		editor.putInt("currentTrack",
				    			    					  playlist.getCurrentIndex());
						        		}
						            editor.commit();
						        }
					    }
		    	}
    	}

	/**
	 * The service counts as playing this activity's list when both exist and the playlists match;
	 * broadcast handling, button state and prev/next routing all depend on this test.
	 */
	private boolean isPlaybackOfPlaylist()
		{
			return (audioService != null &&
					playlist != null &&
					playlist.matches(audioService.getPlaylist()));
		}

	/**
	 * From API level M the write-settings grant is checked at run time; below it, true is
	 * returned.
	 */
	private boolean canWriteSettings()
		{
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		}

	// True when there is no telephony manager or the device has a phone radio.
	private boolean isOnCellular()
		{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	/**
	 * If the refresh item exists, progress is shown by expanding its action view; otherwise the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
		{
			if (refreshMenuItem != null)
				{
					MenuItemCompat.expandActionView(refreshMenuItem);
					progressWhenReady = false;
				}
			else
				progressWhenReady = true;
		}

	private void hideRefreshProgress()
		{
			if (refreshMenuItem != null)
				MenuItemCompat.collapseActionView(refreshMenuItem);

			progressWhenReady = false;
		}

    /**
     * Acts only when the service is playing this list. The title is written only when
     * trackTitleView is null, then the time; while playing, the progress loop is removed before
     * being posted again so repeated calls never leave two loops each ticking once a second.
     */
    void updateNowPlayingUi()
		{
			if (audioService != null && isPlaybackOfPlaylist())
				{
	    			if (audioService.hasTrack())
	    				{
	    		            if (trackTitleView == null)
	    		            	setTrackTitle(audioService.getNowPlayingText());

	    		            int position = audioService.getPosition();
	    		            if (position != -1)
	    		                setCurrentTimeText(TimeFormatter.format(position));
	    		            else
	    		                setCurrentTimeText("0:00");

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
	    				setCurrentTimeText("0:00");

	    			updatePlayPauseButtons(audioService.isPlaying());
				}
		}

	/**
	 * The playlist travels through the manager's static slot while the intent names only the file,
	 * so it is placed there before the service is started; completion comes back as
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist()
		{
			Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.action.SAVE",
									   null,
									   this,
									   Radio192119_PlaylistManager.class);
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192119_playlist.json");
			Radio192119_PlaylistManager.setCurrentPlaylist(playlist);
			startService(intent);
		}

    // The user has selected a track, so play it
    @Override
    public final void onTrackSelected(int index)
    	{
    		// Negative indices from the adapter are ignored.
    		if (index >= 0)
	    		{
    				playTrack(index);
    				getAnalyticsEventName();
    				getActivityTitleForAnalytics();
	    		}
    	}

	/**
	 * The group id encodes the action and the item id the track index, because
	 * onContextItemSelected has no other way to learn the row: 6 info, 1 ringtone, 2 notification
	 * sound, 3 alarm sound, 4 share. An index outside the playlist yields an empty menu; a null
	 * item still gets the other entries under a generic header.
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
							menu.add(6,
			                 	 	 index,
			                 	 	 Menu.NONE,
			                 	 	 R.string.audio_context_menu_track_info);
						}
					else
						menu.setHeaderTitle(R.string.audio_context_menu_title);

	            	if (ringtoneEnabled && isOnCellular())
	            		{
		            		menu.add(1,
	    		                 	 index,
	        		             	 Menu.NONE,
	        		             	 R.string.audio_context_menu_ringtone);
	            		}

	            	if (notificationEnabled)
	            		{
			            	menu.add(2,
	    		                 	 index,
	        		             	 Menu.NONE,
	        		             	 R.string.audio_context_menu_notification_sound);
	            		}

	            	if (alarmEnabled)
	            		{
			            	menu.add(3,
	    		                 	 index,
	        		             	 Menu.NONE,
	        		             	 R.string.audio_context_menu_alarm_sound);
	            		}

	            	if (shareEnabled)
	            		{
			            	menu.add(4,
	    		                 	 index,
	        		             	 Menu.NONE,
	        		             	 R.string.audio_context_menu_share);
	            		}
				}
	    }

	/**
	 * Analytics uses the same title string that onCreate puts in the toolbar.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
		{
			return getString(R.string.Radio192119_activity_title);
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

	/**
	 * Parent activity class names come from a string array resource.
	 */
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

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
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
	 * Request code 50 is the write-settings screen opened in ensureWriteSettingsAccess; its result
	 * code is not used, the grant is checked directly instead. When granted and a request is
	 * pending, the flow moves on to the storage permission; when not granted, the pending pair is
	 * cleared. Every result, including 50, is still passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			if (requestCode == 50)
				{
					if (canWriteSettings())
						{
							if (pendingRequestCode != -1 && pendingTrackIndex != -1)
								ensureStorageAccess(pendingRequestCode, pendingTrackIndex);
						}
					else
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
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
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View v)
    	{
			if (v != null)
				{
					int id = v.getId();
					if (id == R.id.play)
						{
							// Play hands over the playlist and sends the play action for the
							// current index, or 0 when there is no playlist, with player type 3 as
							// an extra.
							if (audioService != null)
		    	            	{
						            audioService.setPlaylist(playlist);
						            audioService.playerType = 3;
		    						Intent intent = new Intent(audioService.getPlayAction(),
		    												   null,
		    												   this,
		    												   audioService.getClass());
		    						intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
		    										playlist != null ? playlist.getCurrentIndex() : 0);
		    						intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                					startService(intent);
		    						getAnalyticsEventName();
		    						getActivityTitleForAnalytics();
		    	            	}
						}
					else if (id == R.id.pause)
						{
							if (audioService != null)
		    	            	{
									Intent intent = new Intent(audioService.getPauseAction(),
									                           null,
									                           this,
									                           audioService.getClass());
									startService(intent);
		    	            	}
						}
					else if (id == R.id.stop)
						{
							if (audioService != null)
		    	            	{
									Intent intent = new Intent(audioService.getStopAction(),
							                           	 	   null,
							                           	 	   this,
							                           	 	   audioService.getClass());
									startService(intent);
		    	            	}
			    		}
					else if (id == R.id.prev)
						{
							// Prev and next go to the service only while it plays this list;
							// otherwise only the local cursor moves and the rows redraw to show
							// it, and with no playlist a toast explains.
							if (isPlaybackOfPlaylist())
								{
								    startService(new Intent(audioService.getPreviousAction(),
		                						                    null,
		                						                    this,
		                						                    audioService.getClass()));
								}
							else if (playlist != null)
								{
									playlist.previous();
					            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					                if (adapter != null)
					                    adapter.notifyDataSetChanged();
								}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					else if (id == R.id.next)
						{
							if (isPlaybackOfPlaylist())
								{
								    startService(new Intent(audioService.getNextAction(),
		                						                    null,
		                						                    this,
		                						                    audioService.getClass()));
								}
							else if (playlist != null)
								{
									playlist.advance(AdvanceReason.MANUAL);
					            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					                if (adapter != null)
					                    adapter.notifyDataSetChanged();
								}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					else if (id == R.id.indicator_shuffle)
                        {
                            // Toggles between SEQUENTIAL and SHUFFLE, persisting and toasting
                            // through setPlaylistMode.
                            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                                {
                                    setPlaylistMode(ShuffleMode.SHUFFLE,
                                                    getString(R.string.audio_shuffle_is_on));
                                }
                            else
                                {
                                    setPlaylistMode(ShuffleMode.SEQUENTIAL,
                                                    getString(R.string.audio_shuffle_is_off));
                                }
                        }
                    else if (id == R.id.indicator_repeat)
                        {
                            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
                            // playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
                            RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                            switch (repeatMode)
                                {
                                    case OFF:
                                        setRepeatMode(RepeatMode.ONE_TRACK,
                                                      getString(R.string.repeating_current_song));
                                        break;

                                    case ONE_TRACK:
                                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                                      getString(R.string.repeating_all_songs));
                                        break;

                                    case ALL_TRACKS:
                                        setRepeatMode(RepeatMode.OFF,
                                                      getString(R.string.repeat_is_off));
                                        break;

                                    default:
                                        break;
                                }
                        }
				}
    	}

	// The recycler view doesn't supply a context menu position, so the item
	// index is passed as the menu item id and the action as the group id.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    	{
			boolean done;
			int index = item.getItemId();
			// An item id of -1 is not a track entry and goes to the superclass.
			if (index != -1)
				{
	            	int groupId = item.getGroupId();
		            switch (groupId)
		            	{
		                    // Sound actions need two grants in turn. Example: ringtone on track 7
		                    // without write-settings access calls ensureWriteSettingsAccess(1, 7);
		                    // after the settings screen, onActivityResult calls
		                    // ensureStorageAccess(1, 7), which ends in setAsSound(7,
		                    // TYPE_RINGTONE) once storage access is granted.
		                    case 1:
			            		if (ringtoneEnabled)
			            			{
			                			if (canWriteSettings())
			                				ensureStorageAccess(1, index);
			                			else
			                				ensureWriteSettingsAccess(1, index);
			            			}
		                        break;

		                    case 2:
			            		if (notificationEnabled)
			            			{
			                			if (canWriteSettings())
			                				ensureStorageAccess(2, index);
			                			else
			                				ensureWriteSettingsAccess(2, index);
			            			}
		                        break;

		                    case 3:
			            		if (alarmEnabled)
			            			{
			                			if (canWriteSettings())
			                				ensureStorageAccess(3, index);
			                			else
			                				ensureWriteSettingsAccess(3, index);
			            			}
		                        break;

		                    // Share builds the text with getNowPlayingText and falls back to the
		                    // station name in the listening_to format; a missing playlist or item
		                    // shows a toast and sends nothing.
		                    case 4:
			            		if (shareEnabled)
			            			{
			            		        Intent sendIntent = null;

				        				if (playlist != null)
				        					{
				                				AudioItem audioItem = playlist.getItem(index);
				                				if (audioItem != null)
				                					{
				                						String text = getNowPlayingText(audioItem);
				                						if (text.length() == 0)
				                							{
				                								text = getString(R.string.listening_to,
				                      				      			 				 StationInfo.getName(this,
				                      				      			 				                           languageIndex));
				                							}

				            		        			// create the send intent
				            		        			sendIntent = new Intent(Intent.ACTION_SEND);

				            		        			sendIntent.setType("text/plain");
				            		        			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				                				}
				                			else
				                				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        				}
				        			else
				        				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			        			        if (sendIntent != null)
			            		        	startActivity(sendIntent);
			            			}
		                        break;

		                	// Keeps the item and opens progress dialog 3; onPrepareDialog for that
		                	// dialog starts the actual fetch.
		                	case 6:
		                		// Track info
		                		if (playlist != null)
		                			{
		               			        AudioItem audioItem = playlist.getItem(index);
		                			    if (audioItem != null)
					    			        {
						    				    audioItem.kind.isStream();
					    			        	trackInfoItem = audioItem;
					    			        	showDialog(3);
					    			        }
		                			}
		               			break;

		                    // Cache-and-play and download accept only downloadable non-stream
		                    // items; with the cache service bound the request goes straight to it,
		                    // otherwise a DOWNLOAD intent with the matching AUTOPLAY extra starts
		                    // the service.
		                    case 11:
		                    	// Cache and play
		                    	if (playlist != null)
		                			{
			                			AudioItem audioItem = playlist.getItem(index);
			                			if (audioItem != null &&
			                				audioItem.isDownloadable() &&
			                				!audioItem.kind.isStream())
			                				{
			                					if (audioCacheService != null)
		                    						audioCacheService.requestDownload(audioItem.uri, false, true);
		                    					else
				                					{
				                						Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
				                												   null,
				                												   getApplicationContext(),
				                												   AudioCacheService.class);
				                						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
				                						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								        	            startService(intent);
								        	    	}

												getAnalyticsEventName();
				        		    			getActivityTitleForAnalytics();
			                    			}
		    		                }
		        				break;

		                    case 12:
		                    	// Download
		                    	if (playlist != null)
		                			{
			                			AudioItem audioItem = playlist.getItem(index);
			                			if (audioItem != null &&
			                				audioItem.isDownloadable() &&
			                				!audioItem.kind.isStream())
			                				{
			                					if (audioCacheService != null)
		                    						audioCacheService.requestDownload(audioItem.uri, false, false);
			                					else
				                					{
				                						Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
				                												   null,
				                												   getApplicationContext(),
				                												   AudioCacheService.class);
				                						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
				                						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								        	            startService(intent);
												    }
			                    			}
		                			}
		        				break;

		                    // Cancelling needs the bound cache service; there is no intent
		                    // fallback.
		                    case 13:
		                    	if (playlist != null && audioCacheService != null)
		                    		{
		                    			AudioItem audioItem = playlist.getItem(index);
		                    			if (audioItem != null)
		                    				audioCacheService.cancelDownload(audioItem.uri);
		                    		}
		                    	break;

		                    case 14:
		                    	playTrack(index);
		                    	getAnalyticsEventName();
		                    	getActivityTitleForAnalytics();
		        				break;

		                    case 15:
		                    	playTrack(index);
		                    	getAnalyticsEventName();
		                    	getActivityTitleForAnalytics();
		        				break;

		                    // Pause and stop act only when the service plays this list and the
		                    // index is valid; the cursor is moved to that row first.
		                    case 16:
		                    	// Pause
		                    	if (audioService != null && playlist != null &&
		                    		playlist.matches(audioService.getPlaylist()) &&
		                    		playlist.isValidIndex(index))
		                    		{
		                    			playlist.setCurrentIndex(index);
		                				audioService.playerType = 3;
		                    			audioService.setAutoPlay(false);
		                        		Intent intent = new Intent(audioService.getPauseAction(),
		                                    				   null,
		                                    				   this,
		                                    				   audioService.getClass());
		                				startService(intent);
		                    		}
		        				break;

		                    case 17:
		                    	// Stop
		                    	if (audioService != null && playlist != null &&
		                    		playlist.matches(audioService.getPlaylist()) &&
		                    		playlist.isValidIndex(index))
		                    		{
		                    			playlist.setCurrentIndex(index);
		                				audioService.playerType = 3;
		                    			audioService.setAutoPlay(false);
						                Intent intent = new Intent(audioService.getStopAction(),
							                					   null,
							                					   this,
							                					   audioService.getClass());
			                    		startService(intent);
			                    	}
		        				break;

		                    // Restart on this list resets playback and zeroes the cached progress;
		                    // on another list only the cached progress is zeroed, which needs the
		                    // cache service. Either way the rows redraw; with neither condition
		                    // met nothing changes.
		                    case 18:
		                    	// Restart
		                		if (audioService != null && playlist != null)
		                			{
		                        		boolean updateUi;
		                        		if (playlist.matches(audioService.getPlaylist()) &&
		                        			playlist.isValidIndex(index))
		                        			{
		                        				playlist.setCurrentIndex(index);
		                						audioService.playerType = 3;
		                    					audioService.setAutoPlay(false);
						                		audioService.resetPlayback();
						                		if (audioCacheService != null)
						                			audioCacheService.setProgress(playlist.getUri(index), 0);

		                    					updateUi = true;
		                        			}
		                        		else if (audioCacheService != null)
		                        			{
		                        				audioCacheService.setProgress(playlist.getUri(index), 0);
		                        				updateUi = true;
		                        			}
		                        		else
		                        			updateUi = false;

		    			        	    if (updateUi)
		    			        	    	{
						            	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
						                        if (adapter != null)
						                            adapter.notifyDataSetChanged();
		    			        	    	}
		            		        }
		        				break;

		                    // Deletes the cached file directly when the cache service is bound,
		                    // otherwise through a DELETE intent.
		                    case 19:
		                    	// Remove cache file
		                    	if (playlist != null)
		                			{
		        		    			AudioItem audioItem = playlist.getItem(index);
		        		    			if (audioItem != null)
		        		    				{
		        		    					if (audioCacheService != null)
								        			audioCacheService.deleteCachedFile(audioItem.uri);
			                					else
				                					{
								    					Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
								    											   null,
								    											   getApplicationContext(),
								    											   AudioCacheService.class);
								    					intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								    					startService(intent);
								    				}
		        				    			}
		        		    		}
		        				break;

		                    default:
		        	            return super.onContextItemSelected(item);
		            	}

		            done = true;
				}
			else
				done = super.onContextItemSelected(item);

			return done;
	    }

	/**
	 * Managed dialogs: 2 shows the track info and 3 is the indeterminate wait while it is fetched.
	 * The info view inflated here is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState to reach.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
    	{
    		Dialog dialog;
    		switch (id)
				{
		    		case 2:
		    			{
			        	    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			        	    dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
																				{
																		    @Override
																		    public final void onClick(DialogInterface dialog, int whichButton)
																		        {
																					showingTrackInfo = false;
																		        }
		        															}).setOnCancelListener(new DialogInterface.OnCancelListener()
																				{
		                												@Override
		                												public final void onCancel(DialogInterface dialog)
										            							{
										            								showingTrackInfo = false;
										            							}
		                    												}).create();
		        			break;
			        	}

		    		case 3:
			        	{
			        	    ProgressDialog progressDialog = new ProgressDialog(this);
			        	    dialog = progressDialog;
			        		progressDialog.setMessage(getString(R.string.getting_track_info));
			        		progressDialog.setIndeterminate(true);
		        			// Cancelling the wait stops the running task and removes dialog 3, so
		        			// the next request builds a fresh dialog instead of reusing this
		        			// instance.
		        			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	            				{
			        				@Override
			        				public final void onCancel(DialogInterface dialog)
					            		{
					                        if (trackInfoTask != null)
					                        	{
							                        trackInfoTask.cancel(true);
							    			    	trackInfoTask = null;
							    			    	trackInfoItem = null;
		        		                            removeDialog(3);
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
     * The share action is pinned to the action bar with its own icon when shareInActionBar is set,
     * and removed otherwise. The refresh action survives only when refreshNeeded; keeping its
     * reference lets progress requested earlier be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.radio_list_options_menu, menu);
            if (shareInActionBar)
            	{
	    		    MenuItem share = menu.findItem(R.id.share);
	    		    if (share != null)
	    		    	{
		        		    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		                	if (share != null)
		                		{
			                		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			                		share.setIcon(R.drawable.ic_share_black_24dp);
		                		}
	    		    	}
        		}
    		else
    			{
    			    menu.removeItem(R.id.share);
    			}

    		if (refreshNeeded)
            	{
    				refreshMenuItem = menu.findItem(R.id.refresh);
    				if (progressWhenReady)
    	        	    showRefreshProgress();
            	}
    		else
    			{
    				refreshMenuItem = null;
			        // Kill the refresh menu item if not needed.
			        menu.removeItem(R.id.refresh);
    			}

            return super.onCreateOptionsMenu(inflater, menu, false);
        }

	/**
	 * Stops any running info task and drops the item and service references held by the activity.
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
     * Handles the options menu; items left unhandled go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
        {
            boolean handled = false;
            switch (menuItem.getItemId())
                {
                    case R.id.share:
                        {
    	    		        String text = "";
                            // Share prefers the service's now-playing text unless it equals the
                            // no_track string, appending the current item's URI when the item
                            // shows it; without a service track it uses the playlist's current
                            // item, and with no text at all the station name.
                            if (audioService != null && audioService.hasTrack())
                                {
                                    String title = audioService.getNowPlayingText();
                                    if (title != null &&
                                        title.length() > 0 &&
                                        !title.equals(getString(R.string.no_track)))
                                		{
		        		                    text = getString(R.string.listening_to, title);
                                		}

			    					AudioItem item = audioService.getCurrentItem();
			    					if (item != null && item.showsUri())
			                			{
					    					if (text.length() > 0)
					    						text += " ";

				    						text += item.uri;
			                			}
                                }
    					    else if (playlist != null && playlist.getCurrentIndex() != -1)
    				    		{
    				    			text = getNowPlayingText(playlist.getCurrentItem());
    				    		}

				            if (text.length() == 0)
				            	{
				            		text = getString(R.string.listening_to,
				                      				 StationInfo.getName(this,
				                      				 						   languageIndex));
				                }

                            // create the send intent
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);

                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(sendIntent);
                            handled = true;
                        }
                        break;

                    case R.id.stop:
                        if (audioService != null)
                            {
                                Intent intent = new Intent(audioService.getStopAction(),
                                                           null,
                                                           this,
                                                           audioService.getClass());
                                startService(intent);
                            }

                        handled = true;
                        break;

                    // Refresh stores the list position first, then rebuilds the playlist through
                    // the manager.
                    case R.id.refresh:
    					{
    	            		savePlaybackState();
    						expandPlaylist();
    						getAnalyticsEventName();
    						getActivityTitleForAnalytics();

    			            handled = true;
    					}
                        break;
                    case R.id.shuffle_mode_on:
						setPlaylistMode(ShuffleMode.SHUFFLE, null);
                        break;
                    case R.id.shuffle_mode_off:
						setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                        break;
                    case R.id.repeat_mode_off:
                    	if (playlist != null)
                    		{
    							setRepeatMode(RepeatMode.OFF, null);
    							handled = true;
                    		}
                        break;
                    case R.id.repeat_mode_single:
                    	if (playlist != null)
                    		{
    							setRepeatMode(RepeatMode.ONE_TRACK, null);
    							handled = true;
                    		}
                        break;
                    case R.id.repeat_mode_all:
                    	if (playlist != null)
                    		{
    							setRepeatMode(RepeatMode.ALL_TRACKS, null);
    							handled = true;
                    		}
                        break;

                    // Only shows a toast; the list is not scrolled.
                    case R.id.goto_current_track:
		            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		            	handled = true;
                    	break;

                    default:
                        break;
                }

    	    return handled || super.onOptionsItemSelected(menuItem);
        }

    /**
     * Position and playback state are saved each time the screen goes to the background.
     */
    @Override
    protected void onPause()
    	{
    		super.onPause();
    		savePlaybackState();
    		retainingInstance = false;
    	}

	/**
	 * Called before each showing of a managed dialog, including when it is re-created after
	 * recreation of the activity.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    	{
    		super.onPrepareDialog(id, dialog);
    		if (id == 2)
    			{
    				// Each section (artist, album, year, stream details, description) shows its
    				// heading, divider and text only when the value is non-empty; otherwise all
    				// three are GONE so no empty heading remains.
    				if (showingTrackInfo && trackInfoView != null)
    					{
    		    		    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
    		    		    if (view != null)
    		    		        {
    		    	    			if (trackInfoTitle != null &&
    		    	    				trackInfoTitle.length() > 0)
    		    	        			{
    		        	    				view.setText(trackInfoTitle);
    		    	        			}
    		                		else
    		                			view.setText(getString(R.string.track_has_no_title));
    		    		        }

    		    		    // Artist
    		    		    View headingView = trackInfoView.findViewById(R.id.artist_heading);
    		    		    View lineView = trackInfoView.findViewById(R.id.artist_line);
    		    		    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    		    	    	if (trackInfoArtist != null &&
    		    	    		trackInfoArtist.length() > 0)
    		        			{
    		    		        	if (headingView != null)
    		    		        		headingView.setVisibility(View.VISIBLE);

    		    		        	if (lineView != null)
    		    		        		lineView.setVisibility(View.VISIBLE);

		    		        		if (artistView != null)
		    		        			{
		    		        				artistView.setText(trackInfoArtist);
		    		    		        	artistView.setVisibility(View.VISIBLE);
		    		        			}
    		        			}
    		                else
    		                	{
    		    		        	if (headingView != null)
    		    		        		headingView.setVisibility(View.GONE);

    		    		        	if (lineView != null)
    		    		        		lineView.setVisibility(View.GONE);

    		    		        	if (artistView != null)
    		    		        		artistView.setVisibility(View.GONE);
    		                	}

    		    		    // Album
    		    		    headingView = trackInfoView.findViewById(R.id.album_heading);
    		    		    lineView = trackInfoView.findViewById(R.id.album_line);
    		    		    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
    		    	    	if (trackInfoAlbum != null &&
    		    	    		trackInfoAlbum.length() > 0)
    		        			{
    		    		        	if (headingView != null)
    		    		        		headingView.setVisibility(View.VISIBLE);

    		    		        	if (lineView != null)
    		    		        		lineView.setVisibility(View.VISIBLE);

    		    		        	if (albumView != null)
    		    		        		{
    		    		        			albumView.setText(trackInfoAlbum);
    		    		        			albumView.setVisibility(View.VISIBLE);
    		        				    }
    		        			}
    		                else
    		                	{
    		    		        	if (headingView != null)
    		    		        		headingView.setVisibility(View.GONE);

    		    		        	if (lineView != null)
    		    		        		lineView.setVisibility(View.GONE);

    		    		        	if (albumView != null)
    		    		        		albumView.setVisibility(View.GONE);
    		                	}

    		    		    // Year
    		    		    headingView = trackInfoView.findViewById(R.id.year_heading);
    		    		    lineView = trackInfoView.findViewById(R.id.year_line);
    		    		    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
    		    	    	if (trackInfoYear != null &&
    		    	    		trackInfoYear.length() > 0)
    		        			{
    		    		        	if (headingView != null)
    		    		        		headingView.setVisibility(View.VISIBLE);

    		    		        	if (lineView != null)
    		    		        		lineView.setVisibility(View.VISIBLE);

		    		        		if (yearView != null)
		    		        			{
		    		        				yearView.setText(trackInfoYear);
		    		    		        	yearView.setVisibility(View.VISIBLE);
		    		        			}
    		        			}
    		                else
    		                	{
    		    		        	if (headingView != null)
    		    		        		headingView.setVisibility(View.GONE);

    		    		        	if (lineView != null)
    		    		        		lineView.setVisibility(View.GONE);

    		    		        	if (yearView != null)
    		    		        		yearView.setVisibility(View.GONE);
    		                	}

    		    		    // Shoutcast
    		    		    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
    		    		    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
    		    		    TextView tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    		    	    	if (trackInfoShoutcast != null &&
    		    	    		trackInfoShoutcast.length() > 0)
    		        			{
    		    		        	if (headingView != null)
    		    		        		headingView.setVisibility(View.VISIBLE);

    		    		        	if (lineView != null)
    		    		        		lineView.setVisibility(View.VISIBLE);

		    		        		if (tv != null)
		    		        			{
		    		        				tv.setText(trackInfoShoutcast);
		    		    		        	tv.setVisibility(View.VISIBLE);
		    		        			}
    		        			}
    		                else
    		                	{
    		    		        	if (headingView != null)
    		    		        		headingView.setVisibility(View.GONE);

    		    		        	if (lineView != null)
    		    		        		lineView.setVisibility(View.GONE);

    		    		        	if (tv != null)
    		    		        		tv.setVisibility(View.GONE);
    		                	}

    		    		    // Description
    		    		    headingView = trackInfoView.findViewById(R.id.description_heading);
    		    		    lineView = trackInfoView.findViewById(R.id.description_line);
    		    		    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
    		    	    	if (trackInfoDescription != null &&
    		    	    		trackInfoDescription.length() > 0)
    		        			{
    		    		        	if (headingView != null)
    		    		        		headingView.setVisibility(View.VISIBLE);

    		    		        	if (lineView != null)
    		    		        		lineView.setVisibility(View.VISIBLE);

    		    		        	if (tv != null)
    		    		        		{
    		    		        			tv.setText(trackInfoDescription);
    		    		        			tv.setVisibility(View.VISIBLE);
    		    		        			// Posting defers the scroll until the view has been
    		    		        			// laid out with the new text.
    		    		        			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    		    		        			if (scrollView != null)
    		    		        				{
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
    		    		        	if (headingView != null)
    		    		        		headingView.setVisibility(View.GONE);

    		    		        	if (lineView != null)
    		    		        		lineView.setVisibility(View.GONE);

    		    		    		if (tv != null)
    		    		    			tv.setVisibility(View.GONE);
    		                	}
    					}
    			}
    		else if (id == 3)
	    		{
	    			// Dialog 3 starts the fetch for trackInfoItem. Streams use StreamInfoTask
	    			// unless isUntriedUrl rejects the URI, in which case empty info is shown at
	    			// once; local assets go to AssetInfoTask with an opened file descriptor,
	    			// anything else to RemoteInfoTask. With no item the wait dialog is just
	    			// removed.
	    			final AudioItem item = trackInfoItem;
	    			if (item != null)
	    				{
	    					if (item.kind.isStream())
	    						{
	    							if (isUntriedUrl(item.uri))
	    								{
	    									trackInfoItem = item;
	    									StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
	    										{
	    											@Override
	    											public void onResult(TrackResult metadata)
	    												{
	    													showTrackInfo(item, metadata);
	    												}

	    											// Only codes -3 and -1 keep the returned HTML; any failure closes the waiting
	    											// dialog with a toast.
	    											@Override
	    											public void onError(String html, int errorCode)
	    												{
	    													switch (errorCode)
	    														{
	    															case StreamInfoTask.ERROR_HTTP:
	    															case StreamInfoTask.ERROR_NO_STATUS:
	    																lastBadHtml = html;
	    																break;
	    															default:
	    																break;
	    														}

	    													if (handler != null)
	    														{
	    															handler.post(new Runnable()
	    																{
	    																	@Override
	    																	public final void run()
	    																		{
	    																			removeDialog(3);
	    																			Toast.makeText(Radio192119.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    																		}
	    																});
	    														}
	    												}
	    										};
	    									StreamInfoTask task = new StreamInfoTask(listener);
	    									trackInfoTask = task;
	    									task.execute(new String[] {item.uri});
	    								}
	    							else
	    								showTrackInfo(item, TrackResult.empty());
	    						}
	    					else
	    						{
	    							trackInfoItem = item;
	    							// Fills the dialog fields from the result, with empty artist,
	    							// album and year when there is no info, then swaps the wait
	    							// dialog for the info dialog.
	    							TrackInfoListener listener = new TrackInfoListener()
	    								{
	    									@Override
	    									public void onTrackInfo(TrackInfo trackInfo)
	    										{
	    											removeDialog(3);
	    											trackInfoTask = null;
	    											trackInfoItem = null;
	    											trackInfoTitle = item.title;
	    											if (trackInfo != null)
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
	    											trackInfoDescription = item.description;
	    											trackInfoScrollY = 0;
	    											showingTrackInfo = true;
	    											showDialog(2);
	    										}
	    								};
	    							if (item.isLocalAsset())
	    								{
	    									AssetInfoTask task = new AssetInfoTask(listener);
	    									trackInfoTask = task;
	    									try
	    										{
	    											String uri = item.uri;
	    											String folder = playlist != null ? playlist.folder : null;
	    											// Assets live under the playlist folder when it is
	    											// set and non-empty. Example: folder "tracks" and
	    											// URI "a.mp3" open "tracks/a.mp3".
	    											String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
	    											task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
	    										}
	    									catch (IOException e)
	    										{
	    											// An asset that cannot be opened ends the fetch
	    											// without a toast: the task and item are cleared and
	    											// the wait dialog is removed.
	    											e.printStackTrace();
	    											trackInfoTask = null;
	    											trackInfoItem = null;
	    											if (handler != null)
	    												{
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
	    							else
	    								{
	    									RemoteInfoTask task = new RemoteInfoTask(listener);
	    									trackInfoTask = task;
	    									task.execute(new String[] {item.uri});
	    								}
	    						}
	    				}
	    			else if (handler != null)
	    				{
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
	 * Request codes 1, 2 and 3 carry the ringtone, notification or alarm action chosen in the
	 * context menu; a grant applies it to the saved track index. The pending pair is cleared after
	 * any result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			switch (requestCode)
				{
					case 1:
						// If request is cancelled, the result arrays are empty.
						if (grantResults.length > 0 &&
						    grantResults[0] == PackageManager.PERMISSION_GRANTED)
							{
								setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
							}
						break;
					case 2:
						// If request is cancelled, the result arrays are empty.
						if (grantResults.length > 0 &&
						    grantResults[0] == PackageManager.PERMISSION_GRANTED)
							{
								setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
							}
						break;
					case 3:
						// If request is cancelled, the result arrays are empty.
						if (grantResults.length > 0 &&
						    grantResults[0] == PackageManager.PERMISSION_GRANTED)
							{
								setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
							}
						break;

					default:
						super.onRequestPermissionsResult(requestCode, permissions, grantResults);
						break;
				}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	/**
	 * Records the action, then asks for external storage write access. When a rationale is due, a
	 * dialog explains first and its OK sends the request; otherwise the request goes out directly,
	 * and results arrive in onRequestPermissionsResult. If access is already granted, the sound is
	 * set immediately and the pending pair cleared.
	 */
	private void ensureStorageAccess(final int requestCode, final int index)
		{
			pendingRequestCode = requestCode;
			pendingTrackIndex = index;
			if (ContextCompat.checkSelfPermission(this,
                    				   		      Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
				{
	                // Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		                         				   Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    			{
		        			// Show an explanation to the user asynchronously. After the user
		        			// sees the explanation, request the permission again.
		        			String message = getString(R.string.file_save_permission_request);
		        			showPermissionDialog(message, new DialogInterface.OnClickListener()
		        				{
			        	        	@Override
			        	        	public final void onClick(DialogInterface dialog, int which)
			        	            	{
			        	            		switch (which)
							            	{
								                case Dialog.BUTTON_NEGATIVE:
								                	pendingRequestCode = -1;
					            					pendingTrackIndex = -1;
								                	break;

								            	case Dialog.BUTTON_POSITIVE:
									                ActivityCompat.requestPermissions(Radio192119.this,
		                        								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                        								pendingRequestCode);
									                break;

								                default:
								                	pendingRequestCode = -1;
					            					pendingTrackIndex = -1;
								                	break;
							                }
			        	            	}
		        				    }, new DialogInterface.OnCancelListener()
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
		        			// No explanation needed, we can request the permission.
		       				ActivityCompat.requestPermissions(this,
		                								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                								requestCode);
						}
				}
			else
				{
					switch (requestCode)
						{
							case 1:
								setAsSound(index, RingtoneManager.TYPE_RINGTONE);
								break;
							case 2:
								setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
								break;
							case 3:
								setAsSound(index, RingtoneManager.TYPE_ALARM);
								break;
							default:
								break;
						}

					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
		}

	/**
	 * For an expandable playlist, resumes ads and repeats the manager's last outcome: EXPANDED
	 * expands again and SAVED reloads with a one-day limit; any other status does nothing.
	 */
	@Override
	protected void onRestart()
		{
			super.onRestart();
			if (playlistExpandable)
				{
					AdManager.resume();
					PlaylistStatus status = Radio192119_PlaylistManager.getStatus(this);
					if (status == PlaylistStatus.EXPANDED)
						expandPlaylist();
					else if (status == PlaylistStatus.SAVED)
						loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
		}

	@Override
    protected void onRestoreInstanceState(Bundle savedState)
    	{
    		super.onRestoreInstanceState(savedState);
    	}

	@Override
	protected void onResume()
    	{
    		super.onResume();
    	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
			retainingInstance = true;
			return super.onRetainCustomNonConfigurationInstance();
		}

	/**
	 * Keys mirror the reads in onCreate. The info item is written only while a fetch runs, so its
	 * absence reads back as null. The scroll offset is taken from the live view only while the
	 * dialog is showing; otherwise the key is absent and onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	    {
	        super.onSaveInstanceState(outState);
	        if (trackInfoItem != null)
	        	outState.putParcelable("GettingTrackInfo", trackInfoItem);

	        outState.putString("LastBad7Html", lastBadHtml);
	        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

	        if (showingTrackInfo && trackInfoView != null)
	        	{
	        		View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        		if (scrollView != null)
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
            outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
            outState.putBoolean("NeedRefreshAction", refreshNeeded);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            outState.putString("StatusText", statusText);
	    }

	/**
	 * The START intent binds with player type 3, and serviceBinding keeps a later onStart from
	 * binding again before the connection arrives. Each receiver is registered only when its field
	 * is null, matching onStop, which unregisters and nulls it. On a first start audioService is
	 * still null, so the final UI update does nothing and onServiceConnected performs it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding)
        	{
        		serviceBinding = true;
        		Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
        						  		   null,
        						  		   this,
        						  		   AudioService.class);
        		intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
        		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        	}

        if (audioServiceReceiver == null)
        	{
	            // We're interested in state changed broadcasts happening in the audio service,
	            // so that our UI (buttons and progress) reflect the current state.
	            IntentFilter audioFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
	            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            	audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
	            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
	            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
	            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	            audioServiceReceiver = new AudioServiceReceiver();
	            if (audioServiceReceiver != null)
	            	registerReceiver(audioServiceReceiver, audioFilter);
        	}

        if (setRingtoneReceiver == null)
        	{
	            IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
	            ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
	            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	            setRingtoneReceiver = new SetRingtoneReceiver();
	            if (setRingtoneReceiver != null)
	            	registerReceiver(setRingtoneReceiver, ringtoneFilter);
        	}

        if (playlistManagerReceiver == null)
        	{
	            // The activity gets broadcasts when the playlist (file) has been loaded.
	            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            filter.addAction("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            filter.addAction("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            filter.addAction("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            filter.addAction("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.ERROR");
	            filter.addCategory(Intent.CATEGORY_DEFAULT);
	            playlistManagerReceiver = new PlaylistManagerReceiver();
	            if (playlistManagerReceiver != null)
	            	registerReceiver(playlistManagerReceiver, filter);
        	}

        // Get the state of the audio player and update the UI as appropriate.
        updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, unregisters the three receivers and halts the time display.
	 */
	@Override
    protected void onStop()
    	{
    		super.onStop();
    		if (playlistExpandable &&
    		    !Radio192119_PlaylistManager.isSavingOrExpanding(this))
	        	{
	        		savePlaylist();
	        	}

    		if (cacheSyncTask != null)
    			{
    				cacheSyncTask.cancel(true);
    				cacheSyncTask = null;
    			}

    		if (serviceBound)
    			{
		    		// Unbind from the service
					unbindService(audioServiceConnection);
					serviceBound = false;
					serviceBinding = false;
    			}

            if (audioServiceReceiver != null)
				{
                    // Remove the audio service broadcast receiver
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

            // Null out member variable references so we don't leak anything.
            trackTitleView = null;
            // Dropped views are looked up again on next use, and a null trackTitleView also lets
            // updateNowPlayingUi rewrite the title; hideRefreshProgress clears progressWhenReady
            // as well.
            seekBar = null;
            hideRefreshProgress();
    	}

	/**
	 * A toolbarColor of -1 leaves the controls' background alone; the text color is forwarded even
	 * when -1, which makes applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    	{
    		if (toolbarColor != -1)
	    		{
	    			this.toolbarColor = toolbarColor;
	    	        LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
	    	        if (controls != null)
	    		        controls.setBackgroundColor(this.toolbarColor);
	    		}

            applyThemeColors(textColor);
    	}

	@Override
	protected void onUserLeaveHint()
    	{
    	}

	/**
	 * The base class calls this from its onCreate to install the main layout.
	 */
	@Override
	protected void setContentView()
    	{
    		setContentView(R.layout.audio_main);
    	}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        	{
        		String action = intent.getAction();
    			if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
    				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
		    }
    }

    /**
     * Applies playlist manager results: loaded and expanded lists replace the activity's playlist,
     * a failed load triggers an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        	{
        		String action = intent.getAction();
    			if ("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    				{
    					// The service gets the new playlist only if it has none or is
    					// playing this activity's playlist.
    					boolean setServicePlaylist = audioService != null &&
    								                 (audioService.getPlaylist() == null ||
    								                  audioService.getPlaylist().matches(playlist));

    	    			// The service check above runs before the field is replaced, so matches
    	    			// compares against the old playlist; likewise getShuffleMode still reads
    	    			// the old list's mode here, carrying it over to the new one while repeat
    	    			// restarts at OFF.
    	    			RepeatMode repeatMode = RepeatMode.OFF;
    					ShuffleMode shuffleMode = getShuffleMode();
    					Playlist newPlaylist = Radio192119_PlaylistManager.getCurrentPlaylist();
    					if (newPlaylist != null)
    						{
    							playlist = newPlaylist;
    							playlist.repeatMode = repeatMode;
    							playlist.shuffleMode = shuffleMode;
    							checkAndUpdateServicePlaylist(playlist);
    	    					refreshTrackList();
    	    		        	// The loaded list is written back to its file through
    	    		        	// savePlaylist.
    	    		        	savePlaylist();

    	    		        	if (setServicePlaylist)
    	    		        		{
									audioService.setPlaylist(playlist);
         					        audioService.playerType = 3;
    	    		        		}

    	                        updateNowPlayingUi();
    	                        if (audioService != null &&
    	                        	isPlaybackOfPlaylist() &&
    	                        	audioService.getState() == PlaybackState.Paused)
    	                           	{
    	                           		if (blinkTimer != null)
    	                           			blinkTimer.start();
    	                           	}
    						}
    				}
    	        else if ("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    			{
	    				// A load that produced no playlist falls back to rebuilding from
	    				// resources.
	    				expandPlaylist();
	    			}
    			else if ("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    				{
    					// Same handoff as a load but without saving here, since the expand request
    					// already asked the manager to save; progress is hidden even when no
    					// playlist arrived.
    					boolean setServicePlaylist = audioService != null &&
							                         (audioService.getPlaylist() == null ||
							                          audioService.getPlaylist().matches(playlist));

    					RepeatMode repeatMode = RepeatMode.OFF;
    					ShuffleMode shuffleMode = getShuffleMode();
    					Playlist newPlaylist = Radio192119_PlaylistManager.getCurrentPlaylist();
    					if (newPlaylist != null)
    						{
    							playlist = newPlaylist;
    							playlist.repeatMode = repeatMode;
    							playlist.shuffleMode = shuffleMode;
    							checkAndUpdateServicePlaylist(playlist);
    	    					refreshTrackList();

    	    		        	if (setServicePlaylist)
    	    		        		{
									audioService.setPlaylist(playlist);
         					        audioService.playerType = 3;
    	    		        		}
    						}

						hideRefreshProgress();
    				}
    			else if ("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    				{
    	    		}
    			else if ("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.ERROR".equals(action))
    				{
						// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING gets
						// a reaction, ending the refresh progress.
						String name = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
						if (name != null)
							{
				            	PlaylistStatus status = PlaylistStatus.valueOf(name);
				            	switch (status)
				            		{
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        	{
    		}
    }

	/**
	 * Applies playback broadcasts from the service to the controls, title and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        	{
        		String action = intent.getAction();
    			if (!isPlaybackOfPlaylist())
    				{
    					// Not my service
    					return;
    				}

    			// STATE_CHANGED carries a PlaybackState name. Preparing and Playing show the pause
    			// button and stop blinking; Stopped resets the bar and time, shows play and blanks
    			// the title unless it is the no_track text; Paused shows play and starts blinking.
    			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
    				{
	    				String strState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
	    				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
		        	    switch (PlaybackState.valueOf(strState))
		        	    	{
			        	    	case Preparing:
					    			if (audioService != null)
					    				setTrackTitle(audioService.getNowPlayingText());

	    	        	    		updatePlayPauseButtons(true);
	    	        	    		if (blinkTimer != null)
	    	        	    			{
		    	        	    			if (timeCurrentView != null)
			    	        	    			{
	    	        	    				    	blinkTimer.stop();
	    	        	    				    	timeCurrentView.setVisibility(View.VISIBLE);
			    	        	    			}
			         	    			}

	    		                    if (seekBar != null)
		                        		seekBar.setProgress(0);

				    	            setCurrentTimeText("0:00");
			        	    		break;

			        	    	case Stopped:
					    	    	if (seekBar == null)
					    	    		seekBar = (SeekBar) findViewById(R.id.seekbar);

					    	    	if (seekBar != null)
	    		                        seekBar.setProgress(0);

			                	    setCurrentTimeText("0:00");
	    	        	    		updatePlayPauseButtons(false);
	    	        	    		if (blinkTimer != null)
	    	        	    			{
		    	        	    			if (timeCurrentView != null)
			    	        	    			{
	    	        	    				    	blinkTimer.stop();
	    	        	    				    	timeCurrentView.setVisibility(View.VISIBLE);
			    	        	    			}
			         	    			}

	    	        	    		if (statusText != null &&
	    	        	    			!statusText.equals(getString(R.string.no_track)))
	    	        	    			{
			            	           		setTrackTitle("");
	    	        	    			}
	    	        	    		break;

			        	    	case Playing:
	    	        	    		updateNowPlayingUi();
	    	        	    		updatePlayPauseButtons(true);
	    	        	    		if (blinkTimer != null)
	    	        	    			{
		    	        	    			if (timeCurrentView != null)
			    	        	    			{
	    	        	    				    	blinkTimer.stop();
	    	        	    				    	timeCurrentView.setVisibility(View.VISIBLE);
			    	        	    			}
			         	    			}
	    	        	    		break;

			        	    	case Paused:
			        	    	    updatePlayPauseButtons(false);
	    	        	    		if (blinkTimer != null)
	    	        	    			blinkTimer.start();
	    	        	    		break;

			        	    	default:
			        	    		break;
		        	    	}

			        	// We need to always update because of the color change
    		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null)
	                        adapter.notifyDataSetChanged();
    				}
    			else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
    				{
    					// The position extra defaults to 0 when absent and drives both the bar and
    					// the time text.
    					if (seekBar != null)
    						{
    							// An offset in milliseconds from the beginning of the stream.
				        	   	int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
				        	   	seekBar.setProgress(position);
			            		setCurrentTimeText(TimeFormatter.format(position));
				        	   }
	    	            else
		        	    	{
	    						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
	    		            	setCurrentTimeText(TimeFormatter.format(position));
	    		        	}
    				}
		        else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    				{
    					String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
    					// The title will be null when playback is complete and there are no more tracks.
    					if (title == null || title.length() == 0)
    						{
    	        				title = getString(R.string.no_track);
    						}
    					else if (audioService != null &&
    						     audioService.getState() == PlaybackState.Stopped)
    						{
    							// While the service is stopped a new title is not shown: the title
    							// becomes blank unless the current one is the no_track text.
    							if (statusText != null &&
    								!statusText.equals(getString(R.string.no_track)))
    								title = "";
    						}

    	            	setTrackTitle(title);
    				}
    			else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
    				{
    				}
    			else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
    				{
                	    // The error message replaces the title; a broadcast without a message
                	    // leaves the title as it is.
                	    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
		            	if (message != null)
		            		{
		            			setTrackTitle(message);
		            		}
		            }
		    }
    }

    /**
     * Background pass that aligns cache entries with the playlist and the player. The activity
     * field must be set before execute, since doInBackground reads its playlist and services
     * directly. It returns whether any cache entry changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Radio192119 activity;

    	@Override
	    protected final Object doInBackground(Object... params)
    		{
    			boolean changed;
    	    	if (activity.playlist != null && activity.audioCacheService != null)
    	    		{
    	                // Trace of the downloaded check: with CacheSettings.isCacheEnabled() false
    	                // every entry marked downloaded is reset to not downloaded; with it true
    	                // only entries whose file is missing on disk are reset.
    	                boolean doAutoDelete = CacheSettings.isCacheEnabled();
    	                boolean doAutoDownload = CacheSettings.isAutoDownloadEnabled();
		    			if (activity.audioService != null)
		    				{
								boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
		    					// When another list is playing, curItem is an empty item, so no
		    					// row counts as the current one.
		    					AudioItem curItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    					int size = activity.playlist.size();
		    					changed = false;
		        				for (int i = 0; i < size && !isCancelled(); i++)
		        					{
		        				   	    AudioItem item = activity.playlist.getItem(i);
		        				   	    if (item != null)
		        				   	    	{
			        						String uri = item.uri;
		    		                	    boolean isCurItem = item.isSameAs(curItem);
		    		                		if (activity.audioCacheService.hasItem(uri))
					                		    {
					                		        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				                				    if (cacheItem.downloaded &&
				                				    	!(doAutoDelete && activity.isCachedFileAvailable(uri)))
				                					    {
								                			activity.audioCacheService.setDownloaded(uri, false);
								                			changed = true;
				                					    }

				                				    CacheState cacheState = cacheItem.state;
				                				    // Queued entries for downloadable non-stream items
				                				    // get a download request when auto download is on;
				                				    // entries still marked playing or streaming are set
				                				    // to STOPPED unless they are the current item of
				                				    // this playing list.
				                				    if (doAutoDownload && cacheState == CacheState.QUEUED)
				                					    {
				                					        if (item.isDownloadable() && !item.kind.isStream())
				                					            {
									                				activity.audioCacheService.requestDownload(item.uri, false, false);
				                					            }
				                					    }
				                				    else if ((cacheState == CacheState.PLAYING ||
				                				    	      cacheState == CacheState.STREAMING) &&
				                				    	     (!playingPlaylist || !isCurItem))
				                				    	{
				                						    activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										                	changed = true;
				                				    	}
					                		    }

		    	    							// The current item's entry then gets STREAMING or
		    	    							// PLAYING while the service plays, or PAUSED while
		    	    							// it is paused; a stopped service leaves the entry
		    	    							// as it is.
		    	    							if (playingPlaylist && isCurItem)
		    								        {
		    									        if (activity.audioService.isPlaying())
		    										        {
		    										            if (activity.audioService.isStreaming())
		    										                {
		            										            activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
					                                                    changed = true;
					                                                }
		    										            else
		    										                {
		            										            activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
					                                                    changed = true;
					                                                }
										    	                }
		    								        	else if (activity.audioService.isPaused())
		    								        		{
	    									            		activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
			                                                    changed = true;
				                                            }
		    								            }
		    				   	    	}
		    					}
	    				}
	    			else
	    				{
	    					// Without a service only the downloaded flags are checked.
	    					int size = activity.playlist.size();
	    					changed = false;
	        				for (int i = 0; i < size && !isCancelled(); i++)
	        					{
	        				   	    AudioItem item = activity.playlist.getItem(i);
	        				   	    if (item != null)
	        				   	    	{
	        						    String uri = item.uri;
	        		                	if (activity.audioCacheService.hasItem(uri) &&
	        		                		activity.audioCacheService.getItem(uri).downloaded &&
	        		                		!(doAutoDelete && activity.isCachedFileAvailable(uri)))
			                		        {
							                	activity.audioCacheService.setDownloaded(uri, false);
							                	changed = true;
			                		        }
	        				   	    	}
	    					}
	    				}
    	    		}
    	    	else
    	    		changed = false;

    			return new Boolean(changed);
    		}

        @Override
	    protected final void onCancelled()
        	{
        	}

        /**
         * A cancelled task or a pass with no change leaves the list as it is.
         */
        @Override
	    protected final void onPostExecute(Object result)
        	{
            	Boolean changed = (Boolean) result;
            	if (!isCancelled() && changed && activity.recyclerView != null)
    		    	{
	            		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                    if (adapter != null)
	                        adapter.notifyDataSetChanged();
    		    	}
        	}
    }
}
