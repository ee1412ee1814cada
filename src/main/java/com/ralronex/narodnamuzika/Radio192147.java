/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService by sending it action intents through startService. The playlist is either
 * built directly from resource arrays or obtained from Radio192147_PlaylistManager, which loads a
 * saved JSON copy or expands the arrays and answers with broadcasts. onStart binds the service and
 * registers three receivers, and onStop saves the playlist, unbinds, unregisters and halts the
 * time updates. onServiceConnected and the playlist broadcasts reconcile the service's playlist
 * with this one, and the UI only follows the service while both playlists match. Per-track context
 * menu actions set sounds (after write-settings and storage permission steps tracked in pending
 * fields), share, fetch track info in background tasks shown through managed dialogs, and drive
 * the audio cache.
 */
package com.ralronex.narodnamuzika;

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
 * Radio activity.
 */
public class Radio192147 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackContextMenuListener, PlaylistAdapter.TrackClickListener {
	private static boolean debugFlag=true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker=new AndromoActivity.ParentChecker();

	// Intent request values
	//
	/**
	 * Identifier for requesting the permission to write settings.
	 * @see #requestWriteSettingsPermission(int, int)
	 */
	static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialog IDs
	//
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Indeterminate progress dialog shown while track info is fetched. onPrepareDialog starts the
	 * fetch each time it is shown, and a successful result removes it and shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request values
	//
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	/**
	 * These codes are passed as the requestCode of ActivityCompat.requestPermissions and matched
	 * in onRequestPermissionsResult. While the write-settings screen is open, they wait in
	 * pendingPermissionRequest.
	 */
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;

	// Context menu groups
	//
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Group ids for the context menu. The ringtone, notification and alarm entries use Menu.FIRST,
	 * Menu.FIRST + 1 and Menu.FIRST + 2, which onContextItemSelected matches as groups 1, 2 and 3
	 * because Menu.FIRST is 1.
	 */
	private static final int MENU_GROUP_SHARE = 4;

	/**
	 * Last colour received from onToolbarSwatchReady, applied as the background of the controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	// Service objects
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tracks the cache connection; cleared by onServiceDisconnected.
	 */
	private boolean cacheBound;
	/**
	 * Null until cacheServiceConnection connects. The download and delete menu actions fall back
	 * to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so it does not keep running while the screen is hidden.
	 */
	private CacheSyncTask cacheSyncTask;

	/* package */ View trackInfoView;
	/* package */ int trackInfoScrollY;
	/**
	 * The trackInfo fields hold what DIALOG_TRACK_INFO shows. showTrackInfo or TrackTagsListener
	 * writes them, onPrepareDialog reads them, and onSaveInstanceState/onCreate carry them across
	 * recreation so the dialog can be rebuilt with the same text.
	 */
	String trackInfoTitle;
	/* package */ String trackInfoAlbum;
	/* package */ String trackInfoArtist;
	String trackInfoYear;
	/* package */ String trackInfoShoutcast;
	/* package */ String trackInfoDescription;
	/* package */ AudioItem pendingTrackItem; // Holds the track info request for later
	/* package */ TrackInfoTask trackInfoTask;
	/* package */ volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding. It chooses
	 * the playlist-manager path over building the playlist directly, and gates the save in onStop
	 * and the reload in onRestart. It is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is started once both the playlist and the bound service are
	 * available, and the flag is cleared after that attempt.
	 */
	private boolean refreshPending;
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that action is
	 * removed. startRefreshSpinner defers through startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
	 * start it. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is set whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/* package */ boolean showingTrackInfo;

	/* package */ Playlist playlist;
	private CacheListener cacheCallback;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet resolved. onCreate fills it from StationInfo.getIndex, and it is passed to
	 * StationInfo.getName when share text falls back to the station name.
	 */
	int accentColor = -1;
	/**
	 * Paired with pendingTrackPosition. Both are set before a storage or write-settings prompt and
	 * reset to -1 when the flow finishes or is cancelled, and onActivityResult resumes only when
	 * neither is -1.
	 */
	private int pendingPermissionRequest = -1; // Holds the request for later
	private int pendingTrackPosition = -1; // Holds the track position for later
	private PlayerMode playbackMode = PlayerMode.STREAM;
	/* package */ Toast toast=null;
	/**
	 * Replaced by applyToolbarColors with the theme's text colour or the swatch colour, then used
	 * to tint the play, pause and stop icons and the title and time text.
	 */
	private int toolbarIconColor=-536870913;
	private int toolbarIconColorAlt=-536870913;
	/**
	 * True between onServiceConnected and onStop, or until the service disconnects. It decides
	 * whether onStop unbinds and whether playTrackAt binds again.
	 */
	private boolean serviceBound=false;
	/**
	 * Stops onStart from issuing a second bindService while a bind is already under way; onStop
	 * resets it after unbinding.
	 */
	private boolean serviceStarting=false;

