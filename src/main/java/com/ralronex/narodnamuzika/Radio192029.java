/*
 * Runs a one-station audio screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, shuffle and repeat commands to a bound AudioService as intents.
 * Radio192029_PlaylistManager loads, expands and saves the playlist in the background and answers
 * with broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver turns playback state
 * and position broadcasts into updates of the title, time, seek bar and buttons. The fields
 * playlist and audioService are shared by all of these, and audioService comes from a binding made
 * in onStart and dropped in onStop. Context-menu actions set sounds through a permission flow held
 * in pendingPermissionCode and pendingTrackIndex, or fetch track info in tasks whose results reach
 * a dialog through handler posts.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the control buttons, and it is passed to
 * PlaylistAdapter in updateRecyclerView as both the track-tap listener and the context-menu
 * listener.
 */
public class Radio192029 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {
	/**
	 * -1 means not yet resolved. onCreate fills it once from StationInfo.getIndex, and both share
	 * paths pass it to StationInfo.getName when they have no track text.
	 */
	int fallbackStringRes = -1;

	private static boolean firstRun = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable calls it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds the last text given to setTrackTitle. The receivers compare it with the no_track
	 * string to decide whether to blank the title, and it is saved and restored with the instance
	 * state.
	 */
	private String statusText;

