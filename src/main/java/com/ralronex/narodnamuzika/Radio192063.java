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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu callback, so the adapter and the buttons all route through this one activity.
 */
public class Radio192063 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Created in onCreate; the layout manager's first fully visible row is saved as listIndex in
	 * savePlayerState and scrolled back to in updateList.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate fills it from StationInfo.getIndex; it picks the station name used
	 * as fallback share text.
	 */
	int themeStyle;
	/**
	 * The list this screen shows. It is replaced wholesale when the playlist manager reports a
	 * loaded or expanded list, and swapped for the service's own object on connect when the two
	 * match.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Both pending fields use -1 for nothing pending. The type holds one of the PERMISSION_REQUEST
	 * constants, and every permission or dialog outcome resets both fields to -1.
	 */
	private int pendingRingtoneType;
	private int pendingTrackIndex;
	private PlayerMode playerType;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; it is null before the first bind
	 * completes, which is why nearly every use is guarded.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection. While it is null, download and delete requests are sent to
	 * AudioCacheService as intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen rather than
	 * queueing behind it.
	 */
	private Toast toast;
	/**
	 * Default text and accent colour is white at alpha 0xDF; applyToolbarTheme overwrites both.
	 */
	private int textColor;
	private int accentColor;
	/**
	 * serviceBindRequested keeps onStart and playTrack from calling bindService again while a bind
	 * is still pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * These flags decide both which context-menu entries are added and whether
	 * onContextItemSelected acts on them: ringtone, notification and alarm start off, share starts
	 * on.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareContextMenuEnabled;
	private boolean showShareAction;
	/**
	 * When true, the next updateList or service connection starts track 0 and clears the flag;
	 * onCreate sets it false.
	 */
	private boolean pendingRefresh;
	/**
	 * Toggled on every blinker tick; it says whether the next tick shows or hides the elapsed-time
	 * view.
	 */
	private boolean blinkOn;
	private int toolbarSwatchColor;
	/**
	 * Created with the activity, so work posted to it runs on the main thread; lookup callbacks
	 * use it to touch dialogs and views.
	 */
	private final Handler handler;

	/**
	 * These three values serve as pendingRingtoneType, as permission request codes, and as the
	 * keys that queueRingtoneSet and onRequestPermissionsResult map back to RingtoneManager types.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they live in a
	 * separate id space from the permission request codes above, so the shared value 2 does not
	 * clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private CacheListener cacheStateHolder;
	/**
	 * True while the track-info dialog is up. It is saved across recreation, and in onCreate it
	 * forces a playlist load with no age limit.
	 */
	boolean showingTrackInfo;
	private InfoTask infoTask;
	/**
	 * The item whose info is being fetched. onPrepareDialog reads it, and it is parcelled into the
	 * saved state so a lookup can resume after rotation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info lookup, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Values the track-info dialog renders. An empty or null value hides that row; all of them are
	 * saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset on the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, and
	 * onCreate restores it from the saved state.
	 */
	private String statusText;
	/**
	 * A stream whose uri equals this value skips the network lookup and shows an empty result;
	 * StreamInfoTask's error callback writes it, and it survives recreation through the saved
	 * state.
	 */
	volatile String lastBadHtml;
	private boolean cacheBound;
	private static boolean sFirstRun = true;
	/**
	 * True when the track resources must be expanded by the playlist manager; it selects the load,
	 * save and refresh paths in onCreate, onStop and onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Remembers a refresh animation requested before the menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when this
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Null whenever the menu has no refresh item, which turns startRefreshAnimation into a
	 * deferral.
	 */
	private MenuItem refreshMenuItem;

	public Radio192063()
	{
		// The -1 values are the "unset" sentinels that later code tests for pending ringtone work
		// and the theme index.
		handler = new Handler();
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
		themeStyle = -1;
		playerType = PlayerMode.STREAM;
		toast = null;
		textColor = 0xDFFFFFFF;
		accentColor = 0xDFFFFFFF;
		serviceBound = false;
		serviceBindRequested = false;
		ringtoneMenuEnabled = false;
		notificationMenuEnabled = false;
		alarmMenuEnabled = false;
		shareContextMenuEnabled = true;
		showShareAction = true;
		blinkOn = false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, then appends the uri when
	 * the item shows it, and formats the result with the listening_to string. For title "Song",
	 * artist "A", no album and year "1999", the text is "Song (A, 1999)". An item with no title
	 * falls back to its uri, and a null item gives an empty insert.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text;
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title stays bare.
				if(hasArtist || hasAlbum || hasYear) {
					title += " (";
					if(hasArtist) {
						title += artist;
						if(hasAlbum)
							title += ", " + album;
						if(hasYear)
							title += ", " + year;
					}
					else if(hasAlbum) {
						title += album;
						if(hasYear)
							title += ", " + year;
					}
					else if(hasYear)
						title += year;
					title += ")";
				}
				text = title;
				// The uri goes after the title, separated by a space, only for items whose
				// showsUri is true.
				if(item.showsUri()) {
					if(text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else {
				String fileName = item.uri;
				if(fileName != null && fileName.length() > 0)
					text = item.uri;
				else
					text = "";
			}
		}
		else
			text = "";
		// The result is always the formatted listening_to string, even when the inserted text is
		// empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then checks storage permission. Without it, the method either shows the
	 * rationale dialog or asks directly, using the type as the request code so
	 * onRequestPermissionsResult can resume. With it, the method maps the type to a
	 * RingtoneManager type, calls setRingtone and clears the pending state.
	 */
	private void queueRingtoneSet(final int type, final int position)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		int wesp = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(wesp != PackageManager.PERMISSION_GRANTED) {
			// The rationale path requests permission only after the user confirms; any other
			// answer drops the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field when the button is clicked, so it still carries
								// the type stored at the top of queueRingtoneSet.
								ActivityCompat.requestPermissions(Radio192063.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
		else {
			// Only the three PERMISSION_REQUEST values reach setRingtone; any other type is
			// ignored but still clears the pending state.
			switch(type) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Coming back from the write-settings screen, a granted permission re-enters queueRingtoneSet,
	 * which then checks storage permission. A refusal drops the pending request. Other request
	 * codes go straight to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				// Both fields must still be set; a dialog cancel in between would have reset them
				// to -1.
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
					queueRingtoneSet(pendingRingtoneType, pendingTrackIndex);
			}
			else {
				pendingRingtoneType = -1;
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
	 * False for a null url or for the uri that last failed, so that stream is not fetched again.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Asks the playlist manager to load the saved JSON if it is younger than maxAge. The reply
	 * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * falls back to refreshPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.action.LOAD", null,
			this, Radio192063_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192063_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Moves the playlist cursor, then, when the adapter has an item there and the service is
	 * connected, hands the playlist to the service and sends the play action with the track index.
	 * The item comes from the adapter, so an index past the adapter's list plays nothing.
	 */
	private void playTrack(int itemIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(itemIndex);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(itemIndex) : null;
		if((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			// 3 is the same player type this activity passes to the service everywhere it drives
			// playback.
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// send the service's play action
			Intent intent = new Intent(
				audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", itemIndex);
			startService(intent);

			// Clearing the cached view makes updatePlayerUi see a null title view and re-read the
			// service's now-playing text.
			trackTitleView = null;
			// An unbound service is bound here; onServiceConnected then updates the controls,
			// otherwise they are updated at once.
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	/**
	 * Builds an empty playlist shell (path, source, modes, owning class), registers it as the
	 * manager's current playlist, then asks the manager to expand it from the four resource arrays
	 * and save it. The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio192063_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio192063/radio_playlist_687175_236164_192063";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		// The manager takes the playlist from this static slot, so it must be set before
		// startService sends the intent.
		Radio192063_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio192063_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio192063_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio192063_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio192063_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192063_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// When the menu is not built yet, this only records that the spinner is wanted.
		startRefreshAnimation();
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int textColor)
	{
		// -1 means no colour was given. If the toolbar theme attribute does not resolve (id 0),
		// textColor keeps its previous value.
		if(textColor == -1) {
			// no color given, take it from the toolbar theme
			int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(id != 0)
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
		}
		else
			this.textColor = textColor;
		// The accent starts as the text colour and is replaced by the theme's accent only when the
		// toolbar theme resolves.
		this.accentColor = this.textColor;
		int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(id != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), this.textColor);
		ImageView icon = (ImageView) findViewById(R.id.play);
		if(icon != null)
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.pause);
		if(icon != null)
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setTextColor(this.textColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if(timeView != null)
			timeView.setTextColor(this.textColor);
		icon = (ImageView) findViewById(R.id.stop);
		if(icon != null)
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Each failure shows a long toast. The checks run in order: external storage mounted, a
	 * playlist, a valid item, not a live stream, not a ringtone on a device without a phone. Only
	 * then is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
			if(playlist != null) {
				if(playlist.isValidIndex(position))
					selectedItem = playlist.getItem(position);
				if(selectedItem != null) {
					// Live streams have no file to copy, so they are refused for all three sound
					// types.
					if(selectedItem.kind.isStream())
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					else if((!hasTelephonyService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					else {
						// The service reports back with RINGTONE_SET or ERROR broadcasts, which
						// SetRingtoneReceiver listens for while started.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types that
	 * this class passes.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		switch(ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * statusText is stored before the view lookup, so the text survives in the saved state even
	 * when the title view does not exist yet.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Called from the stream lookup's listener. It clears the task and pending item at once, then
	 * posts the dialog swap to the main thread. A missing or empty result shows only the item's
	 * title. Otherwise the song title follows after a blank line, and a status block lists online
	 * state, listener counts and bitrate. For title "X" and song "Y" the title becomes "X", two
	 * line breaks, then "Y".
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// TrackResult.empty() is compared by reference, so only that shared empty
					// instance counts as empty here.
					if((result == null) || (result == TrackResult.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String lineEnding = System.getProperty("line.separator");
						if(result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineEnding + lineEnding + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero status is reported as online.
						trackInfoShoutcast = (result.status != 0) ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
						trackInfoShoutcast += lineEnding + getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) +
							lineEnding + getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners)) +
							lineEnding + getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners)) +
							lineEnding + getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate));
					}
					// A stream lookup has no tag data, so the artist, album and year rows are
					// hidden by clearing them.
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
	 * The view is looked up once and then cached; onStop does not clear this cache.
	 */
	private void setCurrentTimeText(String text)
	{
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * The same click listener serves both OK and Cancel and tells them apart by `which`; the
	 * cancel listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Applies the mode to the service and to the local playlist, which may be different objects,
	 * then persists its name under REPEAT_MODE with a synchronous commit. The options menu passes
	 * a null message, so no toast appears there.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Exactly one of play and pause is visible. "Playing" counts only when the service is playing
	 * this activity's playlist; playback of another list shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if(playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			if(playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Prev and next go to the service only while it plays this playlist. Otherwise they just move
	 * the local playlist cursor and redraw the list without starting playback.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					// Without a playlist the play intent asks for index 0.
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev) {
				// isPlayingCurrentPlaylist already checks that audioService is non-null, so the
				// calls below cannot hit a null service.
				if(isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Radio192063.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Radio192063.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other current mode also
				// switches to SEQUENTIAL.
				Playlist.ShuffleMode current = getPlaylistMode();
				if(current == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the cycle runs OFF to
				// ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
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
	 * Gives "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio192063_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Writes the first fully visible row, the playback state name and the current index to this
	 * activity's private preferences. Nothing is written while the layout manager is null.
	 */
	private void savePlayerState()
	{
		if(layoutManager != null) {
			int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example on an empty list; it is stored as 0.
			if(firstCompletelyVisibleIndex == -1)
				firstCompletelyVisibleIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares with matches rather than identity, because the service may hold its own copy of the
	 * same list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Creates the adapter on the first call, with this activity as click and context-menu
	 * listener; later calls only swap the playlist. It then scrolls to the saved row.
	 */
	private void updateList()
	{
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio192063));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				int firstCompletelyVisibleIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(firstCompletelyVisibleIndex);
			}
			// A pending refresh starts track 0 only if the service is stopped, or paused on a
			// different playlist; playback of this list is left alone.
			if(pendingRefresh && (playlist != null) && (audioService != null)) {
				boolean isSameList = playlist.matches(audioService.getPlaylist());
				if((audioService.isStopped()) ||
					(audioService.isPaused() && !isSameList))
					playTrack(0);
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if(mode == null) {
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Collapsing the action view hides the progress spinner; the deferred flag is cleared so a
	 * later menu build will not restart it.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * With no menu item yet, the request is stored and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * An unavailable TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasTelephonyService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Below API 23 no runtime write-settings grant exists, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is refreshed only when
	 * the cached title view is null, as playTrack and onStop leave it.
	 */
	private void updatePlayerUi()
	{
		if(audioService != null && isPlayingCurrentPlaylist()) {
			if(audioService.hasTrack()) {
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				// A position of -1 means the service has none, and the time shows "0:00".
				int curPos = audioService.getPosition();
				if(curPos != -1)
					setCurrentTimeText(TimeFormatter.format(curPos));
				else
					setCurrentTimeText("0:00");
				// while playing, keep the elapsed time updated
				if(audioService.isPlaying() && timeCurrentView != null) {
					// Removing first keeps a single one-second loop running even when
					// updatePlayerUi is called repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
				setCurrentTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set just before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.action.SAVE", null,
			this, Radio192063_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192063_playlist.json");
		Radio192063_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Zeroes the seek bar, if the layout has one, and the time text.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Restores visibility because the blinker may have stopped on an invisible tick. Nothing
	 * happens while the time view has not been looked up.
	 */
	private void stopBlinking()
	{
		if(blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	/**
	 * False without a cache service or uri; otherwise it checks that a file exists at the path the
	 * cache service gives for that uri.
	 */
	private boolean isFileCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands a freshly loaded list to the service and keeps the service on the same track. When the
	 * service holds a different but matching object, its current item is located in the new list:
	 * by the service's index when that still points at the item, else by item, else by uri. A
	 * service holding an unrelated list is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this activity's own playlist object, the index is
				// left as is and only the playback state is copied.
				if(!servicePlaylist.isSameObject(playlist)) {
					if(!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// the service's index no longer points at its item, so look the item up
					if(index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
							index = -1;
					}
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state so the adapter can draw the
				// right row status.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service had no playlist, so a fresh service gets the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Fixed mode answers for this screen: not podcast, radio, shows now-playing text, no autoplay;
	 * shouldAutoPlay feeds setAutoPlay with false.
	 */
	private static boolean isPodcastMode()
	{
		return false;
	}

	private static boolean isRadioMode()
	{
		return true;
	}

	private static boolean showsNowPlayingText()
	{
		return true;
	}

	private static boolean shouldAutoPlay()
	{
		return false;
	}

	/**
	 * Pins share as an always-visible action with its icon, or removes it. Keeps the refresh item
	 * only when needRefreshAction is set and replays a deferred spinner.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if(share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			// Nulling the reference makes later startRefreshAnimation calls defer instead of
			// touching a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater and false to the base class's three-argument overload rather than
		// the framework one.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the mode on both the local and the service playlist, since they may be separate
	 * objects, and persists it under PLAYLIST_MODE with a synchronous commit.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position;
	 * onContextItemSelected switches on the group and uses the item id as the index. Invalid
	 * positions add nothing.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; a null item still gets the
				// generic header and the other entries.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also requires telephony, matching the refusal in setRingtone.
			if(ringtoneMenuEnabled && hasTelephonyService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareContextMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if(position >= 0) {
			playTrack(position);

			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
		}
	}

	/**
	 * An item id of -1 carries no track, so it goes to the base class. Known groups return true
	 * and unknown ones go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		int id = item.getItemId();
		if(id != -1) {
			switch(item.getGroupId()) {
			case 1:        // set as ringtone
				if(ringtoneMenuEnabled) {
					// Without write-settings access the user is first sent through
					// requestWriteSettingsPermission, and onActivityResult continues into
					// queueRingtoneSet.
					if(canWriteSettings())
						queueRingtoneSet(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
				}
				break;
			case 2:        // set as notification sound
				if(notificationMenuEnabled) {
					if(canWriteSettings())
						queueRingtoneSet(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
				}
				break;
			case 3:        // set as alarm sound
				if(alarmMenuEnabled) {
					if(canWriteSettings())
						queueRingtoneSet(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
				}
				break;
			case 4: {      // share
				if(shareContextMenuEnabled) {
					// The share chooser opens only when an item was found; the other branches just
					// toast.
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// Falls back to the station name when the built text is empty.
							if(text.length() == 0)
								text = getString(R.string.listening_to, StationInfo.getName(this, themeStyle));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if(shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}
			case 6: {       // track info
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if(item2 != null) {
						item2.kind.isStream();
						pendingTrackInfoItem = item2;    // needed in onPrepareDialog
						// Showing the progress dialog runs onPrepareDialog, which starts the
						// lookup for pendingTrackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 11:        // cache and play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Streams and non-downloadable items are skipped. Without a bound cache
					// service, the DOWNLOAD intent carries AUTOPLAY true.
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						if(audioCacheService != null)
							audioCacheService.requestDownload(audioItem.uri, false, true);
						else {
							// The intent fallback uses the application context, so the request
							// does not depend on this activity.
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:        // cache only
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						if(audioCacheService != null)
							audioCacheService.requestDownload(audioItem.uri, false, false);
						else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:        // cancel download
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Groups 14 and 15 both play the track at the item id.
			case 14:        // play
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:		// pause
				// Pause and stop act only when the service is on this playlist and the item is
				// playable; otherwise nothing is sent.
				if(audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:		// stop
				if(audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the position of the chosen track. On the service's list it also resets
			// playback; the cache service, when bound, stores progress 0. The list is redrawn only
			// if something changed.
			case 18: {      // reset to 0
				if(audioService != null && playlist != null) {
					boolean needUpdate;
					// Off the service's list only the cached progress can be reset, which needs
					// the cache service.
					if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if(audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(id), 0);
						needUpdate = true;
					}
					else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						needUpdate = true;
					}
					else
						needUpdate = false;
					if(needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:        // delete cached file
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null) {
						if(audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else {
							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the base class's answer directly and skip the `result =
				// true` below.
				return super.onContextItemSelected(item);
			}
			result = true;
		}
		else
			result = super.onContextItemSelected(item);
		return result;
	}

	/**
	 * Items that set result false still reach the base class through the final `||`.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch(item.getItemId()) {
		case R.id.share: {     // share
			String text = "";
			// Share text comes from the service's now-playing text, unless it equals the no_track
			// placeholder, plus the item uri when shown. Otherwise it comes from the playlist's
			// current item, and as a last resort from the station name.
			if(audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem item2 = audioService.getCurrentItem();
				if(item2 != null && item2.showsUri()) {
					if(text.length() > 0)
						text += " ";
					text += item2.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
				text = buildNowPlayingText(playlist.getCurrentItem());
			// With nothing playing or selected the share falls back to the station name.
			if(text.length() == 0)
				text = getString(R.string.listening_to, StationInfo.getName(this, themeStyle));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			result = true;
			break;
		}
		case R.id.stop:
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		case R.id.refresh: {
			savePlayerState();
			refreshPlaylist();
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
			result = true;
			break;
		}
		// The shuffle items return false, so the base class also handles them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			else
				result = false;
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			else
				result = false;
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			else
				result = false;
			break;
		// Always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(Radio192063.this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			result = false;
			break;
		}
		// The base class is consulted only when this switch did not handle the item.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * A swatch of -1 leaves the controls' background as is; the text colour is applied either way,
	 * with -1 meaning take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int profileSwatch, int profileTextColor)
	{
		// The controls are looked up as a LinearLayout, which is the view that replaced the stub
		// after onCreate inflated it.
		if(profileSwatch != -1) {
			toolbarSwatchColor = profileSwatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarSwatchColor);
		}
		applyToolbarTheme(profileTextColor);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the saved state, then picks the
	 * playlist source. The list is loaded, built from resources, or awaited from a manager that is
	 * still busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192063_activity_title);

		// The stub is replaced by the radio_controls layout; a null inflation hides the stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with whatever id its layout gives it.
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsView = musicControls.inflate();
			if(musicControlsView == null)
				musicControls.setVisibility(View.GONE);
		}

		// Buttons are cached here and reused by updatePlayPauseButtons.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		if(stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		// Fixed size lets the RecyclerView skip relayout when rows change but the list size does
		// not.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first onCreate of an instance reads the station index.
		if(themeStyle == -1)
			themeStyle = StationInfo.getIndex(this);

		boolean gettingTrackInfo;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys must match onSaveInstanceState exactly, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was showing or pending counts as a lookup in progress.
			gettingTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		// A refresh that was pending before recreation is not carried over.
		pendingRefresh = false;
		// If the manager is idle, an expandable list is loaded from its saved JSON; a plain list
		// is built straight from the resource arrays and shown at once.
		if(!Radio192063_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192063_track_types, R.array.Radio192063_track_files);
			if(playlistIsExpandable) {
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;	// one day in milliseconds
				// An open or pending info dialog forces the load regardless of age.
				if(showingTrackInfo || gettingTrackInfo)
					maxAge = 0L;
				loadPlaylistIfStale(maxAge);
			}
			else {
				// A non-expandable list needs no manager round trip, so updateList can run before
				// the service connects.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192063/radio_playlist_687175_236164_192063";
				expander = expander.withResources(this,
					R.array.Radio192063_track_files,
					R.array.Radio192063_track_titles,
					R.array.Radio192063_track_descriptions,
					R.array.Radio192063_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = getClass().getName();
				playlist = expander.build();
				updateList();
			}
		}
		else {
			// While the manager is busy, its answer arrives through PlaylistManagerReceiver once
			// onStart registers it. Expandability is computed only on a fresh start, because
			// otherwise it came from the saved state.
			if(savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192063_track_types, R.array.Radio192063_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// An expansion in progress shows the spinner; it usually defers until the menu exists.
			if(Radio192063_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the rotation at creation time.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();

		// Colours come from the theme until onToolbarSwatchReady supplies others.
		applyToolbarTheme(-1);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			shouldAutoPlay();
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the player's state on a background
	 * thread, then redraws the list if anything changed. It reads the activity's fields directly
	 * from doInBackground, and the loops stop early once cancelled.
	 */
	final class InfoTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be assigned before execute, since doInBackground dereferences it without a check.
		 */
		Radio192063 activity;

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task or a missing list skips the redraw.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... unused)
		{
			// Without a playlist or cache service there is nothing to reconcile, and the task
			// answers false.
			boolean changed;
			if(activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteUnusedFiles = CacheSettings.isCacheEnabled();
				boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
					// Off the service's list, an empty item stands in as current, so no row
					// matches it.
					AudioItem currentTrack = isSameList ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for(int index = 0; index < size && !isCancelled(); index ++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem != null) {
							String audioUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
							if(activity.audioCacheService.hasItem(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								// an entry marked downloaded needs its file
								if(cacheItem.downloaded && !(deleteUnusedFiles && activity.isFileCached(audioUri))) {
									activity.audioCacheService.setDownloaded(audioUri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only with auto-download on, and
								// never for streams or non-downloadable items.
								if(downloadQueuedFiles && state == CacheItem.CacheState.QUEUED) {
									if(audioItem.isDownloadable() && !audioItem.kind.isStream())
										activity.audioCacheService.requestDownload(audioItem.uri, false, false);
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!isSameList || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry takes STREAMING, PLAYING or PAUSED from
							// the service; a stopped service leaves it unchanged.
							if(isSameList && isCurrentTrack) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// without a player only check that downloaded items still have their files
					int size = activity.playlist.size();
					changed = false;
					for(int index = 0; index < size && !isCancelled(); index ++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem != null) {
							String audioUri = audioItem.uri;
							if(activity.audioCacheService.hasItem(audioUri) &&
									activity.audioCacheService.getItem(audioUri).downloaded &&
									!(deleteUnusedFiles && activity.isFileCached(audioUri))) {
								activity.audioCacheService.setDownloaded(audioUri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
				changed = false;
			// Boxes the flag for onPostExecute.
			return new Boolean(changed);
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so playback
	 * of another list does not disturb these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The state extra is parsed with Enum.valueOf, which throws for a missing or unknown
			// name.
			if(isPlayingCurrentPlaylist()) {
				if("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String value = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// Preparing and Playing show pause and stop blinking; Paused shows play and
					// starts blinking; Stopped resets progress and blanks the title unless it
					// shows the no_track text.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
					switch(state) {
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						isPodcastMode();
						isRadioMode();
						updatePlayerUi();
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
					// Every state change redraws the list so row indicators follow playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					// Without a seek bar only the time text follows the position.
					if(seekBar != null) {
						int curPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.format(curPos));
					}
					else {
						isRadioMode();
						int curPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(curPos));
					}
				}
				else if("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					showsNowPlayingText();
					String value = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. After a stop, other text is
					// blanked unless the title already shows that placeholder.
					if(value == null || value.length() == 0)
						value = getString(R.string.no_track);
					else
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					   statusText != null && !statusText.equals(getString(R.string.no_track)))
						value = "";
					setTrackTitle(value);
				}
				else if("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					// Errors replace the title; a broadcast without a message changes nothing.
					String value = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if(value != null)
						setTrackTitle(value);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Takes the manager's current playlist on load or expansion, keeps the previous shuffle mode
	 * but resets repeat to OFF, and syncs it into the service. A failed load falls back to
	 * expanding from resources; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, since afterwards the comparison would
				// be against the new list; a service with no playlist counts as playing this one.
				boolean playingCurrentPlaylist = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement so the old list's shuffle mode carries over.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio192063_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					// The service is updated via syncServicePlaylist and again below, so it ends
					// up holding this new object when it was on the old list.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					// Only the load path saves; the expand path already asked the manager to save
					// after expanding.
					savePlaylist();
					if(playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPodcastMode();
					isRadioMode();
					updatePlayerUi();
					if((audioService != null) && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
					shouldAutoPlay();
				}
			}
			else if("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				refreshPlaylist();
			else if("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio192063_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					if(playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					shouldAutoPlay();
				}
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			}
			else if("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws for an unknown status name; only ERROR_EXPANDING
				// has an effect.
				String value = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if(value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch(status) {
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

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// Unbinding happens in onStop; this only drops the reference after the lookup is
		// cancelled.
		audioService = null;
	}

	/**
	 * On connect it refreshes the controls and resumes blinking for a paused track. It adopts the
	 * service's playlist when it matches and is non-empty, so both sides share one object;
	 * otherwise it gives the service this activity's list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is cast to this app's ServiceBinder, which works only because the service
			// runs in this process.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			isRadioMode();
			updatePlayerUi();
			if(audioService != null && isPlayingCurrentPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused))
				startBlinking();
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's object makes later mode changes on `playlist` reach
					// the service directly.
					if(playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(shouldAutoPlay());
						shouldAutoPlay();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					// A service with no list, or an empty one, is handed this activity's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(shouldAutoPlay());
				}
				shouldAutoPlay();
				// A pending refresh starts track 0 once the service is there.
				if(pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService still points at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect it opens this screen's cache file; on disconnect it drops the cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.openFile("Radio192063_cache.dat");
			shouldAutoPlay();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheStateHolder = null;
			shouldAutoPlay();
		}
	};

	/**
	 * One-second loop that moves the seek bar and time text and reposts itself only while the
	 * service is playing. It uses the seek bar's queue when there is one, else the time view's.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if(audioService != null) {
				if(seekBar != null) {
					int curPos = audioService.getPosition();
					if(curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.format(curPos));
					}
					else {
						// A position of -1 is passed on as is, and ProgressBar clamps it to 0.
						seekBar.setProgress(curPos);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else {
					isRadioMode();
					int curPos = audioService.getPosition();
					if(curPos != -1)
						setCurrentTimeText(TimeFormatter.format(curPos));
					else
						setCurrentTimeText("0:00");
					if(audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Saves the dialog state, reading the live scroll offset only while the info dialog is
	 * showing, plus the menu flags and the status text that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if(pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reloads the default play mode, binds the player with a START intent, and registers the three
	 * receivers. Each receiver is created only when null, and onStop unregisters and nulls it, so
	 * start and stop stay paired.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Skipped while a bind from playTrack is still pending.
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// Runs before the service connects as well; with audioService still null it does nothing.
		updatePlayerUi();
	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds, unregisters, stops the timers and spinner, and drops cached views
	 * so they are looked up again on return.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistIsExpandable && !Radio192063_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if(blinker != null)
			blinker.stop();
		if(seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		if(timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		// A null title view makes updatePlayerUi re-read the now-playing text after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Persisting here keeps the scroll row and current track even if the process is killed
		// after pausing.
		savePlayerState();
		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Each tick flips the time view between visible and invisible; BlinkTimer sets the pace.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if(timeCurrentView != null) {
				if(blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Set from the display rotation in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * After the activity comes back from stopped, an expandable list is refreshed: re-expanded
	 * when the manager last expanded it, or reloaded if older than a day when it was last saved.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistIsExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio192063_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if(status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;	// one day in milliseconds
				loadPlaylistIfStale(maxAge);
			}
		}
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
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The parent activity candidates come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The static parentChecker answers with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The request code is the pending type, so each case maps back to its RingtoneManager type and
	 * uses the stored track index. An empty or denied result sets nothing, and every path clears
	 * the pending state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode) {
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
		{
			if((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
		{
			if((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
		{
			if((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request, then asks for confirmation before opening the system write-settings
	 * screen for this app's package; onActivityResult picks the request up again.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Preparing DIALOG_GETTING_TRACK_INFO starts the lookup. Live streams use StreamInfoTask,
	 * assets use AssetInfoTask, and other items use RemoteInfoTask. A stream's result goes through
	 * showTrackInfo, which swaps the progress dialog for DIALOG_TRACK_INFO on the main thread; the
	 * tags of a file or asset fill the dialog in their listener.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// DIALOG_TRACK_INFO only copies the stored fields into the view; DIALOG_GETTING_TRACK_INFO
		// starts the lookup for the pending item.
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled until onCreateDialog has inflated the view and showingTrackInfo is
			// set. Each row's heading, divider and text are shown together when the value is
			// non-empty and hidden together otherwise.
			if(showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if(artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if(artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if(artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if(artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if(albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if(albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if(albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if(albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if(yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if(yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if(yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if(yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if(shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if(shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if(shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if(shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if(descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if(descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll offset is restored only when a description exists, since that
						// is the part long enough to scroll.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posting waits until the new text has been laid out before applying
							// the restored offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if(descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if(descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			// Read into a final local so the listeners below keep this item even after the field
			// is cleared.
			final AudioItem item = pendingTrackInfoItem;
			if(item != null) {
				if(item.kind.isStream()) {
					// A stream whose uri matches the last failure skips the network and shows the
					// title with an empty result.
					if(isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(TrackResult result)
							{
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int status)
							{
								// Only missing-status and HTTP errors record the failed page;
								// other errors just close the dialog and toast.
								switch(status) {
								case StreamInfoTask.ERROR_NO_STATUS:
								case StreamInfoTask.ERROR_HTTP:
									lastBadHtml = html;
									break;
								}
								// Dialog removal and the toast must run on the main thread, so
								// they are posted.
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Radio192063.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
					else
						showTrackInfo(item, TrackResult.empty());
				}
				else {
					pendingTrackInfoItem = item;
					// File and asset lookups share this listener: it closes the progress dialog,
					// takes artist, album and year from the tags (blank when none), and opens the
					// info dialog.
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							trackInfoTitle = item.title;
							if(trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Local assets are read through an asset descriptor; everything else is
					// fetched by uri with RemoteInfoTask.
					if(item.isLocalAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String absPath;
							String audioUri = item.uri;
							// The asset path joins the playlist folder and the uri with "/" unless
							// the folder is null or empty; folder "a" and uri "b.mp3" give
							// "a/b.mp3".
							if(playlist == null || playlist.folder == null || "".equals(playlist.folder))
								absPath = audioUri;
							else
								absPath = playlist.folder + "/" + audioUri;
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor, which leads to the error dialog below.
							assetInfoTask.execute(getAssets().openFd(absPath));
						}
						catch(IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										String lineEnding = System.getProperty("line.separator");
										trackInfoTitle = item.title;
										// The error line follows a blank line when there is a
										// title, or a single line break when there is none.
										if(trackInfoTitle != null && trackInfoTitle.length() > 0)
											trackInfoTitle += lineEnding;
										trackInfoTitle += lineEnding +
												getString(R.string.error_unable_to_get_track_info);
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				}
			}
			else {
				// With no pending item, for example after state was lost, the info dialog opens
				// showing only the error line.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							String lineEnding = System.getProperty("line.separator");
							trackInfoTitle = "";
							trackInfoTitle = trackInfoTitle + lineEnding +
									getString(R.string.error_unable_to_get_track_info);
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoDescription = "";
							trackInfoShoutcast = "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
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
	 * DIALOG_TRACK_INFO builds the view-backed info dialog; DIALOG_GETTING_TRACK_INFO builds an
	 * indeterminate progress dialog. Both are filled or started in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO: {
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			// Removed with removeDialog after each lookup, so it is built anew each time it is
			// shown.
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling while a lookup runs cancels it and removes the dialog; with no
					// task, the dialog is only dismissed.
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
}
