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
import android.content.res.Resources;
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
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons, and the PlaylistAdapter calls
 * back into it when a row is tapped or long-pressed.
 */
public class Radio192138 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Bundle key under which showingTrackInfo is saved, that is, whether the track info result
	 * dialog is open.
	 */
	private static final String SHOWING_GETTING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. Id 2 is the
	 * result dialog and id 3 is the indeterminate progress dialog shown while info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request codes for the storage permission. They are kept in pendingRequestCode and mapped
	 * back to a RingtoneManager type in both ensureStoragePermission and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Passed to startActivityForResult for the system write-settings screen and matched in
	 * onActivityResult. Its value must stay different from the three storage codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Each of these keys is written in onSaveInstanceState and read back in onCreate into the
	 * field of the same meaning.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static boolean debugEnabled = true;
	/**
	 * One static checker is shared by every instance and is used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string, so a stopped player keeps showing that string rather than a blank title.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Looked up lazily only when a Stopped broadcast arrives, and set back to null in onStop.
	 * While it is null, progressUpdater and POSITION_CHANGED update only the time text.
	 */
	private SeekBar progressBar;

	private TextView currentTimeView;
	/**
	 * Cached view. Setting it to null, as playTrack and onStop do, makes the next updatePlayerUi
	 * call fetch the now-playing text from the service again.
	 */
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Filled by playerConnection. onDestroy clears it, but onServiceDisconnected does not, so
	 * after a disconnect this may still hold the old instance.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set to true before bindService so a repeated onStart does not bind twice while a connection
	 * is pending. onStop resets it together with serviceBound.
	 */
	private boolean serviceStarted;
	private boolean retainingInstance;

	private Playlist playlist;

	/**
	 * -1 until onCreate replaces it with StationInfo.getIndex. The share paths use it to name the
	 * station when there is no track text.
	 */
	int defaultIconRes = -1;
	/**
	 * True when the playlist comes from the manager service; then onStop saves the list and
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh menu item is kept; onCreateOptionsMenu removes it when this is
	 * false.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh progress request made before the menu existed, so onCreateOptionsMenu can
	 * expand the refresh action once it is built.
	 */
	private boolean progressStartPending;

	/**
	 * These two values hold a ringtone request while the user passes through the confirm dialog,
	 * the settings screen and the permission prompt. Both are -1 when nothing is pending, and
	 * every end of the flow resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingPlaylistIndex = -1;
	/**
	 * Replaced in onStart by the stored default play mode.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * Cancelled and cleared in onStop so that its onPostExecute does not touch a stopped screen.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * One Toast is reused, so quickly repeated mode changes replace the text shown instead of
	 * queueing more toasts.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyThemeColors, which uses it to tint the control icons and the title and
	 * time text.
	 */
	private int themeColor = -536870913;
	private int toolbarColor;
	/**
	 * Accent colour that applyThemeColors derives from the toolbar theme, with themeColor as the
	 * fallback argument.
	 */
	private int resolvedThemeColor = -536870913;

	/**
	 * These flags gate the context menu entries and their handlers; an action whose flag is false
	 * is neither offered nor carried out.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * When true, the share action is pinned to the toolbar; when false, the menu item is removed.
	 */
	private boolean showShareAction = true;

	/**
	 * Phase of the paused-time blink: the blink runnable shows the time view when this is true,
	 * hides it when false, and flips it on each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the main thread together with the activity, so background listeners post through
	 * it to reach the dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;

	/**
	 * Set by cacheConnection. Where it is null, the download and delete actions send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	private CacheListener cacheListener;

	/**
	 * Held only when needRefreshAction is true. While it is null, showRefreshAction sets
	 * progressStartPending instead of expanding the item.
	 */
	private MenuItem refreshMenuItem;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The binder must be a ServiceBinder; any other binder type makes this cast throw.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Indicate the current item(s) for the current playlist
			updatePlayerUi();

			// Blink the time if this playlist is paused
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Sync the playlist between the UI and the service
			if (playlist != null && audioService != null) {
				// With no playlist in the service, ours is handed over without autoplay. If the
				// service's list matches ours, its instance is adopted here and in the adapter, so
				// both sides share one object and see the same index and state. If the service
				// plays a different list, neither side changes.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A requested sync starts the first track once the service is known, then clears
				// the flag so it does not repeat on a later reconnect.
				if (pendingPlaylistSync) {
					playTrack(0);
					pendingPlaylistSync = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Once connected, the cache service is pointed at this screen's own cache data file.
			audioCacheService.openFile("Radio192138_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			cacheListener = null;
		}
	};
	/**
	 * Each tick toggles the time view between visible and invisible. Code that stops the timer
	 * sets the view VISIBLE again, since it may stop on a hidden phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}

	});
	/**
	 * True while the result dialog is up. Its OK and cancel handlers set it to false, so the
	 * dialog is not rebuilt after recreation once dismissed.
	 */
	boolean showingTrackInfo;
	/**
	 * Volatile so that a value written by StreamListener.onError on another thread is seen by
	 * isNewHtml on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Inflated in onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads the
	 * scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the description, saved from the open dialog and re-applied after its layout
	 * is done.
	 */
	int trackInfoScrollY;

	/**
	 * The strings that onPrepareDialog shows. A null or empty string hides that section's heading,
	 * divider line and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is non-null only between the context menu choice and
	 * the result, and it is saved so that a recreated progress dialog can restart the fetch.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * The running info task. The progress dialog's cancel handler and onDestroy cancel it;
	 * listeners and showTrackInfo clear it when a result arrives.
	 */
	TrackInfoTask trackInfoTaskRunner;

	private boolean pendingPlaylistSync;

	/**
	 * Builds the share text "title (artist, album, year)" with absent parts and their commas left
	 * out, for example title "Song", no artist, album "Live", year "1999" gives "Song (Live,
	 * 1999)". The result always passes through the listening_to format, even when the inner text
	 * is empty.
	 */
	private String describeItem(final AudioItem item) {
		String playing = "";
		if (item != null) {
			playing = item.title;
			if (playing != null && playing.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					playing = playing + " (";
					if (haveArtist) {
						playing = playing + artist;
						if (haveAlbum) {
							playing = playing + ", " + album;
						}
						if (haveYear) {
							playing = playing + ", " + year;
						}
					} else if (haveAlbum) {
						playing = playing + album;
						if (haveYear) {
							playing = playing + ", " + year;
						}
					} else if (haveYear) {
						playing = playing + year;
					}
					playing = playing + ")";
				}
				// The URI is added only when a title exists and the item asks for it; with no
				// title, the branch below uses the URI alone.
				if (item.showsUri()) {
					if (playing.length() > 0) {
						playing = playing + " ";
					}
					playing = playing + item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					playing = item.uri;
				} else {
					playing = "";
				}
			}
		}
		playing = getString(R.string.listening_to, playing);
		return playing;
	}

	/**
	 * Saves the request so later callbacks can find it. If the permission is already granted, the
	 * ringtone is set at once and the pending values are cleared. Otherwise a rationale dialog or
	 * the system prompt is shown, and onRequestPermissionsResult picks up the result.
	 */
	private void ensureStoragePermission(final int requestId, final int playlistIndex) {
		pendingRequestCode = requestId;
		pendingPlaylistIndex = playlistIndex;

		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new Dialog.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// Reads the stored pendingRequestCode rather than the
										// argument, so the code reflects the request that is still
										// pending when the user confirms.
										ActivityCompat.requestPermissions(Radio192138.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										// Declining or dismissing the rationale dialog drops the
										// request.
										pendingRequestCode = -1;
										pendingPlaylistIndex = -1;
										break;
								}
							}
						},
						new Dialog.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPlaylistIndex = -1;
							}
						});
			} else {
				// We have not been denied previously, so ask for permission
				ActivityCompat.requestPermissions(this, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		} else {
			// We have permission, so continue saving the file
			switch (requestId) {
				// Each request code maps to one RingtoneManager type; an unknown code sets
				// nothing, but the pending values are still cleared below.
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
					setAsRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
					setAsRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
					setAsRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingPlaylistIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the maximum age in
	 * milliseconds. It answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * PlaylistManagerReceiver turns the second one into an expand.
	 */
	private void loadPlaylist(final long maxAgeMS) {
		final Intent playlistIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192138.PlaylistManager.action.LOAD", null, this,
				Radio192138_PlaylistManager.class);
		playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192138_playlist.json");
		playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(playlistIntent);
	}

	/**
	 * May be reached from any thread. The task fields are cleared at once, and the dialog work is
	 * posted to the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTaskRunner = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A null result, or the very TrackResult.empty() instance (compared by
					// reference), gives a dialog that has only the title and description.
					if (result == null || result == TrackResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						trackInfoTitle = item.title;
						String crlf = System.getProperty("line.separator");
						// A non-empty song title is put under the station title after a blank
						// line.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
						}

						String status;
						// Any non-zero status counts as online. For example, status 1 with 5
						// current and 3 unique listeners, peak 10, max 100 and bitrate 128 gives
						// five lines: the status followed by the four formatted counts.
						if (result.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = status + crlf +
								getString(R.string.metadata_current_listeners,
										Integer.valueOf(result.currentListeners),
										Integer.valueOf(result.uniqueListeners)) + crlf +
								getString(R.string.metadata_peak_listeners,
										Integer.valueOf(result.peakListeners)) +
								crlf +
								getString(R.string.metadata_max_listeners,
										Integer.valueOf(result.maxListeners)) +
								crlf +
								getString(R.string.metadata_bitrate,
										Integer.valueOf(result.bitrate));
					}
					// Stream results carry no tag fields, so artist, album and year are blanked;
					// otherwise onPrepareDialog could show values left over from a previous file.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when url is non-null and differs from the text that StreamListener.onError stored in
	 * lastBadHtml. onPrepareDialog uses this to decide whether to start a stream query.
	 */
	private boolean isNewHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the URI is null or empty; otherwise it checks
	 * whether a file exists at the path the cache service gives for the URI.
	 */
	private boolean isCachedFile(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands a newly loaded list to the service while keeping the service's current track. If the
	 * service's list is a different object that does not match, the method returns and the service
	 * is left alone.
	 */
	void applyPlaylist(final Playlist playlist) {
		if (audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(this.playlist)) {
					if (servicePlaylist.matches(playlist)) {
						// The service's own index is kept only while it still points at the item
						// the service is playing. Otherwise the playing item is searched for in
						// the new list, first as an item and then by URI. For example, if the URI
						// playing at old index 4 is at index 2 in the new list, the new list's
						// current index becomes 2.
						int selected = servicePlaylist.getCurrentIndex();
						if (selected == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(selected),
								audioService.getCurrentItem())) {
							selected = -1;

							// Get the currently playing track
							final AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								// See if we can find the same track in the new list
								selected = playlist.indexOf(currentItem);
								if (selected == -1) {
									selected = playlist.indexOfUri(currentItem.uri);
								}
							}
						}

						// No match leaves -1, and the new list then keeps its own current index.
						if (playlist.isValidIndex(selected)) {
							playlist.setCurrentIndex(selected);
						}
					} else {
						return;
					}
				}
				// Copying the service state lets the rows show the right play or pause state
				// before the next broadcast arrives.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Looks the view up lazily and does nothing if the layout has no time view.
	 */
	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The same colour tints the play, pause and stop icons and the title and time text.
	 */
	private void applyThemeColors(final int themeColor) {
		// -1 means the color is taken from the toolbar theme
		if (themeColor == -1) {
			// With -1, the text colour of the toolbar theme is used; if the theme attribute cannot
			// be resolved, the previous themeColor stays.
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.themeColor = themeColor;
		}

		resolvedThemeColor = this.themeColor;
		final int themedResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themedResId != 0) {
			resolvedThemeColor = ThemeUtils
					.getAccentColor(ThemeUtils.getThemedContext(this, themedResId), this.themeColor);
		}

		int iconColor = this.themeColor;

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.themeColor);
		}

		final TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(this.themeColor);
		}

		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone is only set on a device
	 * with a phone. SetRingtoneService then does the work and reports back by broadcast.
	 */
	private void setAsRingtone(final int playlistIndex, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(playlistIndex)) {
					item = playlist.getItem(playlistIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.kind.isStream()) {
						final String type = ringtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type),
								Toast.LENGTH_LONG).show();
					} else if (isCellularDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(ringtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String type = ringtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(final String title) {

		// Saved before the view lookup, so the text survives even when the layout has no title
		// view yet.
		statusText = title; // Save it to be able to restore after a config change

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The list's current index is set first, even when playback cannot start because the adapter
	 * has no item there or the service is not bound. The service gets our list with autoplay off,
	 * then a play intent with the index.
	 */
	private void playTrack(final int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing the cached title view makes updatePlayerUi, here or on connect, fetch the
			// new now-playing text.
			trackTitleView = null;
			// If not yet bound, the activity binds with the same intent; the connection callback
			// then refreshes the UI.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		final String type;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				type = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				type = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}

	/**
	 * Before Android M, writing system settings needs no runtime check, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			// On return from the settings screen, the storage step continues with the saved
			// request if writing is now allowed; otherwise the request is dropped. The result code
			// is not used.
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPlaylistIndex != -1) {
						final int requestId = pendingRequestCode;
						final int playlistIndex = pendingPlaylistIndex;
						ensureStoragePermission(requestId, playlistIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingPlaylistIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Gives "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			// Play first gives the service our list, then starts it at the list's current index,
			// or at 0 without a list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Sync the playlist between the UI and the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					final int position = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this list, the request goes to the service.
				// Otherwise only the list's current index moves and the rows are redrawn, with no
				// playback.
				if (isPlayingThisPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and announces the new one in a toast.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
				// counts as OFF.
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;
		// onCreateTrackContextMenu puts the action code in the group id and the playlist index in
		// the item id. An id of -1 is not one of ours and goes to the base class.
		final int playlistIndex = item.getItemId();
		if (playlistIndex != -1) {
			handled = true;
			final int action = item.getGroupId();
			switch (action) {
				case 1: {
					// Ringtone, notification and alarm each pass the write-settings check first,
					// then the storage permission, and end in setAsRingtone.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
									playlistIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
									playlistIndex);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
									playlistIndex);
						} else {
							requestWriteSettingsPermission(
									REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, playlistIndex);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
									playlistIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
									playlistIndex);
						}
					}
					break;
				}
				case 4: {
					// Sharing falls back to the station name when the item text is empty.
					if (shareEnabled) {
						final Intent intent;
						if (playlist != null) {
							final AudioItem trackItem = playlist.getItem(playlistIndex);
							if (trackItem != null) {
								String playing = describeItem(trackItem);
								if (playing.length() == 0) {
									playing = getString(R.string.listening_to,
											StationInfo.getName(this, defaultIconRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, playing);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(playlistIndex);
						if (trackItem != null) {
							trackItem.kind.isStream();
							// Storing the item before showDialog matters, because onPrepareDialog
							// reads it to start the fetch.
							gettingTrackInfoItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						final AudioItem episode = playlist.getItem(playlistIndex);
						// Only downloadable items that are not streams are queued, through the
						// bound cache service or, if it is not bound, through an intent. Code 11
						// asks for autoplay after the download and code 12 does not.
						if (episode != null && episode.isDownloadable() && !episode.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(episode.uri, false, true);
							} else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", episode.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}
				case 12: {
					if (playlist != null) {
						final AudioItem episode = playlist.getItem(playlistIndex);
						if (episode != null && episode.isDownloadable() && !episode.kind.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(episode.uri, false, false);
							} else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", episode.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; without it, nothing happens.
					if (playlist != null && audioCacheService != null) {
						final AudioItem episode = playlist.getItem(playlistIndex);
						if (episode != null) {
							audioCacheService.cancelDownload(episode.uri);
						}
					}
					break;
				}
				case 14: {
					playTrack(playlistIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(playlistIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause and stop act only when the service is playing this list and the index
					// is playable.
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(playlistIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(playlistIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						final boolean changed;
						// Resetting progress on the list the service is playing also rewinds the
						// service's track. On any other list, only the stored cache
						// progress is reset.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(playlistIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(playlistIndex);
						if (trackItem != null) {
							// Deleting falls back to a DELETE intent when the cache service is not
							// bound.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
							} else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The layout must contain the recycler view, because setHasFixedSize below dereferences it
		// without a check.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192138_activity_title);

		// Inflate the player controls
		{
			ViewStub stub;
			stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.radio_controls);
				stub.setInflatedId(View.NO_ID);
				// If inflation returns nothing, the stub is hidden so it leaves no empty space.
				if (stub.inflate() == null) {
					stub.setVisibility(View.GONE);
				}
			}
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
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultIconRes == -1) {
			defaultIconRes = StationInfo.getIndex(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Restore last state
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_GETTING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// True when the result dialog was open or a fetch was in flight before recreation.
			restoringTrackInfo = showingTrackInfo || (gettingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		// If the manager service is already loading or expanding, nothing is started here; its
		// broadcast will deliver the list.
		pendingPlaylistSync = false;
		if (!Radio192138_PlaylistManager.isLoadingOrExpanding(this)) {

			// See if we need an automatic play list expander
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192138_track_types,
					R.array.Radio192138_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload only a playlist older than a day, unless a track info state was restored
				final long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {
				// Build the playlist directly from the resources
				final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built from the four resource arrays and shown at
				// once, with repeat forced to OFF and shuffle taken from getPlaylistMode.
				playlistBuilder.path = "Radio192138/radio_playlist_687175_236164_192138";
				final Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this,
						R.array.Radio192138_track_files, R.array.Radio192138_track_titles,
						R.array.Radio192138_track_descriptions, R.array.Radio192138_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flags are computed here,
			// since no Bundle restored them. An ongoing expand shows the refresh progress,
			// deferred until the menu exists.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192138_track_types, R.array.Radio192138_track_files);
			}
			if (Radio192138_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		{
			// Set the volume control to work with music
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, contentAdLayout);

		final WindowManager display = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display defaultDisplay = display.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 selects the toolbar theme colour; onToolbarSwatchReady may apply another colour
		// later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				// The view is kept in a field so onPrepareDialog can fill it each time the dialog
				// is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling stops the running task and forgets the item, so the dialog is
						// not rebuilt after recreation; with no task running, the dialog simply
						// closes.
						if (trackInfoTaskRunner != null) {
							trackInfoTaskRunner.cancel(true);
							trackInfoTaskRunner = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon; otherwise it is removed from the
		// menu.
		if (showShareAction) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A refresh that started before the menu existed is shown now, using the item just found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the task keeps a late result from opening a dialog on a destroyed activity.
		if (trackInfoTaskRunner != null) {
			trackInfoTaskRunner.cancel(true);
			trackInfoTaskRunner = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		final Intent intent;
		switch (item.getItemId()) {
			case R.id.share: {
				String playing = "";
				// The share text comes first from the service's now-playing text (ignored when
				// empty or equal to no_track), plus the URI when the item shows it; otherwise from
				// the current list item; and last from the station name.
				if (audioService != null && audioService.hasTrack()) {
					String message = audioService.getNowPlayingText();
					if (message == null || message.length() <= 0
							|| message.equals(getString(R.string.no_track))) {
					} else {
						playing = getString(R.string.listening_to, message);
					}
					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.showsUri()) {
							if (playing.length() > 0) {
								playing = playing + " ";
							}
							playing = playing + item1.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					playing = describeItem(playlist.getCurrentItem());
				}

				if (playing.length() == 0) {
					playing = getString(R.string.listening_to,
							StationInfo.getName(this, defaultIconRes));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playing);

				startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent1 = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent1);
				}
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first, because refreshList restores it when the
				// expanded list arrives.
				savePosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				// handled stays false, so the base class also sees the shuffle selection.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			}
			// Only shows a toast; the list is not scrolled.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The refresh item's expanded action view serves as the progress indicator.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a refresh that ended before the menu was built is
		// not shown later.
		progressStartPending = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll position and the playback index in preferences even if the
		// process is then killed.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog call, including the automatic re-show after recreation; that is how
	 * a restored fetch restarts.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each of the sections below (artist, album, year, stream status, description) hides
			// its heading, divider and text when the field is empty, and shows and fills them
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the scroll runs after the text has been laid out and the
							// saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									// Scroll to the old position
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				final String url = item.uri;
				final boolean isStream = item.kind.isStream();
				// For streams, a query runs only when the URL differs from lastBadHtml; otherwise
				// the basic dialog is shown at once.
				if (isStream) {
					if (isNewHtml(url)) {
						gettingTrackInfoItem = item;
						final StreamListener listener = new StreamListener(this, item);
						final StreamInfoTask runner = new StreamInfoTask(listener);
						trackInfoTaskRunner = runner;
						runner.execute(url);
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					final RemoteListener listener = new RemoteListener(this, item);
					if (item.isLocalAsset()) {
						final AssetInfoTask runner = new AssetInfoTask(listener);
						trackInfoTaskRunner = runner;
						try {
							// Asset paths are relative to the playlist folder. For example, folder
							// "Radio" and URI "a.mp3" open "Radio/a.mp3"; an empty folder uses the
							// URI as it is.
							String path = url;
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							runner.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTaskRunner = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ErrorRunnable(
										Radio192138.this, item));
							}
						}
					} else {
						final RemoteInfoTask runner = new RemoteInfoTask(listener);
						trackInfoTaskRunner = runner;
						runner.execute(url);
					}
				}
			} else {
				// With no item to fetch, as when a progress dialog is re-shown without a saved
				// item, the dialog is simply closed.
				if (handler != null) {
					handler.post(new EmptyRunnable(Radio192138.this));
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
		switch (requestCode) {
			// On a grant, the ringtone is set using the saved index. A denial does nothing more,
			// and in every case the pending request is cleared below.
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPlaylistIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable screen re-syncs with the manager: an EXPANDED status is
		// expanded again, and a SAVED status is reloaded if it is less than a day old.
		if (playlistExpandable) {
			AdManager.resume();
			// If we need to load the playlist, then do it now
			final PlaylistStatus status = Radio192138_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Marks that the instance is kept across a configuration change; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_GETTING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with a START intent. The binding, not startService, creates the service here, and
		// playerConnection does the rest on connect.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			final Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and released in onStop, so registrations match.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Updates from the current service reference right away; if this is a first bind, the
		// connect callback refreshes again.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Radio192138_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Clearing serviceStarted together with serviceBound lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (progressBar != null) {
			progressBar.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		progressBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int vibrantDarkResId, final int vibrantLightResId) {
		// -1 means no swatch colour; otherwise the value is used directly as the controls'
		// background colour.
		if (vibrantDarkResId != -1) {
			toolbarColor = vibrantDarkResId;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// The light value goes to applyThemeColors, where -1 again means the toolbar theme colour.
		applyThemeColors(vibrantLightResId);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192138_activity_title);
	}

	private void savePosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row (0 when none is), plus the playback state name and
			// current index, in this activity's private preferences; refreshList reads listIndex
			// back. commit writes them at once.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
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
	 * Uses Playlist.matches rather than identity, so an equal list loaded separately still counts
	 * as the one playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private void updatePlayerUi() {
		// Does nothing unless the service is playing this list.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is rewritten only after the cached view was cleared, so a title set by
				// a broadcast is not overwritten on every refresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int seconds = audioService.getPosition();
				// A position of -1 means none is known and shows as 0:00.
				if (seconds != -1) {
					setCurrentTime(TimeFormatter.format(seconds));
				} else {
					setCurrentTime("0:00");
				}

				// Update the time every second while playing
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps a single one-second update chain, even when
					// this runs several times.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	private void updateControls(final boolean playing) {
		// Pause is shown and play hidden only while this list is playing; every other case shows
		// play.
		final boolean showPlayIfEnabled = playing && isPlayingThisPlaylist();

		// Get the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// Hide the play button while playing
		if (playButton != null) {
			if (showPlayIfEnabled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Get the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		// Show the pause button only while playing
		if (pauseButton != null) {
			if (showPlayIfEnabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing, so the chain ends by itself
	 * on pause or stop. It posts on the progress bar when one exists and on the time view
	 * otherwise; onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					final int seconds = audioService.getPosition();
					if (seconds != -1) {
						progressBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.format(seconds));
					} else {
						progressBar.setProgress(seconds);
						setCurrentTime("0:00");
					}

					// Keep ticking if we're still playing
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// No progress bar
					final int seconds = audioService.getPosition();
					if (seconds != -1) {
						setCurrentTime(TimeFormatter.format(seconds));
					} else {
						setCurrentTime("0:00");
					}

					// Keep ticking if we're still playing
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private boolean isCellularDevice() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so ringtone actions stay available.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192138.PlaylistManager.action.SAVE",
				null, this, Radio192138_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192138_playlist.json");
		// The list is handed over through a static setter before the service starts, because the
		// intent carries only the file name.
		Radio192138_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackSelected(final int group) {
		// Negative positions from the adapter are ignored.
		if (group >= 0) {
			playTrack(group);

			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int groupId) {
		// Nothing is added for an invalid index. Each item's group id is the action code and its
		// item id is the index, matching onContextItemSelected.
		final boolean hasPlaylist = (playlist != null && playlist.isValidIndex(groupId));
		if (hasPlaylist) {
			final AudioItem trackItem = playlist.getItem(groupId);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with a phone type.
			if (ringtoneEnabled && isCellularDevice()) {
				menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, groupId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			// Takes the mode from our list, then from the service, then from the saved preference,
			// with SEQUENTIAL as the default. valueOf throws on a stored name that is not a
			// ShuffleMode.
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.valueOf(getSharedPreferences(
						"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE)
						.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
			}
		}
		return shuffleMode;
	}

	private void setPlaylistMode(final ShuffleMode shuffleMode, final String message) {

		if (playlist != null) {
			// Both our list and the service's list are updated, since they may be different
			// objects, and the mode is stored where getPlaylistMode reads it back.
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences appPrefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity",
				Context.MODE_PRIVATE);
		if (appPrefs != null) {
			final SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				String modeString = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", modeString);
				editor.commit();
			}
		}

		// Menu callers pass null, so only the button toggles show a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			// Stored under REPEAT_MODE. Lists delivered by the playlist manager are still reset to
			// OFF in PlaylistManagerReceiver.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences appPrefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity",
				Context.MODE_PRIVATE);
		if (appPrefs != null) {
			final SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				String modeString = repeatMode.name();
				editor.putString("REPEAT_MODE", modeString);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text; later calls only change the text and show it again.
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
	 * Stores the request and asks for confirmation, then opens the system screen that lets this
	 * package write settings. onActivityResult continues with the storage step; declining or
	 * dismissing drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestId, final int playlistIndex) {
		pendingRequestCode = requestId;
		pendingPlaylistIndex = playlistIndex;
		final String permission = getString(R.string.write_settings_permission_request);
		showConfirmDialog(permission,
				new Dialog.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								final Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPlaylistIndex = -1;
								break;
						}
					}
				},
				new Dialog.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPlaylistIndex = -1;
					}
				});
	}

	private void showConfirmDialog(final String warning,
								   final Dialog.OnClickListener onClickHandler, final Dialog.OnCancelListener cancel) {
		// The same listener handles both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(warning)
				.setPositiveButton(android.R.string.ok, onClickHandler)
				.setNegativeButton(android.R.string.cancel, onClickHandler)
				.setOnCancelListener(cancel)
				.create().show();
	}

	/**
	 * A class that receives state and play position updates from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored while the service plays a list other than ours.
			if (isPlayingThisPlaylist()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent
							.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or not a PlaybackState name.
					final PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
						case Stopped:
							// Stopped resets the bar and the time and shows play. The time view is
							// forced visible because the blink may have stopped on a hidden phase.
							// The title is cleared unless it is the no_track text.
							if (progressBar == null) {
								progressBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updateControls(false);

							// Stop blinking the time
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Paused shows play and starts blinking the time; the blink goes on until
						// a Stopped, Preparing or Playing state arrives.
						case Paused:
							updateControls(false);

							// Blink the time while paused
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Preparing:
							// Preparing shows the new track's text at once and resets the time to
							// 0:00 before any position arrives.
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControls(true);

							// Stop blinking the time
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing: {
							// updatePlayerUi restarts the once-a-second time update for the new
							// playback.
							updatePlayerUi();

							updateControls(true);

							// Stop blinking the time
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						default:
							break;
					}
					// Rows are redrawn after each state change so the per-track indicators follow
					// the service.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						// A missing SEEK_POSITION counts as 0.
						final int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						final int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. While stopped, a new text is blanked unless
					// the title is null or already no_track; for example, with the title "Song"
					// and the player stopped, an incoming "X" gives "".
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// The service's error message replaces the track title.
					final String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * A class that receives changes from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * A class that receives results from the ringtone service.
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
	 * A class that receives changes from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// newList is decided before the field is replaced: true when the service has no
				// list or its list matches the one about to be replaced. In that case the service
				// is handed the new list below; audioService is non-null then, since only that
				// branch sets the flag.
				boolean newList = false;
				if (audioService != null) {
					Playlist list = audioService.getPlaylist();
					if (list == null || list.matches(Radio192138.this.playlist)) {
						newList = true;
					}
				}
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist playlist = Radio192138_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio192138.this.playlist = playlist;
					// Repeat is forced to OFF and shuffle kept from getPlaylistMode, whatever the
					// loaded file held.
					Radio192138.this.playlist.repeatMode = repeatMode;
					Radio192138.this.playlist.shuffleMode = shuffleMode;
					applyPlaylist(Radio192138.this.playlist);

					refreshList();

					// The loaded list is written back through the manager.
					savePlaylist();

					if (newList) {
						audioService.setPlaylist(Radio192138.this.playlist);
						audioService.playerType = 3;
					}

					// Indicate the current item(s) for the current playlist
					updatePlayerUi();

					// Blink the time if this playlist is paused
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no usable saved list could be loaded, the screen falls back to expanding
				// the playlist.
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean newList = false;
				if (audioService != null) {
					Playlist list = audioService.getPlaylist();
					if (list == null || list.matches(Radio192138.this.playlist)) {
						newList = true;
					}
				}
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist playlist = Radio192138_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio192138.this.playlist = playlist;
					Radio192138.this.playlist.repeatMode = repeatMode;
					Radio192138.this.playlist.shuffleMode = shuffleMode;
					// Handled like a loaded list, except that nothing is saved here, since
					// expandPlaylist asked the manager to save after expanding; the refresh
					// progress then ends.
					applyPlaylist(Radio192138.this.playlist);

					refreshList();

					if (newList) {
						audioService.setPlaylist(Radio192138.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING ends the refresh
				// progress, and any other status is ignored.
				final String message = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (message != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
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

	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The first call creates the adapter, with the activity as context and as both
				// listeners; later calls only swap the list in.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio192138));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list scroll position
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Restores the scroll position that savePosition stored, or the top if none was
				// stored.
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			// A pending sync starts track 0 only when the service is stopped, or when it is
			// paused on a different list. The flag is then cleared so the sync runs once.
			if (pendingPlaylistSync && playlist != null && audioService != null) {
				final boolean same = playlist.matches(audioService.getPlaylist());
				final boolean need = audioService.isStopped();
				if (need || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
				pendingPlaylistSync = false;
			}
		}
	}

	private void expandPlaylist() {
		final Intent playlistIntent = new Intent(
				"com.ralronex.narodnamuzika.Radio192138.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192138_PlaylistManager.class);
		// A seed list with path, modes and class name is stored statically for the manager, which
		// fills it from the four resource arrays. The manager saves to the JSON file and answers
		// with PLAYLIST_EXPANDED or ERROR.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192138/radio_playlist_687175_236164_192138";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192138_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192138_track_files);
		playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192138_track_titles);
		playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192138_track_descriptions);
		playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192138_track_types);
		playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192138_playlist.json");
		playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// Progress is shown until the EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshAction();
	}

	/**
	 * Posted when a local asset cannot be opened, so the user still gets the dialog with the basic
	 * fields.
	 */
	final class ErrorRunnable implements Runnable {
		private Radio192138 radio;
		private AudioItem item;

		public ErrorRunnable(final Radio192138 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void run() {
			if (handler != null) {
				radio.showTrackInfo(item, TrackResult.empty());
			}
		}
	}

	/**
	 * Closes the progress dialog and shows nothing else.
	 */
	final class EmptyRunnable implements Runnable {
		private Radio192138 radio;

		public EmptyRunnable(final Radio192138 radio) {
			this.radio = radio;
		}

		@Override
		public void run() {
			if (handler != null) {
				radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	/**
	 * Carries a task result to showTrackInfo, which posts once more before building the dialog.
	 */
	final class ResultRunnable implements Runnable {
		private Radio192138 radio;
		private AudioItem item;
		private TrackResult result;

		public ResultRunnable(final Radio192138 radio, final AudioItem item,
							  final TrackResult result) {
			this.radio = radio;
			this.item = item;
			this.result = result;
		}

		@Override
		public void run() {
			if (handler != null) {
				radio.showTrackInfo(item, result);
			}
		}
	}

	final class StreamListener implements StreamInfoTask.ResultListener {

		private Radio192138 radio;
		private AudioItem item;

		public StreamListener(final Radio192138 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		/**
		 * A null result only closes the progress dialog. An error keeps the page of codes -3 and
		 * -1 in lastBadHtml and closes the progress dialog with a toast; the empty result that
		 * follows it still shows the dialog with the basic fields.
		 */
		@Override
		public final void onResult(final TrackResult result) {
			if (result != null) {
				if (handler != null) {
					handler.post(new ResultRunnable(radio, item, result));
				}
			} else {
				if (handler != null) {
					handler.post(new EmptyRunnable(radio));
				}
			}
		}

		/**
		 * The message is stored for HTTP and no-status errors only. gettingTrackInfoItem and
		 * trackInfoTaskRunner keep their values here, and no result dialog follows.
		 */
		@Override
		public final void onError(final String message, final int resultCode) {
			switch (resultCode) {
				case StreamInfoTask.ERROR_HTTP:
				case StreamInfoTask.ERROR_NO_STATUS:
					radio.lastBadHtml = message;
					break;
				default:
					break;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	final class RemoteListener implements TrackInfoListener {

		private Radio192138 radio;
		private AudioItem item;

		public RemoteListener(final Radio192138 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		/**
		 * Shows the file's tags; a null result (no tags, or the file could not be read) still
		 * shows the dialog, with artist, album and year left empty.
		 */
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Calls removeDialog and showDialog directly, so the task must deliver this on the
			// main thread.
			radio.trackInfoTaskRunner = null;
			radio.gettingTrackInfoItem = null;
			radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			radio.trackInfoTitle = item.title;
			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			// File tags carry no stream status, so that section is hidden.
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the player.
	 */
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads it without a null check.
		 */
		Radio192138 radio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] args) {
			// Returns a Boolean telling whether any cache record changed; onPostExecute redraws
			// the rows only then. The loops check isCancelled on each item so that a cancel in
			// onStop ends them early.
			boolean changed = false;

			if (radio.playlist == null || radio.audioCacheService == null) {
				return new Boolean(changed);
			}

			// The two settings are read once per run, so a change during the loop applies only to
			// the next run.
			boolean keepCachedFiles = CacheSettings.isCacheEnabled();
			boolean autoDownloadFiles = CacheSettings.isAutoDownloadEnabled();

			if (radio.audioService != null) {
				boolean currentTrackIsPlaying = radio.playlist
						.matches(radio.audioService.getPlaylist());
				// When the service plays another list, an empty item stands in for the current
				// track, so no row matches it.
				final AudioItem currentTrack = currentTrackIsPlaying ? radio.audioService
						.getCurrentItem()
						: AudioItem.empty();

				final int size = radio.playlist.size();
				for (int ix = 0; ix < size && !isCancelled(); ++ix) {
					final AudioItem item = radio.playlist.getItem(ix);
					if (item != null) {
						final String uri = item.uri;
						final boolean isCurrentTrack = item.isSameAs(currentTrack);
						if (radio.audioCacheService.hasItem(uri)) {
							final CacheItem cacheItem = radio.audioCacheService.getItem(uri);
							// A downloaded mark stays only when caching is enabled and the file
							// still exists.
							if (cacheItem.downloaded) {
								final boolean isCachedInFolder = keepCachedFiles
										&& radio.isCachedFile(uri);
								if (!isCachedInFolder) {
									radio.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							final CacheState state = cacheItem.state;
							// With auto-download on, a queued, downloadable non-stream item is
							// requested again; this alone does not count as a change.
							if (autoDownloadFiles && state == CacheState.QUEUED) {
								// This file isn't downloaded yet, queue it for download
								if (item.isDownloadable() && !item.kind.isStream()) {
									radio.audioCacheService.requestDownload(item.uri, false, false);
								}
							} else if (state == CacheState.PLAYING
									|| state == CacheState.STREAMING) {
								// A playing or streaming mark on any row other than the service's
								// current track is reset to STOPPED.
								if (!currentTrackIsPlaying || !isCurrentTrack) {
									radio.audioCacheService.setStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's record is set from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and left as it is otherwise.
						if (currentTrackIsPlaying) {
							if (isCurrentTrack) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(uri, CacheState.STREAMING);
									} else {
										radio.audioCacheService.setStatus(uri, CacheState.PLAYING);
									}
									changed = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				// Without a service, only the downloaded marks are checked; play states are left
				// as they are.
				final int size = radio.playlist.size();
				for (int ix = 0; ix < size && !isCancelled(); ++ix) {
					final AudioItem item = radio.playlist.getItem(ix);
					if (item != null) {
						final String uri = item.uri;
						if (radio.audioCacheService.hasItem(uri)) {
							final CacheItem cacheItem = radio.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								final boolean isInCachedFolder = keepCachedFiles
										&& radio.isCachedFile(uri);
								if (!isInCachedFolder) {
									radio.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean show = (Boolean) result;
			// A cancelled run redraws nothing, even if it had already changed records.
			if (!isCancelled() && show.booleanValue()) {
				if (radio.recyclerView != null) {
					final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