	/*
	 * Handle the track progress.
	 */
	private Runnable progressUpdater = new Runnable() {
		/*
		 * Invoked every second while something is playing. Update the seek
		 * bar and the current time to show playback progress.
		 */
		@Override
		public final void run() {
			// The updater reschedules itself one second later only while the service reports
			// playing, so a pause or stop ends the loop after the next tick. It posts on the seek
			// bar when one is cached and on the time view otherwise; updatePlaybackUi and onStop
			// remove it from the time view and the seek bar.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// getPosition returns -1 when there is no position to report. The time then
					// reads 0:00 instead of a formatted value.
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

	private void setCurrentTimeText(String time) {
		// The view is looked up on first use and cached. onStop does not clear this field, so the
		// same view is reused after a restart. With no time view in the layout the call does
		// nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// If the user tried to set the ringtone before write permissions were
	// granted, this is used to do it afterwards.
	private int pendingPermissionCode = -1;
	/**
	 * When both pending fields are -1, no ringtone request is waiting. The code that finishes a
	 * request sets both back to -1, whether the request was granted, denied or cancelled.
	 */
	private int pendingTrackIndex = -1;

	private String buildNowPlayingText(AudioItem item) {
		// The inner text comes from the item. For example, title "Song", artist "A", no album and
		// year "1999" gives "Song (A, 1999)". With no title the uri alone is used, and a null item
		// gives an empty inner text.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String url = item.uri;
				if (url == null || url.length() <= 0) {
					text = "";
				} else {
					text = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				String titleLine = title;
				// The bracket opens only if at least one of artist, album or year is present. Its
				// parts are joined with ", " in the order artist, album, year, skipping absent
				// ones; for example album "B" and year "2001" give " (B, 2001)".
				if (haveArtist || haveAlbum || haveYear) {
					titleLine += " (";
					if (haveArtist) {
						titleLine += artist;
						if (haveAlbum) {
							titleLine += ", " + album;
						}
						if (haveYear) {
							titleLine += ", " + year;
						}
					} else if (haveAlbum) {
						titleLine += album;
						if (haveYear) {
							titleLine += ", " + year;
						}
					} else if (haveYear) {
						titleLine += year;
					}
					titleLine += ")";
				}
				// Items that show their uri get it appended after a space. For example "Song (A)"
				// becomes "Song (A) " followed by the uri.
				if (item.showsUri()) {
					if (titleLine.length() > 0) {
						titleLine += " ";
					}
					titleLine += item.uri;
				}
				text = titleLine;
			}
		}
		// The text is always wrapped in the listening_to string resource, even when it is empty.
		return getString(R.string.listening_to, text);
	}

	/*
	 * Make sure external storage may be written, then set the sound.
	 */
	private void requestWriteSettingsAndSetRingtone(int permissionRequestCode,
			int index) {
		// The code and track are stored first, because the permission result and the settings
		// screen result arrive later in other callbacks and need to know which sound to set on
		// which track.
		pendingPermissionCode = permissionRequestCode;
		pendingTrackIndex = index;
		int hasWriteStoragePermission = android.support.v4.content.ContextCompat
				.checkSelfPermission(Radio192029.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The sound file path goes through external storage, so WRITE_EXTERNAL_STORAGE must be
		// held before SetRingtoneService is started.
		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for an explanation, a confirm dialog comes first and the
			// system request is made only from its OK button. Otherwise the system request is made
			// directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Radio192029.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialogInterface, int which) {
								// Only the positive button falls through to the permission
								// request. Cancel or any other button clears the pending request
								// and returns.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									return;
								}
								default: {
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									return;
								}
								}
								// The request code is read from the field when the button is
								// clicked, so it is the code of the request still pending at that
								// time.
								int permRequestCode = pendingPermissionCode;
								ActivityCompat.requestPermissions(
										Radio192029.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permRequestCode);

							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with back or outside touch drops the
								// pending request, just as Cancel does.
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;

							}
						});

			} else {
				ActivityCompat.requestPermissions(Radio192029.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionRequestCode);
			}
		} else {
			// The permission is already held, so the sound is set at once. Callers pass
			// CONTEXT_RINGTONE, CONTEXT_NOTIFICATION or CONTEXT_ALARM. Their values 1, 2 and 3
			// equal the three PERMISSION_REQUEST constants, so the cases match; for example
			// CONTEXT_ALARM (3) selects TYPE_ALARM.
			switch (permissionRequestCode) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				setAsRingtone(index,
						android.media.RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				setAsRingtone(index,
						android.media.RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				setAsRingtone(index, android.media.RingtoneManager.TYPE_ALARM);
				break;
			}
			// Nothing is waiting any more, so both pending fields are cleared. A code outside 1 to
			// 3 is also cleared without any action.
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/*
	 * Ask the user to allow writing system settings.
	 */
	private void requestWriteSettings(int permissionRequestCode, int index) {
		// The request is stored so that onActivityResult can resume it after the user returns from
		// the system settings screen.
		pendingPermissionCode = permissionRequestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						// OK opens the system screen for granting this package the right to write
						// settings. Its result comes back to onActivityResult under
						// REQUEST_WRITE_SETTINGS.
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri
									.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(intent,
									REQUEST_WRITE_SETTINGS);
							break;
						}
						default: {
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One Toast is created lazily and reused by showToast; each message is set on it with setText.
	 */
	private Toast toast = null;

	/**
	 * Set when the refresh spinner is requested before the options menu has created
	 * refreshMenuItem. onCreateOptionsMenu starts the spinner then. The flag is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only
	 * while this is true, and the flag is saved across recreation.
	 */
	private boolean needRefreshAction;

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to read the saved JSON playlist. maxAge is in
		// milliseconds; onCreate passes 86,400,000 (one day) or 0, and onRestart passes
		// DateUtils.DAY_IN_MILLIS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
		// PlaylistManagerReceiver.
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192029.PlaylistManager.action.LOAD",
				null, Radio192029.this, Radio192029_PlaylistManager.class);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192029_playlist.json");
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/*
	 * Handle taps on the sound track list.
	 */
	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes are ignored. Any other index is handed to playTrack, which checks the
		// adapter for a real row.
		if (index >= 0) {
			playTrack(index);
			String analyticsEventType = getAnalyticsEventName();
			String eventTarget = getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry carries the track index as its item id and the action as its group id, and
		// onContextItemSelected reads them back the same way. With the flag values set at
		// construction, only Track info (when the item exists) and Share are added.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone needs a phone radio, so that entry also depends on hasPhoneService.
			// Notification and alarm sounds do not.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_NOTIFICATION, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids for context-menu actions. Values 1 to 3 double as permission request codes in
	 * requestWriteSettingsAndSetRingtone. onContextItemSelected handles groups 11 to 19 as well,
	 * but onCreateTrackContextMenu does not add them.
	 */
	private static final int CONTEXT_RINGTONE = 1,
			CONTEXT_NOTIFICATION = 2, CONTEXT_ALARM = 3,
			CONTEXT_SHARE = 4, CONTEXT_CACHE_PLAY = 11,
			CONTEXT_CACHE_QUEUE = 12, CONTEXT_CACHE_STOP = 13,
			CONTEXT_PLAYLIST_PLAY = 14, CONTEXT_MODIFY_PLAY = 15,
			CONTEXT_MODIFY_PAUSE = 16,
			CONTEXT_MODIFY_STOP = 17, CONTEXT_MODIFY_RESET = 18,
			CONTEXT_MODIFY_CLEAR_CACHE = 19, CONTEXT_TRACK_INFO = 6;

	/**
	 * Ids passed to showDialog. onCreateDialog builds the dialog for each id, and onPrepareDialog
	 * fills it or starts the fetch each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2,
			DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Per-action switches. Each one is checked both when the menu is built and again when an item
	 * is chosen.
	 */
	private boolean ringtoneMenuEnabled = false,
			notificationMenuEnabled = false,
			alarmMenuEnabled = false,
			shareMenuEnabled = true, shareActionEnabled = true;

	private static String getAnalyticsEventName() {
		// The type word is lower-cased before the suffix is added, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/*
	 * Handle context menu actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		// An item id of -1 does not name a track row, so the item goes to the superclass.
		if (index == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			int menuType = item.getGroupId();
			switch (menuType) {
			case CONTEXT_RINGTONE: {
				if (ringtoneMenuEnabled) {
					// Set the ringtone. If we have access to system settings,
					// just do it. Otherwise, first ask the user for permission.
					if (canWriteSettings()) {
						requestWriteSettingsAndSetRingtone(
								CONTEXT_RINGTONE, index);
					} else {
						requestWriteSettings(CONTEXT_RINGTONE, index);
					}
				}
				break;
			}
			case CONTEXT_NOTIFICATION: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteSettingsAndSetRingtone(
								CONTEXT_NOTIFICATION, index);
					} else {
						requestWriteSettings(CONTEXT_NOTIFICATION, index);
					}
				}
				break;
			}
			case CONTEXT_ALARM: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteSettingsAndSetRingtone(CONTEXT_ALARM,
								index);
					} else {
						requestWriteSettings(CONTEXT_ALARM, index);
					}
				}
				break;
			}
			case CONTEXT_SHARE: {
				if (shareMenuEnabled) {
					// Share the item. Build the text to share, then create
					// a share intent and fire it off.
					Intent shareIntent = null;

					// Each failure step shows its own toast and leaves shareIntent null, so the
					// chooser opens only when share text was built.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);

							// If the built text is empty, the share text names the station
							// instead, using fallbackStringRes.
							if (text.length() == 0) {
								String title = StationInfo.getName(
										Radio192029.this, fallbackStringRes);
								text = getString(R.string.listening_to,
										title);
							}
							shareIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT, text);

						} else {
							Toast.makeText(
									Radio192029.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio192029.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case CONTEXT_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.kind.isStream();
						// The item is stored before showDialog because onPrepareDialog for the
						// waiting dialog reads pendingTrackInfoItem to decide which fetch to
						// start.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case CONTEXT_CACHE_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable, non-stream items can be cached. Streams and other items
					// fall through with no feedback.
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.kind.isStream()) {
						// With the cache service bound, the request goes straight to it. Otherwise
						// an intent starts the service with the uri and AUTOPLAY true.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri,
									false, true);
						} else {
							final Intent intent;
							intent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.ralronex.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.ralronex.narodnamuzika.extra.AUTOPLAY",
									true);
							startService(intent);
						}

						String analyticsEventType = getAnalyticsEventName();
						String eventTarget = getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case CONTEXT_CACHE_QUEUE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.kind.isStream()) {
						// This queues a download the same way as CONTEXT_CACHE_PLAY, but the
						// intent path sends AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri,
									false, false);
						} else {
							Intent intent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.ralronex.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.ralronex.narodnamuzika.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			}
			case CONTEXT_CACHE_STOP: {
				// Stopping a download needs the bound service; there is no intent path for it.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case CONTEXT_PLAYLIST_PLAY: {
				playTrack(index);
				String analyticsEventType = getAnalyticsEventName();
				String eventTarget = getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MODIFY_PLAY: {
				playTrack(index);
				String analyticsEventType = getAnalyticsEventName();
				String eventTarget = getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MODIFY_PAUSE: {
				if (audioService != null) {
					// Pause applies only when the service holds a playlist matching this one and
					// playlist.isCurrent accepts the chosen index. Pausing from any other row does
					// nothing.
					boolean sameAs = playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(index);
					if (sameAs) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent;
						intent = new Intent(
								audioService.getPauseAction(),
								null,
								Radio192029.this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_MODIFY_STOP: {
				if (audioService != null) {
					boolean sameAs = playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(index);
					if (sameAs) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								Radio192029.this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_MODIFY_RESET: {
				if (audioService != null) {
					if (playlist != null) {
						// The playlist is already known to be non-null here, so only the match and
						// the current-row test decide sameAs.
						boolean sameAs = playlist
								.matches(audioService.getPlaylist())
								&& playlist.isCurrent(index);
						// Either branch counts as a change. When it does, the list is redrawn so
						// the row's progress shows the reset.
						boolean didSomething = false;
						if (sameAs) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							didSomething = true;
							if (audioCacheService != null) {
								// reset bytesCached, bytesTotal to zero
								audioCacheService.setProgress(
										playlist.getUri(index), 0);
							}
						} else if (audioCacheService != null) {
							// reset bytesCached, bytesTotal to zero
							audioCacheService.setProgress(
									playlist.getUri(index), 0);
							didSomething = true;
						}
						if (didSomething) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case CONTEXT_MODIFY_CLEAR_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// With the cache service bound the file is deleted directly. Otherwise
							// a DELETE intent carrying the uri starts the service to do it.
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.ralronex.narodnamuzika.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.ralronex.narodnamuzika.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default: {
				// Unknown groups return the superclass result directly and skip the handled flag.
				return super.onContextItemSelected(item);
			}
			}
		}
		return handled;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which switches on its which argument. Back or an
		// outside touch calls the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
				.show();
	}

	/**
	 * The request code under which the system settings screen reports back to onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * These are ARGB white with alpha 0xDF, about 87% opaque. They are used until applyThemeColors
	 * replaces them.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;

	private int controlsBackgroundColor;

	/*
	 * To be called when the toolbar color becomes known (it may be immediately
	 * or after an interval).
	 */
	private void applyThemeColors(int textColor) {
		// -1 means no color was supplied. The text color then comes from the toolbar_theme
		// attribute, and if that attribute does not resolve, the previous color is kept.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, toolbarTheme));
			} // else leave alone
		} else {
			toolbarTextColor = textColor;
		}
		// The accent starts as the text color and is replaced only when the toolbar theme
		// resolves.
		toolbarAccentColor = toolbarTextColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils
					.getThemedContext(this, toolbarTheme), toolbarTextColor);
		}
		// SRC_IN tints only the icon's opaque pixels, so each button shows as a solid shape in the
		// text color.
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton
					.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarTextColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarTextColor);
		}
		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The only activity we run for a result is writing system settings,
		// so detect whether that was allowed.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Whether writing is allowed is decided by checking canWriteSettings again, not by
			// resultCode.
			boolean allowed = canWriteSettings();
			if (allowed) {
				// Writing is allowed and a request is waiting, so the request starts again. The
				// storage permission check comes next and may ask the user a second time.
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					requestWriteSettingsAndSetRingtone(pendingPermissionCode,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The superclass still receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1,
			PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2,
			PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {

			// An empty grantResults array is treated as a denial.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						android.media.RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						android.media.RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						android.media.RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}
		// The pending request is cleared after any result, including codes passed on to the
		// superclass.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/*
	 * Hand the selected track to SetRingtoneService as ringtone, notification
	 * or alarm sound.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		final String sdStatus = Environment.getExternalStorageState();
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and, for ringtones only, a phone radio. Each failed check shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist
						.getItem(index) : null;
				if (audioItem != null) {
					AudioItem.Kind type = audioItem.kind;
					if (type.isStream()) {
						Toast.makeText(
								Radio192029.this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();

					} else if (!hasPhoneService()
							&& ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								Radio192029.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type. Its outcome is broadcast back to
						// SetRingtoneReceiver.
						Intent intent = new Intent(Radio192029.this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Radio192029.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio192029.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Radio192029.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();

		}
	}

	/*
	 * Turn the ringtone type into a string (for Toast messages).
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are accepted, and setAsRingtone passes only those.
		// Any other value throws.
		switch (ringtoneType) {
		case android.media.RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case android.media.RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case android.media.RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/*
	 * Handle the back button. This passes control back to the parent class.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * Handle Play/Pause/Stop/Prev/Next/Shuffle/Repeat button click events.
	 */
	@Override
	public void onClick(View v) {
		String analyticsEventType;
		String eventTarget;
		if (v != null) {
			switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					// The playlist is handed over before the intent is sent. The track index is
					// the playlist's current one, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							Radio192029.this,
							audioService.getClass());
					intent.putExtra(
							"com.ralronex.narodnamuzika.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
							3);
					startService(intent);
					analyticsEventType = getAnalyticsEventName();
					eventTarget = getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				// Pause and stop act on whatever the service is playing, without checking that it
				// is this playlist.
				if (audioService != null) {
					final Intent intent;
					intent = new Intent(
							audioService.getPauseAction(),
							null,
							Radio192029.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							Radio192029.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.prev: {
				// When the service is on this playlist, it is told to step back. Otherwise only
				// the local current index moves and the list is redrawn, with no playback.
				if (isPlaylistPlaying()) {
					final Intent intent;
					intent = new Intent(
							audioService.getPreviousAction(),
							null,
							Radio192029.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio192029.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			case R.id.next: {
				if (isPlaylistPlaying()) {
					final Intent intent;
					intent = new Intent(
							audioService.getNextAction(),
							null,
							Radio192029.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// The MANUAL reason is passed when the user steps to the next track with no
					// playback running.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio192029.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode mode = getPlaylistMode();
				// Any mode other than SEQUENTIAL, including null, toggles to SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// The switch reads the playlist's current mode, so each tap selects the next one.
				Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist or a
				// null mode the tap selects ONE_TRACK.
				switch (repeat) {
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
		}
	}

	@Override
	protected boolean isParentReachable() {
		// The check is delegated to the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Holds the visibility the next blink tick will apply; it is flipped on every tick.
	 */
	private boolean blinkOn = false;

	/*
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkOn and then flips it, so the time alternates between shown
			// and hidden.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created when the activity is constructed, on the main thread, so the runnables posted to it
	 * update views on the UI thread.
	 */
	private final Handler handler = new Handler();

	private void startBlinking() {
		// Blinking needs the time view. The view is forced visible at the start, and the ticks
		// then toggle from blinkOn's last value.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The time shows again even when the last tick hid it.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// The seek bar is looked up again when missing because onStop clears it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/*
	 * Receive notifications from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is on this activity's playlist, so
			// playback started elsewhere leaves this screen untouched.
			if (isPlaylistPlaying()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String value;
					value = intent
							.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra(
							"com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name, because Enum.valueOf throws
					// on null or on any other string.
					switch (AudioService.PlaybackState.valueOf(value)) {
					case Preparing: {

						if (audioService != null) {
							// While a track is preparing, the title shows the service's text,
							// Pause is shown, and the time and seek bar go back to zero.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// don't reset the status if loading new track or
						// reporting play error
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// updatePlaybackUi restarts the one-second progress loop, which had
						// stopped while nothing was playing.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						// The pause button hides and the elapsed time blinks until Playing,
						// Preparing or Stopped calls stopBlinking.
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
					}
					// The list is redrawn after any state change, so each row's indicator follows
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}

				if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is taken as-is from the broadcast. 0 is used when the extra
						// is missing.
						int pos = intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						int pos = intent.getIntExtra(
								"com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					return;
				}

				if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String value = intent
							.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track. If the service is stopped and the
					// title shows something other than no_track, the incoming text is replaced by
					// an empty string.
					if (value != null && value.length() != 0) {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								value = "";
							}
						}
					} else {
						value = getString(R.string.no_track);
					}
					setTrackTitle(value);
					return;
				}

				// Track changes need no work here, because STATE_CHANGED and
				// NOW_PLAYING_TEXT_CHANGED carry the visible effects.
				if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
					return;
				}

				if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String message = intent
							.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					// The error message replaces the title line. A missing message leaves the
					// title as it was.
					if (message != null) {
						setTrackTitle(message);
					}
					return;
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/*
	 * Receive notifications from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both outcomes are received but change nothing on screen.
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/*
	 * Receive notifications from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// setPlaylist is worked out before playlist is replaced, so it compares the service's
			// list with the old one. The new list is handed over only if the service had none or
			// was on this screen's previous list.
			if ("com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// get the freshly loaded playlist, restore override settings and
				// update the Adapter

				boolean setPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));

				// Repeat is always reset to OFF on load. Shuffle comes from getPlaylistMode().
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio192029_PlaylistManager
						.getPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					updateRecyclerView();
					// The freshly loaded list, with its modes now set, goes back to the manager to
					// be saved.
					savePlaylist();

					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// If the service is paused on this list, the time blinks at once, as it does
					// after a fresh bind.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the resource arrays by an
				// expand request, which also starts the spinner.
				refreshPlaylist();
				return;
			}

			if ("com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// This follows the same steps as PLAYLIST_LOADED but with no save here, because
				// refreshPlaylist asked the manager to save after expanding.
				boolean setPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio192029_PlaylistManager
						.getPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					updateRecyclerView();

					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returned no list.
				stopRefreshAnimation();
				return;
			}
			if ("com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// this is just informational
				return;
			}
			if ("com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra, when present, must be a PlaylistStatus name for valueOf. Only
				// ERROR_EXPANDING stops the spinner; other statuses are ignored.
				String statusName = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(statusName);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
				return;
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * Receives the metadata fetched for a live stream.
	 */
	final class StreamResultListener implements StreamInfoTask.ResultListener {

		/**
		 * The activity is held weakly, so a result that arrives after it has been collected is
		 * dropped.
		 */
		private final WeakReference<Radio192029> activityReference;
		private final AudioItem audioItem;

		StreamResultListener(Radio192029 activity, AudioItem item) {
			activityReference = new WeakReference<Radio192029>(
					activity);
			audioItem = item;
		}

		@Override
		public void onResult(TrackResult result) {
			// A result goes through showTrackInfo, which posts the dialog update to the handler.
			Radio192029 activity = activityReference
					.get();
			if (activity != null) {
				activity.showTrackInfo(audioItem, result);
			}
		}

		/**
		 * Codes -3 and -1 keep the raw text for later inspection (as Radio192029$15 does); every
		 * failure closes the waiting dialog with a toast. The (empty) result follows.
		 */
		@Override
		public void onError(String html, int errorCode) {
			Radio192029 activity = activityReference
					.get();
			if (activity != null) {
				switch (errorCode) {
				case StreamInfoTask.ERROR_HTTP:
				case StreamInfoTask.ERROR_NO_STATUS:
					// Before a stream fetch, onPrepareDialog compares lastBadHtml with the item
					// uri through isNewBadHtml. When they are equal the fetch is skipped and an
					// empty result is shown.
					activity.lastBadHtml = html;
				}
				if (handler != null) {
					handler.post(new TrackInfoFailureToast(activity));
				}
			}
		}
	}

	/*
	 * Receives the metadata read from an asset or a remote file.
	 */
	final class TrackInfoListener implements com.ralronex.narodnamuzika.TrackInfoListener {

		/**
		 * This listener serves both AssetInfoTask and RemoteInfoTask and holds the activity
		 * weakly.
		 */
		private final WeakReference<Radio192029> activityReference;
		private final AudioItem audioItem;

		TrackInfoListener(Radio192029 activity, AudioItem item) {
			activityReference = new WeakReference<Radio192029>(
					activity);
			audioItem = item;
		}

		/**
		 * The info dialog shows the item title and description even when no track info is found;
		 * artist, album and year become empty strings (as in Radio192029$16).
		 */
		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			Radio192029 activity = activityReference
					.get();
			if (activity != null) {
				// The fields are filled, and task and pending item are cleared, before showDialog.
				// onPrepareDialog reads these fields, and onSaveInstanceState then stores no fetch
				// to resume.
				activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
				activity.trackInfoTitle = audioItem.title;
				if (trackInfo != null) {
					activity.trackInfoArtist = trackInfo.artist;
					activity.trackInfoAlbum = trackInfo.album;
					activity.trackInfoYear = trackInfo.year;
				} else {
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
				}
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = audioItem.description;
				activity.trackInfoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.trackInfoTask = null;
				activity.pendingTrackInfoItem = null;
				activity.showDialog(DIALOG_TRACK_INFO);
			}
		}

		public void onTrackInfoError() {
			Radio192029 activity = activityReference
					.get();
			if (activity != null && handler != null) {
				// The error is posted to the handler, which shows the info dialog with an empty
				// result, so the user still sees title and description.
				handler.post(new TrackInfoErrorRunnable(activity, audioItem));
			}
		}
	}

	/**
	 * Reconciles the cache records with the playlist off the UI thread. It clears downloaded flags
	 * whose files are gone, resumes queued downloads when auto download is on, and moves playing
	 * or streaming marks to the service's current item. It returns whether anything changed, and
	 * activity must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio192029 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refreshRecyclerView;
			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// list is not redrawn.
			if (activity.playlist == null
					|| activity.audioCacheService == null) {
				refreshRecyclerView = false;
			} else {
				// When cleanup is false, actuallyDownloaded is always false, so with caching off
				// every item marked downloaded is reset to not downloaded.
				boolean cleanup = CacheSettings.isCacheEnabled();
				boolean resume = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameAs = activity.playlist
							.matches(activity.audioService.getPlaylist());
					// If the service plays another playlist, an empty AudioItem is used as its
					// current item, so the sameAs tests below fail for every row.
					AudioItem audioItem = sameAs ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					boolean refresh = false;
					final int count = activity.playlist.size();
					int position = 0;
					// The loop checks isCancelled on each pass, so onStop's cancel ends it between
					// items.
					while (position < count && !isCancelled()) {
						AudioItem item2 = activity.playlist.getItem(position);
						if (item2 != null) {
							String url = item2.uri;
							boolean sameAsItem = item2.isSameAs(audioItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem item = activity.audioCacheService
										.getItem(url);
								if (item.downloaded) {
									boolean actuallyDownloaded = cleanup
											&& activity.audioCacheService != null
											&& url != null && url.length() > 0
											&& new File(
													activity.audioCacheService
															.getPath(url))
													.exists();
									if (!actuallyDownloaded) {
										activity.audioCacheService.setDownloaded(
												url, false);
										refresh = true;
									}
								}
								CacheItem.CacheState status = item.state;

								// A QUEUED item restarts only when auto download is enabled. A
								// PLAYING or STREAMING mark on any row other than the service's
								// current one is set to STOPPED.
								if (resume
										&& status == CacheItem.CacheState.QUEUED) {
									// resume the interrupted download
									if (item2.isDownloadable()
											&& !item2.kind.isStream()) {
										activity.audioCacheService
												.requestDownload(item2.uri,
														false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!sameAs || !sameAsItem)) {
									activity.audioCacheService.setStatus(
											url, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							// The service's current row gets STREAMING, PLAYING or PAUSED to match
							// the service. A stopped service leaves the row's status unchanged.
							if (sameAs && sameAsItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {

										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.STREAMING);
										refresh = true;
									} else {

										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.PLAYING);
										refresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(
											url, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
						++position;
					}
					refreshRecyclerView = refresh;
				} else {
					// Without a bound audio service, only the downloaded flags are checked; no
					// playback marks change.
					boolean refresh = false;
					final int count = activity.playlist.size();
					int position = 0;
					while (position < count && !isCancelled()) {
						AudioItem item2 = activity.playlist.getItem(position);
						if (item2 != null) {
							String url = item2.uri;
							if (activity.audioCacheService.hasItem(url)
									&& activity.audioCacheService.getItem(url).downloaded) {
								boolean actuallyDownloaded = cleanup
										&& activity.audioCacheService != null
										&& url != null && url.length() > 0
										&& new File(
												activity.audioCacheService
														.getPath(url))
												.exists();
								if (!actuallyDownloaded) {
									activity.audioCacheService.setDownloaded(
											url, false);
									refresh = true;
								}
							}
						}
						++position;
					}
					refreshRecyclerView = refresh;
				}
			}
			return new Boolean(refreshRecyclerView);
		}

		@Override
		protected final void onPostExecute(Object object) {
			boolean refreshRecyclerView = ((Boolean) object).booleanValue();
			// A cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && refreshRecyclerView
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/*
	 * Receive informational broadcasts from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * The broadcasts are received but ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Bind to AudioService. Hand our playlist to the service, or take over the
	 * service's playlist if it is the same one.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service, and its get may return null. The code
			// below checks audioService before use.
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();

				// If the service has an empty or no playlist, it takes this screen's list. If it
				// has a matching list, this screen adopts the service's object so both share one
				// current index. Any other list keeps playing untouched while this screen shows
				// its own.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// start the playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(currentPlaylist)) {
					// resume the playlist
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// A start requested before the binding existed runs now from the first track.
				if (pendingTrackStart) {
					playTrack(0);
					pendingTrackStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Bind to AudioCacheService and open the cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceReference.get();
			cacheServiceBound = true;
			// The cache file is opened as soon as the service is bound, before any cache call from
			// this screen.
			audioCacheService.openFile("Radio192029_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	private boolean cacheServiceBound;

	private CacheListener trackInfoLoader;

	/*
	 * Set the current track title.
	 */
	private void setTrackTitle(String title) {
		// The text is recorded even when no title view exists, so it survives until a view appears
		// or the state is saved.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private TextView trackTitleView;

	private TextView currentTimeView;

	private SeekBar seekBar;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/*
	 * Start playing the track at the specified playlist position.
	 */
	private void playTrack(int index) {
		// The local index is set first. The item is then read through the adapter, so an index
		// with no row plays nothing. Without a bound service nothing plays either.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index)
				: null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(),
						null, Radio192029.this, audioService.getClass());
				intent.putExtra(
						"com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing trackTitleView makes updatePlaybackUi rewrite the title, because that
				// method sets the title only while the field is null.
				trackTitleView = null;
				// If not yet bound, the same play intent is used to bind, and onServiceConnected
				// refreshes the UI.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/*
	 * Save the list position and the playlist state.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			// This is the first fully visible row, or -1 when none is. That value is stored as 0,
			// and updateRecyclerView scrolls back to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state is stored by enum name, together with the current
						// track index, in the activity's private preferences.
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Show or hide the Play and Pause buttons.
	 */
	private void updatePlayPauseButtons(boolean useControlsVisibility) {
		// Pause shows and Play hides only when the caller passes true and the service is on this
		// playlist. For example, updatePlaybackUi passes isPlaying(), so a paused service shows
		// Play.
		final boolean hostIsPlaying = useControlsVisibility
				&& isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hostIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hostIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * Refresh the title, time and buttons from the audio service.
	 */
	private void updatePlaybackUi() {
		// Nothing is refreshed unless the service is on this screen's playlist. Other playback
		// leaves the controls as they are.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// The pending tick is removed before posting, so repeated calls keep only one
					// progress loop running.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/*
	 * Show the track info once the task that fetches it has failed.
	 */
	final class TrackInfoErrorRunnable implements Runnable {

		private final WeakReference<Radio192029> activityReference;
		private final AudioItem audioItem;

		TrackInfoErrorRunnable(Radio192029 activity, AudioItem item) {
			activityReference = new WeakReference<Radio192029>(
					activity);
			audioItem = item;
		}

		@Override
		public final void run() {
			Radio192029 activity = activityReference
					.get();
			// An empty TrackResult makes showTrackInfo fill the dialog from the item alone.
			if (activity != null) {
				activity.showTrackInfo(audioItem, TrackResult.empty());
			}
		}
	}

	/*
	 * Dismiss the waiting dialog when there is no track to fetch info for.
	 */
	final class NoPendingTrackRunnable implements Runnable {

		private final WeakReference<Radio192029> activityReference;

		NoPendingTrackRunnable(Radio192029 activity) {
			activityReference = new WeakReference<Radio192029>(
					activity);
		}

		@Override
		public final void run() {
			Radio192029 activity = activityReference
					.get();
			if (activity != null) {
				// There was no item to fetch, so only the waiting dialog is removed.
				activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	/*
	 * Closes the waiting dialog and shows a long toast instead of an info dialog (moved in from
	 * Radio192029$18).
	 */
	static final class TrackInfoFailureToast implements Runnable {

		final Radio192029 outer;

		TrackInfoFailureToast(Radio192029 radio) {
			outer = radio;
		}

		@Override
		public final void run() {
			// Posted from StreamResultListener.onError. It removes the waiting dialog and shows
			// the unable_to_get_track_info toast; no info dialog is opened here.
			outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Whether the audio service is using this activity's playlist.
	 */
	private boolean isPlaylistPlaying() {
		// This is true whenever the service's playlist matches this one, whether playback is
		// running, paused or stopped. Most UI updates depend on it.
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/*
	 * Hand a freshly loaded playlist to the audio service, keeping the track
	 * and playback state that the service's copy of the playlist had.
	 */
	private void syncPlaylistWithService(Playlist newList) {
		// With no service or no new list nothing happens. When the service has no playlist, the
		// new list is handed over unchanged.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare() is called before the comparison. Nothing in this method
				// ends it, and the early return below also leaves it begun.
				Playlist.prepare();
				// If the service holds this screen's current playlist object, the index search is
				// skipped and only the state is copied.
				if (!servicePlaylist.isSameObject(playlist)) {
					// A non-matching service list causes an early return, so the service keeps its
					// own list and newList is not handed over.
					if (!servicePlaylist.matches(newList)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still names the service's current item.
					// Otherwise the item is looked up in the new list, first by item and then by
					// uri. A result of -1 leaves newList's own index.
					if (index == -1
							|| !AudioItem.sameTrack(
									servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's current playback state, so saved and displayed
				// state match the service.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/*
	 * Create the list adapter or hand it the current playlist, and scroll to
	 * the saved position.
	 */
	private void updateRecyclerView() {
		if (recyclerView != null) {
			// The adapter is created once with this activity as all three listeners. Later calls
			// only swap the playlist into it.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio192029));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the row stored by savePreferences, or to the top when none was
				// stored.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingTrackStart && playlist != null && audioService != null) {
				boolean sameAs = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused()
						&& !sameAs) {
					playTrack(0);
				}
				pendingTrackStart = false;
			}
		}
	}

	/*
	 * Ask the playlist manager to expand the playlist again.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192029.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio192029_PlaylistManager.class);
		// The manager is seeded with a list built only from path and modes. The resource arrays
		// travel in the intent, and the manager expands, saves and broadcasts PLAYLIST_EXPANDED or
		// ERROR, both of which stop the spinner.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Radio192029/radio_playlist_687175_236164_192029";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192029_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192029_track_files);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192029_track_titles);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192029_track_descriptions);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192029_track_types);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192029_playlist.json");
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The list is handed to the manager through its static slot, which is filled before the
		// service is started so it is in place when SAVE is handled.
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192029.PlaylistManager.action.SAVE",
				null, this, Radio192029_PlaylistManager.class);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192029_playlist.json");
		Radio192029_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Start the refresh animation, or remember to start it once the menu item
	 * exists.
	 */
	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows the progress. Without the item, the
		// request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu does
		// not start the spinner.
		startProgressWhenReady = false;
	}

	/*
	 * Get the shuffle mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Taken from the playlist, then the service, and SEQUENTIAL when there is neither.
		Playlist.ShuffleMode shuffleMode = null;

		// A playlist whose shuffleMode is null makes this return null.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;

			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();

			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) no runtime grant is needed to write system settings, so true is
		// returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
				: true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE means no
		// radio.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showToast(String text) {
		// Null or empty text is ignored. Otherwise the single Toast gets the new text and is
		// shown.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private MenuItem refreshMenuItem;

	private AudioService audioService;

	private int lastRotation = -1;

	private Playlist playlist;

	/**
	 * Replaced in onStart by the default play mode read from PodcastPreferences.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	private boolean serviceBound = false;

	/**
	 * Set when a bind is started, so onStart does not bind twice. onStop clears it only when a
	 * binding was made.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * If the user tried to play the playlist but the audio service wasn't ready
	 * yet, then remember to do that when it is.
	 */
	private boolean pendingTrackStart;

	private boolean isNewBadHtml(String url) {
		// Returns false for a null url and for a url equal to lastBadHtml. Everything else counts
		// as new.
		return url != null && !url.equals(lastBadHtml);
	}

	private AudioCacheService audioCacheService;

	/**
	 * Saved under the key LastBad7Html and read back under the same key in onCreate.
	 */
	private volatile String lastBadHtml;

	private boolean retainingConfig;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * True while the info dialog should show filled fields. OK or cancel clears it, and it is
	 * saved so the dialog reopens after recreation.
	 */
	boolean showingTrackInfo;

	View trackInfoView;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is saved as a Parcelable, so recreation reopens the
	 * waiting dialog and its fetch.
	 */
	AudioItem pendingTrackInfoItem;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192029_activity_title);

		// The controls layout is inflated into the stub. NO_ID keeps the stub's own id off the
		// inflated root, so R.id.music_controls stays the lookup key.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// handle list view selection events
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The lines from here on use recyclerView without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; the field keeps its value afterwards.
		if (fallbackStringRes == -1) {
			fallbackStringRes = StationInfo.getIndex(this);
		}
		boolean doShowTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// An unfinished fetch also counts as showing track info. That choice changes the age
			// limit given to loadPlaylist below.
			if (pendingTrackInfoItem != null) {
				doShowTrackInfo = true;
			} else {
				doShowTrackInfo = showingTrackInfo;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			// The restored title goes to the view right away, before any service broadcast
			// arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			doShowTrackInfo = false;
		}
		pendingTrackStart = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file and the refresh action is shown. Any other playlist is built at once from the
		// resource arrays.
		if (!Radio192029_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192029_track_types,
					R.array.Radio192029_track_files);

			if (playlistExpandable) {

				// show the refresh action
				needRefreshAction = true;

				// load the saved playlist; unless track info is being shown,
				// only if it is less than a day old
				long lastModifiedMaxAge = !showingTrackInfo && !doShowTrackInfo
						? 24 * 60 * 60 * 1000L : 0;
				// The age limit is 24*60*60*1000 = 86,400,000 ms.
				loadPlaylist(lastModifiedMaxAge);

			} else {

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192029"
						+ "/"
						+ "radio_playlist_687175_236164_192029";
				expander = expander.withResources(this,
						R.array.Radio192029_track_files,
						R.array.Radio192029_track_titles,
						R.array.Radio192029_track_descriptions,
						R.array.Radio192029_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = this.getClass().getName();
				playlist = expander.build();

				updateRecyclerView();
			}
		} else {
			// The manager is busy. A fresh start computes expandability now; after recreation the
			// value came from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(this, R.array.Radio192029_track_types,
								R.array.Radio192029_track_files);
			}
			if (Radio192029_PlaylistManager.isExpanding(this)) {

				// show the spinner
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layoutForAds = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.show(this, layoutForAds);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is recorded; -1 stays when there is no display.
			lastRotation = display.getRotation();
		}

		// -1 makes the colors come from the toolbar theme. onToolbarSwatchReady may replace them
		// later.
		applyThemeColors(-1);
	}

	private boolean playlistExpandable;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/*
	 * Save the list position.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position and playback state even if the process
		// ends while hidden.
		savePreferences();

		retainingConfig = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192029_activity_title);
	}

	int trackInfoScrollY;

	/*
	 * Provide dialog for track information.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// onCreateDialog runs once per id until removeDialog. onPrepareDialog runs on every show,
		// so it is the one that fills fields or starts fetches.
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								DialogInterface dialogInterface, int which) {
							// Clearing the flag on OK or cancel keeps the dialog from reopening
							// after recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			return dialog;
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the waiting dialog cancels the running fetch and forgets the
					// item. With no task, the dialog just closes.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return pd;
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon when sharing is enabled. Otherwise
		// it is removed.
		if (shareActionEnabled) {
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
		// The refresh item is kept only for expandable playlists. A spinner requested earlier
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Refills the info dialog from the trackInfo fields each time it is shown.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv;
					View hv;
					View v;

					tv = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or missing title shows the track_has_no_title string.
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							tv.setText(getString(R.string.track_has_no_title));
						} else {
							tv.setText(trackInfoTitle);
						}
					}

					// For each field, the heading, the divider line and the text are hidden
					// together when the value is empty, and shown together with the text
					// otherwise. Artist, album, year, stream status and description all follow
					// this pattern.
					hv = trackInfoView
							.findViewById(R.id.artist_heading);
					v = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}

					hv = trackInfoView
							.findViewById(R.id.album_heading);
					v = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}

					hv = trackInfoView.findViewById(R.id.year_heading);
					v = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}

					hv = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					v = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}

					hv = trackInfoView
							.findViewById(R.id.description_heading);
					v = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (hv != null) {
							hv.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					} else {
						if (hv != null) {
							hv.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView sv_f = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (sv_f != null) {
								// The scroll position is restored in a post so it runs after
								// layout, when the text's height is known.
								sv_f.post(new Runnable() {
									@Override
									public final void run() {
										sv_f.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}

				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// start the task that fetches the info of the pending track
			AudioItem item = pendingTrackInfoItem;
			// Streams use StreamInfoTask unless their uri matches lastBadHtml, which shows an
			// empty result instead. Assets use AssetInfoTask, and anything else uses
			// RemoteInfoTask.
			if (item != null) {
				if (item.kind.isStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamResultListener resultsListener = new StreamResultListener(
								this, item);
						StreamInfoTask task = new StreamInfoTask(
								resultsListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener resultsListener = new TrackInfoListener(
							this, item);
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								resultsListener);
						trackInfoTask = task;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder, when not empty, prefixes the asset path. For
							// example, folder "music" and uri "a.mp3" give "music/a.mp3".
							String assetName = folder != null
									&& !"".equals(folder) ? folder + "/" + url
									: url;
							// openFd throws IOException for an asset that cannot be opened. The
							// catch then shows the dialog with an empty result.
							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(
										this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(
								resultsListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// There is no item to fetch, so the waiting dialog is removed on the next handler
				// turn.
				handler.post(new NoPendingTrackRunnable(this));
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackResult result) {
		// Task and item are cleared at once, so a save before the post runs does not resume the
		// fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					TrackResult qr = result;
					// TrackResult.empty() is compared by identity, so only that object or null
					// takes the title-only path.
					if (qr == null || qr == TrackResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String br = System.getProperty("line.separator");
						// A song title is added two line breaks below the item title. For example,
						// "Station" and "Song" give "Station", a blank line, then "Song".
						if (qr.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + br + br
									+ qr.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any nonzero status counts as online. The lines that follow list current
						// and unique listeners, peak, maximum and bitrate.
						String icyOnlineText = qr.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast = icyOnlineText
								+ br
								+ (getString(R.string.metadata_current_listeners,
										qr.currentListeners, qr.uniqueListeners))
								+ br
								+ (getString(R.string.metadata_peak_listeners,
										qr.peakListeners))
								+ br
								+ (getString(R.string.metadata_max_listeners,
										qr.maxListeners)) + br
								+ (getString(R.string.metadata_bitrate,
										qr.bitrate));
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Change the shuffle mode and remember it in the preferences.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
		// Both the local playlist and the service's playlist get the mode, so they agree even when
		// they are different objects.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		final Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		// The mode is stored by enum name under PLAYLIST_MODE, in preferences shared under the
		// AudioActivity name.
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}

		}
		// The option-menu paths pass null and show no toast.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Change the repeat mode and remember it in the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// The service is updated through its setter and the local playlist directly. The mode is
		// then stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}

		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded. A status of EXPANDED expands again, SAVED
		// reloads the saved file with a one-day limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Radio192029_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marked when the activity is recreated for a configuration change. onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is pending. onCreate reopens the waiting dialog
		// when it finds one.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live dialog, so the info reopens at the same
				// spot.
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
		// Every key written here must match the key read in onCreate, for example LastBad7Html and
		// StartProgressWhenActionReady.
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binding uses the START action and the extra PLAYER_TYPE 3, and BIND_AUTO_CREATE creates
		// the service if needed. onServiceConnected does the rest.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.ralronex.narodnamuzika.audio.action.START",
					null, Radio192029.this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening to broadcasts indicating the state or position of
		// playback.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// clears the field, so the next onStart registers it again.
			IntentFilter intentFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Start listening to broadcasts indicating the state of SetRingtone.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Start listening to broadcasts of the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// onStop unbinds but keeps audioService, so this refresh can use the service from before
		// the stop until a new connection arrives.
		updatePlaybackUi();
	}

	/**
	 * Save an expandable playlist, unbind from the service, stop listening to
	 * broadcasts and release the views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Only expandable playlists are saved here, and only when the manager is not already
		// saving.
		if (playlistExpandable && !Radio192029_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The bind flags are cleared only when a binding existed, so a bind still pending keeps
		// serviceBindRequested set.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Views looked up lazily are dropped so they are found again after restart; setTrackTitle
		// and resetSeekBar look them up when needed.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running is cancelled, and its item is forgotten, so no result is delivered
		// to this instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * The running fetch. A new fetch replaces it, and it is cancelled when the waiting dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Handle options menu click events.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String text = "";
			// With a track in the service, the share text is the now-playing text, unless that is
			// empty or no_track, plus the item's uri when it shows one.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null
						&& nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem item0 = audioService.getCurrentItem();
				if (item0 != null && item0.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item0.uri;
				}
			} else {
				// With no service track, the playlist's current item is formatted instead.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			// No text at all falls back to "listening to" followed by the station name.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationInfo
						.getName(Radio192029.this, fallbackStringRes));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				final Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						Radio192029.this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		}

		case R.id.refresh: {
			savePreferences();
			refreshPlaylist();

			String analyticsEventType = getAnalyticsEventName();
			String eventTarget = getActivityTitleForAnalytics();
			handled = true;
			break;

		}

		case R.id.shuffle_mode_on: {
			// handled stays false for the shuffle items, so the superclass also receives them
			// after the mode changes.
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(mode, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(mode, null);
			break;
		}

		case R.id.repeat_mode_off: {
			// The repeat items count as handled only when a playlist exists. Without one they go
			// to the superclass.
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
		case R.id.goto_current_track: {
			// This item always shows the no_current_track toast.
			Toast.makeText(Radio192029.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch color. The background is then left alone while the text colors are
		// still applied.
		if (swatchColor != -1) {
			controlsBackgroundColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
