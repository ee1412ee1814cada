/*
 * Runs a radio-style audio screen: it gets a playlist of tracks, shows it in a list, and sends
 * play, pause, stop, previous and next requests as intents to a bound audio service. Loading and
 * expanding the playlist happen in a separate playlist manager service, which answers by
 * broadcast; PlaylistManagerReceiver then takes the new playlist, matches it with the service's
 * playlist and refreshes the list. Playback state and position come back as broadcasts to
 * AudioServiceReceiver, which switches the play and pause buttons and the elapsed time. A
 * long-press menu offers track info, sharing and sound assignment, and onStart and onStop set up
 * and tear down the binding and receivers.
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

public class Radio192026 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Besides laying out the list, this manager gives savePlaylistState the first fully visible
	 * row, and refreshPlaylistView scrolls it back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private int toolbarColor;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable is its only
	 * user.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	/**
	 * True while the track info dialog is open, and cleared by its OK button or by cancelling. It
	 * is saved with the instance state, and when it is restored it makes onCreate load the
	 * playlist with a maximum age of zero.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * These texts are filled by setStreamTrackInfo and read by onPrepareDialog to fill the info
	 * dialog. They are saved and restored with the instance state, so a rotated info dialog shows
	 * the same content without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Vertical offset of the info dialog's scroll view. onSaveInstanceState reads it from the live
	 * view, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for each new
	 * result.
	 */
	int trackInfoScrollY;
	/**
	 * The lookup that is running for the info dialog. It is cancelled when its progress dialog is
	 * cancelled or the activity is destroyed, and showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info is being fetched. It is saved as a parcelable, so after recreation
	 * onCreate treats a pending lookup like an open info dialog.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * differsFromLastBadHtml compares a stream uri with this value; an equal uri skips the network
	 * lookup and shows an empty result. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private static boolean firstRun = true;
	/**
	 * Set from the track type and file resources. It picks the load path in onCreate, and it gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and clears it.
	 * onCreate always starts it at false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing so it
	 * survives recreation. The receivers compare it with the no_track string to decide whether a
	 * stop should blank the title.
	 */
	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Stores the list position, the playback state name and the current track index in this
	 * activity's private preferences. A commit writes them at once. In this class only listIndex
	 * is read back, by refreshPlaylistView.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, for example when one tall row fills the screen,
			// NO_POSITION (-1) is stored as 0, so the restore never scrolls to an invalid row.
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * Before API 23 the write-settings permission is granted at install time, so this returns
	 * true. From API 23 on, the user grants it per app and Settings.System.canWrite reports it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from StationInfo. Sharing uses it to name the
	 * station when there is no track text.
	 */
	int appNameId = -1;
	/**
	 * The starting value is white RGB with alpha 0xDF, slightly translucent, until
	 * applyToolbarColors replaces both colours with theme or swatch colours.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * These two fields remember which sound-type menu group and which track a permission prompt is
	 * for, so the dialog and result callbacks can continue later. -1 means nothing is pending, and
	 * every branch that ends a request resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * True only when the service is bound and is playing this screen's playlist. Transport buttons
	 * and broadcasts act on the service only in that case; otherwise they change the local
	 * playlist or are ignored.
	 */
	private boolean isPlaybackActive() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE, a device without a
	 * cellular radio, returns false, and then the ringtone menu entry is hidden and a ringtone
	 * request is refused.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds share text from track metadata. Title "Song" with artist "A", no album and year
	 * "1999" gives "Song (A, 1999)", and " <uri>" is added when the item shows its uri. With no
	 * title but a uri, the uri alone is used. The result is always wrapped in the listening_to
	 * format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String playing = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			playing = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// The brackets appear only when at least one of artist, album or year is non-empty,
			// and the parts are joined with ", " in that fixed order.
			if (hasArtist || hasAlbum || hasYear) {
				playing += " (";
				if (hasArtist) {
					playing += artist;
					if (hasAlbum) {
						playing += ", " + album;
					}
					if (hasYear) {
						playing += ", " + year;
					}
				} else if (hasAlbum) {
					playing += album;
					if (hasYear) {
						playing += ", " + year;
					}
				} else if (hasYear) {
					playing += year;
				}
				playing += ")";
			}
			// The uri is added only in the branch that has a title; the branch without a title
			// already uses the uri as the whole text.
			if (item.showsUri()) {
				if (playing.length() > 0) {
					playing += " ";
				}
				playing += item.uri;
			}
		} else if (item != null && item.uri != null
				&& item.uri.length() > 0) {
			playing = item.uri;
		}
		return getString(R.string.listening_to, playing);
	}

	/**
	 * First step for sound assignment on API 23 and later. It stores the pending request and asks
	 * for confirmation; OK opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult handles. Cancel, or dismissing the dialog, clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int which, int index) {
		permissionRequestCode = which;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package uri opens the settings page for this app directly rather
							// than the list of all apps.
							intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
							startActivityForResult(intent, 50);
							break;
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Second step: storage permission. If it is already granted, the ringtone service starts at
	 * once and the pending request is cleared. If not, the system either wants a rationale, and a
	 * confirm dialog comes before the request, or the request goes out directly. The menu group id
	 * is the request code, so onRequestPermissionsResult can map the answer back to a sound type.
	 */
	private void setSoundWithPermission(int which, int index) {
		permissionRequestCode = which;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
				.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// This passes permissionRequestCode, not the dialog's which
									// argument, which here is the button id and hides the outer
									// parameter.
									ActivityCompat
											.requestPermissions(
													Radio192026.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													permissionRequestCode);
									break;
								default:
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								which);
			}
		} else {
			// Maps the menu group to a RingtoneManager type; for example MENU_GROUP_ALARM_SOUND
			// (3) becomes TYPE_ALARM.
			switch (which) {
			case MENU_GROUP_RINGTONE:
				startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				startRingtoneService(index,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM_SOUND:
				startRingtoneService(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist and passes the largest age, in
	 * milliseconds, the saved copy may have. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192026.PlaylistManager.action.LOAD", null,
				this, Radio192026_PlaylistManager.class);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192026_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Checks in this order: external storage is mounted, a playlist exists, the index is valid,
	 * the item exists, the item is not a live stream, and, for ringtones only, the device can make
	 * calls. Each failed check shows a long toast and stops. If all pass, the item, the playlist
	 * folder and the sound type go to SetRingtoneService.
	 */
	private void startRingtoneService(int trackIndex, int which) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				boolean isValidIndex;
				// The index can be pendingTrackIndex from an earlier prompt, so it is checked
				// before getItem rather than trusted.
				if (playlist.isValidIndex(trackIndex)) {
					isValidIndex = true;
				} else {
					isValidIndex = false;
				}
				AudioItem item = isValidIndex ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.kind.isStream()) {
						// getRingtoneTypeName throws for unknown types. Every caller here passes
						// one of the three RingtoneManager types, so this cannot throw.
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(which)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable()
							&& which == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
								which);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(which)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called when a lookup finishes. It clears the task references at once, then posts the dialog
	 * work to the main-thread handler, whatever thread called it. showingTrackInfo is set before
	 * showDialog because onPrepareDialog fills the views only when that flag is set.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With a real result, the title becomes the item title, a blank line, then the current song
	 * title if there is one. The stats text lists online or offline status (status not 0 means
	 * online), current and unique listeners, peak, maximum and bitrate, one per line. Artist,
	 * album and year are always cleared, so onPrepareDialog hides those sections for streams.
	 */
	private void setStreamTrackInfo(AudioItem item, TrackResult result) {
		// The empty result is recognised by reference: only the shared TrackResult.empty()
		// instance counts as no data.
		if (result != null && result != TrackResult.empty()) {
			String crlf = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + crlf + crlf
						+ result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					+ crlf
					+ getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)
					+ crlf
					+ getString(R.string.metadata_peak_listeners,
							result.peakListeners)
					+ crlf
					+ getString(R.string.metadata_max_listeners,
							result.maxListeners)
					+ crlf
					+ getString(R.string.metadata_bitrate,
							result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A null uri counts as not different, so onPrepareDialog then shows an empty result without
	 * starting a lookup.
	 */
	private boolean differsFromLastBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The same listener serves both OK and Cancel, so each listener switches on BUTTON_POSITIVE
	 * and treats any other button as a refusal. Back or a touch outside the dialog goes to
	 * cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Gives the localised name used in the toasts; any value other than the three RingtoneManager
	 * types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int which) {
		switch (which) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + which);
		}
	}

	/**
	 * Gives "radio_event": the type name lower-cased with "_event" added.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Remembers a request to expand the refresh item that came before the options menu existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean needActionProgressWhenReady;

	/**
	 * Without a menu item yet, the request is only recorded; onCreateOptionsMenu replays it once
	 * refreshMenuItem is set.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needActionProgressWhenReady = false;
		} else {
			needActionProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a pending request is dropped instead of
	 * being replayed later.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		needActionProgressWhenReady = false;
	}

	/**
	 * Sets the current index, gets the row's item from the adapter and, when both the item and the
	 * service exist, gives the service this playlist with autoplay off. It then sends a play
	 * intent with the track index. startService runs first so the service keeps running apart from
	 * the binding. If the service is not bound, this binds it, and the connection callback syncs
	 * the UI; otherwise the UI is synced at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes syncPlaybackUi set the title again, because it only
			// writes the title when trackTitleView is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
		// ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The track position becomes each menu item's id, so onContextItemSelected can find the
		// track again. Entries are added only for a valid position, and the ringtone entry also
		// needs a phone-capable device.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track position set in onCreateTrackContextMenu; -1 marks items not created
	 * by this screen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		// The group id picks the action and the item id is the track index. Each known group
		// returns true even when its feature flag is off, so the selection stops here.
		int groupId = item.getGroupId();
		switch (groupId) {
		case MENU_GROUP_RINGTONE:
			// Sound assignment has two permission steps: write settings first, then storage
			// through setSoundWithPermission. Without write access, the request is parked and
			// continued from onActivityResult.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_GROUP_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
				}
			}
			return true;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
				}
			}
			return true;
		case MENU_GROUP_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_GROUP_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
				}
			}
			return true;
		case MENU_GROUP_SHARE:
			// On success the share text is the track's now-playing text. Missing playlists or
			// items only show a toast, and startActivity runs only when an intent was built.
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(index);
					if (shareItem != null) {
						String text = buildNowPlayingText(shareItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									StationInfo.getName(Radio192026.this, appNameId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(Radio192026.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio192026.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		// Only records the item and shows the progress dialog. onPrepareDialog for that dialog
		// starts the actual lookup, and a lookup restored after recreation resumes the same way.
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					item1.kind.isStream();
					pendingTrackInfoItem = item1;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		// Only downloadable, non-stream items are handled. A bound cache service gets a direct
		// call; otherwise an intent carries the uri to AudioCacheService. This group passes true
		// as the last argument and AUTOPLAY true, where the temporary-download group passes false
		// for both.
		case MENU_GROUP_DOWNLOAD_ALWAYS:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(item1.uri, false, true);
					} else {
						Intent intent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
						startService(intent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case MENU_GROUP_DOWNLOAD_TEMPORARILY:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null && item1.isDownloadable() && !item1.kind.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(item1.uri, false, false);
					} else {
						Intent intent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
						intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		// Cancelling needs a bound cache service. Unlike download and delete, there is no intent
		// fallback.
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					audioCacheService.cancelDownload(item1.uri);
				}
			}
			return true;
		// Play and queue both start the track at once through playTrackAt.
		case MENU_GROUP_PLAY_OPERATION:
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case MENU_GROUP_QUEUE_OPERATION:
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pausing acts only when the service is playing this playlist and the chosen row is its
		// current track; otherwise the selection is consumed and nothing happens.
		case MENU_GROUP_PAUSE_OPERATION:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrent(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			return true;
		case MENU_GROUP_STOP_OPERATION:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrent(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			return true;
		// For the track playing now, the service playback is reset and its saved cache progress
		// set to 0. For any other track only the cache progress is reset, which needs the cache
		// service. The list is redrawn only when something was cleared.
		case MENU_GROUP_CLEAR_LOCATION:
			if (audioService != null && playlist != null) {
				boolean cleared;
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrent(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(index), 0);
					}
					cleared = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getUri(index), 0);
					cleared = true;
				} else {
					cleared = false;
				}
				if (cleared) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Deletes the cached file for the item, directly through a bound cache service or through
		// a DELETE intent that carries the uri.
		case MENU_GROUP_DELETE_OPERATION:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(index);
				if (item1 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(item1.uri);
					} else {
						Intent intent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item1.uri);
						startService(intent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * statusText is stored before the view lookup, so the text survives recreation even when the
	 * title view is not in the layout yet.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			int handled = 0;
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex()
									: 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				return;
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return;
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return;
			} else if (viewId == R.id.prev) {
				// When the service is playing this playlist, it moves to the previous track
				// itself. Otherwise only the local cursor moves and the list is redrawn to show
				// the new current row.
				if (isPlaybackActive()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			} else if (viewId == R.id.next) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode;
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					handled = 1;
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					handled = 2;
				}
				setPlaylistMode(newMode, handled == 2 ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on));
				return;
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode newMode;
				// A missing playlist or repeat mode counts as OFF, so the first tap always selects
				// ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				if (mode == Playlist.RepeatMode.OFF) {
					newMode = Playlist.RepeatMode.ONE_TRACK;
					handled = 2;
				} else if (mode == Playlist.RepeatMode.ONE_TRACK) {
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					handled = 3;
				} else {
					newMode = Playlist.RepeatMode.OFF;
					handled = 1;
				}
				setRepeatMode(newMode, handled == 1 ? getString(R.string.repeat_is_off) : (handled == 2 ? getString(R.string.repeating_current_song) : getString(R.string.repeating_all_songs)));
			} else {
				return;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and, when there is one, to the service's own playlist
	 * object, then stores its name under PLAYLIST_MODE. A toast appears only for a non-empty
	 * message; the options menu passes null, so it changes the mode silently.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The service updates its own repeat mode through setRepeatMode, the local playlist copy is
	 * set directly, and the name is stored under REPEAT_MODE in the same preferences file as the
	 * shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Pause shows only when playback is running and belongs to this playlist; otherwise play
	 * shows. Once both buttons are found, exactly one of them is visible. The stop button is never
	 * changed here.
	 */
	private void updateControlVisibility(boolean playing) {
		boolean isActive = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * These views are found lazily and cached. onStop clears seekBar and trackTitleView so they
	 * are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * Replaced whenever the playlist manager sends a new list. onServiceConnected may swap in the
	 * service's own instance, after which changes to the current index or modes are seen by both
	 * sides.
	 */
	private Playlist playlist;
	private CacheListener cacheRef;

	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * serviceStarted records that a bind was already requested, so onStart does not bind twice
	 * before the connection arrives. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean cacheServiceBound;
	private Toast toast = null;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The first three group ids also serve as runtime-permission request codes, so
	 * onRequestPermissionsResult maps them back to sound types.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_ALWAYS = 11;
	private static final int MENU_GROUP_DOWNLOAD_TEMPORARILY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_OPERATION = 14;
	private static final int MENU_GROUP_QUEUE_OPERATION = 15;
	private static final int MENU_GROUP_PAUSE_OPERATION = 16;
	private static final int MENU_GROUP_STOP_OPERATION = 17;
	private static final int MENU_GROUP_CLEAR_LOCATION = 18;
	private static final int MENU_GROUP_DELETE_OPERATION = 19;

	private boolean blinkOn = false;
	/**
	 * Each tick flips the elapsed-time text between visible and invisible, a blink used while
	 * playback is paused. Without the view, nothing changes and the phase does not advance.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Made when the activity is constructed on the main thread, so runnables posted to it run on
	 * the main looper.
	 */
	private final Handler uiHandler = new Handler();

	private int lastDisplayRotation = -1;

	/**
	 * Shows the service position once per second while it plays. A position of -1 shows "0:00".
	 * The runnable reposts itself every 1000 ms only while isPlaying is true, so pausing or
	 * stopping ends the chain. It posts on the seek bar when there is one, otherwise on the time
	 * view.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					isRadioMode();
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(formatTime(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// This screen has no seek bar.
	private static boolean hasSeekBar() {
		return false;
	}

	private static boolean isRadioMode() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	// Audio caching is not used by this screen.
	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Every loaded or expanded playlist gets this value, so its repeat mode starts at OFF whatever
	 * was stored before.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Passes the position unchanged to TimeFormatter; the unit is whatever the service's
	 * getPosition returns.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Needs a bound cache service and a non-empty uri. It then checks whether the file exists on
	 * disk, which is why CacheSyncTask calls it off the main thread.
	 */
	private boolean isCachedFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Restores full visibility, so a blink that stopped in its invisible phase does not leave the
	 * time hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar again if needed and puts both the bar and the time text back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Brings the cache records for every playlist item in line with the disk and with playback,
	 * off the main thread. activity must be set before execute, because doInBackground reads it
	 * with no null check. The result tells whether any record changed; when it did, onPostExecute
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192026 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean hasActivePlayback = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is playing another playlist, an empty item stands in for
					// the current item, and hasActivePlayback stops the current-item branch from
					// running.
					AudioItem currentItem = hasActivePlayback ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every item, so cancel(true) in onStop ends it
					// between items.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(fromUri);
								// A record marked downloaded is reset when caching is off or the
								// file is gone. For example, with caching disabled every
								// downloaded item is marked not downloaded, even if its file is
								// present.
								if (cacheItem.downloaded
										&& !(cacheEnabled && activity.isCachedFilePresent(fromUri))) {
									activity.audioCacheService
											.setDownloaded(fromUri,
													false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items are requested as long as
								// they are downloadable and not streams. Otherwise a record still
								// shown as playing or streaming, but not the service's current
								// item, is set to STOPPED.
								if (autoDownloadEnabled
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.kind
													.isStream()) {
										activity.audioCacheService.requestDownload(
												item.uri, false,
												false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!hasActivePlayback || !isCurrent)) {
									activity.audioCacheService
											.setStatus(
													fromUri,
													CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item takes its state from the service:
							// STREAMING or PLAYING while it plays, PAUSED when paused, and no
							// change when stopped.
							if (hasActivePlayback && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService
											.isStreaming()) {
										activity.audioCacheService.setStatus(
												fromUri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(
												fromUri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService
										.isPaused()) {
									activity.audioCacheService.setStatus(
											fromUri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the downloaded flags are checked; playback
					// states are left as they are.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.hasItem(fromUri)
									&& activity.audioCacheService.getItem(fromUri).downloaded
									&& !(cacheEnabled && activity.isCachedFilePresent(fromUri))) {
								activity.audioCacheService
										.setDownloaded(fromUri,
												false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task never redraws, and the list is redrawn only when at least one
			// record changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;
	/**
	 * On connect, it stores the service, syncs the UI and starts the blink if playback is paused.
	 * It then matches the playlists. If the service holds a non-empty playlist that matches this
	 * one, this screen and the adapter take the service's instance, so both share one object. If
	 * the service holds none or an empty one, it gets this screen's playlist. A non-matching
	 * non-empty service playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			isRadioMode();
			syncPlaybackUi();
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// After connecting, the cache service opens this screen's own cache file, so records
			// are kept per screen.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.openFile("Radio192026_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheRef = null;
			isCachingEnabled();
		}
	};

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. The
	 * STATE_CHANGED state extra must be a PlaybackState name, because valueOf throws for anything
	 * else. Preparing shows the service title and the pause button and zeroes the time; Stopped
	 * resets the progress and shows play; Playing resyncs; Paused shows play and starts blinking.
	 * The list is then redrawn for any state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaybackActive()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent
							.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updateControlVisibility(false);
						stopBlinking();
						// The title is blanked on stop unless it already shows the no_track text,
						// which is kept.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						hasSeekBar();
						isRadioMode();
						syncPlaybackUi();
						updateControlVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updateControlVisibility(false);
						startBlinking();
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.ralronex.narodnamuzika.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						isRadioMode();
						int progress = intent
								.getIntExtra(
										"com.ralronex.narodnamuzika.extra.SEEK_POSITION",
										0);
						setCurrentTimeText(formatTime(progress));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					showsNowPlayingText();
					String text = intent
							.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					// The error message replaces the track title; a broadcast without a message
					// changes nothing.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	/**
	 * For LOADED, synced is worked out against the old playlist before it is replaced: the service
	 * holds no playlist or a matching one. The shuffle mode is also read from the old playlist, so
	 * it carries over. The loaded list then gets repeat OFF, is matched with the service, shown
	 * and saved, and is given to the service when synced. NOT_LOADED falls back to expanding from
	 * resources. EXPANDED does the same as LOADED without saving, because the expand request
	 * already asked the manager to save.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean synced = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist loaded = Radio192026_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					hasSeekBar();
					isRadioMode();
					syncPlaybackUi();
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
			} else if ("com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean synced = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist loaded = Radio192026_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				hideRefreshAction();
			} else if ("com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, collapsing the refresh action. The status
				// extra must be a PlaylistStatus name, because valueOf throws for unknown text.
				String error = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(error);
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
	 * Does nothing unless the service is playing this playlist. The title is written only when the
	 * cached view is null, which playTrackAt and onStop arrange. Pending progress callbacks are
	 * removed before one is posted, so only one progress chain runs at a time.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()
						&& timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updateControlVisibility(audioService.isPlaying());
		}
	}

	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Managed dialogs are made once per id and reused; onPrepareDialog fills them each time they
	 * are shown. The info dialog's view is kept in trackInfoView for later filling and for saving
	 * its scroll. Cancelling the progress dialog stops the lookup and removes the dialog, so the
	 * next showDialog creates a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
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
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						// An empty or null title shows the track_has_no_title text instead of a
						// blank line.
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				View lineView = trackInfoView.findViewById(R.id.artist_heading);
				View labelView = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				lineView = trackInfoView.findViewById(R.id.album_heading);
				labelView = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				lineView = trackInfoView.findViewById(R.id.year_heading);
				labelView = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
				labelView = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				lineView = trackInfoView.findViewById(R.id.description_heading);
				labelView = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						// The scroll is posted so the layout can measure the new description
						// first; scrolling at once could be limited by the old, shorter content.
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
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.kind.isStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask.ResultListener listener = new TrackResultCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoReceiver(this, item);
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String fullPath = item.uri;
							String path = playlist != null ? playlist.folder : null;
							// With a playlist folder "music" and a uri "a.mp3" the asset path is
							// "music/a.mp3"; a null or empty folder leaves the uri as it is.
							if (path != null && !"".equals(path)) {
								fullPath = path + "/" + fullPath;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With nothing pending, the progress dialog is removed through the handler, so the
				// removal happens after the dialog has been shown, not while it is being prepared.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Builds an empty expander playlist and registers it as the manager's current playlist before
	 * sending EXPAND. The request carries the resource arrays for files, titles, descriptions and
	 * types, plus the file name to save to afterwards. The refresh action then expands, and
	 * PLAYLIST_EXPANDED or ERROR collapses it again.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192026.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio192026_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Radio192026/radio_playlist_687175_236164_192026";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio192026_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192026_track_files);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192026_track_titles);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192026_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192026_track_types);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192026_playlist.json");
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The manager's current playlist is set before the SAVE intent is sent, so the service saves
	 * this screen's playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ralronex.narodnamuzika.Radio192026.PlaylistManager.action.SAVE",
				null, this, Radio192026_PlaylistManager.class);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				"Radio192026_playlist.json");
		Radio192026_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row saved in onPause. If a refresh is pending, track 0 starts when the
	 * service is stopped, or paused on another playlist; the flag is cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio192026);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int scrollPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollPosition);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean synced = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !synced)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * The mode comes from the local playlist first, then from the service, and is SEQUENTIAL when
	 * neither exists.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * super.onCreate installs the layout, then the controls stub is inflated and the buttons and
	 * list are wired. Saved state is restored next, then the playlist path is chosen. An
	 * expandable playlist with the manager idle is loaded from its saved file. A fixed playlist is
	 * built at once from resources. When the manager is already loading, its broadcast is awaited,
	 * and expandability is worked out only on a fresh start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192026_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id the inflated controls layout already has, instead of giving it a
			// new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		// The recycler view is required: later code such as playTrackAt uses it with no null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = StationInfo.getIndex(this);
		}
		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoredTrackInfo = true;
			}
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
			needActionProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		if (!Radio192026_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio192026_track_types,
					R.array.Radio192026_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved file may be at most 24.0 * 3600 * 1000 = 86,400,000 ms, one day, old.
				// When an info dialog is shown or pending, 0 is passed.
				long maxAge = showingTrackInfo || restoredTrackInfo ? 0 : (long) (24.0 * 3600 * 1000);
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio192026/radio_playlist_687175_236164_192026";
				Playlist.PlaylistExpander builder = expander.withResources(this,
						R.array.Radio192026_track_files,
						R.array.Radio192026_track_titles,
						R.array.Radio192026_track_descriptions,
						R.array.Radio192026_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio192026_track_types,
						R.array.Radio192026_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192026_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}
		// -1 asks for the toolbar theme's text colour; a real colour arrives later through
		// onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	/**
	 * Binds the audio service with a START action unless a bind is already bound or requested;
	 * BIND_AUTO_CREATE creates the service if needed. onStop sets the receiver fields to null, so
	 * each start registers them again, and the null checks stop a second registration within one
	 * start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
					null,
					this, AudioService.class);
			intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		syncPlaybackUi();
	}

	/**
	 * Gives the service the incoming playlist while keeping the service's position. When the
	 * service already holds a different object of a matching playlist, its current index is
	 * carried over if it still points at the playing item; otherwise the playing item is looked up
	 * in the incoming list, first as an item and then by uri. A non-matching service playlist is
	 * left untouched and the method returns early.
	 */
	private void syncServicePlaylist(Playlist incomingPlaylist) {
		if (audioService != null && incomingPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				int servicePosition;
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(incomingPlaylist)) {
						return;
					}
					servicePosition = servicePlaylist.getCurrentIndex();
					// For example, with the service at index 4 but a different item now at 4, the
					// search by item, then by uri, finds the real position. A result of -1 leaves
					// the incoming index unchanged, because isValidIndex rejects it.
					if (servicePosition == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePosition = incomingPlaylist.indexOf(currentItem);
							if (servicePosition == -1) {
								servicePosition = incomingPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							servicePosition = -1;
						}
					}
					if (incomingPlaylist.isValidIndex(servicePosition)) {
						incomingPlaylist.setCurrentIndex(servicePosition);
					}
				}
				// The playback state is copied whenever the service has a playlist, so the list
				// rows show the live state.
				incomingPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(incomingPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is busy loading, and cancels any cache sync.
	 * It unbinds and clears both service flags so onStart binds again, and unregisters and clears
	 * the receivers. It also stops the blink and progress callbacks, drops cached views and
	 * collapses the refresh action.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio192026_PlaylistManager.isLoading(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels any lookup that is still running so it no longer holds this activity, and drops the
	 * service reference that was kept after unbinding.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * When the screen comes back from being stopped, an expandable playlist is refreshed according
	 * to the manager's saved status. EXPANDED expands again; SAVED reloads the saved file if it is
	 * at most a day old. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192026_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Each key here is read back in onCreate. The scroll offset is taken from the live view only
	 * while the info dialog is open; otherwise the last known value is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", needActionProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Saving on every pause means refreshPlaylistView can restore the list position after any
	 * interruption.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The request codes are the three sound menu groups. An empty grantResults array, which the
	 * system sends when the prompt is interrupted, counts as a refusal. Other codes go to the
	 * superclass, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MENU_GROUP_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * -1 means no swatch colour, so only the theme-based colours are applied; a real colour also
	 * becomes the background of the controls bar.
	 */
	@Override
	protected void onToolbarSwatchReady(int newColor, int appearanceDecision) {
		if (newColor != -1) {
			toolbarColor = newColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(appearanceDecision);
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. The result code is not used;
	 * write access is checked again instead. If it is granted and a request is pending, the
	 * storage step runs next; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * -1 takes the toolbar theme's text colour, keeping the current colour when the theme
	 * attribute is missing; any other value is used as given. The play, pause and stop icons are
	 * tinted with SRC_IN, so only their shape keeps the colour. The title and time text get the
	 * same colour.
	 */
	private void applyToolbarColors(int requestedColor) {
		if (requestedColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			primaryColor = requestedColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192026_activity_title);
	}

	/**
	 * Sharing prefers the service's now-playing text, unless it is empty or the no_track text, and
	 * adds the uri when the current item shows it. Without a service track it uses the local
	 * current item, and with no text at all it names the station. Going to the current track
	 * always shows the no_current_track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle
								.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to,
							trackTitle);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist
						.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						StationInfo.getName(Radio192026.this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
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
		case R.id.goto_current_track:
			Toast.makeText(Radio192026.this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * One toast is reused and only its text changes, so quick mode toggles replace the message
	 * instead of queuing toasts.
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

	/**
	 * The share item is pinned to the toolbar with its icon, or removed when sharing is off. The
	 * refresh item is kept only when needRefreshAction is set, and a pending progress request is
	 * replayed once the item exists. Otherwise refreshMenuItem stays null, so the show and hide
	 * calls only change the flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (needActionProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The possible parent screens come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
