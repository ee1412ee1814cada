/*
 * Runs one radio station's playlist screen. It builds or loads the playlist, shows it in a
 * RecyclerView, and controls playback by starting AudioService with action intents; it reads the
 * service's state back through a bound connection. Loading, expanding and saving the playlist
 * happen in Radio192060_PlaylistManager, which hands playlists over through its static
 * current-playlist slot and reports back by broadcast. Playback changes from the service arrive by
 * broadcast too and update the buttons, title and time. The service binding and all three
 * receivers are set up in onStart and released in onStop, so the UI is synced only between those
 * calls. Context-menu actions open a track info dialog, assign ringtone, notification or alarm
 * sounds behind permission prompts, share text, and manage cache downloads.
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

public class Radio192060 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	 /**
	  * The playlist this screen shows. It is replaced whenever the manager reports a load or an
	  * expansion, and it is compared with the service's playlist through matches() to decide
	  * whether playback belongs to this screen.
	  */
	 private Playlist playlist;
	 /**
	  * -1 means not yet set; onCreate fills it from StationInfo.getIndex. The share fallbacks pass
	  * it to StationInfo.getName to get the station name.
	  */
	 int defaultColor = -1;
	 private static boolean sAutoplayEnabled = true;
	 private int pendingRequestCode = -1;
	 private int pendingPosition = -1;
	 private CacheListener playbackController;
	 /**
	  * Re-read from PodcastPreferences on every onStart.
	  */
	 private PlayerMode playerMode = PlayerMode.STREAM;
	 private int toolbarColor;
	 private Toast toast = null;
	 /**
	  * Both colours start as white with alpha 0xdf and keep that value only until applyThemeColors
	  * resolves the toolbar theme's text and accent colours.
	  */
	 private int themeColor = 0xdfffffff;
	 private int accentColor = 0xdfffffff;
	 private AudioService audioService;
	 /**
	  * bindRequested stops onStart from starting a second bindService while the first one is still
	  * pending. onStop clears both flags after it unbinds.
	  */
	 private boolean serviceBound = false;
	 private boolean bindRequested = false;
	 /**
	  * Feature switches for the track context menu; onContextItemSelected checks them again before
	  * acting. With these initial values the ringtone, notification and alarm entries are left
	  * out.
	  */
	 private boolean ringtoneEnabled = false;
	 private boolean notificationEnabled = false;
	 private boolean alarmEnabled = false;
	 private boolean shareEnabled = true;
	 private boolean shareMenuShown = true;
	 private boolean cacheBound;
	 private AudioCacheService audioCacheService;
	 private AudioServiceReceiver audioReceiver;
	 private SetRingtoneReceiver ringtoneReceiver;
	 private PlaylistManagerReceiver playlistReceiver;
	 /**
	  * Cancelled in onStop so its loop ends early and its result no longer redraws the list.
	  */
	 private Radio192060.CacheSyncTask cacheSyncTask;
	 /**
	  * Static, so every instance shares it; isParentReachable asks it whether the parent under the
	  * "material" key can be reached.
	  */
	 private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
	 /**
	  * Created together with the activity and bound to its thread. Callbacks from the info tasks
	  * post through it before they touch dialogs.
	  */
	 private final Handler handler = new Handler();
	 protected RecyclerView recyclerView;
	 protected LinearLayoutManager layoutManager;
	 /**
	  * True when the track resources need expanding by the manager service. It decides between
	  * load and direct build in onCreate, whether onRestart reloads, and whether onStop saves.
	  */
	 private boolean playlistExpandable;
	 /**
	  * When true, the next service connection or list refresh starts track 0, and the flag is then
	  * cleared. onCreate resets it to false.
	  */
	 private boolean refreshPending;
	 private boolean retainedInstance;
	 private int lastRotation = -1;
	 /**
	  * needRefreshAction keeps the refresh item in the options menu. refreshSpinning records a
	  * spinner request made before that menu item existed, and onCreateOptionsMenu replays it.
	  */
	 private boolean needRefreshAction;
	 private boolean refreshSpinning;
	 private MenuItem refreshItem;
	 /**
	  * Track info dialog contents. They are kept in fields and in the saved-instance bundle so
	  * dialog 2 can be filled again after the activity is recreated.
	  */
	 boolean showingTrackInfo;
	 private View trackInfoView;
	 int trackInfoScrollY;
	 String trackInfoTitle;
	 String trackInfoAlbum;
	 String trackInfoArtist;
	 String trackInfoYear;
	 String trackInfoShoutcast;
	 String trackInfoDescription;
	 /**
	  * The item whose info is being fetched and the task fetching it. Both are cleared when the
	  * result is shown or the progress dialog is cancelled. pendingItem is also saved across
	  * recreation.
	  */
	 AudioItem pendingItem;
	 TrackInfoTask pendingTask;
	 /**
	  * Written from a task's error callback and read on the main thread, which is why it is
	  * volatile. When a stream's URI equals it, isNewHtml returns false and the network fetch is
	  * skipped.
	  */
	 volatile String lastBadHtml;
	 /**
	  * Last text sent to the title view, even while the view is missing. It is saved across
	  * recreation and compared with the no_track string to decide whether a stop blanks the title.
	  */
	 private String statusText;
	 /**
	  * These views are looked up lazily by findViewById. onStop nulls trackTitleView and seekBar
	  * so they are looked up again, and syncPlaybackUi writes the title only while trackTitleView
	  * is null.
	  */
	 private ImageButton playButton;
	 private ImageButton pauseButton;
	 private ImageButton stopButton;
	 private TextView trackTitleView;
	 private TextView currentTimeView;
	 private SeekBar seekBar;

	 private final ServiceConnection serviceConnection = new ServiceConnection() {

		 @Override
		 public final void onServiceConnected(ComponentName name, IBinder service) {
			 // The binder carries a reference to the service instance. The null checks that follow
			 // cover the case where get() yields no service.
			 audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			 serviceBound = true;
			 // Sync UI with current service state
			 syncPlaybackUi();
			 // A paused track found at connect time starts the time blinking, as if a Paused
			 // broadcast had just arrived.
			 if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				 startTimeBlink();
			 }
			 // Reconciles the two playlists. If the service has none or an empty one, it takes
			 // this screen's playlist with autoplay off. If the service holds a matching playlist,
			 // that copy replaces ours, so the list shows the service's current index and state. A
			 // service playlist that does not match is left alone.
			 if (playlist != null && audioService != null) {
				 Playlist state = audioService.getPlaylist();
				 if (state == null || state.size() == 0) {
					 audioService.setPlaylist(playlist);
					 audioService.playerType = 3;
					 audioService.setAutoPlay(false);
				 } else if (playlist.matches(state)) {
					 playlist = state;
					 audioService.playerType = 3;
					 audioService.setAutoPlay(false);
					 final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					 if (adapter != null) {
						 adapter.setPlaylist(state);
					 }
				 }
				 // A refresh requested before binding starts track 0 once, and the flag is then
				 // dropped.
				 if (refreshPending) {
					 playTrack(0);
					 refreshPending = false;
				 }
			 }
		 }

		 @Override
		 public final void onServiceDisconnected(ComponentName name) {
			 // Only the flag is cleared. audioService keeps its last reference until onDestroy.
			 serviceBound = false;
		 }
	 };

	 private final ServiceConnection cacheConnection = new ServiceConnection() {

		 @Override
		 public final void onServiceConnected(ComponentName name, IBinder service) {
			 audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			 cacheBound = true;
			 // The cache service keeps its records in this station's own cache file, opened as
			 // soon as the binding completes.
			 audioCacheService.openFile("Radio192060_cache.dat");
		 }

		 @Override
		 public final void onServiceDisconnected(ComponentName name) {
			 cacheBound = false;
			 playbackController = null;
		 }
	 };

	 /**
	  * Each tick flips the current-time view between visible and invisible, so a paused track's
	  * time blinks. The phase is kept in showingTrackInfoBlink. A tick does nothing until the time
	  * view has been found.
	  */
	 private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		 @Override
		 public final void run() {
			 if (currentTimeView != null) {
				 if (showingTrackInfoBlink) {
					 currentTimeView.setVisibility(View.VISIBLE);
				 } else {
					 currentTimeView.setVisibility(View.INVISIBLE);
				 }
				 showingTrackInfoBlink = !showingTrackInfoBlink;
			 }
		 }
	 });

	 /**
	  * Reads the service's position into the seek bar and time text, then posts itself again after
	  * 1000 ms, but only while the service is playing, so the loop ends on its own after pause or
	  * stop. A position of -1 shows 0:00. It posts on whichever view exists, which is why onStop
	  * removes it from both.
	  */
	 private Runnable progressUpdater = new Runnable() {
		 @Override
		 public final void run() {
			 if (audioService != null) {
				 if (seekBar != null) {
					 int pos = audioService.getPosition();
					 if (pos != -1) {
						 seekBar.setProgress(pos);
						 setCurrentTimeText(TimeFormatter.format(pos));
					 } else {
						 seekBar.setProgress(pos);
						 setCurrentTimeText("0:00");
					 }
					 if (audioService.isPlaying()) {
						 seekBar.postDelayed(progressUpdater, 1000);
					 }
				 } else {
					 int pos = audioService.getPosition();
					 if (pos != -1) {
						 setCurrentTimeText(TimeFormatter.format(pos));
					 } else {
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
	  * Blink phase: true means the next tick shows the time view.
	  */
	 private boolean showingTrackInfoBlink = false;

	 /**
	  * Builds the share text for a playlist row. The title comes first, then the non-empty artist,
	  * album and year in parentheses, separated by commas, then the URI if the item shows it.
	  * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no
	  * title only a non-empty URI is used; the showsUri check applies only in the titled branch.
	  */
	 private String describeTrack(final AudioItem item) {
		 String query = "";
		 if (item != null) {
			 if (item.title != null && item.title.length() > 0) {
				 query = item.title;
				 if (query != null) {
					 String artist = item.artist;
					 String album = item.album;
					 String year = item.year;
					 boolean haveArtist = artist != null && artist.length() > 0;
					 boolean haveAlbum = album != null && album.length() > 0;
					 boolean haveYear = year != null && year.length() > 0;
					 if (haveArtist || haveAlbum || haveYear) {
						 query += " (";
						 // The artist branch appends album and year after it. Without an artist,
						 // the album leads, and the year comes last in every case.
						 if (haveArtist) {
							 query += artist;
							 if (haveAlbum) {
								 query += ", " + album;
							 }
							 if (haveYear) {
								 query += ", " + year;
							 }
						 } else if (haveAlbum) {
							 query += album;
							 if (haveYear) {
								 query += ", " + year;
							 }
						 } else if (haveYear) {
							 query += year;
						 }
						 query += ")";
					 }
				 }
				 if (item.showsUri()) {
					 if (query.length() > 0) {
						 query += " ";
					 }
					 query += item.uri;
				 }
			 } else {
				 if (item.uri != null && item.uri.length() > 0) {
					 query = item.uri;
				 }
			 }
		 }
		 // The assembled text is always wrapped in the listening_to format, including the empty
		 // string for a null item.
		 final String text = getString(R.string.listening_to, query);
		 return text;
	 }

	 /**
	  * pendingRequestCode and pendingPosition carry the request across the asynchronous
	  * permission prompt. They are reset to -1 on every path that ends the request: denial,
	  * cancel, or completion. Request codes 1, 2 and 3 map to ringtone, notification and alarm.
	  */
	 private void setRingtoneWithPermission(final int requestCode, final int position) {
		 pendingRequestCode = requestCode;
		 pendingPosition = position;
		 // If storage write permission is missing, the user either sees the rationale dialog first
		 // or gets the system request at once. Either way the answer comes back in
		 // onRequestPermissionsResult under the same request code.
		 if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			 if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				 showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					 @Override
					 public final void onClick(DialogInterface dialog, int which) {
						 switch (which) {
						 case DialogInterface.BUTTON_POSITIVE:
							 // Reads the field, which still holds the requestCode stored above
							 // unless the dialog was cancelled in between.
							 ActivityCompat.requestPermissions(Radio192060.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							 break;
						 case DialogInterface.BUTTON_NEGATIVE:
						 default:
							 pendingRequestCode = -1;
							 pendingPosition = -1;
							 break;
						 }
					 }
				 }, new DialogInterface.OnCancelListener() {
					 @Override
					 public final void onCancel(DialogInterface dialog) {
						 pendingRequestCode = -1;
						 pendingPosition = -1;
					 }
				 });
			 } else {
				 ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			 }
		 } else {
			 // The permission is already held, so the action runs at once and the pending pair is
			 // cleared, which stops a later activity result from repeating it.
			 switch (requestCode) {
			 case 1:
				 setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				 break;
			 case 2:
				 setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				 break;
			 case 3:
				 setRingtone(position, RingtoneManager.TYPE_ALARM);
				 break;
			 default:
				 break;
			 }
			 pendingRequestCode = -1;
			 pendingPosition = -1;
		 }
	 }

	 /**
	  * Sends the user to the system screen that lets this package modify system settings. The
	  * answer comes back through onActivityResult with request code 50, which checks
	  * canWriteSettings again and then continues with setRingtoneWithPermission using the stored
	  * code and position.
	  */
	 private void requestWriteSettingsPermission(final int requestCode, final int position) {
		 pendingRequestCode = requestCode;
		 pendingPosition = position;
		 showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			 @Override
			 public final void onClick(DialogInterface dialog, int which) {
				 switch (which) {
				 case DialogInterface.BUTTON_POSITIVE:
					 Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					 // The URI names this package, so the settings screen opens on this app's own
					 // entry.
					 settingsIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
					 startActivityForResult(settingsIntent, 50);
					 break;
				 case DialogInterface.BUTTON_NEGATIVE:
				 default:
					 pendingRequestCode = -1;
					 pendingPosition = -1;
					 break;
				 }
			 }
		 }, new DialogInterface.OnCancelListener() {
			 @Override
			 public final void onCancel(DialogInterface dialog) {
				 pendingRequestCode = -1;
				 pendingPosition = -1;
			 }
		 });
	 }

	 /**
	  * Asks the manager service to read Radio192060_playlist.json and passes maxAgeMilliSecs along
	  * as the allowed age. onCreate passes one day, or 0 while track info is being restored. The
	  * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	  */
	 private void loadPlaylist(final long maxAgeMilliSecs) {
		 Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.action.LOAD", null, this, Radio192060_PlaylistManager.class);
		 loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192060_playlist.json");
		 loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		 startService(loadIntent);
	 }

	 /**
	  * Called from task callbacks, so it clears the pending fetch and then posts to the main
	  * thread before touching dialogs. There it closes progress dialog 3, fills the info fields
	  * and opens dialog 2.
	  */
	 private void showTrackInfo(final AudioItem item, final TrackResult result) {
		 pendingTask = null;
		 pendingItem = null;
		 if (handler != null) {
			 handler.post(new Runnable() {
				 @Override
				 public void run() {
					 removeDialog(3);
					 // A real result is compared by reference against TrackResult.empty(). Only a
					 // real result fills the status block, one line each for online or offline,
					 // current and unique listeners, peak, max and bitrate.
					 if (result != null && result != TrackResult.empty()) {
						 final String lineSeparator = System.getProperty("line.separator");
						 String trackMetadata = result.getSongTitle();
						 // With stream metadata, the title becomes the item title, a blank line,
						 // then the stream's song title. Otherwise it is the item title alone.
						 if (trackMetadata.length() > 0) {
							 trackInfoTitle = item.title + lineSeparator + lineSeparator + trackMetadata;
						 } else {
							 trackInfoTitle = item.title;
						 }
						 trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
					 } else {
						 trackInfoTitle = item.title;
						 trackInfoShoutcast = "";
					 }
					 // Streams have no tag data, so artist, album and year are blanked and their
					 // sections are hidden in onPrepareDialog.
					 trackInfoArtist = "";
					 trackInfoAlbum = "";
					 trackInfoYear = "";
					 trackInfoDescription = item.description;
					 trackInfoScrollY = 0;
					 showingTrackInfo = true;
					 showDialog(2);
					 isNewHtml(item.uri);
				 }
			 });
		 }
	 }

	 /**
	  * Applies the shuffle mode to this screen's playlist and to the service's, then stores it
	  * under PLAYLIST_MODE in the shared AudioActivity preferences; commit() writes synchronously.
	  * A null or empty message shows no toast, which is how the options menu calls it.
	  */
	 private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		 if (playlist != null) {
			 playlist.shuffleMode = mode;
		 }
		 Playlist servicePlaylist;
		 if (audioService != null) {
			 servicePlaylist = audioService.getPlaylist();
		 } else {
			 servicePlaylist = null;
		 }
		 if (servicePlaylist != null) {
			 servicePlaylist.shuffleMode = mode;
		 }
		 SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		 if (preferences != null) {
			 SharedPreferences.Editor editor = preferences.edit();
			 if (editor != null) {
				 editor.putString("PLAYLIST_MODE", mode.name());
				 editor.commit();
			 }
		 }
		 if (message != null && message.length() > 0) {
			 showToast(message);
		 }
	 }

	 /**
	  * Same pattern for repeat mode, except that the service is updated through setRepeatMode
	  * rather than by writing its playlist field.
	  */
	 private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		 if (audioService != null) {
			 audioService.setRepeatMode(mode);
		 }
		 if (playlist != null) {
			 playlist.repeatMode = mode;
		 }
		 SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		 if (preferences != null) {
			 SharedPreferences.Editor editor = preferences.edit();
			 if (editor != null) {
				 editor.putString("REPEAT_MODE", mode.name());
				 editor.commit();
			 }
		 }
		 if (message != null && message.length() > 0) {
			 showToast(message);
		 }
	 }

	 /**
	  * One listener serves both buttons, so it must tell them apart by the which argument. A
	  * cancel from outside the dialog goes to cancelListener.
	  */
	 private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		 new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	 }

	 /**
	  * Exactly one of play and pause is visible. Pause shows only while the service is playing
	  * this screen's playlist; every other case shows play.
	  */
	 private void updatePlayPauseButtons(final boolean playing) {
			boolean show = playing && isPlayingPlaylist();
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				if (show) {
					playButton.setVisibility(View.GONE);
				} else {
					playButton.setVisibility(View.VISIBLE);
				}
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				if (show) {
					pauseButton.setVisibility(View.VISIBLE);
				} else {
					pauseButton.setVisibility(View.GONE);
				}
			}
		}

		@Override
	 public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		 if (playlist != null && playlist.isValidIndex(position)) {
			 AudioItem item = playlist.getItem(position);
			 if (item != null) {
				 menu.setHeaderTitle(item.title);
				 menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			 } else {
				 menu.setHeaderTitle(R.string.audio_context_menu_title);
			 }
			 // Ringtone assignment also needs phone hardware; isCellPhone treats a missing
			 // TelephonyManager as a phone.
			 if (ringtoneEnabled && isCellPhone()) {
				 menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

	 private boolean isCachedFile(final String url) {
		 // True only when the cache service is bound, the URL is non-empty, and the cache path for
		 // that URL exists as a file.
		 return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
	 }

	 /**
	  * True for any non-null string other than the last failed one; null never counts as new.
	  */
	 private boolean isNewHtml(final String html) {
		 boolean result = false;
		 if (html != null && !html.equals(lastBadHtml)) {
			 result = true;
		 }
		 return result;
	 }

	 // Brings the service's playlist position over to the newly loaded playlist and hands it to the service
	 private void showTrackInfoForPlaylist(final Playlist newPlaylist) {
		 if (audioService != null && newPlaylist != null) {
			 Playlist current = audioService.getPlaylist();
			 if (current != null) {
				 // Prepares Playlist before the playlists are compared.
				 Playlist.prepare();
				 // If the service already holds this exact playlist object, its index is already
				 // right. Otherwise the new playlist must match the service's, or nothing is
				 // handed over at all.
				 if (!current.isSameObject(playlist)) {
					 if (!current.matches(newPlaylist)) {
						 return;
					 }
					 int index = current.getCurrentIndex();
					 // The service's stored index is trusted only if its item is the track
					 // actually playing. Otherwise the playing item is searched for in the new
					 // playlist, first as an item and then by URI. Example: index 4 points at
					 // another track, and the playing URI sits at row 7 of the new list, so the
					 // index becomes 7.
					 if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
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
					 // If nothing is found (-1), the new playlist keeps its own index.
					 if (newPlaylist.isValidIndex(index)) {
						 newPlaylist.setCurrentIndex(index);
					 }
				 }
				 // The playback state is copied so the adapter can draw the playing or paused row
				 // correctly.
				 newPlaylist.playbackState = audioService.getState();
			 }
			 // Also reached when the service had no playlist, so the new playlist is always handed
			 // over in that case.
			 audioService.setPlaylist(newPlaylist);
			 audioService.playerType = 3;
		 }
	 }

	 private void showToast(final String message) {
		 if (message != null && message.length() > 0) {
			 // One Toast is kept and reused, so quick successive messages replace its text rather
			 // than queue up.
			 if (toast == null) {
				 toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			 }
			 if (toast != null) {
				 toast.setText(message);
				 toast.show();
			 }
		 }
	 }

	 private void setCurrentTimeText(final String timeText) {
		 if (currentTimeView == null) {
			 currentTimeView = (TextView) findViewById(R.id.time_current);
		 }
		 if (currentTimeView != null) {
			 currentTimeView.setText(timeText);
		 }
	 }

	 /**
	  * -1 means use the toolbar theme's text colour; any other value is used as given. The accent
	  * is derived from the theme with themeColor as fallback. The result tints the play, pause and
	  * stop icons and colours the title and time text.
	  */
	 private void applyThemeColors(int color) {
		 if (color == -1) {
			 int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			 if (themeResId != 0) {
				 themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			 }
		 } else {
			 themeColor = color;
		 }
		 accentColor = themeColor;
		 int accentResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		 if (accentResId != 0) {
			 accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentResId), themeColor);
		 }
		 ImageView playIcon = (ImageView) findViewById(R.id.play);
		 if (playIcon != null) {
			 playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		 }
		 ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		 if (pauseIcon != null) {
			 pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		 }
		 TextView trackTitle = (TextView) findViewById(R.id.track_title);
		 if (trackTitle != null) {
			 trackTitle.setTextColor(themeColor);
		 }
		 TextView currentTime = (TextView) findViewById(R.id.time_current);
		 if (currentTime != null) {
			 currentTime.setTextColor(themeColor);
		 }
		 ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		 if (stopIcon != null) {
			 stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		 }
	 }

	 /**
	  * Checks in order: external storage mounted, playlist present, valid position with an item,
	  * item not a stream, and for TYPE_RINGTONE a device with phone hardware. SetRingtoneService
	  * is started with the item, folder and type only when all of them pass; each failure shows
	  * its own long toast.
	  */
	 private void setRingtone(final int position, final int type) {
		 boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		 if (mounted) {
			 if (playlist != null) {
				 AudioItem item = null;
				 if (playlist.isValidIndex(position)) {
					 item = playlist.getItem(position);
				 }
				 if (item != null) {
					 if (!item.kind.isStream()) {
						 // Notification and alarm sounds are allowed on any device; only the phone
						 // ringtone needs telephony.
						 if (isCellPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							 Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							 setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
							 setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							 setRingtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
							 startService(setRingtoneIntent);
						 } else {
							 final Toast ringtoneToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							 ringtoneToast.show();
						 }
					 } else {
						 final String typeName = getRingtoneTypeName(type);
						 final String message = getString(R.string.unable_to_set_live_stream, typeName);
						 final Toast ringtoneToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						 ringtoneToast.show();
					 }
				 } else {
					 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				 }
			 } else {
				 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			 }
		 } else {
			 final String typeName = getRingtoneTypeName(type);
			 final String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			 final Toast ringtoneToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			 ringtoneToast.show();
		 }
	 }

	 /**
	  * statusText is updated even when the title view cannot be found, so the saved state still
	  * holds the latest text.
	  */
	 private void setTrackTitle(final String title) {
			statusText = title;
			if (trackTitleView == null) {
				trackTitleView = (TextView) findViewById(R.id.track_title);
			}
			if (trackTitleView != null) {
				trackTitleView.setText(title);
			}
		}

	 /**
	  * Sets the index on the playlist first, then reads the item from the adapter. Without an item
	  * or a service, only the index changes. Otherwise the service gets the playlist with autoplay
	  * off and is started with TRACK_INDEX.
	  */
	 private void playTrack(final int index) {
		 if (playlist != null) {
			 playlist.setCurrentIndex(index);
		 }
		 AudioItem item = null;
		 PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		 if (adapter != null) {
			 item = adapter.getItem(index);
		 }
		 if (item != null && audioService != null) {
			 audioService.setPlaylist(playlist);
			 audioService.playerType = 3;
			 audioService.setAutoPlay(false);
			 Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			 playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			 startService(playIntent);
			 // Clearing the cached view makes syncPlaybackUi fetch the new now-playing text,
			 // because it writes the title only while this reference is null.
			 trackTitleView = null;
			 if (!serviceBound) {
				 bindRequested = true;
				 // If not yet bound, it binds with the play intent, and onServiceConnected syncs
				 // the UI once the connection arrives.
				 bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			 } else {
				 syncPlaybackUi();
			 }
		 }
	 }

	 /**
	  * Maps the three RingtoneManager types to display strings. Any other type throws
	  * IllegalArgumentException, so callers must pass one of the three.
	  */
	 private String getRingtoneTypeName(final int type) {
		 String result = "";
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
	  * Evaluates to "radio_event".
	  */
	 private static String buildEventName() {
		 final String prefix = "Radio";
		 return prefix.toLowerCase() + "_event";
	 }

	 /**
	  * Seeds the manager with a fresh skeleton playlist (asset path, automatic source, current
	  * shuffle mode, repeat off, this class name) through its static setCurrentPlaylist. It then
	  * asks for expansion from four parallel resource arrays and a save afterwards. The reply is
	  * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both stop the spinner started here.
	  */
	 private void expandPlaylist() {
		 Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192060_PlaylistManager.class);
		 Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		 expander.path = "Radio192060/radio_playlist_687175_236164_192060";
		 expander.source = Playlist.PlaylistSource.AUTOMATIC;
		 expander.shuffleMode = getPlaylistMode();
		 expander.repeatMode = Playlist.RepeatMode.OFF;
		 expander.className = getClass().getName();
		 Radio192060_PlaylistManager.setCurrentPlaylist(expander.build());
		 expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192060_track_files);
		 expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192060_track_titles);
		 expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192060_track_descriptions);
		 expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192060_track_types);
		 expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192060_playlist.json");
		 expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		 startService(expandIntent);
		 startRefreshSpinner();
	 }

	 /**
	  * Creates the adapter on the first call, with this activity as click, track and context-menu
	  * listener; later calls only swap its playlist. The scroll position comes back from
	  * listIndex, which saveListPosition stored.
	  */
	 private void refreshPlaylistView() {
		 if (recyclerView != null) {
			 if (recyclerView.getAdapter() == null) {
				 recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.ralronex.narodnamuzika.R.layout.audio_list_row_radio192060));
			 } else {
				 PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				 if (adapter != null) {
					 adapter.setPlaylist(playlist);
				 }
			 }
			 SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			 if (preferences != null) {
				 final int listIndex = preferences.getInt("listIndex", 0);
				 if (layoutManager != null) {
					 layoutManager.scrollToPosition(listIndex);
				 }
			 }
			 // A pending refresh plays track 0 when the service is stopped, or when it is paused
			 // on a playlist that does not match this one. It never interrupts a playing or paused
			 // track of this playlist.
			 if (refreshPending && playlist != null && audioService != null) {
				 Playlist state = audioService.getPlaylist();
				 boolean isSameAsStateIsNull = playlist.matches(state);
				 if (audioService.isStopped() || (audioService.isPaused() && !isSameAsStateIsNull)) {
					 playTrack(0);
				 }
				 refreshPending = false;
			 }
		 }
	 }

	 /**
	  * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	  */
	 private Playlist.ShuffleMode getPlaylistMode() {
		 Playlist.ShuffleMode mode = null;
		 if (mode == null) {
			 if (playlist != null) {
				 mode = playlist.shuffleMode;
			 } else if (audioService != null) {
				 mode = audioService.getShuffleMode();
			 } else {
				 mode = Playlist.ShuffleMode.SEQUENTIAL;
			 }
		 }
		 return mode;
	 }

	 /**
	  * Stores the first fully visible row, or 0 when none is fully visible, together with the
	  * playlist's state name and current index, in this activity's private preferences.
	  */
	 private void saveListPosition() {
		 if (layoutManager != null) {
			 int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			 if (position == RecyclerView.NO_POSITION) {
				 position = 0;
			 }
			 final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			 if (preferences != null) {
				 final SharedPreferences.Editor editor = preferences.edit();
				 if (editor != null) {
					 editor.putInt("listIndex", position);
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
	  * Gates nearly all UI sync: true only while a service is known and its playlist matches this
	  * screen's.
	  */
	 private boolean isPlayingPlaylist() {
		 return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	 }

	 /**
	  * Before Android M the write-settings permission is granted at install, so the answer is
	  * true.
	  */
	 private boolean canWriteSettings() {
		 boolean result = true;
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			 result = Settings.System.canWrite(this);
		 }
		 return result;
	 }

	 /**
	  * Forces the time view visible after stopping, so blinking never ends on the invisible phase.
	  */
	 private void stopTimeBlink() {
		 if (blinker != null && currentTimeView != null) {
			 blinker.stop();
			 currentTimeView.setVisibility(View.VISIBLE);
		 }
	 }

	 /**
	  * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a null manager also
	  * counts as a phone.
	  */
	 private boolean isCellPhone() {
		 TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		 return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	 }

	 /**
	  * Expands the refresh item's action view when the menu exists. Otherwise it sets
	  * refreshSpinning so onCreateOptionsMenu replays the request.
	  */
	 private void startRefreshSpinner() {
		 if (refreshItem != null) {
			 MenuItemCompat.expandActionView(refreshItem);
			 refreshSpinning = false;
		 } else {
			 refreshSpinning = true;
		 }
	 }

	 private void stopRefreshSpinner() {
		 if (refreshItem != null) {
			 MenuItemCompat.collapseActionView(refreshItem);
		 }
		 refreshSpinning = false;
	 }

	 /**
	  * Puts the seek bar at 0 and the time at 0:00, as after a stop.
	  */
	 private void resetSeekBar() {
		 if (seekBar == null) {
			 seekBar = (SeekBar) findViewById(R.id.seekbar);
		 }
		 if (seekBar != null) {
			 seekBar.setProgress(0);
		 }
		 setCurrentTimeText("0:00");
	 }

	 /**
	  * Does nothing unless this screen's playlist is the one in the service. It writes the title
	  * only if the view reference was cleared, sets the time from the position (0:00 for -1), and
	  * restarts the one-second progress loop while playing.
	  */
	 private void syncPlaybackUi() {
		 if (audioService != null && isPlayingPlaylist()) {
			 if (audioService.hasTrack()) {
				 if (trackTitleView == null) {
					 setTrackTitle(audioService.getNowPlayingText());
				 }
				 final int pos = audioService.getPosition();
				 if (pos != -1) {
					 setCurrentTimeText(TimeFormatter.format(pos));
				 } else {
					 setCurrentTimeText("0:00");
				 }
				 if (audioService.isPlaying() && currentTimeView != null) {
					 // Removing earlier posts first keeps exactly one progress loop running after
					 // repeated syncs.
					 currentTimeView.removeCallbacks(progressUpdater);
					 currentTimeView.postDelayed(progressUpdater, 1000);
				 }
			 } else {
				 setCurrentTimeText("0:00");
			 }
			 // Runs whether or not a track is loaded, so the buttons always reflect isPlaying.
			 updatePlayPauseButtons(audioService.isPlaying());
		 }
	 }

	 /**
	  * The playlist must be placed in the manager's static slot before the SAVE intent starts,
	  * since the manager saves whatever is in that slot.
	  */
	 private void savePlaylist() {
		 Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.action.SAVE", null, this, Radio192060_PlaylistManager.class);
		 saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192060_playlist.json");
		 Radio192060_PlaylistManager.setCurrentPlaylist(playlist);
		 startService(saveIntent);
	 }

	 /**
	  * Starts the pause blink that stopTimeBlink ends.
	  */
	 private void startTimeBlink() {
		 if (blinker != null) {
			 blinker.start();
		 }
	 }

	 @Override
	 public final void onTrackSelected(final int position) {
		 if (position >= 0) {
			 playTrack(position);
			 buildEventName();
			 getActivityTitleForAnalytics();
		 }
	 }

	 public class AudioCacheServiceReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(final Context context, final Intent intent) {
		 }
	 }

	 /**
	  * Handles the manager's replies. Loaded and expanded both adopt the manager's static
	  * playlist, force repeat off, keep the earlier shuffle mode, carry the service's position
	  * across and refresh the list; only a load also saves and resyncs the controls. NOT_LOADED
	  * falls back to expanding from resources.
	  */
	 public class PlaylistManagerReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(final Context context, final Intent intent) {
			 String action = intent.getAction();
			 if ("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				 boolean autoplay = true;
				 // && binds tighter than ||, so autoplay is dropped when there is no service, or
				 // when the service holds a playlist that differs from the current one. A service
				 // with a null playlist keeps autoplay.
				 if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					 autoplay = false;
				 }
				 // The mode is read before the playlist field is replaced, so the user's shuffle
				 // choice survives a reload.
				 Playlist.ShuffleMode mode = getPlaylistMode();
				 Playlist loadedPlaylist = Radio192060_PlaylistManager.getCurrentPlaylist();
				 if (loadedPlaylist != null) {
					 playlist = loadedPlaylist;
					 playlist.repeatMode = Playlist.RepeatMode.OFF;
					 playlist.shuffleMode = mode;
					 showTrackInfoForPlaylist(playlist);
					 refreshPlaylistView();
					 savePlaylist();
					 // autoplay is true only with a service present, so audioService is non-null
					 // here.
					 if (autoplay) {
						 audioService.setPlaylist(playlist);
						 audioService.playerType = 3;
					 }
					 syncPlaybackUi();
					 if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						 startTimeBlink();
					 }
				 }
			 } else if ("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				 expandPlaylist();
			 } else if ("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				 boolean autoplay = true;
				 if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					 autoplay = false;
				 }
				 Playlist.ShuffleMode mode = getPlaylistMode();
				 Playlist expandedPlaylist = Radio192060_PlaylistManager.getCurrentPlaylist();
				 if (expandedPlaylist != null) {
					 playlist = expandedPlaylist;
					 playlist.repeatMode = Playlist.RepeatMode.OFF;
					 playlist.shuffleMode = mode;
					 showTrackInfoForPlaylist(playlist);
					 refreshPlaylistView();
					 if (autoplay) {
						 audioService.setPlaylist(playlist);
						 audioService.playerType = 3;
					 }
				 }
				 // Runs even if the manager's slot was empty, so the spinner never stays on after
				 // an expansion reply.
				 stopRefreshSpinner();
			 } else if ("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			 } else if ("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.ERROR".equals(action)) {
				 final String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				 if (status != null) {
					 // Enum.valueOf throws for a status name the enum does not know. Only
					 // ERROR_EXPANDING has a handler.
					 PlaylistStatus s = PlaylistStatus.valueOf(status);
					 switch (s) {
					 case ERROR_EXPANDING:
						 stopRefreshSpinner();
						 break;
					 default:
						 break;
					 }
				 }
			 }
		 }
	 }

	 /**
	  * Ignores every broadcast while another playlist is playing, so one screen's playback never
	  * changes another screen's controls.
	  */
	 public class AudioServiceReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(final Context context, final Intent intent) {
			 final String action = intent.getAction();
			 if (isPlayingPlaylist()) {
				 if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					 String name = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					 intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					 // Enum.valueOf throws if the STATE extra is missing or unknown.
					 AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
					 switch (state) {
					 case Playing:
						 syncPlaybackUi();
						 updatePlayPauseButtons(true);
						 stopTimeBlink();
						 break;
					 case Paused:
						 updatePlayPauseButtons(false);
						 startTimeBlink();
						 break;
					 // A stop blanks the title unless it already shows the no_track text.
					 case Stopped:
						 resetSeekBar();
						 updatePlayPauseButtons(false);
						 stopTimeBlink();
						 if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							 setTrackTitle("");
						 }
						 break;
					 // Preparing shows the new title and the pause button at once, and puts the
					 // time at zero before the first position update arrives.
					 case Preparing:
						 if (audioService != null) {
							 setTrackTitle(audioService.getNowPlayingText());
						 }
						 updatePlayPauseButtons(true);
						 stopTimeBlink();
						 if (seekBar != null) {
							 seekBar.setProgress(0);
						 }
						 setCurrentTimeText("0:00");
						 break;
					 default:
						 break;
					 }
					 // The adapter is redrawn after each state change so the row indicators follow
					 // playback.
					 RecyclerView.Adapter adapter = recyclerView.getAdapter();
					 if (adapter != null) {
						 adapter.notifyDataSetChanged();
					 }
				 } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					 if (seekBar != null) {
						 // A missing extra counts as position 0.
						 final int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						 seekBar.setProgress(pos);
						 setCurrentTimeText(TimeFormatter.format(pos));
					 } else {
						 final int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						 setCurrentTimeText(TimeFormatter.format(pos));
					 }
				 } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					 String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					 // Empty text becomes no_track. While stopped, a title that is not no_track is
					 // blanked instead, matching the Stopped branch above.
					 if (nowPlayingText == null || nowPlayingText.length() == 0) {
						 nowPlayingText = getString(R.string.no_track);
					 } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						 if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							 nowPlayingText = "";
						 }
					 }
					 setTrackTitle(nowPlayingText);
				 } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
				 } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					 // Playback errors are shown in place of the title; a null message changes
					 // nothing.
					 final String description = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					 if (description != null) {
						 setTrackTitle(description);
					 }
				 }
			 }
		 }
	 }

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
	  * Background pass that brings the cache records in line with the files and the player. Its
	  * activity field must be set before execute, since every step uses it, and it reads activity
	  * fields from a worker thread. isCancelled() is checked on each iteration, so the cancel in
	  * onStop ends the loop early. It returns whether anything changed, and onPostExecute redraws
	  * only in that case.
	  */
	 final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		 Radio192060 activity;
		 @Override
		 protected final Object doInBackground(Object... params) {
			 boolean changed = false;
			 if (activity.playlist != null && activity.audioCacheService != null) {
				 boolean keepCachedFiles = CacheSettings.isCacheEnabled();
				 boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
				 if (activity.audioService != null) {
					 final boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					 // When this playlist is not playing, currentItem is AudioItem.empty(). The
					 // status block further down is skipped anyway, because it also needs
					 // playingPlaylist.
					 final AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					 final int count = activity.playlist.size();
					 for (int i = 0; i < count && !isCancelled(); i++) {
						 final AudioItem item = activity.playlist.getItem(i);
						 if (item != null) {
							 final String url = item.uri;
							 final boolean sameItem = item.isSameAs(currentItem);
							 if (activity.audioCacheService.hasItem(url)) {
								 CacheItem cacheItem = activity.audioCacheService.getItem(url);
								 // A record marked downloaded is cleared when caching is off or
								 // its file is gone.
								 if (cacheItem.downloaded && (!keepCachedFiles || !activity.isCachedFile(url))) {
									 activity.audioCacheService.setDownloaded(url, false);
									 changed = true;
								 }
								 CacheItem.CacheState state = cacheItem.state;
								 // With auto download on, queued non-stream downloadable items are
								 // requested again, with both flags false.
								 if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
									 if (item.isDownloadable() && !item.kind.isStream()) {
										 activity.audioCacheService.requestDownload(item.uri, false, false);
									 }
								 } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									 // PLAYING or STREAMING marks left on rows that are no longer
									 // current are reset to STOPPED.
									 if (!playingPlaylist || !sameItem) {
										 activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										 changed = true;
									 }
								 }
							 }
							 // The current row's status is taken from the service: STREAMING or
							 // PLAYING while playing, PAUSED while paused. This runs after the
							 // reset above, so the current row always ends with the live state.
							 if (playingPlaylist && sameItem) {
								 if (activity.audioService.isPlaying()) {
									 if (activity.audioService.isStreaming()) {
										 activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										 changed = true;
									 } else {
										 activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										 changed = true;
									 }
								 } else if (activity.audioService.isPaused()) {
									 activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									 changed = true;
								 }
							 }
						 }
					 }
				 } else {
					 // Without a service, only the downloaded flags are checked.
					 final int count = activity.playlist.size();
					 for (int i = 0; i < count && !isCancelled(); i++) {
						 final AudioItem item = activity.playlist.getItem(i);
						 if (item != null) {
							 final String url = item.uri;
							 if (activity.audioCacheService.hasItem(url)) {
								 CacheItem cacheItem = activity.audioCacheService.getItem(url);
								 if (cacheItem.downloaded && (!keepCachedFiles || !activity.isCachedFile(url))) {
									 activity.audioCacheService.setDownloaded(url, false);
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
		 protected final void onCancelled() {
		 }
		 @Override
		 protected final void onPostExecute(final Object result) {
			 Boolean changed = (Boolean) result;
			 // Redraws only for a completed pass that changed something.
			 if (!isCancelled() && changed) {
				 if (activity.recyclerView != null) {
					 RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					 if (adapter != null) {
						 adapter.notifyDataSetChanged();
					 }
				 }
			 }
		 }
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

	 /**
	  * The station's title string, used for analytics.
	  */
	 @Override
	 protected String getActivityTitleForAnalytics() {
		 return getString(R.string.Radio192060_activity_title);
	 }

	 @Override
	 protected String getActivityTypeForAnalytics() {
		 return "Radio";
	 }

	 @Override
	 public String[] getParentClassNamesArray() {
		 return getResources().getStringArray(R.array.activity_000_classes);
	 }

	 @Override
	 protected boolean isParentReachable() {
		 // Checked against the shared static helper under the "material" key.
		 return sActivityHelper.isReachable(this, "material");
	 }

	 @Override
	 protected void setContentView() {
		 setContentView(R.layout.audio_main);
	 }

	 @Override
	 protected void onToolbarSwatchReady(final int primary, final int accent) {
		 if (primary != -1) {
			 toolbarColor = primary;
			 LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			 if (musicControls != null) {
				 musicControls.setBackgroundColor(toolbarColor);
			 }
		 }
		 applyThemeColors(accent);
	 }

	 @Override
	 protected void onUserLeaveHint() {
	 }

	 @Override
	 public void onCreate(final Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setToolbarTitle(R.string.Radio192060_activity_title);
		 ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		 if (controlsStub != null) {
			 controlsStub.setLayoutResource(R.layout.radio_controls);
			 // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			 controlsStub.setInflatedId(View.NO_ID);
			 if (controlsStub.inflate() == null) {
				 controlsStub.setVisibility(View.GONE);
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
		 recyclerView = (RecyclerView) findViewById(R.id.recycler);
		 recyclerView.setHasFixedSize(true);
		 layoutManager = new LinearLayoutManager(this);
		 recyclerView.setLayoutManager(layoutManager);
		 if (defaultColor == -1) {
			 defaultColor = StationInfo.getIndex(this);
		 }
		 boolean restoringTrackInfo;
		 if (savedInstanceState != null) {
			 showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			 boolean wasShowingTrackInfo = showingTrackInfo;
			 // The keys here must match those written in onSaveInstanceState, including
			 // "LastBad7Html".
			 lastBadHtml = savedInstanceState.getString("LastBad7Html");
			 pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			 // Track info counts as restoring when a fetch was running or the dialog was open.
			 restoringTrackInfo = pendingItem != null ? true : wasShowingTrackInfo;
			 trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			 trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			 trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			 trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			 trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			 trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			 trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			 statusText = savedInstanceState.getString("StatusText");
			 if (statusText != null) {
				 setTrackTitle(statusText);
			 }
			 refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			 needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			 playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		 } else {
			 restoringTrackInfo = false;
		 }
		 refreshPending = false;
		 if (!Radio192060_PlaylistManager.isLoadingOrExpanding(this)) {
			 playlistExpandable = Playlist.isExpandable(this, R.array.Radio192060_track_types, R.array.Radio192060_track_files);
			 if (playlistExpandable) {
				 needRefreshAction = true;
				 // A saved playlist up to a day old is accepted normally; while track info is
				 // being restored, 0 is passed.
				 loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			 } else {
				 // A non-expandable playlist is built synchronously from the four resource arrays,
				 // so the list shows without waiting for a broadcast.
				 Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				 expander.path = "Radio192060/radio_playlist_687175_236164_192060";
				 Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio192060_track_files, R.array.Radio192060_track_titles, R.array.Radio192060_track_descriptions, R.array.Radio192060_track_types);
				 loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				 loaded.shuffleMode = getPlaylistMode();
				 loaded.repeatMode = Playlist.RepeatMode.OFF;
				 loaded.className = getClass().getName();
				 playlist = loaded.build();
				 refreshPlaylistView();
			 }
		 } else {
			 if (savedInstanceState == null) {
				 // Chained assignment: on a fresh start while the manager is busy, both flags get
				 // the expandability result.
				 needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192060_track_types, R.array.Radio192060_track_files);
			 }
			 if (Radio192060_PlaylistManager.isExpanding(this)) {
				 startRefreshSpinner();
			 }
		 }
		 // The hardware volume keys adjust the music stream on this screen.
		 setVolumeControlStream(AudioManager.STREAM_MUSIC);
		 AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		 Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		 if (display != null) {
			 lastRotation = display.getRotation();
		 }
		 // Colours start from the toolbar theme's text colour until onToolbarSwatchReady supplies
		 // real swatches.
		 applyThemeColors(-1);
	 }

	 @Override
	 protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		 switch (requestCode) {
		 case 50:
			 // Back from the write-settings screen: if access is now granted and a request is
			 // pending, it continues to the storage-permission step; otherwise the pending request
			 // is dropped. super is always called afterwards.
			 if (canWriteSettings()) {
				 if (pendingRequestCode != -1 && pendingPosition != -1) {
					 setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				 }
			 } else {
				 pendingRequestCode = -1;
				 pendingPosition = -1;
			 }
			 break;
		 default:
			 break;
		 }
		 super.onActivityResult(requestCode, resultCode, data);
	 }

	 @Override
	 public void onBackPressed() {
		 super.onBackPressed();
	 }

	 @Override
	 public void onClick(final View view) {
		 if (view != null) {
			 final int id = view.getId();
			 if (id == R.id.play) {
				 if (audioService != null) {
					 // Play always hands this screen's playlist to the service, even if another
					 // playlist was playing. It starts at the playlist's current index, or 0
					 // without a playlist.
					 audioService.setPlaylist(playlist);
					 audioService.playerType = 3;
					 Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					 playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					 playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					 startService(playIntent);
					 buildEventName();
					 getActivityTitleForAnalytics();
				 }
			 } else if (id == R.id.pause) {
				 if (audioService != null) {
					 Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					 startService(pauseIntent);
				 }
			 } else if (id == R.id.stop) {
				 if (audioService != null) {
					 Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					 startService(stopIntent);
				 }
			 } else if (id == R.id.prev) {
				 // When this playlist is not the one in the service, previous and next only move
				 // the playlist's own cursor and redraw. Nothing starts playing.
				 if (isPlayingPlaylist()) {
					 Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					 startService(prevIntent);
				 } else {
					 if (playlist != null) {
						 playlist.previous();
						 RecyclerView.Adapter adapter = recyclerView.getAdapter();
						 if (adapter != null) {
							 adapter.notifyDataSetChanged();
						 }
					 } else {
						 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					 }
				 }
			 } else if (id == R.id.next) {
				 if (isPlayingPlaylist()) {
					 Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					 startService(nextIntent);
				 } else {
					 if (playlist != null) {
						 playlist.advance(Playlist.AdvanceReason.MANUAL);
						 RecyclerView.Adapter adapter = recyclerView.getAdapter();
						 if (adapter != null) {
							 adapter.notifyDataSetChanged();
						 }
					 } else {
						 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					 }
				 }
			 } else if (id == R.id.indicator_shuffle) {
				 // Toggles between sequential and shuffle, reading the mode through
				 // getPlaylistMode.
				 if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					 setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				 } else {
					 setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				 }
			 } else if (id == R.id.indicator_repeat) {
				 // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a null mode counts as OFF.
				 Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	 @Override
	 public boolean onContextItemSelected(final MenuItem item) {
		 boolean result = false;
		 final int position = item.getItemId();
		 if (position == -1) {
			 result = super.onContextItemSelected(item);
		 } else {
			 final int groupId = item.getGroupId();
			 switch (groupId) {
			 case 6: // track info
				 if (playlist != null) {
					 AudioItem currentItem = playlist.getItem(position);
					 if (currentItem != null) {
						 currentItem.kind.isStream();
						 pendingItem = currentItem;
						 // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
						 // pendingItem.
						 showDialog(3);
					 }
				 }
				 result = true;
				 break;
			 case 1: // ringtone
				 if (ringtoneEnabled) {
					 // Without write-settings access, the user goes through the settings screen
					 // first, and the flow resumes in onActivityResult.
					 if (canWriteSettings()) {
						 setRingtoneWithPermission(1, position);
					 } else {
						 requestWriteSettingsPermission(1, position);
					 }
				 }
				 result = true;
				 break;
			 case 2: // notification sound
				 if (notificationEnabled) {
					 if (canWriteSettings()) {
						 setRingtoneWithPermission(2, position);
					 } else {
						 requestWriteSettingsPermission(2, position);
					 }
				 }
				 result = true;
				 break;
			 case 3: // alarm sound
				 if (alarmEnabled) {
					 if (canWriteSettings()) {
						 setRingtoneWithPermission(3, position);
					 } else {
						 requestWriteSettingsPermission(3, position);
					 }
				 }
				 result = true;
				 break;
			 case 4: // share
				 if (shareEnabled) {
					 Intent shareIntent;
					 if (playlist != null) {
						 AudioItem sharedTrack = playlist.getItem(position);
						 if (sharedTrack != null) {
							 String message = describeTrack(sharedTrack);
							 if (message.length() == 0) {
								 // Falls back to the station name when the description comes out
								 // empty.
								 message = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
							 }
							 shareIntent = new Intent(Intent.ACTION_SEND);
							 shareIntent.setType("text/plain");
							 shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						 } else {
							 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							 shareIntent = null;
						 }
					 } else {
						 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						 shareIntent = null;
					 }
					 if (shareIntent != null) {
						 startActivity(shareIntent);
					 }
				 }
				 result = true;
				 break;
			 case 11: // download and play
				 if (playlist != null) {
					 AudioItem audioItem = playlist.getItem(position);
					 if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						 // Without a bound cache service, the download is requested by starting
						 // AudioCacheService with the URI and AUTOPLAY true.
						 if (audioCacheService != null) {
							 audioCacheService.requestDownload(audioItem.uri, false, true);
						 } else {
							 Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							 downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							 downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							 startService(downloadIntent);
						 }
						 buildEventName();
						 getActivityTitleForAnalytics();
					 }
				 }
				 result = true;
				 break;
			 case 12: // download only
				 if (playlist != null) {
					 AudioItem audioItem = playlist.getItem(position);
					 if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
						 // Same as the case above, but with autoplay false in both paths.
						 if (audioCacheService != null) {
							 audioCacheService.requestDownload(audioItem.uri, false, false);
						 } else {
							 Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							 downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							 downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							 startService(downloadIntent);
						 }
					 }
				 }
				 result = true;
				 break;
			 case 13: // cancel download
				 if (playlist != null && audioCacheService != null) {
					 AudioItem audioItem = playlist.getItem(position);
					 if (audioItem != null) {
						 audioCacheService.cancelDownload(audioItem.uri);
					 }
				 }
				 result = true;
				 break;
			 case 14:
				 // Groups 14 and 15 both play the row.
				 playTrack(position);
				 buildEventName();
				 getActivityTitleForAnalytics();
				 result = true;
				 break;
			 case 15:
				 playTrack(position);
				 buildEventName();
				 getActivityTitleForAnalytics();
				 result = true;
				 break;
			 case 16: // pause
				 // Pause and stop act only when the row is the current track of this playlist in
				 // the service.
				 if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					 audioService.playerType = 3;
					 audioService.setAutoPlay(false);
					 Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					 startService(pauseIntent);
				 }
				 result = true;
				 break;
			 case 17: // stop
				 if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					 audioService.playerType = 3;
					 audioService.setAutoPlay(false);
					 Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					 startService(stopIntent);
				 }
				 result = true;
				 break;
			 case 18: // stop and reset position
				 // Resets the row's stored progress to 0. If the row is the service's current
				 // track, playback is reset as well. Without a cache service and with a row that
				 // is not current, nothing changes and the list is not redrawn.
				 if (audioService != null && playlist != null) {
					 boolean playable;
					 if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						 audioService.playerType = 3;
						 audioService.setAutoPlay(false);
						 audioService.resetPlayback();
						 if (audioCacheService != null) {
							 audioCacheService.setProgress(playlist.getUri(position), 0);
						 }
						 playable = true;
					 } else if (audioCacheService != null) {
						 audioCacheService.setProgress(playlist.getUri(position), 0);
						 playable = true;
					 } else {
						 playable = false;
					 }
					 if (playable) {
						 RecyclerView.Adapter adapter = recyclerView.getAdapter();
						 if (adapter != null) {
							 adapter.notifyDataSetChanged();
						 }
					 }
				 }
				 result = true;
				 break;
			 case 19: // delete cached file
				 if (playlist != null) {
					 AudioItem audioItem = playlist.getItem(position);
					 if (audioItem != null) {
						 if (audioCacheService != null) {
							 audioCacheService.deleteCachedFile(audioItem.uri);
						 } else {
							 Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							 deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
							 startService(deleteIntent);
						 }
					 }
				 }
				 result = true;
				 break;
			 default:
				 result = super.onContextItemSelected(item);
				 break;
			 }
		 }
		 return result;
	 }

	 @Override
	 public boolean onCreateOptionsMenu(final Menu menu) {
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.radio_list_options_menu, menu);
		 if (shareMenuShown) {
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
			 refreshItem = menu.findItem(R.id.refresh);
			 if (refreshSpinning) {
				 startRefreshSpinner();
			 }
		 } else {
			 refreshItem = null;
			 menu.removeItem(R.id.refresh);
		 }
		 return super.onCreateOptionsMenu(inflater, menu, false);
	 }

	 @Override
	 protected void onPause() {
		 super.onPause();
		 saveListPosition();
		 retainedInstance = false;
	 }

	 @Override
	 protected Dialog onCreateDialog(final int id) {
		 Dialog dialog;
		 switch (id) {
		 case 2:
			 trackInfoView = LayoutInflater.from(this).inflate(com.ralronex.narodnamuzika.R.layout.audio_track_info, null);
			 dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				 @Override
				 public final void onClick(final DialogInterface dialog, final int which) {
					 showingTrackInfo = false;
				 }
			 }).setOnCancelListener(new DialogInterface.OnCancelListener() {
				 @Override
				 public final void onCancel(final DialogInterface dialog) {
					 showingTrackInfo = false;
				 }
			 }).create();
			 break;
		 case 3:
			 ProgressDialog progress = new ProgressDialog(this);
			 dialog = progress;
			 progress.setMessage(getString(R.string.getting_track_info));
			 progress.setIndeterminate(true);
			 progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 @Override
				 public void onCancel(DialogInterface dialog) {
					 if (pendingTask != null) {
						 pendingTask.cancel(true);
						 pendingTask = null;
						 pendingItem = null;
						 removeDialog(3);
					 }
				 }
			 });
			 break;
		 default:
			 dialog = super.onCreateDialog(id);
			 break;
		 }
		 return dialog;
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 // The shuffle cases leave result false, so super also receives those items.
		 boolean result = false;
		 switch (item.getItemId()) {
		 case R.id.shuffle_mode_on:
			 setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			 break;
		 case R.id.shuffle_mode_off:
			 setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
		 case R.id.refresh:
			 saveListPosition();
			 expandPlaylist();
			 buildEventName();
			 getActivityTitleForAnalytics();
			 result = true;
			 break;
		 case R.id.stop:
			 if (audioService != null) {
				 Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				 startService(stopIntent);
			 }
			 result = true;
			 break;
		 case R.id.share:
			 // Prefers the service's now-playing text plus the URI when the item shows it. Without
			 // a loaded track it uses the playlist's selected row through describeTrack, and it
			 // falls back to the station name when the message is still empty.
			 String message = "";
			 if (audioService != null && audioService.hasTrack()) {
				 String currentTrack = audioService.getNowPlayingText();
				 if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
					 message = getString(R.string.listening_to, currentTrack);
				 }
				 AudioItem nowPlayingItem = audioService.getCurrentItem();
				 if (nowPlayingItem != null && nowPlayingItem.showsUri()) {
					 if (message.length() > 0) {
						 message += " ";
					 }
					 message += nowPlayingItem.uri;
				 }
			 } else if (playlist != null) {
				 int index = playlist.getCurrentIndex();
				 if (index != -1) {
					 AudioItem selectedItem = playlist.getCurrentItem();
					 message = describeTrack(selectedItem);
				 }
			 }
			 if (message.length() == 0) {
				 message = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
			 }
			 final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			 shareIntent.setType("text/plain");
			 shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			 startActivity(shareIntent);
			 result = true;
			 break;
		 case R.id.goto_current_track:
			 Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			 result = true;
			 break;
		 }
		 return result || super.onOptionsItemSelected(item);
	 }

	 @Override
	 public boolean onPrepareOptionsMenu(final Menu menu) {
		 return super.onPrepareOptionsMenu(menu);
	 }

	 @Override
	 protected void onPrepareDialog(final int id, final Dialog dialog) {
		 super.onPrepareDialog(id, dialog);
		 if (id == 2) {
			 if (showingTrackInfo) {
				 if (trackInfoView != null) {
					 TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					 if (titleText != null) {
						 if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							 titleText.setText(trackInfoTitle);
						 } else {
							 titleText.setText(getString(R.string.track_has_no_title));
						 }
					 }
					 View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					 View artistLine = trackInfoView.findViewById(R.id.artist_line);
					 TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					 if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					 } else {
						 if (artistHeading != null) {
							 artistHeading.setVisibility(View.GONE);
						 }
						 if (artistLine != null) {
							 artistLine.setVisibility(View.GONE);
						 }
						 if (artistText != null) {
							 artistText.setVisibility(View.GONE);
						 }
					 }
					 View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					 View albumLine = trackInfoView.findViewById(R.id.album_line);
					 TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					 if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					 } else {
						 if (albumHeading != null) {
							 albumHeading.setVisibility(View.GONE);
						 }
						 if (albumLine != null) {
							 albumLine.setVisibility(View.GONE);
						 }
						 if (albumText != null) {
							 albumText.setVisibility(View.GONE);
						 }
					 }
					 View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					 View yearLine = trackInfoView.findViewById(R.id.year_line);
					 TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					 if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					 } else {
						 if (yearHeading != null) {
							 yearHeading.setVisibility(View.GONE);
						 }
						 if (yearLine != null) {
							 yearLine.setVisibility(View.GONE);
						 }
						 if (yearText != null) {
							 yearText.setVisibility(View.GONE);
						 }
					 }
					 View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					 View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					 TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					 if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					 } else {
						 if (shoutcastHeading != null) {
							 shoutcastHeading.setVisibility(View.GONE);
						 }
						 if (shoutcastLine != null) {
							 shoutcastLine.setVisibility(View.GONE);
						 }
						 if (shoutcastText != null) {
							 shoutcastText.setVisibility(View.GONE);
						 }
					 }
					 View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					 View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					 TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					 if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						 if (descriptionHeading != null) {
							 descriptionHeading.setVisibility(View.VISIBLE);
						 }
						 if (descriptionLine != null) {
							 descriptionLine.setVisibility(View.VISIBLE);
						 }
						 if (descriptionText != null) {
							 descriptionText.setText(trackInfoDescription);
							 descriptionText.setVisibility(View.VISIBLE);
							 final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							 if (scrollView != null) {
								 // The scroll is posted so it runs after layout, when the
								 // description's height is known.
								 scrollView.post(new Runnable() {
									 @Override
									 public void run() {
										 scrollView.scrollTo(0, trackInfoScrollY);
									 }
								 });
							 }
						 }
					 } else {
						 if (descriptionHeading != null) {
							 descriptionHeading.setVisibility(View.GONE);
						 }
						 if (descriptionLine != null) {
							 descriptionLine.setVisibility(View.GONE);
						 }
						 if (descriptionText != null) {
							 descriptionText.setVisibility(View.GONE);
						 }
					 }
				 }
			 }
		 } else if (id == 3) {
			 // Streams go to StreamInfoTask unless the URI equals the last failed one, in which
			 // case empty info is shown at once. Local assets go to AssetInfoTask, and any other
			 // URI goes to RemoteInfoTask. No pending item just closes the progress dialog.
			 final AudioItem item = pendingItem;
			 if (item != null) {
				 if (item.kind.isStream()) {
					 if (isNewHtml(item.uri)) {
						 pendingItem = item;
						 final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							 @Override
							 public void onResult(final TrackResult result) {
								 showTrackInfo(item, result);
							 }

							 @Override
							 public void onError(final String html, final int code) {
								 // Only codes -1 and -3 keep the failing HTML; every failure closes
								 // dialog 3 with a toast (the station's pieces Radio192060$15, $18).
								 switch (code) {
									 case StreamInfoTask.ERROR_NO_STATUS:
									 case StreamInfoTask.ERROR_HTTP:
										 lastBadHtml = html;
										 break;
								 }
								 if (handler != null) {
									 handler.post(new Runnable() {
										 @Override
										 public void run() {
											 removeDialog(3);
											 Toast.makeText(Radio192060.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										 }
									 });
								 }
							 }
						 };
						 StreamInfoTask task = new StreamInfoTask(listener);
						 pendingTask = task;
						 task.execute(new String[] { item.uri });
					 } else {
						 showTrackInfo(item, TrackResult.empty());
					 }
				 } else {
					 pendingItem = item;
					 final TrackInfoListener listener = new TrackInfoListener() {
						 @Override
						 public void onTrackInfo(final TrackInfo trackInfo) {
							 // The file's tags fill artist, album and year (the station's piece
							 // Radio192060$16); without them the fields are cleared, so the previous
							 // track's values are not shown.
							 pendingTask = null;
							 pendingItem = null;
							 removeDialog(3);
							 trackInfoTitle = item.title;
							 if (trackInfo != null) {
								 trackInfoArtist = trackInfo.artist;
								 trackInfoAlbum = trackInfo.album;
								 trackInfoYear = trackInfo.year;
							 } else {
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
					 if (item.isLocalAsset()) {
						 AssetInfoTask task = new AssetInfoTask(listener);
						 pendingTask = task;
						 try {
							 // Example: folder "music" and uri "a.mp3" give asset "music/a.mp3"; a
							 // null or empty folder uses the uri alone.
							 String assetFile = item.uri;
							 String folder = playlist != null ? playlist.folder : null;
							 if (folder != null && !"".equals(folder)) {
								 assetFile = folder + "/" + assetFile;
							 }
							 final AssetFileDescriptor afd = getAssets().openFd(assetFile);
							 task.execute(new AssetFileDescriptor[] { afd });
						 } catch (IOException e) {
							 e.printStackTrace();
							 pendingTask = null;
							 pendingItem = null;
							 if (handler != null) {
								 handler.post(new Runnable() {
									 @Override
									 public void run() {
										 showTrackInfo(item, TrackResult.empty());
									 }
								 });
							 }
						 }
					 } else {
						 RemoteInfoTask task = new RemoteInfoTask(listener);
						 pendingTask = task;
						 task.execute(new String[] { item.uri });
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

	 @Override
	 public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		 switch (requestCode) {
		 case 1:
			 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				 setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			 }
			 break;
		 case 2:
			 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				 setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			 }
			 break;
		 case 3:
			 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				 setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			 }
			 break;
		 default:
			 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			 break;
		 }
		 pendingRequestCode = -1;
		 pendingPosition = -1;
	 }

	 @Override
	 protected void onRestart() {
		 super.onRestart();
		 // When returning to an expandable playlist, the manager's last status picks the action:
		 // EXPANDED expands again, SAVED reloads anything up to a day old.
		 if (playlistExpandable) {
			 AdManager.resume();
			 final PlaylistStatus playlistStatus = Radio192060_PlaylistManager.readStatus(this);
			 if (playlistStatus == PlaylistStatus.EXPANDED) {
				 expandPlaylist();
			 } else if (playlistStatus == PlaylistStatus.SAVED) {
				 loadPlaylist(DateUtils.DAY_IN_MILLIS);
			 }
		 }
	 }

	 @Override
	 protected void onRestoreInstanceState(final Bundle state) {
		 super.onRestoreInstanceState(state);
	 }

	 @Override
	 protected void onResume() {
		 super.onResume();
	 }

	 @Override
	 public Object onRetainCustomNonConfigurationInstance() {
		 retainedInstance = true;
		 return super.onRetainCustomNonConfigurationInstance();
	 }

	 @Override
	 public void onSaveInstanceState(final Bundle outState) {
		 super.onSaveInstanceState(outState);
		 if (pendingItem != null) {
			 outState.putParcelable("GettingTrackInfo", pendingItem);
		 }
		 outState.putString("LastBad7Html", lastBadHtml);
		 outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		 if (showingTrackInfo && trackInfoView != null) {
			 final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			 if (scrollView != null) {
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
		 outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		 outState.putBoolean("NeedRefreshAction", needRefreshAction);
		 outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		 outState.putString("StatusText", statusText);
	 }

	 @Override
	 protected void onStart() {
		 super.onStart();
		 // Binds with the START action and player type 3 unless a bind is already pending or done.
		 // Each receiver is registered only if it is not already held. audioService keeps its
		 // reference from an earlier binding, so the closing syncPlaybackUi can refresh the
		 // controls before the new connection reports.
		 playerMode = PodcastPreferences.getDefaultPlayMode(this);
		 if (!serviceBound && !bindRequested) {
			 bindRequested = true;
			 Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			 serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			 bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		 }

		 if (audioReceiver == null) {
			 final IntentFilter stateFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			 stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			 stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			 stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			 stateFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			 stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			 audioReceiver = new AudioServiceReceiver();
			 if (audioReceiver != null) {
				 registerReceiver(audioReceiver, stateFilter);
			 }
		 }

		 if (ringtoneReceiver == null) {
			 final IntentFilter notificationsFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			 notificationsFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			 notificationsFilter.addCategory(Intent.CATEGORY_DEFAULT);
			 ringtoneReceiver = new SetRingtoneReceiver();
			 if (ringtoneReceiver != null) {
				 registerReceiver(ringtoneReceiver, notificationsFilter);
			 }
		 }

		 if (playlistReceiver == null) {
			 final IntentFilter playlistManagerFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_LOADED");
			 playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			 playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			 playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			 playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.ERROR");
			 playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			 playlistReceiver = new PlaylistManagerReceiver();
			 if (playlistReceiver != null) {
				 registerReceiver(playlistReceiver, playlistManagerFilter);
			 }
		 }
		 syncPlaybackUi();
	 }

	 @Override
	 protected void onStop() {
		 super.onStop();
		 if (playlistExpandable && !Radio192060_PlaylistManager.isSavingOrExpanding(this)) {
			 savePlaylist();
		 }
		 if (cacheSyncTask != null) {
			 cacheSyncTask.cancel(true);
			 cacheSyncTask = null;
		 }
		 if (serviceBound) {
			 unbindService(serviceConnection);
			 serviceBound = false;
			 bindRequested = false;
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
		 if (blinker != null) {
			 blinker.stop();
		 }
		 if (seekBar != null) {
			 seekBar.removeCallbacks(progressUpdater);
		 }
		 if (currentTimeView != null) {
			 currentTimeView.removeCallbacks(progressUpdater);
		 }
		 // Dropping these view references makes the next sync look the views up again and rewrite
		 // the title.
		 trackTitleView = null;
		 seekBar = null;
		 stopRefreshSpinner();
	 }

	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 if (pendingTask != null) {
			 pendingTask.cancel(true);
			 pendingTask = null;
		 }
		 pendingItem = null;
		 audioService = null;
	 }
}
