/*
 * A radio playlist screen: a list of tracks with play, pause and stop controls that drive a
 * separately running playback service. onStart binds AudioService and registers receivers for its
 * state, position, now-playing and error broadcasts, which update the title, time text, seek bar
 * and buttons only while the service holds a playlist matching the one shown. The playlist is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved
 * through Radio192095_PlaylistManager, whose broadcasts swap the new list into the adapter and the
 * service. Track context menus lead to permission dialogs for ringtone, notification and alarm
 * sounds, to sharing, to cache actions, and to a progress dialog (3) followed by a track info
 * dialog (2).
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
 * Serves as the click listener for the control buttons and as the adapter's track click and
 * context menu listener; refreshPlaylistAdapter passes this activity for both adapter callbacks.
 */
public class Radio192095 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * True while track info dialog 2 is open. The dialog's OK button and cancel clear it, and it
	 * is saved across recreation so onCreate can avoid accepting a day-old saved playlist.
	 */
	boolean showingTrackInfo;
	private static boolean initialFlag = true;
	/**
	 * One shared ParentChecker for every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker themeHelper = new ParentChecker();

	private int toolbarColor;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it once the refresh item can be found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it survives
	 * recreation and can be compared against the no_track string.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null until cacheConnection connects; download, delete and cache sync paths either check it
	 * or fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
	 * the dialog's fields and scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, saved with the instance state and reapplied
	 * after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * These texts feed dialog 2; they are filled just before showDialog(2) and saved so the dialog
	 * can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Item whose info lookup dialog 3 is running for; context menu group 6 sets it,
	 * onPrepareDialog(3) reads it, and a result, error or cancel clears it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream that returned no info, so the lookup for that stream is skipped next
	 * time; volatile so a write from a result callback is visible to reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the track arrays need expanding through the playlist manager; decides between
	 * loading a saved file and building directly, and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts track 0; onCreate clears it
	 * on every creation.
	 */
	private boolean pendingPlaylistRefresh;

	private boolean retainingInstance;
	/**
	 * Station index from StationInfo, -1 until onCreate looks it up; share text falls back to that
	 * station's name.
	 */
	int defaultStreamName = -1;

	/**
	 * Binding callback for the playback service: it picks up the service, refreshes the controls
	 * and then reconciles the service's playlist with the one shown.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// The null checks below allow for serviceReference.get() returning null.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// A paused track on this playlist restarts the blinking time display that onStop
			// stopped.
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) blinkTask.start();
					}
				}
			}

			// If the service holds a non-empty playlist matching the shown one, the activity
			// adopts the service's object so both share one current index and state; a non-empty
			// but different playlist is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.matches(oldPlaylist)) {
						playlist = oldPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(oldPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A refresh requested before the service was bound starts the first track now that
				// the service can receive it.
				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for the cache service; once connected it opens the cache file named below.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.openFile("Radio192095_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			serviceHelper = null;
		}
	};

	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private Toast toast = null;

	private CacheListener serviceHelper;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192095_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Share is shown as an always-visible action only when shareMenuEnabled; otherwise it is
	 * removed. The refresh item is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
			// The item now exists, so a progress request recorded earlier by showRefreshButton is
			// carried out.
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar menu; cases that leave handled false fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							StationInfo.getName(this, defaultStreamName));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			// Stop is delivered as a stop-action intent to the service class rather than as a
			// direct call.
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			// Saves the list scroll position first, then asks the manager to re-expand the
			// playlist from resources.
			case R.id.refresh:
				savePlaybackPosition();
				loadPlaylistFromResources();
				String eventName = getEventName();
				String activity  = getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The three repeat choices count as handled only when a playlist exists; without one
			// the base class receives the item.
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
			// This item shows the no_current_track toast and does nothing more.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each added item uses its group id for the action and the row position as its item id, which
	 * onContextItemSelected decodes. Track info is offered only for a non-null item, and ringtone
	 * only on devices hasTelephony accepts.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the track position as their item id and the action as their
		// group id. Groups 1 to 4 and 6 are added in onCreateTrackContextMenu. An id of -1 is left to
		// the superclass.
		int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 share one chain: without write-settings access the settings screen
				// is requested first, and onActivityResult later continues with the storage
				// permission and then setRingtoneFromItem.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// Shares the chosen row's text, not the playing track's; a toast replaces sharing
				// when the playlist or item is missing.
				case 4:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(position);
							if (currentItem != null) {
								String text = buildNowPlayingText(currentItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											StationInfo.getName(this, defaultStreamName));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Only records the item and opens progress dialog 3; onPrepareDialog(3) starts the
				// actual lookup.
				case 6:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							boolean isLive = currentItem.kind.isStream();
							pendingTrackItem = currentItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 request a download of a downloadable non-stream item, differing
				// only in the autoplay flag; when the cache service is not bound the request is
				// sent as an intent that starts it.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, false, true);
							} else {
								Intent i = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(i);
							}
							String eventName = getEventName();
							String activity  = getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, false, false);
							} else {
								Intent i = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; otherwise nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14: {
					playTrack(position);
					String eventName = getEventName();
					String activity  = getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(position);
					String eventName = getEventName();
					String activity  = getActivityTitleForAnalytics();
					break;
				}
				// Pause (16) and stop (17) act only when the row is the current track of the
				// playlist the service is playing.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				// Resets the row's saved progress to 0; for the playing track the service's
				// playback is reset too. The list is redrawn only when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
						boolean updated = false;
						if (isCurrent) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
							updated = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								updated = true;
							}
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the row's cached file directly or through a service intent when the
				// cache service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent i = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
								startService(i);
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
	 * Builds "title (album, artist, year)" from the parts present, adds the uri when the item
	 * shows it, and wraps the result in listening_to. For example title "Song", album "A", year
	 * "1999" gives "Song (A, 1999)". A missing title falls back to the uri, and a null item wraps
	 * an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty; commas go only between parts that exist.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", "  + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.showsUri()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The wrapper is applied on every path, including the empty-text ones.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Mirrors playback service broadcasts into the controls, ignoring every broadcast while the
	 * service plays a playlist other than the shown one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant; valueOf throws
					// on any other value, including a missing extra.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					switch (state) {
						// Preparing shows the new title, the pause button and a zeroed seek bar
						// and time before any position arrives.
						case Preparing:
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
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null) blinkTask.start();
							break;
						// Stopping clears the title unless it already shows no_track, so the
						// placeholder text is kept.
						case Stopped:
							resetTimeDisplay();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// The list is redrawn after every state change so rows can show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						String time = TimeFormatter.format(seekPosition);
						setTimeText(time);
					} else {
						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						String time = TimeFormatter.format(seekPosition);
						setTimeText(time);
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes no_track. While the service is stopped, a non-placeholder
					// status blanks the incoming text so a stopped player shows no stale title.
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// Errors are shown in the title line; a broadcast without a message changes
					// nothing.
					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies results from the playlist manager: a loaded or expanded playlist replaces the shown
	 * one, a failed load falls back to expanding from resources, and an expand error stops the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean audioLoaded;
				// Decided against the old playlist, before the swap: the service takes the new
				// list only if it had none or was playing the one being replaced.
				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					audioLoaded = true;
				} else {
					audioLoaded = false;
				}
				// Read before playlist is replaced, so the shuffle mode carries over from the old
				// list; getRepeatMode returns OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playbackMode = getPlaylistMode();

				// The manager passes its result through a static holder, not the intent.
				Playlist oldPlaylist = Radio192095_PlaylistManager.getPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylistFile();
					// The file is saved again after loading, and the blinking time resumes if this
					// playlist is paused in the service.
					if (audioLoaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTask != null) blinkTask.start();
							}
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				loadPlaylistFromResources();
			} else if ("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED but without saving; the manager was asked to save
				// after expanding in loadPlaylistFromResources.
				boolean audioLoaded;
				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					audioLoaded = true;
				} else {
					audioLoaded = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playbackMode = getPlaylistMode();

				Playlist oldPlaylist = Radio192095_PlaylistManager.getPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (audioLoaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends the refresh progress whether or not a playlist came back.
				hideRefreshButton();
			} else if ("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on; the STATUS extra must name a PlaylistStatus
				// constant for valueOf.
				String statusText = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Builds the controls and list, restores saved state, then either starts a playlist load
	 * through the manager or builds the playlist directly; service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192095_activity_title);

		// The controls are inflated into the stub with NO_ID so the inflated layout keeps its own
		// id; the buttons are looked up afterwards.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once per instance, while still -1.
		if (defaultStreamName == -1) defaultStreamName = StationInfo.getIndex(this);

		boolean shouldGetInfo;
		// Restored track info state also decides below whether a saved playlist may be accepted,
		// through shouldGetInfo.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			shouldGetInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			shouldGetInfo = false;
		}
		pendingPlaylistRefresh = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file and a
		// plain one is built at once from the resource arrays.
		if (!Radio192095_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192095_track_types, R.array.Radio192095_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist up to a day old is accepted unless track info is being restored
				loadPlaylistFromFile(!showingTrackInfo && !shouldGetInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Direct build: the expander reads the files, titles, descriptions and types
				// arrays, and the result goes straight to the adapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192095/radio_playlist_687175_236164_192095";
				Playlist.PlaylistExpander tracks = expander
						.withResources(this, R.array.Radio192095_track_files, R.array.Radio192095_track_titles, R.array.Radio192095_track_descriptions, R.array.Radio192095_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy its broadcasts will deliver the playlist; a fresh start
			// only recomputes whether the refresh action is needed, and an ongoing expansion shows
			// the progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192095_track_types, R.array.Radio192095_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192095_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}


		// Volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adView);

		// The current display rotation is stored in displayRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Creates the adapter on first use and later swaps the playlist into it, so the row layout and
	 * listeners are set once.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192095));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the row savePlaybackPosition stored, or to row 0 when none was
			// stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different list. The flag stays set until both playlist and service exist, so
			// onServiceConnected can finish it.
			if (pendingPlaylistRefresh) {
				if (playlist != null && audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					boolean sameList = playlist.matches(oldPlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
					pendingPlaylistRefresh = false;
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-stream item, and
	 * telephony for the ringtone type. Each failure shows its own toast; success hands the item,
	 * folder and type to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType) {
		AudioItem selectedItem = null;
		boolean hasMedia = false;

		hasMedia = "mounted".equals(Environment.getExternalStorageState());

		if (hasMedia) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				} else {
					selectedItem = null;
				}
				if (selectedItem != null) {
					if (selectedItem.kind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed without telephony; only the
						// phone ringtone needs it.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the shuffle mode to both the shown and the service's playlist, which may be the same
	 * object, and stores its name.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist oldPlaylist = null;
		if (audioService != null) oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) oldPlaylist.shuffleMode = mode;
		// commit writes synchronously. The toast appears only for a non-empty message; the menu
		// passes null and the shuffle button passes a message.
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Repeat goes through the service's setRepeatMode and onto the shown playlist, then is stored
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Returns the shown playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Returns OFF, so loaded and expanded playlists start with repeat off.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	// Moves the current position over to a freshly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service playlist the new list is handed over as it is; with one, a
		// non-matching list is rejected here and the service keeps its playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service already holds this same playlist object, the index is not
				// remapped. Only the playback state is copied.
				if (audioPlaylist != newPlaylist) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the playing item.
					// Otherwise the item is searched in the new list, first as an item and then by
					// uri. For example, an item playing at 2 that now sits at 5 moves the index to
					// 5.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state whether or not the index was remapped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Request codes 1 to 3 are the context menu group ids passed as the permission request code.
	 * On a grant the stored row is used.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Both pending fields are cleared after any result, granted or not, including codes left
		// to the base class.
		pendingRequestType = -1;
		pendingPosition = -1;
	}

	/**
	 * Together these hold the action and row between a permission or settings dialog and its
	 * callback; -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingPosition = -1;

	/**
	 * With storage permission already granted the action runs at once; otherwise the request type
	 * doubles as the request code so onRequestPermissionsResult can dispatch on it.
	 */
	private void requestStoragePermission(final int requestType, final int position) {
		pendingRequestType = requestType;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, the request is made only after OK; cancel or dismissal
				// clears the pending action.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio192095.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Only types 1 to 3 do anything; other values just clear the pending fields.
			switch (requestType) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * One click listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Expands the refresh item's action view as a progress indicator, or records the request when
	 * the menu has not been built yet.
	 */
	private void showRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress and also drops any request still waiting for the menu.
	 */
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Each tick flips the time view between visible and invisible; blinkVisible alternates so
	 * consecutive ticks undo each other.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
				else timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stopping also forces the time visible, so the blink never leaves it hidden. Nothing is done
	 * when the time view is not yet known.
	 */
	private void stopBlinking() {
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service position and shows it, reposting itself one second later only while the
	 * service is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// A position of -1 shows "0:00" and sets the bar to -1.
					if (progress != -1) {
						seekBar.setProgress(progress);
						String currentTime = TimeFormatter.format(progress);
						setTimeText(currentTime);
					} else {
						seekBar.setProgress(progress);
						String currentTime = "0:00";
						setTimeText(currentTime);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						String currentTime = TimeFormatter.format(progress);
						setTimeText(currentTime);
					} else {
						String currentTime = "0:00";
						setTimeText(currentTime);
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Code 50 returns from the write-settings screen. If access was granted the stored action
	 * continues to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingRequestType, pendingPosition);
				}
			} else {
				pendingRequestType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M no separate write-settings grant exists, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending action, then after confirmation opens the system screen for granting this
	 * package write-settings access; the answer arrives in onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestType, int position) {
		pendingRequestType = requestType;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.ralronex.narodnamuzika"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * True when no TelephonyManager is returned or the phone type is anything other than NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps the three RingtoneManager types to labels for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String ringtoneTypeName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dispatches the control buttons by view id. Play and the cursor moves act on the shown
	 * playlist; pause and stop go to the service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the shown playlist to the service and starts at its current index, or
			// index 0 when no playlist exists.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					String eventName = getEventName();
					String activity  = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the shown playlist's cursor and redraw the list.
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The cycle starts from the playlist's current mode, or from OFF without a playlist.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
	 * Cancels a running info lookup and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Undoes what onStart set up: the service binding, the three receivers registered there, and
	 * the progress polling and blinking tied to the visible views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is saving it already.
		if (playlistExpandable && !Radio192095_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		// Cancelling the cache sync task also stops its loop at the next item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The binding flags are cleared only when the service was actually bound.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		// Dropping these views makes the next use look them up again, which also lets
		// updatePlaybackUi know to refresh the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	/**
	 * An expandable playlist is reloaded by the manager's current status: EXPANDED triggers a
	 * fresh expansion from resources and SAVED loads the file if under a day old; other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.restart();
			PlaylistStatus status = Radio192095_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds the playback service and registers the three broadcast receivers; onStop undoes each
	 * of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerSource = PodcastPreferences.getDefaultPlayMode(this);

		int playerType = 3;
		// Binding happens only when neither flag is set, so a connection still pending is not
		// requested twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", playerType);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop nulls the field after
		// unregistering, keeping the pairs balanced.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * True only when the service's playlist matches the shown one; most UI updates and control
	 * routing depend on this.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Brings the title, time and buttons in line with the service, but only while it plays this
	 * playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasTrack()) {
					// The title is reset only when the view reference was dropped, as after onStop
					// or playTrack; setTrackTitle then finds the view again.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						String currentTime = TimeFormatter.format(progress);
						setTimeText(currentTime);
					} else {
						String currentTime = "0:00";
						setTimeText(currentTime);
					}
					// Removing first keeps a single polling loop when this runs again while
					// playing.
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.removeCallbacks(progressRunnable);
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					String currentTime = "0:00";
					setTimeText(currentTime);
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Pause is shown only when playing this playlist; in every other case play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private int displayRotation = -1;

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index, in the activity's private preferences.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Seeds the manager with a playlist carrying the path, modes and class name, then passes the
	 * resource array ids to expand it and asks for a save afterwards. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192095_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192095/radio_playlist_687175_236164_192095";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192095_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192095_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192095_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192095_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192095_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192095_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress stays up until an expand result or expand error hides it.
		showRefreshButton();
	}

	/**
	 * Asks the manager to load the saved file with the given age limit; it answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.action.LOAD", null, this,
				Radio192095_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192095_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.action.SAVE", null, this,
				Radio192095_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192095_playlist.json");
		// The playlist is handed over through the manager's static holder before the save request
		// is sent.
		Radio192095_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys mirror those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from its view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the list position each time the activity leaves the foreground, so
	 * refreshPlaylistAdapter can scroll back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);

			String event = getEventName();
			String activity  = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the shown playlist's cursor, then asks the service to play that index when both the
	 * adapter item and the service exist; otherwise only the cursor changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces updatePlaybackUi to re-read the now-playing title.
			trackTitleView = null;
			// Without a binding, the play intent is also used to bind; otherwise the controls are
			// refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Zeroes the seek bar and time text, looking the seek bar up again if onStop dropped it.
	 */
	private void resetTimeDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			int progress = 0;
			seekBar.setProgress(progress);
		}
		setTimeText("0:00");
	}

	/**
	 * -1 means no swatch color; otherwise the controls bar takes the toolbar color. The text color
	 * is applied in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout audioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControlsLayout != null) {
				audioControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * Resolves the control text color, then tints the play, pause and stop icons and colors the
	 * title and time text with it.
	 */
	private void applyToolbarColor(int color) {
		// With -1 the color comes from the toolbar theme attribute; a resolved id of 0 means the
		// attribute is absent and the previous color stays.
		if (color == -1) {
			int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
			}
		} else {
			toolbarTextColor = color;
		}
		resolvedToolbarColor = toolbarTextColor;
		// The accent is derived from the toolbar theme when it resolves, else it equals the text
		// color.
		int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarId != 0) {
			resolvedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarId), toolbarTextColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * True for a non-null uri that differs from the last stream that gave no info; false for null
	 * or that same uri.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		boolean differentFromLastHtml;
		if (url != null && !url.equals(lastBadHtml)) {
			differentFromLastHtml = true;
		} else {
			differentFromLastHtml = false;
		}
		return differentFromLastHtml;
	}

	/**
	 * True only with a bound cache service, a non-empty uri, and an existing file at the service's
	 * path for it.
	 */
	private boolean isCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Runs before each showing: dialog 2 is filled from the track info fields, and dialog 3 starts
	 * the lookup whose result later replaces it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section's heading, line and text are shown only when its field is non-empty,
			// otherwise hidden together. An empty title shows track_has_no_title instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posting delays the scroll until after layout, so the restored offset
						// applies to the full description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Streams are queried with StreamInfoTask, local assets with AssetInfoTask, and other
			// files with RemoteInfoTask; a null item just closes the progress dialog.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				boolean isLive = item.kind.isStream();
				if (isLive) {
					// A stream that already gave no info skips the lookup and shows its own title
					// and description.
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result) {
								// a stream that gave no info is not queried again
								if (result == null || result == TrackResult.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, result);
							}

							// A failed lookup closes dialog 3 with a toast (the piece Radio192095$18).
							@Override
							public void onError(String html, int code) {
								// Dialog changes are posted to the handler so they run on the
								// thread that created the activity.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio192095.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrackItem = item;
					// Builds dialog 2 from the file's tags: an empty title falls back to the item
					// title, missing album, artist or year become empty, and the stream block is
					// cleared.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// A file without tags blanks the fields (the piece Radio192095$16).
							final String title = trackInfo != null ? trackInfo.title : null;
							final String album = trackInfo != null ? trackInfo.album : null;
							final String artist = trackInfo != null ? trackInfo.artist : null;
							final String year = trackInfo != null ? trackInfo.year : null;
							trackInfoTask = null;
							pendingTrackItem = null;
							// Task and item are cleared before posting; without a handler nothing
							// is shown.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										if (title != null && title.length() > 0) {
											trackInfoTitle = title;
										} else {
											trackInfoTitle = item.title;
										}
										trackInfoAlbum = (album != null) ? album : "";
										trackInfoArtist = (artist != null) ? artist : "";
										trackInfoYear = (year != null) ? year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened under the playlist folder when it is non-empty;
							// for example folder "music" and uri "a.mp3" give "music/a.mp3",
							// otherwise just "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// The item's own title and description (the piece Radio192095$17).
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						// Non-asset files are looked up by their uri.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Dialog 2 wraps trackInfoView in an alert whose OK and cancel both clear showingTrackInfo;
	 * dialog 3 is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
		} else if (id == 3) {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Back-cancelling the progress cancels the running lookup and removes the
					// dialog, so the next showDialog(3) builds a fresh one. Without a running task
					// nothing is done.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Replaces the progress dialog with dialog 2 for a stream result, or for the item's own data
	 * when the result is null or empty.
	 */
	private void showTrackInfo(final AudioItem ac, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (result != null && result != TrackResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						String songText = result.getSongTitle();
						if (songText.length() > 0) {
							// A known song title is appended after a blank line, as in "Station",
							// empty line, "Song".
							trackInfoTitle = ac.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = ac.title;
						}
						// A non-zero status reads as online. The block lists status, current and
						// unique listeners, peak, maximum and bitrate, one per line.
						String status = (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String listeners1 = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String listeners2 = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String listeners3 = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = status + lineSeparator + listeners1 + lineSeparator + listeners2 + lineSeparator + listeners3 + lineSeparator + bitrate;
					} else {
						trackInfoTitle = ac.title;
						trackInfoShoutcast = "";
					}
					// Stream info has no tags, so artist, album and year are cleared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ac.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(ac.uri);
				}
			});
		}
	}

	/**
	 * Reuses a single Toast so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set to null by onStop and playTrack; helpers find it again by id when needed.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private boolean blinkVisible = false;
	/**
	 * After onServiceConnected this may be the very object the service holds, so changes to it are
	 * seen by the service too.
	 */
	private Playlist playlist;
	/**
	 * Created with the activity, on the thread that constructs it; background callbacks post UI
	 * work through it.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;

	private int toolbarTextColor = -536870913;
	private int resolvedToolbarColor = -536870913;

	private PlayerMode playerSource = PlayerMode.STREAM;

	/**
	 * Reconciles the cache records with the shown playlist in the background and reports whether
	 * the list needs redrawing. The activity field must be set before execute, since
	 * doInBackground reads it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192095 activity;

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Clears downloaded marks for missing files or disabled caching, queues waiting downloads
		 * when auto-download is on, and keeps the PLAYING, STREAMING and PAUSED marks on the
		 * service's current item only. Without a service only the downloaded marks are checked.
		 */
		@Override
		protected final Object doInBackground(Object[] args1) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist an empty item is used, so no row
					// counts as the playing one.
					AudioItem currentItem = (isCurrent)
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isSameItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// the downloaded mark stays only while caching is on and the file still exists
								boolean shouldRemove = !(cacheEnabled && activity.isCachedFile(fromUri));
								if (cacheItem.downloaded && shouldRemove) {
									activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A QUEUED item is requested only when it is downloadable and not
								// a stream.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
										activity.audioCacheService.requestDownload(audioItem.uri, false, false);
									}
								} else {
									// Other rows still marked PLAYING or STREAMING are reset to
									// STOPPED.
									boolean playingOrStreaming = (status == CacheItem.CacheState.PLAYING ||
											status == CacheItem.CacheState.STREAMING);
									if (playingOrStreaming && !(isCurrent && isSameItem)) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row gets STREAMING or PLAYING depending on how the
							// service plays it, or PAUSED; a stopped service leaves its mark
							// unchanged.
							if (isCurrent && isSameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(fromUri)
									&& activity.audioCacheService.getItem(fromUri).downloaded
									&& !(cacheEnabled && activity.isCachedFile(fromUri))) {
								activity.audioCacheService.setDownloaded(fromUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// The returned flag tells onPostExecute whether any record changed.
			return new Boolean(changed);
		}

		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