	// UI behavior options
	private boolean ringtoneAllowed = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on a selected entry. shareMenuVisible separately keeps or removes
	 * the Share action in the toolbar.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * The visibility the next blink tick applies to the time view; each tick flips it.
	 */
	private boolean statusVisible=false;
	/**
	 * Created with the looper of the thread that builds the activity, so runnables posted from
	 * task listeners run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation=-1;

	/**
	 * The ServiceConnection for communicating with the AudioService binder.
	 * @see AudioService
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The binder must be a ServiceBinder. audioService is read through its
			// serviceReference, and the code below still checks it for null before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;
			// updatePlaybackUi does nothing unless the service is playing this playlist, so
			// calling it before the playlist is reconciled is harmless.
			updatePlaybackUi();

			// onStop stopped the blink timer, so reconnecting to a paused service that plays this
			// playlist starts the blinking time display again.
			if (audioService!=null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer!=null) {
					blinkTimer.start();
				}
			}

			//
			// Set the playlist
			//
			if (playlist!=null && audioService!=null) {
				Playlist audioServicePlaylist;
				final boolean hasPlaylist;

				audioServicePlaylist=audioService.getPlaylist();
				// A null or empty service playlist counts as none.
				hasPlaylist=(audioServicePlaylist!=null && audioServicePlaylist.size()!=0);
				// With no playlist, the service adopts this one without auto-play. If the service
				// holds a matching playlist, the activity switches to the service's instance so
				// that its current index and state show in the list. If the service plays some
				// other playlist, it is left alone.
				if (!hasPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType=3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(audioServicePlaylist)) { // Its playlist might have changed
					playlist=audioServicePlaylist;

					audioService.playerType=3;
					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter!=null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// Only reached when both the playlist and the service exist, so the deferred start
				// of the first track can happen now.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending=false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Each radio screen uses its own cache file name, opened as soon as the service is
			// reachable.
			cacheService.openFile("Radio192147_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping the callback with the connection avoids calling into a service that is
			// gone.
			cacheCallback = null;
		}
	};

	/**
	 * Each tick alternates the time view between visible and invisible. The timer starts when
	 * playback of this playlist pauses and stops on the Preparing, Playing and Stopped states and
	 * in onStop.
	 */
	private BlinkTimer blinkTimer=new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (timeCurrentView!=null) {
						if (statusVisible) {
							timeCurrentView.setVisibility(View.VISIBLE);
						} else {
							timeCurrentView.setVisibility(View.INVISIBLE);
						}
						statusVisible=!statusVisible;
					}
				}
			}
	);

	/**
	 * Updates the seek bar and elapsed time from the service once a second. It reposts itself only
	 * while the service is playing, so the loop ends by itself once playback stops.
	 */
	private Runnable progressRunnable=new Runnable() {
		@Override
		public final void run() {
			int resumeFrom=0;

			if (audioService!=null) {
				if (seekBar!=null) { // The SeekBar can be seen
					resumeFrom=audioService.getPosition();
					// A position of -1 means the service has none, and the text then shows 0:00.
					if (resumeFrom!=-1) {
						seekBar.setProgress(resumeFrom);
						setTimeText(TimeFormatter.format(resumeFrom));
					} else {
						seekBar.setProgress(resumeFrom);
						setTimeText("0:00");
					}

					//
					// Keep the loop alive
					//
					if (audioService.isPlaying()) {
						// The runnable is reposted on the same view that was updated, so
						// removeCallbacks on that view in onStop or updatePlaybackUi ends the
						// chain.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					resumeFrom=audioService.getPosition();
					if (resumeFrom!=-1) { // The SeekBar is gone
						setTimeText(TimeFormatter.format(resumeFrom));
					} else {
						setTimeText("0:00");
					}

					//
					// Keep the loop alive
					//
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// =============================================================================================
	// Overridden methods
	// =============================================================================================

	/**
	 * Handles the user clicking an item in the Now Playing list.
	 * 
	 * @see PlaylistAdapter
	 */
	@Override
	public final void onTrackSelected(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position>=0) {
			//
			// Play the selected track
			//
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
		//
		// Check for errors
		//
		if (playlist==null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		// Each entry's item id is the track position, which onContextItemSelected reads back with
		// getItemId. Only a real item gets the Track Info entry; otherwise a generic header is
		// used.
		final AudioItem item=playlist.getItem(position);
		if (item!=null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && isCellularAvailable()) { // It is only actually allowed on cellular
			contextMenu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192147_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning from the system write-settings screen. If the grant was given, the stored
		// sound request continues with the storage-permission step; otherwise the stored request
		// is dropped.
		if (requestCode==REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must have survived. A cancelled confirmation dialog or a finished
				// request leaves them at -1.
				if (pendingPermissionRequest!=-1 && pendingTrackPosition!=-1) {
					handleStoragePermissionResult(pendingPermissionRequest, pendingTrackPosition);
				}
			} else {
				pendingPermissionRequest=-1;
				pendingTrackPosition=-1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		//
		// Check for errors
		//
		if (view==null) {
			return;
		}

		final int id=view.getId();

		// Hands this playlist to the service and asks it to play from the playlist's current
		// index, or from index 0 when there is no playlist.
		if (id==R.id.play) {
			//
			// Play the Now Playing list
			//
			if (audioService!=null) {
				audioService.setPlaylist(playlist);
				audioService.playerType=3;
				final Intent serviceIntent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist!=null ? playlist.getCurrentIndex() : 0));
				serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id==R.id.pause) {
			//
			// Pause playback
			//
			if (audioService!=null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id==R.id.stop) {
			//
			// Stop playback
			//
			if (audioService!=null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id==R.id.prev) {
			//
			// Play the previous track
			//
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist!=null) {
					playlist.previous();

					//
					// Update the UI to reflect the change
					//
					final RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if (adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id==R.id.next) {
			//
			// Play the next track
			//
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist!=null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					//
					// Update the UI to reflect the change
					//
					final RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if (adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id==R.id.indicator_shuffle) {
			if (currentShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL) { // Going to ON
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else { // Going to OFF
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id==R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so a tap cycles OFF to ONE_TRACK,
			// then ALL_TRACKS, then back to OFF, with a toast for each step.
			final Playlist.RepeatMode repeatMode=(playlist!=null && playlist.repeatMode!=null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {
				case OFF: { // Going to SINGLE
					final String toastText=getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
					break;
				}
				case ONE_TRACK: { // Going to ALL
					final String toastText=getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
					break;
				}
				case ALL_TRACKS: { // Going to OFF
					final String toastText=getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastText);
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		//
		// Check for errors
		//
		final int position=item.getItemId();
		// The item id carries the track position, so -1 marks an entry that does not belong to a
		// track and is left to the superclass.
		if (position==-1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 are the sound entries, 4 and 6 are share and track info, and 11 to 19 act
		// on the cache or on playback of the chosen position. Any other group goes to the
		// superclass.
		switch (item.getGroupId()) {
			case 1: { // Ringtone
				if (ringtoneAllowed) {
					// From API 23 the system write-settings grant is needed before a sound can be
					// set. Without it, the request waits in the pending fields while the user
					// visits the settings screen, and onActivityResult resumes it.
					if (canWriteSettings()) {
						handleStoragePermissionResult(PERMISSIONS_REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
					}
				}
				break;
			}
			case 2: { // Notification
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleStoragePermissionResult(PERMISSIONS_REQUEST_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
					}
				}
				break;
			}
			case 3: { // Alarm
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleStoragePermissionResult(PERMISSIONS_REQUEST_ALARM, position);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, position);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE: { // Share...
				if (shareAllowed) {
					String shareText="";
					Intent shareIntent=null;

					if (playlist!=null) {
						final AudioItem audioItem=playlist.getItem(position);
						if (audioItem!=null) {
							// buildNowPlayingText formats the item's title, artist, album, year
							// and possibly its uri into the listening_to text that is shared as
							// plain text.
							shareText=buildNowPlayingText(audioItem);
							if (shareText.length()==0) {
								shareText=getString(R.string.listening_to, StationInfo.getName(this, accentColor));
							}
							shareIntent=new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent!=null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case MENU_GROUP_TRACK_INFO: { // Track Info...
				if (playlist!=null) {
					final AudioItem audioItem=playlist.getItem(position);
					if (audioItem!=null) {
						// The item is stored before the dialog is shown because onPrepareDialog
						// reads pendingTrackItem to pick and start the fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 11: { // Download File
				if (playlist!=null) {
					final AudioItem audioItem=playlist.getItem(position);
					// Only downloadable, non-stream items are fetched. A bound cache service is
					// called directly; otherwise AudioCacheService is started with a DOWNLOAD
					// intent carrying the uri and AUTOPLAY set to true.
					if (audioItem!=null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						if (cacheService!=null) {
							cacheService.requestDownload(audioItem.uri, false, true);
						} else {
							final Intent serviceIntent=new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: { // Download File, No Play
				//
				// Check for errors
				//
				if (playlist==null) {
					break;
				}

				final AudioItem audioItem=playlist.getItem(position);
				// Same filter as the download-and-play entry, but the download is requested with
				// auto-play off.
				if (audioItem==null || !audioItem.isDownloadable() || audioItem.kind.isStream()) {
					break;
				}

				if (cacheService!=null) {
					cacheService.requestDownload(audioItem.uri, false, false);
				} else {
					final Intent serviceIntent=new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
					serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				break;
			}
			case 13: { // Cancel Download
				//
				// Check for errors
				//
				if (playlist==null || cacheService==null) {
					break;
				}

				final AudioItem audioItem=playlist.getItem(position);
				if (audioItem!=null) {
					cacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 14: { // Play Now
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: { // Pause
				if (audioService!=null && playlist!=null) {
					// Pause and stop reach the service only when its playlist matches this one and
					// the chosen position is playable, so a menu on this screen cannot pause
					// another screen's audio.
					boolean matches=playlist.matches(audioService.getPlaylist());
					matches=matches && playlist.isPlayable(position);

					if (matches) {
						audioService.playerType=3;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 17: { // Stop
				if (audioService!=null && playlist!=null) {
					boolean matches=playlist.matches(audioService.getPlaylist());
					matches=matches && playlist.isPlayable(position);

					if (matches) {
						audioService.playerType=3;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 18: { // Reset
				if (audioService!=null && playlist!=null) {
					boolean notifyChanged=false;
					boolean matches=playlist.matches(audioService.getPlaylist());
					matches=matches && playlist.isPlayable(position);

					// When the service plays this playlist, its playback is reset and the item's
					// cached progress returns to 0. Otherwise only the cached progress is cleared,
					// because the file may be cached without playing. Either way the list is
					// redrawn to show it.
					if (matches) {
						audioService.playerType=3;
						audioService.setAutoPlay(false);

						audioService.resetPlayback();

						if (cacheService!=null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}

						notifyChanged=true;
					} else if (cacheService!=null) { // The file might not be playing, but it could have been cached
						cacheService.setProgress(playlist.getUri(position), 0);
						notifyChanged=true;
					}
					if (notifyChanged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: { // Delete File
				//
				// Check for errors
				//
				if (playlist==null) {
					break;
				}

				final AudioItem audioItem=playlist.getItem(position);
				if (audioItem==null) {
					break;
				}

				// A bound cache service deletes the file directly; otherwise AudioCacheService is
				// started with a DELETE intent for the uri.
				if (cacheService!=null) {
					cacheService.deleteCachedFile(audioItem.uri);
				} else {
					final Intent serviceIntent=new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
					startService(serviceIntent);
				}
				break;
			}
			default: { // Invalid menu item
				return super.onContextItemSelected(item);
			}
		}

		// Every group handled above counts as consumed, even when its checks made it do nothing.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192147_activity_title);

		//
		// Set up the view
		//
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(View.NO_ID) lets the inflated radio_controls root keep its own id instead
		// of taking the stub's id. The stub is hidden if inflation yields nothing.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		//
		// Set up the click handler for the play button
		//
		if (playButton==null) {
			// The three buttons are looked up once here, and updatePlayPauseButtons looks them up
			// again later if a reference is still null.
			playButton=(ImageButton) findViewById(R.id.play);
		}
		if (playButton!=null) {
			playButton.setOnClickListener(this);
		}

		//
		// Set up the click handler for the pause button
		//
		if (pauseButton==null) {
			pauseButton=(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			pauseButton.setOnClickListener(this);
		}

		//
		// Set up the click handler for the stop button
		//
		if (stopButton==null) {
			stopButton=(ImageButton) findViewById(R.id.stop);
		}
		if (stopButton!=null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView=(RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when the adapter content changes.
		recyclerView.setHasFixedSize(true);

		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor==-1) {
			accentColor=StationInfo.getIndex(this);
		}

		boolean getTrackInfo;
		// A pending fetch (pendingTrackItem) or an open info dialog (showingTrackInfo) counts as
		// track info in progress. That changes how old a saved playlist may be below.
		if (savedInstanceState!=null) {
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			pendingTrackItem=(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			getTrackInfo=(pendingTrackItem!=null ? true : showingTrackInfo);
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText=savedInstanceState.getString("StatusText");
			// Restores the status line as it was before recreation, without waiting for a
			// broadcast from the service.
			if (statusText!=null) {
				setTrackTitle(statusText);
			}

			// Update the refresh action view when ready
			//
			startProgressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			getTrackInfo=false;
		}

		//
		// Initialize the play lists
		//
		refreshPending=false;
		// When the manager is neither loading nor expanding, a new playlist is prepared now.
		// Otherwise its pending broadcast will deliver the playlist to PlaylistManagerReceiver.
		if (!Radio192147_PlaylistManager.isLoadingOrExpanding(this)) { // Not in limbo
			//
			// Check if the playlist is expandable
			//
			playlistExpandable=Playlist.isExpandable(this,
					R.array.Radio192147_track_types, R.array.Radio192147_track_files);
			if (playlistExpandable) {
				final long playlistAgeInMillis;

				needRefreshAction=true;

				// With no track-info work in progress, a saved playlist up to 24 * 60 * 60 * 1000
				// = 86,400,000 ms old is accepted; otherwise 0 is passed as the maximum age.
				if (!showingTrackInfo && !getTrackInfo) {
					playlistAgeInMillis=24 * 60 * 60 * 1000; // 24 hours
				} else {
					playlistAgeInMillis=0;
				}

				loadPlaylistFile(playlistAgeInMillis);
			} else {
				//
				// Use the playlist as-is from the .xml resource files
				//
				final Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
				expander.path="Radio192147/radio_playlist_687175_236164_192147";
				final Playlist.PlaylistExpander resourceExpander=expander.withResources(this, R.array.Radio192147_track_files,
						R.array.Radio192147_track_titles, R.array.Radio192147_track_descriptions,
						R.array.Radio192147_track_types);
				// AUTOMATIC source, the current shuffle mode and repeat OFF match what
				// expandPlaylist configures, so both paths start from the same settings.
				resourceExpander.source=Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode=currentShuffleMode();
				resourceExpander.repeatMode=Playlist.RepeatMode.OFF;
				resourceExpander.className=getClass().getName();
				playlist=resourceExpander.build();

				// Attaches or updates the list adapter at once, because no broadcast will arrive
				// on this path.
				refreshTrackList();
			}
		} else { // The playlist is still being loaded or expanded
			// After recreation, the saved flags are kept. On a fresh start, they are recomputed so
			// the refresh action appears while the manager is still working.
			if (savedInstanceState==null) {
				needRefreshAction=playlistExpandable=Playlist.isExpandable(this,
						R.array.Radio192147_track_types, R.array.Radio192147_track_files);
			}

			// startRefreshSpinner only records the request here because the options menu is not
			// built yet.
			if (Radio192147_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		//
		// Set up volume control
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Fills the layout's ad container.
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager wm=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display=wm.getDefaultDisplay();
		if (display!=null) {
			// The display rotation is recorded when the activity is created.
			displayRotation=display.getRotation();
		}

		// -1 tells applyToolbarColors to take the icon colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		//
		// Create the dialog
		//
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position. Both OK and cancel clear
				// showingTrackInfo so a recreated activity does not reopen the dialog.
				trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder=new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo=false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo=false;
					}
				});
				final AlertDialog alertDialog=builder.create();
				return alertDialog;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Cancelling the progress dialog aborts the running fetch and forgets the request.
				// removeDialog discards the managed dialog so a later request builds a fresh one.
				final ProgressDialog progressDialog=new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask!=null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default: {
				break;
			}
		}

		return super.onCreateDialog(dialogId);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		//
		// Inflate the menu; this adds items to the action bar if it is present
		//
		final MenuInflater inflater=getMenuInflater();
		// Share and refresh are taken from the inflated menu or removed according to
		// shareMenuVisible and needRefreshAction.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		//
		// Conditionally add or remove the Share option in the Android Action Bar
		//
		if (shareMenuVisible) {
			// Show Share as an Action in the Android Action Bar.
			//
			MenuItem shareItem=menu.findItem(R.id.share);
			if (shareItem!=null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				//
				// Get and set the fully visible icon for the Share action
				//
				if (shareItem!=null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		//
		// Add the Refresh/Progress action
		//
		if (needRefreshAction) { // Use a refresh button as the action view
			// Keeping the refresh item lets a spinner request made during onCreate, or restored
			// from saved state, start now that the item exists.
			refreshMenuItem=menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else { // Just remove the refresh action button
			refreshMenuItem=null;

			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the superclass with false as its third argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running at destruction is cancelled, and the pending request and service
		// reference are dropped with the activity.
		if (trackInfoTask!=null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem=null;
		audioService=null;
	}

	/**
	 * Handles the user selecting an item in the Options Menu.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		//
		// Handle item selection
		//
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				handled = true;
				String shareText = "";
				// Share text is chosen in order: the service's now-playing text (unless it is the
				// no_track placeholder) followed by the current item's uri when the item shows it;
				// otherwise the local playlist's current item; otherwise the station name. For
				// example, title "Song" and a shown uri give the listening_to text for "Song", a
				// space, then the uri.
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					//
					// Add the URL if there is one
					//
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.showsUri()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}

							shareText += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
				}

				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio192147.this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			// Saves the list position first, then starts a forced expansion that also saves the
			// result and shows the spinner.
			case R.id.refresh: {
				//
				// Invoke refresh: force re-expanding the playlist then save it
				//
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off: {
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
			// Only shows a no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and playback state on every pause, so refreshTrackList can
		// restore the list position later.
		savePlaybackState();

		retainedInstance=false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		//
		// Prepare the dialog before it is shown
		//
		super.onPrepareDialog(id, dialog);

		if (id==DIALOG_TRACK_INFO) {
			// onPrepareDialog also runs when a recreated activity restores the dialog, and nothing
			// is filled unless the info is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView==null) {
				return;
			}

			final TextView trackTitle=(TextView) trackInfoView.findViewById(R.id.title_text);
			if (trackTitle!=null) {
				// An empty title shows the track_has_no_title text instead.
				if (trackInfoTitle!=null && trackInfoTitle.length()>0) {
					trackTitle.setText(trackInfoTitle);
				} else {
					trackTitle.setText(getString(R.string.track_has_no_title));
				}
			}

			final View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine=trackInfoView.findViewById(R.id.artist_line);
			final TextView artistView=(TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, stream details, description) shows its heading,
			// divider line and text together when the value is non-empty, and hides all three
			// otherwise.
			if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
				if (artistHeading!=null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine!=null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView!=null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading!=null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine!=null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistView!=null) {
					artistView.setVisibility(View.GONE);
				}
			}

			final View albumHeading=trackInfoView.findViewById(R.id.album_heading);
			final View albumLine=trackInfoView.findViewById(R.id.album_line);
			final TextView albumView=(TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
				if (albumHeading!=null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine!=null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView!=null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading!=null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine!=null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumView!=null) {
					albumView.setVisibility(View.GONE);
				}
			}

			final View yearHeading=trackInfoView.findViewById(R.id.year_heading);
			final View yearLine=trackInfoView.findViewById(R.id.year_line);
			final TextView yearView=(TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear!=null && trackInfoYear.length()>0) {
				if (yearHeading!=null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine!=null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView!=null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading!=null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine!=null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearView!=null) {
					yearView.setVisibility(View.GONE);
				}
			}

			final View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastView=(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
				if (shoutcastHeading!=null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine!=null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView!=null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading!=null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine!=null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView!=null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}

			final View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine=trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionView=(TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
				if (descriptionHeading!=null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine!=null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView!=null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					final ScrollView scrollView=(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView!=null) { // Restore the saved scroll position after the description is set
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								// Posting delays the scroll until the ScrollView has laid out the
								// new description, so the saved offset can be reached.
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading!=null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine!=null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionView!=null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id==DIALOG_GETTING_TRACK_INFO) {
			// The fetch depends on the item: a stream uses StreamInfoTask on its uri, a bundled
			// asset uses AssetInfoTask on an asset file descriptor, and any other item uses
			// RemoteInfoTask on its uri. Each task is stored in trackInfoTask so cancel and
			// onDestroy can stop it.
			if (pendingTrackItem!=null) {
				final AudioItem audioItem=pendingTrackItem;

				if (audioItem.kind.isStream()) { // Shoutcast
					// isDifferentFromLastBad returns false when the uri is null or equals
					// lastBadHtml. In that case, no request is made and the dialog is built from
					// the item alone with an empty result.
					if (!isDifferentFromLastBad(audioItem.uri)) {
						showTrackInfo(audioItem, TrackResult.empty());

						return;
					}

					pendingTrackItem=audioItem;
					final StreamInfoTask.ResultListener trackInfoListener=new StreamInfoTask.ResultListener() {
						@Override
						public void onResult(final TrackResult info) {
							showTrackInfo(audioItem, info);
						}

						@Override
						public void onError(final String html, final int code) {
							// Only failure codes -3 and -1 keep the returned HTML. Any failure closes
							// the progress dialog with a toast.
							switch (code) {
								case StreamInfoTask.ERROR_HTTP:
								case StreamInfoTask.ERROR_NO_STATUS: {
									lastBadHtml=html;
									break;
								}
								default: {
									break;
								}
							}
							// The dialog is removed and the toast shown through the handler, so
							// they run on the UI thread whichever thread reports the error.
							if (handler!=null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Radio192147.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					final StreamInfoTask task=new StreamInfoTask(trackInfoListener);
					trackInfoTask=task;
					task.execute(new String[] {audioItem.uri});
				} else if (audioItem.isLocalAsset()) { // Local asset
					pendingTrackItem=audioItem;
					final TrackInfoListener trackInfoListener=new TrackTagsListener(this, audioItem);
					final AssetInfoTask task=new AssetInfoTask(trackInfoListener);
					trackInfoTask = task;
					try {
						String pathInAssets = audioItem.uri;
						// An asset path gets the playlist folder prefix when the folder is
						// non-empty. For example, folder "radio" and uri "a.mp3" open
						// "radio/a.mp3".
						if (playlist!=null && playlist.folder!=null && !"".equals(playlist.folder)) { // Make sure there is a folder
							pathInAssets = playlist.folder + "/" + pathInAssets;
						}

						task.execute(getAssets().openFd(pathInAssets));
					} catch (IOException e) {
						e.printStackTrace();

						// A missing asset clears the request at once, so the progress dialog
						// closes with an error instead of waiting for a task that never started.
						trackInfoTask=null;
						pendingTrackItem=null;

						if (handler!=null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Radio192147.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else { // Web file
					final String uri=audioItem.uri;

					pendingTrackItem=audioItem;
					final TrackInfoListener trackInfoListener=new TrackTagsListener(this, audioItem);
					final RemoteInfoTask task=new RemoteInfoTask(trackInfoListener);
					trackInfoTask=task;
					task.execute(new String[] {uri});
				}
			} else { // There is no pending request
				// Reached when the dialog is shown with no request stored, for example after
				// recreation without a saved item. The dialog is closed with an error toast.
				if (handler!=null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio192147.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		// The grant callback carries only the request code, so the track comes from
		// pendingTrackPosition, which was stored before the prompt.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0]==PackageManager.PERMISSION_GRANTED) { // Permission was granted
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0]==PackageManager.PERMISSION_GRANTED) { // Permission was granted
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0]==PackageManager.PERMISSION_GRANTED) { // Permission was granted
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared after every result, granted or not, so a stale position cannot be reused by a
		// later request.
		pendingPermissionRequest=-1;
		pendingTrackPosition=-1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the user returns to an expandable playlist, a playlist the manager reports as
		// EXPANDED is expanded again. A SAVED one is reloaded if it is at most
		// DateUtils.DAY_IN_MILLIS (86,400,000 ms) old.
		if (playlistExpandable) {
			AdManager.resume();

			final PlaylistStatus status=Radio192147_PlaylistManager.getStatus(this);
			if (status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status==PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainedInstance=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a fetch in progress is stored, and onCreate reads its presence as a sign that track
		// info was being requested.
		if (pendingTrackItem!=null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is written, and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView!=null) {
				final View scrollView=trackInfoView.findViewById(R.id.scrollview);
				if (scrollView!=null) {
					trackInfoScrollY=scrollView.getScrollY();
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
	protected void onStart() {
		super.onStart();

		// The default play mode is re-read from preferences on every start.
		playbackMode=PodcastPreferences.getDefaultPlayMode(this);

		//
		// Bind to the audio service if it is not already bound
		//
		if (!serviceBound && !serviceStarting) {
			serviceStarting=true;
			final Intent serviceIntent=new Intent("com.ralronex.narodnamuzika.audio.action.START", null, Radio192147.this, AudioService.class);
			// The START intent carries player type 3, the same value this screen writes to
			// audioService.playerType.
			serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so every start and stop pair registers and unregisters it once.
		if (audioServiceReceiver==null) { // (Re)register the Now Playing receiver
			//
			// Create the filter for the Now Playing receiver
			//
			final IntentFilter audioServiceIntentFilter=new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if (audioServiceReceiver!=null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (ringtoneReceiver==null) { // (Re)register the Set Ringtone receiver
			//
			// Create the filter for the Set Ringtone receiver
			//
			final IntentFilter ringtoneIntentFilter=new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver=new SetRingtoneReceiver();
			if (ringtoneReceiver!=null) {
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (playlistReceiver==null) { // (Re)register the playlist receiver
			final IntentFilter podcastIntentFilter=new IntentFilter("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_LOADED");
			podcastIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			podcastIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_SAVED");
			podcastIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			podcastIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.ERROR");
			podcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver=new PlaylistManagerReceiver();
			if (playlistReceiver!=null) {
				registerReceiver(playlistReceiver, podcastIntentFilter);
			}
		}

		// Brings the controls up to date right away if the service is already bound.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		//
		// Save the played playlist if there is one
		//
		if (playlistExpandable && !Radio192147_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask!=null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask=null;
		}

		//
		// Unbind from the audio service
		//
		if (serviceBound) {
			// Unbinding resets both flags, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound=false;
			serviceStarting=false;
		}

		//
		// Unregister the broadcast receivers
		//
		if (audioServiceReceiver!=null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if (ringtoneReceiver!=null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
		}
		if (playlistReceiver!=null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (timeCurrentView!=null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (seekBar!=null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (blinkTimer!=null) {
			blinkTimer.stop();
		}

		//
		// Clear the current values
		//
		trackTitleView=null;

		// trackTitleView and seekBar are nulled so they are looked up again later. With
		// trackTitleView null, the next updatePlaybackUi rewrites the title from the service.
		seekBar=null;

		// The spinner is collapsed on stop; onRestart or a new refresh can show it again.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColorNew, final int toolbarIconColor) {
		// -1 means the swatch gave no toolbar colour, and the controls bar keeps its current
		// background. The icon colour is still applied.
		if (toolbarColorNew!=-1) {
			toolbarColor=toolbarColorNew;

			final LinearLayout trackLayout=(LinearLayout) findViewById(R.id.music_controls);
			if (trackLayout!=null) {
				trackLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarIconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets the main view for the activity.
	 * 
	 * @see AndromoActivity
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// =============================================================================================
	// New methods
	// =============================================================================================

	private void setTimeText(final String newTimeString) {
		// The time view is looked up lazily because it lives in the layout inflated from the view
		// stub.
		if (timeCurrentView==null) {
			timeCurrentView=(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView!=null) {
			timeCurrentView.setText(newTimeString);
		}
	}

	/**
	 * Builds a shareable listening_to sentence for an item. The artist variable is reused to
	 * accumulate the whole text after the title.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingText;

		final String title;
		String artist;
		String album;
		String year;

		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;

		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;

				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);

				// Extras are wrapped in parentheses and joined with commas. For example, title
				// "T", artist "A", no album, year "Y" gives "T (A, Y)"; only album "B" gives "T
				// (B)"; no extras gives "T".
				nowPlayingText = title + (hasArtist || hasAlbum || hasYear ? " (" : "");
				artist = nowPlayingText + (hasArtist ? artist + (hasAlbum ? ", " + album : "") + (hasYear ? ", " + year : "") : (hasAlbum ? album + (hasYear ? ", " + year : "") : (hasYear ? year : "")));
				artist = artist + (hasArtist || hasAlbum || hasYear ? ")" : "");

				// When the item shows its uri, it is appended after a space, for example "T (A)
				// uri".
				if (item.showsUri()) {
					final StringBuilder temp = new StringBuilder(artist);
					artist = (artist.length() > 0 ? temp.append(" ") : temp).append(item.uri).toString();
				}
			} else {
				// Without a title, the uri alone is used, or an empty string when there is no uri
				// either.
				final String uri=item.uri;

				if (uri != null && uri.length() > 0) {
					artist = item.uri;
				} else {
					artist = "";
				}
			}
		} else {
			artist = "";
		}

		// The result is always the listening_to format applied to the assembled text, even when
		// that text is empty.
		nowPlayingText = getString(R.string.listening_to, artist);

		return nowPlayingText;
	}

	private void handleStoragePermissionResult(final int requestId, final int position) {
		//
		// Store the request so it can still be used after the permission is granted
		//
		pendingPermissionRequest=requestId;
		// The request is stored first because the rationale dialog and the system permission
		// prompt answer asynchronously, without the original arguments.
		pendingTrackPosition=position;

		//
		// Check if permission to write external storage is available
		//
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!=PackageManager.PERMISSION_GRANTED) {
			// If Android says a rationale should be shown, a confirm dialog explains it, and OK
			// then requests WRITE_EXTERNAL_STORAGE using the stored request as the code. Otherwise
			// the permission is requested directly, and the answer arrives in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//
				// Show an explanation (why the permission is needed)
				//
				final String message=getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: { // Request the storage permission
										ActivityCompat.requestPermissions(Radio192147.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: { // Cancel and reset the request state
										pendingPermissionRequest=-1;
										pendingTrackPosition=-1;
										break;
									}
									default: { // Cancel and reset the request state
										pendingPermissionRequest=-1;
										pendingTrackPosition=-1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() { // Cancel and reset the request state
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingPermissionRequest=-1;
								pendingTrackPosition=-1;
							}
						}
				);
			} else {
				//
				// Request the permission. The result will be received in onRequestPermissionsResult()
				//
				ActivityCompat.requestPermissions(this, new String[]
						{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
			}
		} else {
			//
			// Permission is available
			//
			switch (requestId) {
				// With the storage permission already granted, the sound is set at once, and the
				// pending fields are then cleared.
				case PERMISSIONS_REQUEST_RINGTONE: { // Request to set a ringtone
					setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSIONS_REQUEST_NOTIFICATION: { // Request to set a notification sound
					setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSIONS_REQUEST_ALARM: { // Request to set an alarm sound
					setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingPermissionRequest=-1;
			pendingTrackPosition=-1;
		}
	}

	/**
	 * Loads the saved playlist.
	 * 
	 * @see	Radio192147_PlaylistManager
	 */
	private void loadPlaylistFile(final long playlistAgeInMillis) {
		//
		// Load the saved Playlist from the last session
		//
		final Intent serviceIntent=new Intent("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.action.LOAD", null, this, Radio192147_PlaylistManager.class);
		// The manager reads the file name and maximum age from these extras and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192147_playlist.json");
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAgeInMillis);
		startService(serviceIntent);
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
		// The request is cleared at once, so a later cancel or onDestroy does not act on a fetch
		// that has already finished.
		trackInfoTask=null;
		pendingTrackItem=null;

		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					//
					// Show the fetched track info in the requested dialog
					//
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A null or empty result leaves only the item title and no stream details.
					if (result==null || result==TrackResult.empty()) { // No stream information
						trackInfoTitle=audioItem.title;
						trackInfoShoutcast="";
					} else { // Extracted
						final String lineBreak=System.getProperty("line.separator");
						final String description=result.getSongTitle();

						// A non-empty song title is appended after a blank line. For example,
						// title "Station" and song "Artist - Song" give "Station", an empty line,
						// then "Artist - Song".
						if (description.length()>0) {
							trackInfoTitle=audioItem.title + lineBreak + lineBreak + description;
						} else {
							trackInfoTitle=audioItem.title;
						}

						// A non-zero status reads as online. The details are five lines: status,
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						final String status=(result.status!=0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						final String listeners=getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						final String peakListeners=getString(R.string.metadata_peak_listeners, result.peakListeners);
						final String maxListeners=getString(R.string.metadata_max_listeners, result.maxListeners);
						final String bitrateString=getString(R.string.metadata_bitrate, result.bitrate);
						final StringBuilder shoutcastTextBuilder=new StringBuilder();

						shoutcastTextBuilder.append(status).append(lineBreak).append(listeners).append(lineBreak).append(peakListeners).append(lineBreak).append(maxListeners).append(lineBreak).append(bitrateString);

						trackInfoShoutcast=shoutcastTextBuilder.toString();
					}
					// Streams carry no tags, so artist, album and year are blanked and their
					// sections are hidden by onPrepareDialog.
					trackInfoArtist="";
					trackInfoAlbum="";
					trackInfoYear="";
					trackInfoDescription=audioItem.description;
					trackInfoScrollY=0;

					showingTrackInfo=true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be different
	 * objects. It also stores the mode name under PLAYLIST_MODE in the shared AudioActivity
	 * preferences. A null or empty toastText shows no toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
		if (playlist!=null) {
			playlist.shuffleMode=shuffleMode;
		}
		final Playlist audioServicePlaylist;
		if (audioService!=null) {
			audioServicePlaylist=audioService.getPlaylist();
		} else {
			audioServicePlaylist=null;
		}
		if (audioServicePlaylist!=null) {
			audioServicePlaylist.shuffleMode=shuffleMode;
		}
		final SharedPreferences preferences=getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences!=null) {
			final SharedPreferences.Editor editor=preferences.edit();
			if (editor!=null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is already on disk when the
				// method returns.
				editor.commit();
			}
		}
		if (toastText!=null && toastText.length()>0) {
			showToast(toastText);
		}
	}

	/**
	 * Goes through the service's setRepeatMode rather than setting a field on its playlist. The
	 * mode name is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		if (audioService!=null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist!=null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences preferences=getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (preferences!=null) {
			final SharedPreferences.Editor editor=preferences.edit();
			if (editor!=null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText!=null && toastText.length()>0) {
			showToast(toastText);
		}
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by the which argument.
		// Dismissing with back or outside touch goes to cancelListener.
		final AlertDialog alertDialog=new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create();
		alertDialog.show();
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// The pause button shows only when playback is running and the service's playlist matches
		// this one. In every other case, the play button shows, so exactly one of the two is
		// visible whenever both buttons exist.
		boolean said=playing && isPlayingThisPlaylist();

		if (playButton==null) {
			playButton=(ImageButton) findViewById(R.id.play);
		}
		if (playButton!=null) {
			if (said) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton==null) {
			pauseButton=(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			if (said) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cacheFileExists(final String uri) {
		// Resolves the uri to its cache path through the bound service and checks that the file
		// exists. It returns false without a service or with a null or empty uri.
		return cacheService!=null && uri!=null && uri.length()>0 && new File(cacheService.getPath(uri)).exists();
	}

	private boolean isDifferentFromLastBad(final String result) {
		String lastBadResult;

		lastBadResult=lastBadHtml;

		// A null input always counts as not different.
		return (result!=null && !result.equals(lastBadResult));
	}

	private void requestWriteSettingsPermission(final int requestId, final int position) {
		//
		// Store the request so it can still be used after the permission is granted
		//
		pendingPermissionRequest=requestId;
		pendingTrackPosition=position;

		final String message=getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: { // Prompt for MANAGE_WRITE_SETTINGS
								// Opens the system screen where the user can let this package
								// modify system settings. The result comes back under
								// REQUEST_WRITE_SETTINGS.
								final Intent intent=new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: { // Cancel and reset the request state
								pendingPermissionRequest=-1;
								pendingTrackPosition=-1;
								break;
							}
							default: { // Cancel and reset the request state
								pendingPermissionRequest=-1;
								pendingTrackPosition=-1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() { // Cancel and reset the request state
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest=-1;
						pendingTrackPosition=-1;
					}
				}
		);
	}

	/**
	 * Copies the playback state of the service's playlist to the given playlist and hands it to the service.
	 */
	private void syncPlaylistWithService(final Playlist newPlaylist) {
		if (audioService!=null && newPlaylist!=null) {
			final Playlist audioServicePlaylist=audioService.getPlaylist();
			if (audioServicePlaylist!=null) {
				Playlist.prepare();
				// If the service already holds the activity's current playlist object, no index is
				// copied. Only the playback state is taken over and the new playlist is handed to
				// the service.
				if (!audioServicePlaylist.isSameObject(playlist)) {
					// A service playlist with different content is left alone, and the new
					// playlist is not handed over.
					if (!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is used when it still points at the service's current
					// item. Otherwise, the current item is looked up in the new playlist by item,
					// then by uri. For example, a current item found only by uri at 4 makes 4 the
					// new index.
					int index=audioServicePlaylist.getCurrentIndex();
					if (index==-1 || !AudioItem.sameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem=audioService.getCurrentItem();
						if (currentItem!=null) {
							index=newPlaylist.indexOf(currentItem);
							if (index==-1) {
								index=newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index=-1;
						}
					}
					// An unknown item gives -1, which fails isValidIndex, so the new playlist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState=audioService.getState();
			}
			// A service with no playlist also receives the new one, without any index or state
			// copied.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType=3;
		}
	}

	private void showToast(final String toastText) {
		if (toastText!=null && toastText.length()>0) {
			// One Toast is reused, so a quick run of shuffle or repeat changes replaces the text
			// instead of queuing several toasts.
			if (toast==null) {
				toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast!=null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(final int toolBarIconColorNew){
		// -1 means the colour comes from the toolbar theme's text colour when that theme attribute
		// resolves. Any other value is used as given.
		if (toolBarIconColorNew==-1) {
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) { // There is a theme
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarIconColor = toolBarIconColorNew;
		}

		// The alternate colour starts as the icon colour and becomes the theme's accent when the
		// theme resolves, with the icon colour as that lookup's fallback.
		toolbarIconColorAlt = toolbarIconColor;
		final int toolbarThemePopup = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemePopup != 0) { // There is a theme
			toolbarIconColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemePopup), toolbarIconColor);
		}

		final ImageView play=(ImageView) findViewById(R.id.play);
		if (play!=null) {
			// SRC_IN tints every opaque pixel of the icon with the colour and keeps its shape.
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause=(ImageView) findViewById(R.id.pause);
		if (pause!=null) {
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle=(TextView) findViewById(R.id.track_title);
		if (trackTitle!=null) {
			trackTitle.setTextColor(toolbarIconColor);
		}
		final TextView currentTime=(TextView) findViewById(R.id.time_current);
		if (currentTime!=null) {
			currentTime.setTextColor(toolbarIconColor);
		}
		final ImageView stop=(ImageView) findViewById(R.id.stop);
		if (stop!=null) {
			stop.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtoneOrSound(final int position, final int ringtoneType) {
		// Setting a sound requires mounted external storage; otherwise a toast names the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			//
			// Get the item from the current playlist
			//
			if (playlist!=null) {
				AudioItem audioItem=null;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem!=null) {
					// Live streams cannot become sounds. A ringtone is also refused on a device
					// with no phone radio, but notification and alarm sounds are still allowed
					// there.
					if (audioItem.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isCellularAvailable() && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Start the SetRingtoneService to set the ringtone in the background.
						final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
						// The playlist folder goes with the item so the service can locate a
						// bundled file.
						serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { // External storage is not available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(final String newStatus) {
		// statusText is updated even when the view is missing, so the text survives until the view
		// can be found.
		statusText=newStatus;

		if (trackTitleView==null) {
			trackTitleView=(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView!=null) {
			trackTitleView.setText(newStatus);
		}
	}

	/**
	 * Starts playing the specific item's index in the playlist.
	 */
	private void playTrackAt(final int position) {
		//
		// Set the playlist index
		//
		if (playlist!=null) {
			// The index is set before the adapter lookup, so the list's current mark moves even
			// when no item comes back.
			playlist.setCurrentIndex(position);
		}

		//
		// Check for errors
		//
		final PlaylistAdapter adapter=(PlaylistAdapter) recyclerView.getAdapter();
		// The item is fetched through the adapter, so playback needs an attached adapter. A null
		// adapter or an out-of-range position stops here.
		AudioItem item=(adapter!=null ? adapter.getItem(position) : null);

		if (item==null) {
			return;
		}

		if (audioService!=null) {
			//
			// Override the playlist that is currently playing with our own playlist and start playback
			//
			audioService.setPlaylist(playlist);
			audioService.playerType=3;
			audioService.setAutoPlay(false);
			final Intent serviceIntent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Clearing the view reference makes updatePlaybackUi rewrite the title from the
			// service.
			trackTitleView=null;

			// If not yet bound, the play intent is reused to bind, and onServiceConnected then
			// updates the UI.
			if (!serviceBound) { // Bind to it now if it still isn't
				serviceStarting=true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private String ringtoneTypeName(final int ringtoneType) {
		String result;

		// Maps the three RingtoneManager types to display names. Any other type throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
			}
		}

		return result;
	}

	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		//
		// Expand the playlist
		//
		final Intent serviceIntent=new Intent("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192147_PlaylistManager.class);

		// The manager gets a freshly built playlist with the same path, source, shuffle mode and
		// class name as the direct build in onCreate. The intent carries the resource array ids
		// and file name, and with SAVE_AFTER_EXPANDING the manager saves the result. The outcome
		// arrives as PLAYLIST_EXPANDED or ERROR.
		final Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
		expander.path="Radio192147/radio_playlist_687175_236164_192147";
		expander.source=Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode=currentShuffleMode();
		expander.repeatMode=Playlist.RepeatMode.OFF;
		expander.className=getClass().getName();
		Radio192147_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192147_track_files);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192147_track_titles);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192147_track_descriptions);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192147_track_types);
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192147_playlist.json");
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
		// ERROR_EXPANDING, or until onStop.
		startRefreshSpinner();
	}

	private void refreshTrackList() {
		if (recyclerView!=null) {
			final PlaylistAdapter adapter;

			// The first call creates the adapter with this activity as context and as both
			// listeners. Later calls only swap its playlist, so the adapter instance is kept.
			if (recyclerView.getAdapter()==null) {
				adapter=new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio192147);
				recyclerView.setAdapter(adapter);
			} else {
				adapter=(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter!=null) {
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences preferences=getPreferences(MODE_PRIVATE);
			if (preferences!=null) {
				// Scrolls to the first fully visible index that savePlaybackState stored under
				// listIndex, or to 0 when none is stored.
				final int firstVisibleIndex=preferences.getInt("listIndex", 0);
				if (layoutManager!=null) {
					layoutManager.scrollToPosition(firstVisibleIndex);
				}
			}

			if (refreshPending) {
				if (playlist!=null && audioService!=null) {
					final Playlist audioServicePlaylist=audioService.getPlaylist();

					final boolean matches=playlist.matches(audioServicePlaylist);
					// A deferred start plays track 0 only when the service is preparing, or is
					// paused on a playlist that does not match this one.
					if (audioService.isPreparing() ||
							(audioService.isPaused() && !matches)) {
						playTrackAt(0);
					}

					refreshPending=false;
				}
			}
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode=null;

		if (shuffleMode==null) {
			// The shuffle mode comes from the local playlist first, then from the service, and is
			// SEQUENTIAL when neither exists.
			if (playlist!=null) {
				shuffleMode=playlist.shuffleMode;
			} else if (audioService!=null) {
				shuffleMode=audioService.getShuffleMode();
			} else {
				shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager!=null) { // Save the track position
			// findFirstCompletelyVisibleItemPosition gives NO_POSITION for an empty list or when
			// no row is fully visible, and the index then becomes 0.
			int firstVisibleIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex==RecyclerView.NO_POSITION) { // The list is empty or no item is fully visible
				firstVisibleIndex=0;
			}

			final SharedPreferences preferences=getPreferences(MODE_PRIVATE);
			if (preferences!=null) {
				final SharedPreferences.Editor editor=preferences.edit();
				if (editor!=null) {
					editor.putInt("listIndex", firstVisibleIndex);

					if (playlist!=null) {
						// The playback state name and current index are stored in the activity's
						// private preferences along with the list position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		if (audioService==null || playlist==null) {
			return false;
		} else {
			// The service counts as playing this playlist when its playlist matches by content,
			// not only when it is the same object.
			return playlist.matches(audioService.getPlaylist());
		}
	}

	private boolean canWriteSettings() {
		boolean result;

		// Before API 23 (M), WRITE_SETTINGS is granted at install, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	private boolean isCellularAvailable() {
		final TelephonyManager tel= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A device without a TelephonyManager counts as having cellular, and only PHONE_TYPE_NONE
		// counts as having no phone radio.
		return (tel==null || (tel.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE));
	}

	private void startRefreshSpinner() {
		// Expanding the refresh item's action view shows the spinner. Without the item, the
		// request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem!=null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady=false;
		} else {
			startProgressWhenReady=true;
		}
	}

	private void stopRefreshSpinner() {
		// The remembered request is always cleared, so a later menu build does not start a spinner
		// that was already stopped.
		if (refreshMenuItem!=null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady=false;
	}

	private void updatePlaybackUi() {
		// The UI is only updated while the service plays this playlist, so another screen's audio
		// does not change these controls.
		if (audioService!=null && isPlayingThisPlaylist()) { // The current audio service is playing this playlist
			if (audioService.hasTrack()) {
				// The title is taken from the service only when the view reference was cleared,
				// for example by onStop or playTrackAt. Otherwise broadcasts keep it current.
				if (trackTitleView==null) { // Set the play status
					setTrackTitle(audioService.getNowPlayingText());
				}
				int resumeFrom=audioService.getPosition();
				if (resumeFrom!=-1) {
					setTimeText(TimeFormatter.format(resumeFrom));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView!=null) {
						// Removing before posting keeps a single progress loop alive instead of
						// starting a second chain on each call.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistFile() {
		//
		// Save the playlist
		//
		final Intent serviceIntent=new Intent("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.action.SAVE", null, this, Radio192147_PlaylistManager.class);
		// The playlist is passed through the manager's static setter, and the SAVE intent carries
		// only the file name.
		serviceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192147_playlist.json");
		Radio192147_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	// =============================================================================================
	// Inner classes
	// =============================================================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Registered in onStart for the five service broadcasts and unregistered in onStop.
			final String action = intent.getAction();

			// Broadcasts about a playlist from another screen are ignored.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) { // Changing status
				final String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant for valueOf
				// to accept it.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing takes the title from the service, shows the pause button early,
					// stops blinking with the time visible, and resets progress to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer!=null && timeCurrentView!=null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar!=null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						break;
					}
					// Stopped resets progress and shows the play button. The title is blanked
					// unless it already reads no_track.
					case Stopped: {
						if (seekBar== null) {
							seekBar=(SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar!=null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer!=null && timeCurrentView!=null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Playing restarts the progress loop through updatePlaybackUi and keeps the
					// time steadily visible.
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer!=null && timeCurrentView!=null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows the play button and starts blinking the elapsed time.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer!=null) {
							blinkTimer.start();
						}
						break;
					}
					default: {
						break;
					}
				}

				//
				// Update the list
				//
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the list so per-row status follows playback.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) { // The playback position is changing
				if (seekBar!=null) {
					// Seek positions are shown immediately, with 0 when the extra is absent.
					int i=intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setTimeText(TimeFormatter.format(i));
				} else {
					int resumeFrom=intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(resumeFrom));
				}
			} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String level = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. A non-empty text is blanked while the
				// service is stopped and the title is not already no_track, so a stopped player
				// does not show stale now-playing text.
				if (level!=null && level.length()!=0) {
					if (audioService!=null && audioService.getState()==AudioService.PlaybackState.Stopped &&
							statusText!=null && !statusText.equals(getString(R.string.no_track))) {
						level="";
					}
				} else {
					level=getString(R.string.no_track);
				}

				setTrackTitle(level);
			} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
				String level = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				// An error message replaces the title. A missing message leaves the title
				// unchanged.
				if (level!=null) {
					setTrackTitle(level);
				}
			}
		}
	}

	/**
	 * Handles the result of setting the ringtone.
	 * 
	 * @see SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the result of loading, expanding, or saving the playlist.
	 * 
	 * @see Radio192147_PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Registered in onStart for the manager's five broadcasts and unregistered in onStop.
			final String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean matches;

				matches = false;
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or its playlist matches the old local one, and stays false when there
				// is no service.
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					matches = (audioServicePlaylist == null || audioServicePlaylist.matches(playlist));
				}

				// A loaded playlist always starts with repeat OFF but keeps the current shuffle
				// mode.
				final Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode=currentShuffleMode();

				// The manager passes the playlist through a static field, not through the intent.
				Playlist newPlaylist=Radio192147_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist!=null) {
					//
					// Set the new playlist
					//
					playlist=newPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncPlaylistWithService(playlist);

					refreshTrackList();

					// The loaded playlist is saved again at once through the manager.
					savePlaylistFile();

					// matches can only be true when audioService exists, so the service is safe to
					// use here.
					if (matches) { // It matched, so preserve the change
						audioService.setPlaylist(playlist);
						audioService.playerType=3;
					}
					updatePlaybackUi();

					// If the service is paused on this playlist, the time display blinks again.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState()==AudioService.PlaybackState.Paused) {
						if (blinkTimer!=null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//
				// Expand the file if the saved copy could not be loaded
				//
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matches;

				matches = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					matches = (audioServicePlaylist == null || audioServicePlaylist.matches(playlist));
				}

				final Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode=currentShuffleMode();

				Playlist newPlaylist=Radio192147_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist!=null) {
					//
					// Set the new playlist
					//
					playlist=newPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncPlaylistWithService(playlist);

					refreshTrackList();

					if (matches) { // It matched, so preserve the change
						audioService.setPlaylist(playlist);
						audioService.playerType=3;
					}
				}

				// The spinner stops on every PLAYLIST_EXPANDED broadcast, even when the manager
				// has no playlist to give.
				stopRefreshSpinner();
			} else if ("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status;

				status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (status!=null) {
					// The STATUS extra must hold an exact PlaylistStatus name, and only
					// ERROR_EXPANDING triggers an action, which stops the spinner.
					final PlaylistStatus playlistStatus=PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();

							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs over every playlist item in the background. It returns true when any cache
			// entry was changed, so onPostExecute knows to redraw the list.
			boolean changed;
			if (playlist != null && cacheService != null) {
				final boolean storageAvailable = CacheSettings.isStorageAvailable();
				final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					final boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of the service's current item.
					final AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrent = audioItem.isSameAs(currentItem);
							if (cacheService.hasItem(uri)) {
								final CacheItem cacheItem = cacheService.getItem(uri);
								// An entry marked downloaded loses that mark when storage is
								// unavailable or its cached file is missing.
								if (cacheItem.downloaded && !(storageAvailable && cacheFileExists(uri))) {
									cacheService.setDownloaded(uri, false);
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries are requested again, but
								// only for downloadable, non-stream items.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
										cacheService.requestDownload(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									// An entry still marked playing or streaming is reset to
									// STOPPED when it is not the current item of this playlist.
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item of this playlist is marked STREAMING or PLAYING
							// according to the service, or PAUSED when the service is paused.
							if (playingThisPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded marks are checked against storage and
					// existing files.
					final int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded
									&& !(storageAvailable && cacheFileExists(uri))) {
								cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled, and
			// only while the list view still exists.
			if (!isCancelled() && changed && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows the track info dialog, using the fetched tags of a file or bundled asset when
	 * available.
	 */
	static final class TrackTagsListener implements TrackInfoListener {
		/**
		 * Holds the activity and the requested item, so a finished fetch can write its results
		 * into the activity's trackInfo fields.
		 */
		final Radio192147 radio;
		final AudioItem item;

		TrackTagsListener(final Radio192147 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info) {
			// The progress dialog is removed first. A null info leaves artist, album and year
			// blank, and stream details are always blank for files and assets. Setting
			// showingTrackInfo before showDialog lets onPrepareDialog fill the view.
			this.radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			this.radio.trackInfoTask = null;
			this.radio.trackInfoTitle = this.item.title;
			if (info != null) {
				this.radio.trackInfoArtist = info.artist;
				this.radio.trackInfoAlbum = info.album;
				this.radio.trackInfoYear = info.year;
			} else {
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
			}
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			this.radio.trackInfoScrollY = 0;
			this.radio.showingTrackInfo = true;
			this.radio.pendingTrackItem = null;
			this.radio.showDialog(DIALOG_TRACK_INFO);
		}
	}
}
