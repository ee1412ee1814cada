/*
 * Runs one playlist screen: it shows the tracks in a RecyclerView and drives playback by sending
 * action intents to a bound AudioService. Its controls stay current from state, position, title
 * and error broadcasts. The playlist comes either straight from resource arrays or from the
 * Radio192038_PlaylistManager service, which loads, expands and saves it and answers with
 * broadcasts. The activity field playlist, the bound audioService and the serviceBound flags are
 * shared by all of these paths. onStart binds the service and registers receivers, and onStop
 * saves, unbinds and unregisters. Track-info dialogs, ringtone permission steps and share intents
 * hang off the list's context menu.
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
 * Serves as the click listener for the transport buttons and as the row-click and context-menu
 * listener passed three times to the PlaylistAdapter constructor in refreshList.
 */
public class Radio192038 extends AndromoActivity
				implements View.OnClickListener,
						PlaylistAdapter.TrackClickListener,
						PlaylistAdapter.TrackContextMenuListener {

	// Static fields
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private static boolean autoLoadEnabled = true;

	/**
	 * Assigned to audioService.playerType before each hand-off of a playlist and sent as the
	 * PLAYER_TYPE extra, so every start request from this screen carries the same player type.
	 */
	private static final int DEFAULT_PLAYER_TYPE = 3;

	/**
	 * These five actions are the only ones added to the filter that onStart builds for
	 * AudioServiceReceiver, which dispatches on them by string equality.
	 */
	private static final String PROGRESS_INTENT = "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED";
	private static final String TITLE_INTENT = "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String SEEK_INTENT = "com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED";
	private static final String TITLE_CHANGED_INTENT = "com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED";
	private static final String ERROR_INTENT = "com.ralronex.narodnamuzika.broadcast.ERROR";

	// Fields
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate and read in two places: savePreferences uses it for the first fully
	 * visible row, and refreshList uses it to scroll back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Receivers are created and registered in onStart and are unregistered and set to null in
	 * onStop, so null means "not registered" and guards against registering twice.
	 */
	private Radio192038.AudioServiceReceiver audioServiceReceiver;
	private Radio192038.SetRingtoneReceiver setRingtoneReceiver;
	private Radio192038.PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and cleared in onStop, where a running sync loop stops between items once
	 * isCancelled turns true.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioService audioService;
	/**
	 * serviceBound is true only from onServiceConnected until onStop unbinds or the connection
	 * drops, and serviceBindRequested blocks a second bindService while one is still pending;
	 * onStop resets both.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * True when the playlist goes through the PlaylistManager service rather than being built in
	 * place; it is kept across recreation and decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, whichever of refreshList or onServiceConnected runs with both playlist and
	 * service available starts track 0 and clears the flag.
	 */
	private boolean autoPlayPending;

	/**
	 * These views are looked up lazily with findViewById on first use; onStop clears
	 * trackTitleView and seekBar so they are fetched again after the screen returns.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last text passed to setTrackTitle; it is kept in instance state and compared against the
	 * no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Vertical scroll of the track-info dialog, taken from its ScrollView in onSaveInstanceState
	 * and applied again in onPrepareDialog; it is reset to 0 each time new info arrives.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown by the track-info dialog: showTrackInfo or the TrackInfoListener fill them,
	 * onPrepareDialog reads them, and an empty or null field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;

	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set from the stream-info error callback and compared in isNewInfoHtml; when a stream's uri
	 * equals this value, onPrepareDialog skips the lookup and shows the dialog with an empty
	 * result.
	 */
	volatile String lastInfoHtml;

	private int toolbarBackgroundColor;
	/**
	 * -1 means unset; onCreate fills it from StationInfo.getIndex, and it selects the station name
	 * used as the share-text fallback.
	 */
	int themeStyle = -1;

	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playbackMode = PlayerMode.STREAM;

	/**
	 * Each flag both decides whether the matching context-menu entry is added and is checked again
	 * when that entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Set when the system asks for a retained instance during a configuration change and cleared
	 * on every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track-info dialog should be up; its OK button and cancel clear it, and when
	 * it survives recreation the playlist is reloaded with max age 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Brings title, elapsed time and play/pause buttons in line with the service, but only while
	 * the service plays this screen's playlist; otherwise the controls are left as they are.
	 */
	private void updatePlaybackUi() {
		if(audioService != null && isPlayingThisPlaylist()) {
			// Update track title, current time, seek position
			if(audioService.hasTrack()) {
				// The title is pushed only when the view has not been looked up yet, as after
				// onStop or playTrack cleared it; otherwise the title broadcasts keep it current.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				
				// A position of -1 means the service has none, and it is shown as 0:00.
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");

				// Removing pending callbacks first keeps at most one progressUpdater queued, so
				// repeated calls do not stack one-second ticks.
				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			// Adjust play, pause button visibility
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows either play or pause, never both: pause appears only when the service is playing and
	 * holds this playlist. With playing=true but another playlist in the service, play stays
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean playingTrack = (playing && isPlayingThisPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if (playingTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if (playingTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text still reaches instance
	 * state and can be set again after recreation.
	 */
	private void setTrackTitle(String status)
	{
		statusText = status;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(status);
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so the time flashes
	 * while paused; it starts on the Paused state and stops on Preparing, Playing, Stopped and
	 * onStop, which make the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/*
	 * Saves current playlist position in preferences
	 */
	private void savePreferences() {
		// findFirstCompletelyVisibleItemPosition returns -1 when no row fits fully on screen, and
		// that case is stored as 0. commit writes synchronously, so the values exist before
		// onPause returns.
		if(layoutManager != null){
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
				listIndex = 0;
			// getPreferences is private to this activity; refreshList reads listIndex from the
			// same store.
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					// Save the top position of the list
					prefsEditor.putInt("listIndex", listIndex);

					// Save the playlist state
					if(playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/*
	 * Starts playing the track at the given index using the player instance we've been assigned.
	 */
	private void playTrack(int position) {
		// Moves the playlist cursor first, then takes the row's item from the adapter; without an
		// item or a bound service nothing more happens. recyclerView must already exist, which
		// onCreate ensures.
		if(playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(position);
		}

		if(item != null && audioService != null) {
			final Context context = this;

			// The service gets this screen's playlist with autoplay off before the play intent, so
			// TRACK_INDEX refers to this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = DEFAULT_PLAYER_TYPE;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(),
				null, context, audioService.getClass());
			startIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Cleared so the next updatePlaybackUi looks the view up again and copies the new
			// title from the service.
			trackTitleView = null;

			// If not bound yet, the bind reuses the play intent, and onServiceConnected then
			// refreshes the controls; when already bound they are refreshed at once.
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * False whenever the service or the playlist is missing, so callers may use audioService
	 * without another null check only after this returns true.
	 */
	private boolean isPlayingThisPlaylist(){
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Null counts as not new, so an item without a uri never starts a stream lookup.
	 */
	private boolean isNewInfoHtml(String sHtml){
		return sHtml != null && !sHtml.equals(lastInfoHtml);
	}

	/**
	 * Creates the adapter on first call and otherwise just swaps in the current playlist, then
	 * scrolls to the row saved by savePreferences (0 if none).
	 */
	private void refreshList() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(	// Initialize list adapter
					this, this, this,
					playlist, R.layout.audio_list_row_radio192038));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Start playing the first track if autoplay pending & user paused
			if (autoPlayPending && playlist != null && audioService != null) {
				// Track 0 starts when the service is stopped, or when it is paused on a different
				// playlist. Paused on the same tracks keeps the user's pause, and the flag is
				// cleared in either case.
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean sameTracks = (playlist.matches(currentPlaylist));
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameTracks))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Asks the manager service to read the saved JSON playlist no older than maxAge milliseconds;
	 * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.action.LOAD",
				null, this, Radio192038_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192038_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Takes the order from this screen's playlist first, then from the service, then defaults to
	 * SEQUENTIAL; the local starts as null, so the lookup block always runs.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192038_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private static String getEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist with repeat OFF and the current shuffle order, stores it with
	 * setCurrentPlaylist, then sends EXPAND with the four resource-array ids and saving enabled.
	 * The spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio192038_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192038/radio_playlist_687175_236164_192038";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = this.getClass().getName();
		Radio192038_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192038_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192038_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192038_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192038_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192038_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Clears the running task and pending item at once, then fills the dialog fields on the UI
	 * handler and shows DIALOG_TRACK_INFO in place of the progress dialog.
	 */
	private void showTrackInfo(final AudioItem nowPlaying, final TrackResult trackResult){
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Update shoutcast info
					if(trackResult != null && trackResult != TrackResult.empty()) {
						// TrackResult.empty() is compared by identity, so only that exact
						// instance, or null, takes the title-only branch.
						String lineSep = System.getProperty("line.separator");
						String title = trackResult.getSongTitle();
						// A non-empty stream song title goes under the item title after a blank
						// line, for example "Station", empty line, "Song".
						if(title.length() > 0)
							trackInfoTitle = nowPlaying.title
								+ lineSep
								+ lineSep
								+ trackResult.getSongTitle();
						else
							trackInfoTitle = nowPlaying.title;
						// A nonzero status is reported as online; listener counts, peak, max and
						// bitrate follow, one per line.
						trackInfoShoutcast = (trackResult.status != 0 ?	getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) + lineSep +
							getString(R.string.metadata_current_listeners, trackResult.currentListeners,
								trackResult.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, trackResult.bitrate);
					} else {
						trackInfoTitle = nowPlaying.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = nowPlaying.description;

					// Show track info dialog
					trackInfoScrollY = 0;
					// Artist, album and year are blank here, so onPrepareDialog hides those
					// sections for streams.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewInfoHtml(nowPlaying.uri);
				}
			});
		}
	}

	/**
	 * Inflates the radio controls into their stub, wires the buttons and list, restores saved
	 * dialog and spinner state, then gets the playlist either from the manager service or straight
	 * from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Whether track info was being shown or fetched before recreation
		boolean retrieveTrackInfoImmediately = false;

		setToolbarTitle(R.string.Radio192038_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// NO_ID leaves the inflated root with the id from its own layout.
			View inflated = stub.inflate();
			if(inflated == null)
				stub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeStyle == -1)
			themeStyle = StationInfo.getIndex(this);

		// Saved state only exists after recreation; a fresh start keeps the defaults.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a lookup was under way, so the playlist load below uses
			// max age 0.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
				retrieveTrackInfoImmediately = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			// These are restored so onCreateOptionsMenu can show the spinner again once the
			// refresh item exists.
			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayPending = false;

		// Initialize or retrieve playlist
		if(!Radio192038_PlaylistManager.isLoadingOrExpanding(this)) {
			// With the manager idle, an expandable playlist is loaded from the saved file, at most
			// a day old, or fresh when a track-info dialog is involved. Otherwise it is built from
			// the resource arrays and shown right away.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio192038_track_types, R.array.Radio192038_track_files);
			if(playlistExpandable) {
				refreshActionNeeded = true;
				long lEffectiveMaxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || retrieveTrackInfoImmediately)
					lEffectiveMaxAge = 0;
				loadPlaylist(lEffectiveMaxAge);
			} else {
				// Build the playlist directly from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192038/radio_playlist_687175_236164_192038";
				expander = expander
					.withResources(this, R.array.Radio192038_track_files, R.array.Radio192038_track_titles,
						R.array.Radio192038_track_descriptions, R.array.Radio192038_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// A load or expand is already running and its broadcast will deliver the playlist; the
			// flags are worked out only on a fresh start, since saved state already holds them.
			if(savedInstanceState == null)
				refreshActionNeeded =
					playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192038_track_types, R.array.Radio192038_track_files);
			if(Radio192038_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Request stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the content ad block
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The current rotation is kept in lastRotation.
		if(display != null)
			lastRotation = display.getRotation();

		// -1 makes the controls take their colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog keeps its view in trackInfoView so
	 * onPrepareDialog can fill it. Cancelling the progress dialog cancels the running lookup and
	 * removes the dialog, so the next showDialog builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			final DialogInterface.OnCancelListener oldOnCancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface i) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					};
			progressDialog.setOnCancelListener(oldOnCancelListener);
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return (dialog);
	}

	/**
	 * Share shows as an action with its own icon when enabled and is removed otherwise. The
	 * refresh item is kept only when refreshActionNeeded, and a spinner requested before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Configure refresh & share buttons
		if(shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if(refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshSpinnerPending)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Share builds its text from the service's title and uri, else from the playlist's current
	 * item, else from the station name. Refresh saves the list position and then expands again.
	 * Items not handled here go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean result = false;

        if (item.getItemId() == R.id.share) {
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack()) {
				String status = audioService.getNowPlayingText();
				// A title equal to the no_track string is not shared.
				if (status != null && status.length() > 0 &&
					!status.equals(getString(R.string.no_track)))
					listeningTo = getString(R.string.listening_to, status);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUri()) {
					if (listeningTo.length() > 0)
						listeningTo += " ";
					listeningTo += currentItem.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = buildListeningText(playlist.getCurrentItem());
			}
			if(listeningTo.length() == 0)
				listeningTo = getString(R.string.listening_to, StationInfo.getName(this, themeStyle));
			Intent intentMessage = new Intent(Intent.ACTION_SEND);
			intentMessage.setType("text/plain");
			intentMessage.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intentMessage);
            result = true;
		}

        switch (item.getItemId()) {
		    case R.id.refresh:
			    savePreferences();
			    expandPlaylist();
			    getEventName();
			    getActivityTitleForAnalytics();
			    result = true;
			    break;

			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		if (!result)
			result = super.onOptionsItemSelected(item);
        return result;
	}

	/**
	 * The three storage codes double as values of pendingPermissionRequest and map to ringtone,
	 * notification and alarm; 50 tags the write-settings screen result. -1 in either pending field
	 * means nothing is pending.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	/**
	 * Remembers the request, then explains it in a dialog. OK opens the system write-settings
	 * screen for this package, and its result returns to onActivityResult; Cancel or dismissal
	 * drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;
		this.showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent ringtoneIntent =
								new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							ringtoneIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(ringtoneIntent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Remembers the request, then checks storage permission. When missing it asks the system,
	 * after a rationale dialog if one is due, and the answer reaches onRequestPermissionsResult.
	 * When granted it sets the sound now, for example code 2 with item 5 calls
	 * setRingtoneForItem(5, TYPE_NOTIFICATION).
	 */
	private void requestRingtoneAction(int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;

		// Check for storage permission
		int hasWriteExternalPermission =
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Request permission now if needed
		if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
			// Check if we need to show a rationale for this request
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* --
				// don't block this thread waiting for the user's
				// response! After the user sees the explanation, try
				// again to request the permission.

				this.showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// We need to request permission.
									ActivityCompat.requestPermissions(Radio192038.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				// We need to request permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Proceed with setting the ringtone
			switch (pendingPermissionRequest) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument.
	 */
	private void showPermissionDialog(String prompt,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, the device has telephony. The first failure
	 * shows a toast; passing all starts SetRingtoneService with the item, folder and type.
	 */
	private void setRingtoneForItem(int itemIndex, int type) {
		// Check for external storage (media store)
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Make sure the file can be used as a ringtone
			if (this.playlist != null) {
				AudioItem data = null;
				if (this.playlist.isValidIndex(itemIndex))
					data = this.playlist.getItem(itemIndex);
				if (data != null) {
					if (data.kind.isStream())
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					else if ((!hasTelephony()) && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", data);
						ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 takes the foreground from the toolbar theme's text color; when that theme attribute does
	 * not resolve, the previous foregroundColor stays. The accent variant is kept in
	 * derivedForegroundColor, and the play, pause and stop icons and both texts are tinted.
	 */
	private void applyToolbarColors(int color) {
		if(color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(themeResId != 0)
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
		} else
			foregroundColor = color;
		derivedForegroundColor = foregroundColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(themeResId != 0)
			derivedForegroundColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), foregroundColor);

		ImageView iconView = (ImageView)findViewById(R.id.play);
		if(iconView != null)
			iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		iconView = (ImageView)findViewById(R.id.pause);
		if(iconView != null)
			iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(foregroundColor);
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(foregroundColor);
		iconView = (ImageView)findViewById(R.id.stop);
		if(iconView != null)
			iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the order on both this screen's playlist and the service's, since they may be separate
	 * objects, and stores it under PLAYLIST_MODE. Menu calls pass null and stay silent; the
	 * shuffle indicator passes a message.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode order, String sMsg) {
		if (playlist != null)
			playlist.shuffleMode = order;
		Playlist ap = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (ap != null)
			ap.shuffleMode = order;

		// Remember the setting
		SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		// Show the new setting
		if (sMsg != null && sMsg.length() > 0)
			showToast(sMsg);
	}

	/**
	 * Same pattern as setPlaylistOrder, stored under REPEAT_MODE, with the service told through
	 * setRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String sMsg) {
		if(this.audioService != null)
			this.audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		// Remember the setting
		SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show the new setting
		if (sMsg != null && sMsg.length() > 0)
			showToast(sMsg);
	}

	/**
	 * Handles the result of the system write-settings screen.
	 * If the permission has been granted, the original request is resubmitted.
	 * Otherwise, the request is cancelled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The stored request is retried only when both its code and its item are set; a refused
		// permission clears them. The result always reaches the base class as well.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// This permission can only be obtained through a "system approved" activity
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
					requestRingtoneAction(pendingPermissionRequest, pendingItemIndex);
			} else {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * An empty grant array, as when the request is cancelled, does nothing. The pending request is
	 * cleared afterwards for every code, and unknown codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows refresh progress on the refresh menu item, or remembers to do so once the item exists.
	 */
	private void showRefreshProgress() {
		// Expanding the refresh item's action view shows the spinner; without the item the request
		// is kept in refreshSpinnerPending until onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerPending = false;
		} else
			refreshSpinnerPending = true;
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later menu creation does not show
	 * a spinner.
	 */
	private void hideRefreshProgress() {
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinnerPending = false;
	}

	/**
	 * One Toast is created on first use and then reused with new text.
	 */
	private void showToast(String sMsg) {
		if (sMsg != null && sMsg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(sMsg);
				this.toast.show();
			}
		}
	}

	/*
	 * Points the service at the new playlist, carrying over the current track and playback state.
	 */
	private void syncPlaylists(Playlist newPlaylist) {
		// Hands the new playlist to the service, carrying over its position and playback state. A
		// non-matching service list leaves the service untouched. For example, if the service's
		// item moved from index 3 to 5, it is found by item, then by uri, and index 5 becomes
		// current.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service already holds this very playlist object, the index carries over
				// as is.
				if (!current.isSameObject(playlist)) {
					if (!current.matches(newPlaylist))
						return;
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// With no current playlist in the service, no state is copied, but the new list is
				// still set below.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = DEFAULT_PLAYER_TYPE;
		}
	}

	/**
	 * Play hands over this screen's playlist and starts at its current index, or 0 without one.
	 * Prev and next go to the service only while it plays this playlist, otherwise they just move
	 * the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null) switch(v.getId()) {
			case R.id.play:
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = DEFAULT_PLAYER_TYPE;
					Intent startIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int trackNo = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackNo);
					startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				break;

			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				break;

			case R.id.prev:
				if(isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if(isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;

			// Toggles between SEQUENTIAL and SHUFFLE and names the new mode in a toast.
			case R.id.indicator_shuffle:
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				break;

			case R.id.indicator_repeat:
				// A null repeat mode counts as OFF, and each tap cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// The service stays bound until onStop unbinds it; here only the reference is dropped and
		// any lookup task cancelled.
		super.onDestroy();

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position and playback state each time the screen loses focus.
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * The task is the lookup behind the progress dialog, and the item is what it looks up; the
	 * item is saved as a parcelable so a recreated activity can start the lookup again.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	/**
	 * Ids for showDialog: 2 is the info dialog, 3 the progress dialog that starts the lookup.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For managed playlists: EXPANDED status expands from resources again, SAVED reloads the
		// file with a one-day max age, and other statuses do nothing.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio192038_PlaylistManager.getStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				// Reload & reset defaults
				expandPlaylist();
			} else if(playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills the title, or a no-title text, and
	 * shows each of the five sections only when its text is non-empty. For the progress dialog it
	 * starts the lookup that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			if(showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}

				View trackInfoHeader = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoHeader != null)
						trackInfoHeader.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if(trackInfoText != null) {
						trackInfoText.setText(trackInfoArtist);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeader != null)
						trackInfoHeader.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}

				trackInfoHeader = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoHeader != null)
						trackInfoHeader.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if(trackInfoText != null) {
						trackInfoText.setText(trackInfoAlbum);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeader != null)
						trackInfoHeader.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}

				trackInfoHeader = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoHeader != null)
						trackInfoHeader.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if(trackInfoText != null) {
						trackInfoText.setText(trackInfoYear);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeader != null)
						trackInfoHeader.setVisibility(View.GONE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}

				trackInfoHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoHeader != null)
						trackInfoHeader.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if(trackInfoText != null) {
						trackInfoText.setText(trackInfoShoutcast);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if(trackInfoHeader != null)
						trackInfoHeader.setVisibility(View.GONE);
					if(trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if(trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}

				trackInfoHeader = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoHeader != null)
						trackInfoHeader.setVisibility(View.VISIBLE);
					if (trackInfoLine != null)
						trackInfoLine.setVisibility(View.VISIBLE);
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoDescription);
						trackInfoText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until the dialog's text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(trackInfoHeader != null)
						trackInfoHeader.setVisibility(View.GONE);
					if(trackInfoLine != null)
						trackInfoLine.setVisibility(View.GONE);
					if(trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			AudioItem audioItem = this.pendingTrackInfoItem;
			if (audioItem != null) {
				// Streams are looked up with StreamInfoTask unless their uri equals lastInfoHtml,
				// in which case the dialog shows at once with an empty result.
				if (audioItem.kind.isStream()) {
					if (isNewInfoHtml(audioItem.uri)) {
						this.pendingTrackInfoItem = audioItem;
						final AudioItem trackItem = audioItem;

						// A result goes to showTrackInfo, and an error posts
						// TrackInfoErrorRunnable to close the progress dialog with a toast.
						final StreamInfoTask.ResultListener resultManager = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult trackResult) {
								showTrackInfo(trackItem, trackResult);
							}

							@Override
							public void onError(String inResult, int code) {
								// Only codes -3 and -1 store the text in lastInfoHtml.
								switch (code) {
								case StreamInfoTask.ERROR_HTTP:
								case StreamInfoTask.ERROR_NO_STATUS:
									lastInfoHtml = inResult;
									break;
								default:
									break;
								}
								handler.post(new TrackInfoErrorRunnable(Radio192038.this));
							}
						};

						StreamInfoTask streamInfoTask =
							new StreamInfoTask(resultManager);
						this.trackInfoTask = streamInfoTask;
						String[] params = { audioItem.uri };
						streamInfoTask.execute(params);
					} else
						showTrackInfo(audioItem, TrackResult.empty());
				} else {
					this.pendingTrackInfoItem = audioItem;
					final AudioItem trackItem = audioItem;
					// Fills the dialog fields for a file track; a null result blanks artist, album
					// and year, and stream statistics are always blank here.
					final TrackInfoListener trackResultManager = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTask = null;
							trackInfoTitle = trackItem.title;
							if (result != null) {
								trackInfoArtist = result.artist;
								trackInfoAlbum = result.album;
								trackInfoYear = result.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTrackInfoItem = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Local assets are opened from the playlist folder when one is set, for
					// example folder "music" and uri "a.mp3" give "music/a.mp3"; other items go to
					// RemoteInfoTask by uri.
					if (audioItem.isLocalAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackResultManager);
						this.trackInfoTask = assetInfoTask;
						try {
							String sUri = audioItem.uri;
							String sFolder = playlist != null ? playlist.folder : null;
							if (sFolder != null && !"".equals(sFolder))
								sUri = sFolder + "/" + sUri;
							AssetFileDescriptor afd = getAssets().openFd(sUri);
							AssetFileDescriptor[] params = {afd};
							assetInfoTask.execute(params);
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if(handler != null) {
								final AudioItem ali = audioItem;
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(ali, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackResultManager);
						this.trackInfoTask = remoteInfoTask;
						String[] params = { audioItem.uri };
						remoteInfoTask.execute(params);
					}
				}
			} else {
				// Without a pending item there is nothing to look up, so the progress dialog is
				// removed right after being shown.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private Toast toast = null;

	// Timers for updating ui
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the UI thread, so posted runnables run there and may touch
	 * views.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Used to tint the controls until the toolbar theme or palette gives a color.
	 */
	private int foregroundColor = 0xDFFFFFFF;
	private int derivedForegroundColor = foregroundColor;

	/**
	 * Saves dialog contents, the pending lookup item, spinner flags and title so onCreate can
	 * rebuild the screen. The dialog's scroll is read only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Updates the seek bar and elapsed time once a second and re-posts itself only while the
	 * service is playing. It posts on the seek bar when present, otherwise on the time view; a
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if(audioService != null) {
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
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * refreshMenuItem is null when the menu does not exist yet or refresh was removed;
	 * refreshSpinnerPending keeps a spinner request for that case; refreshActionNeeded decides
	 * whether refresh stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinnerPending;
	private boolean refreshActionNeeded;

	/**
	 * Stores the playlist with setCurrentPlaylist and then sends SAVE with the same JSON file name
	 * used for loading and expanding.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.action.SAVE",
			null, this, Radio192038_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192038_playlist.json");
		Radio192038_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * On connect it takes the service from the binder, refreshes the controls and resumes the
	 * blink if paused. An empty service playlist gets this screen's list; a matching one is
	 * adopted, so screen and service share one object and one current index.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if(audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if(blinkTimer != null)
						blinkTimer.start();
				}
			}

			// Sync playlist if necessary
			if(playlist != null && audioService != null) {
				Playlist nowPlaying = audioService.getPlaylist();
				if(nowPlaying == null || nowPlaying.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = DEFAULT_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				} else {
					if(playlist.matches(nowPlaying)) {
						// After this, playlist and the service's list are the same object, so
						// cursor moves here are seen by the service.
						playlist = nowPlaying;
						audioService.playerType = DEFAULT_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(nowPlaying);
					}
				}
				// A pending autoplay starts the first track now that the service is available.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			serviceBound = false;
		}
	};
	
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	private CacheListener trackInfoCache;

	/**
	 * Opens the cache data file as soon as the cache service connects; a disconnect clears the
	 * bound flag and the cache listener.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.openFile("Radio192038_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			cacheServiceBound = false;
			trackInfoCache = null;
		}
	};

	/**
	 * Receives "ringtone set" and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the new playlist with repeat OFF
	 * and the current shuffle order, sync it to the service and refresh the list. NOT_LOADED falls
	 * back to expanding from resources, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service keeps its playlist when there is no service or it holds a different,
				// non-null playlist; loadCurrentTrack records that.
				boolean loadCurrentTrack = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					loadCurrentTrack = false;

				// Restore retrieved settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before playlist is replaced, so the old list's shuffle order carries over.
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				// Get new playlist or update current one
				Playlist pl = Radio192038_PlaylistManager.getCurrentPlaylist();
				if(pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);

					// Refresh list to show changes
					refreshList();

					// Make sure this new playlist is saved
					savePlaylist();

					if(loadCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = DEFAULT_PLAYER_TYPE;
					}

					updatePlaybackUi();
					if(audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if(blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand from raw resources instead
				expandPlaylist();
			} else if("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED but without a save, because the EXPAND request asked the
				// manager to save after expanding; the spinner is hidden whether or not a playlist
				// came back.
				boolean loadCurrentTrack = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					loadCurrentTrack = false;

				// Restore retrieved settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				// Get new playlist or update current one
				Playlist pl = Radio192038_PlaylistManager.getCurrentPlaylist();
				if(pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);

					// Refresh list to show changes
					refreshList();

					if(loadCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = DEFAULT_PLAYER_TYPE;
					}
				}
				hideRefreshProgress();
			} else if("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if(strStatus != null) {
					// valueOf requires the extra to name a PlaylistStatus constant exactly.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch(status) {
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another playlist's activity never changes these controls.
			if(Radio192038.this.isPlayingThisPlaylist()) {
				if(PROGRESS_INTENT.equals(action)) {
					String sState = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					int iPlayer = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The state extra must hold the exact name of a PlaybackState constant for
					// valueOf.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
					switch(state) {
					// Preparing shows pause early, stops the blink and resets time and seek bar to
					// zero before audio starts.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if(blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused swaps to the play button and starts the blink on the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no_track text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
					}
					// Rows are redrawn after each state change so the list reflects the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else if(SEEK_INTENT.equals(action)) {
					if(seekBar != null) {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if(TITLE_INTENT.equals(action)) {
					// A title has changed
					String sTitle = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// A missing or empty title shows no_track; while stopped, a new title is
					// blanked when a real title was showing.
					if(sTitle == null || sTitle.length() == 0)
						sTitle = getString(R.string.no_track);
					else if(Radio192038.this.audioService != null &&
							Radio192038.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
							Radio192038.this.statusText != null &&
							!Radio192038.this.statusText.equals(getString(R.string.no_track)))
						sTitle = "";
					setTrackTitle(sTitle);
				} else if(TITLE_CHANGED_INTENT.equals(action)) {
					// Nothing to do when the track changes
				} else if(ERROR_INTENT.equals(action)) {
					// Playback errors are shown in the title line; a missing message leaves it
					// unchanged.
					String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if(message != null)
						setTrackTitle(message);
				}
			}
		}
	}


	@Override
	public void onTrackSelected(final int position)
	{
		// Negative positions, which the adapter may report for a row no longer bound, are ignored.
		if(position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position for
	 * onContextItemSelected: 6 is info, 1 to 3 the sound types and 4 share. Without a valid index
	 * the menu stays empty.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int position)
	{
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if(track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && hasTelephony()) {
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

	/**
	 * The item id is the row position and the group id the action. Every known group is reported
	 * as handled, even when its checks stop it from doing anything; -1 and unknown groups go to
	 * the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		if(id != -1) {	// From recycler
			switch (item.getGroupId()) {
				// Groups 14 and 15 both play the row.
				case 14: {
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;

				case 15: {
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;

				// Pause and stop act only when the row is the current track of the playlist the
				// service plays.
				case 16:
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.playerType = DEFAULT_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					handled = true;
					break;

				case 17:
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.playerType = DEFAULT_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					handled = true;
					break;

				// Resets playback if the row is the current track, and zeroes its stored progress
				// in the cache; the rows redraw only if something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
							audioService.playerType = DEFAULT_PLAYER_TYPE;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (this.cacheService != null) {
								this.cacheService.setProgress(playlist.getUri(id), 0);
							}
							changed = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(playlist.getUri(id), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;

				// Without the write-settings grant the system settings screen is shown first;
				// otherwise the storage permission check follows.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings())
							requestRingtoneAction(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
						else
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
					}
					handled = true;
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							requestRingtoneAction(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
						else
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
					}
					handled = true;
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							requestRingtoneAction(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
						else
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
					}
					handled = true;
					break;

				case 4:
					if (shareMenuEnabled) {
						Intent intentMessage = null;
						if (playlist != null) {
							// Shares the row's text from buildListeningText, using the station
							// name only when that text is empty.
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String listeningTo = buildListeningText(audioItem);
								if (listeningTo.length() == 0)
									listeningTo = getString(R.string.listening_to, StationInfo.getName(this, themeStyle));

								intentMessage = new Intent(Intent.ACTION_SEND);
								intentMessage.setType("text/plain");
								intentMessage.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
						if (intentMessage != null)
							startActivity(intentMessage);
					}
					handled = true;
					break;

				case 6:
					if (playlist != null) {
						AudioItem nowPlaying = playlist.getItem(id);
						if (nowPlaying != null) {
							nowPlaying.kind.isStream();
							// The item is saved before showDialog, because onPrepareDialog reads
							// pendingTrackInfoItem to start the lookup.
							this.pendingTrackInfoItem = nowPlaying;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;

				case 11:
					if (playlist != null) {
						AudioItem nowPlaying = playlist.getItem(id);

						// Only downloadable, non-stream items are fetched; with the cache service
						// bound it is called directly, otherwise a DOWNLOAD intent starts it, here
						// with autoplay on.
						if (nowPlaying != null && nowPlaying.isDownloadable() && !nowPlaying.kind.isStream()) {
							// Start a download task, have it start playing automatically
							if (Radio192038.this.cacheService != null) {
								Radio192038.this.cacheService.requestDownload(nowPlaying.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", nowPlaying.uri);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;

				case 12:
					if (playlist != null) {
						AudioItem nowPlaying = playlist.getItem(id);

						// Same as group 11 but with autoplay off.
						if (nowPlaying != null && nowPlaying.isDownloadable() && !nowPlaying.kind.isStream()) {
							// Start a download task without playing
							if (Radio192038.this.cacheService != null) {
								Radio192038.this.cacheService.requestDownload(nowPlaying.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", nowPlaying.uri);
								downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;

				case 13:
					// Cancel any download tasks for this item
					if (playlist != null && this.cacheService != null) {
						// Cancelling needs the bound cache service; without it nothing happens.
						AudioItem nowPlaying = playlist.getItem(id);
						if (nowPlaying != null)
							this.cacheService.cancelDownload(nowPlaying.uri);
					}
					handled = true;
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						// Deletes the cached copy directly when the cache service is bound,
						// otherwise through a DELETE intent.
						if (audioItem != null) {
							if (this.cacheService != null)
								this.cacheService.deleteCachedFile(audioItem.uri);
							else {
								Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
			}
		}

		if(!handled)
			handled = super.onContextItemSelected(item);
		return handled;
	}

	/**
	 * Builds "title (artist, album, year)" with only the non-empty parts, adds the uri when the
	 * item shows it, and falls back to the uri when there is no title. For example "Song", artist
	 * "A", no album, year "1999" gives "Song (A, 1999)" wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String sTitle, sArtist, sAlbum, sYear, sUri;
		String listeningTo = "";
		if (audioItem != null) {
			sTitle = audioItem.title;
			if (sTitle != null && sTitle.length() > 0) {
				sArtist = audioItem.artist;
				sAlbum = audioItem.album;
				sYear = audioItem.year;
				boolean hasArtist = (sArtist != null && sArtist.length() > 0);
				boolean hasAlbum = (sAlbum != null && sAlbum.length() > 0);
				boolean hasYear = (sYear != null && sYear.length() > 0);
				listeningTo = sTitle;
				if (hasArtist || hasAlbum || hasYear) {
					listeningTo += " (";
					if (hasArtist) {
						listeningTo += sArtist;
						if (hasAlbum)
							listeningTo += ", " + sAlbum;
						if (hasYear)
							listeningTo += ", " + sYear;
					} else if (hasAlbum) {
						listeningTo += sAlbum;
						if (hasYear)
							listeningTo += ", " + sYear;
					} else if (hasYear)
						listeningTo += sYear;
					listeningTo += ")";
				}
				if (audioItem.showsUri()) {
					if (listeningTo.length() > 0)
						listeningTo += " ";
					listeningTo += audioItem.uri;
				}
			} else {
				sUri = audioItem.uri;
				if (sUri != null && sUri.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}
		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The default play mode is read again on each start, so a change made in settings takes
		// effect on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind service if it isn't running yet (this will create it)
		if(!serviceBound && !serviceBindRequested) {
			// Binds once per start with a START intent, which creates the service if needed;
			// onServiceConnected refreshes the controls.
			serviceBindRequested = true;
			Intent startIntent =
				new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if onStop has not left it registered, so no receiver is
		// registered twice.
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PROGRESS_INTENT);
			intentFilter.addAction(TITLE_INTENT);
			intentFilter.addAction(SEEK_INTENT);
			intentFilter.addAction(TITLE_CHANGED_INTENT);
			intentFilter.addAction(ERROR_INTENT);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio192038.AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio192038.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio192038.PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// The controls refresh at once if the service is still bound from before.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A managed playlist is saved on stop unless the manager is already saving or expanding.
		if(playlistExpandable && !Radio192038_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again.
		if(serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null){
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null){
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (this.blinkTimer != null)
			this.blinkTimer.stop();
		// Pending progress ticks are removed from both views they may be posted on.
		if (this.seekBar != null)
			this.seekBar.removeCallbacks(progressUpdater);
		if (this.currentTimeView != null)
			this.currentTimeView.removeCallbacks(progressUpdater);
		// Clearing these forces fresh lookups, and a null trackTitleView lets updatePlaybackUi set
		// the title again.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int themeAutoColor) {
		// A muted color of -1 means the palette gave none, so the controls bar keeps its
		// background; the text color step still runs, where -1 falls back to the theme.
		if(mutedColor != -1) {
			toolbarBackgroundColor = mutedColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarBackgroundColor);
		}
		applyToolbarColors(themeAutoColor);
	}

	/**
	 * Checks cache entries against the playlist off the UI thread and reports whether any entry
	 * changed. The activity field must be set before execute. For each cached, downloaded item it
	 * clears the downloaded mark when the file is gone or caching is off. With a bound service it
	 * also queues downloads and keeps the current track's play state.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192038 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With caching disabled, foundFile stays false, so every downloaded entry is
				// marked not downloaded.
				boolean keepCacheFiles = CacheSettings.isCacheEnabled();
				boolean autoplay = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist =
						activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem trackInfo = samePlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					// The loop checks isCancelled on each item, so a cancel from onStop ends it
					// between items.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String sFileName = item.uri;
							boolean isCurrentTrack = item.isSameAs(trackInfo);
							if (activity.cacheService.hasItem(sFileName)) {
								CacheItem cacheItem = activity.cacheService.getItem(sFileName);
								if (cacheItem.downloaded) {
									boolean foundFile = false;
									if (keepCacheFiles && activity.cacheService != null && sFileName != null &&
										sFileName.length() > 0) {
										String sFilePath = activity.cacheService.getPath(sFileName);
										File file = new File(sFilePath);
										if (file.exists())
											foundFile = true;
									}
									if (!foundFile) {
										activity.cacheService.setDownloaded(sFileName, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are requested only when auto-download is on and
								// the item can be downloaded; entries marked playing or streaming
								// that are not the current track drop to STOPPED.
								if (autoplay && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.cacheService.requestDownload(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !isCurrentTrack) {
										activity.cacheService.setStatus(sFileName, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise.
							if (samePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									boolean isLive = activity.audioService.isStreaming();
									if (isLive)
										activity.cacheService.setStatus(sFileName, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(sFileName, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(sFileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded marks are checked; play
					// states are left alone.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String sFileName = item.uri;
							if (activity.cacheService.hasItem(sFileName)) {
								CacheItem cacheItem = activity.cacheService.getItem(sFileName);
								if (cacheItem.downloaded) {
									boolean foundFile = false;
									if (keepCacheFiles && activity.cacheService != null && sFileName != null &&
										sFileName.length() > 0) {
										String sFilePath = activity.cacheService.getPath(sFileName);
										File file = new File(sFilePath);
										if (file.exists())
											foundFile = true;
									}
									if (!foundFile) {
										activity.cacheService.setDownloaded(sFileName, false);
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
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task does not touch the list; otherwise rows are redrawn only when an
			// entry changed.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Closes dialog 3 and shows a toast when track info cannot be fetched; dialog 3 is removed
	 * before the toast so it does not stay open after the lookup has failed.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Radio192038 radio;

		TrackInfoErrorRunnable(final Radio192038 context) {
			radio = context;
		}

		@Override
		public final void run() {
			radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
