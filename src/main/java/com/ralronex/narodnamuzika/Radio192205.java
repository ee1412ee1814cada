/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService. onCreate either builds the playlist straight from resource arrays or asks
 * Radio192205_PlaylistManager to load or expand it, and the result comes back as a broadcast to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three broadcast
 * receivers, and onStop saves, unbinds and unregisters them again. List taps and context menu
 * choices lead to playTrackAt, to the cache service, or to setting a track as a ringtone; that
 * last path needs write-settings and then storage permission, and pendingRequestCode and
 * pendingTrackPosition carry the request across those callbacks. Track info uses two managed
 * dialogs: the progress dialog starts a background lookup, and the info dialog is filled from the
 * trackTitle, trackArtist and related fields.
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
 * Acts as the click listener for the control buttons and, because refreshList hands this instance
 * to the PlaylistAdapter, also receives row taps and row context-menu requests.
 */
public class Radio192205
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Holds the last toolbar swatch that was not -1, used as the background of the music_controls
	 * layout.
	 */
	private int swatchColor;

	public Radio192205() {

		super();

	}
	
	/**
	 * Comes from the binder's serviceReference in onServiceConnected and is cleared in onDestroy,
	 * so most callers check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested
	 * keeps onStart from binding a second time while a bind is still pending, and both flags are
	 * reset together in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Stays -1 until onCreate fills it from StationInfo.getIndex; it picks the station name used
	 * when share text would otherwise be empty.
	 */
	int appStyle = -1;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The pair is -1 when no ringtone, notification or alarm request is in progress. The
	 * permission callbacks, the confirm dialogs and onActivityResult read these fields instead of
	 * their own arguments.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;
	
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set by cacheServiceConnection; while it is null, download and delete actions fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private View trackInfoView;

	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Cancelled and dropped in onStop so that a background sync does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;

	/**
	 * Starting values only; applyColors replaces both from the toolbar theme or from the text
	 * color it is given.
	 */
	private int baseColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * Each flag decides whether its entry is added to a track's context menu; the ringtone entry
	 * also needs hasPhone. onContextItemSelected checks the same flag again before it acts.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * When true the share action is always shown on the bar; when false onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareOnBar = true;
	/**
	 * Toggled on every blink tick; true means the next tick makes the elapsed time visible.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Builds the key from the lower-cased type name, giving "radio_event".
	 */
	private static String eventKey() {

		return "Radio".toLowerCase() + "_event";

	}

	/**
	 * The same path is given to the expander in onCreate and in expandPlaylist, so both build
	 * playlists under one path.
	 */
	private final String PLAYLIST_KEY = "Radio192205/radio_playlist_687175_236164_192205";

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");

	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);

	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Radio";

	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio192205_activity_title);

	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;

	}

	@Override
	protected boolean isDetailActivity() {

		return false;

	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;

	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);

	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		// -1 means no swatch was found; the controls then keep their background and only the
		// colors are updated.
		if (swatchColor != -1) {

			this.swatchColor = swatchColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) ll.setBackgroundColor(this.swatchColor);

		}

		applyColors(textColor);

	}

	/**
	 * A color of -1 means the text color of the toolbar theme is used; if that theme attribute
	 * does not resolve, baseColor keeps its previous value. tintColor starts as baseColor and
	 * becomes the themed accent color when the theme resolves. Only baseColor is applied to the
	 * views below.
	 */
	private void applyColors(int color) {

		if (color == -1) {

			int themeAttribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttribute != 0) {

				baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttribute));

			}

		} else {

			baseColor = color;

		}

		tintColor = baseColor;

		int themeAttribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttribute != 0) {

			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttribute), baseColor);

		}

		// SRC_IN paints each icon's visible pixels in baseColor and keeps its alpha, so the button
		// shapes stay the same.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) playView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(baseColor);

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(baseColor);

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) stopView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192205_activity_title);

		// The stub must be inflated before the play, pause and stop buttons are looked up, because
		// those views come from radio_controls. With NO_ID the inflated root keeps the id set in
		// that layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {

			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);

		}

		// Buttons already found are reused; each one that exists sends its clicks to onClick.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only once per instance, because the field starts at -1.
		if (appStyle == -1) appStyle = StationInfo.getIndex(this);

		boolean restoringTrackInfo;

		// The keys read here match those written in onSaveInstanceState, so a rotation brings back
		// the open dialog, the pending lookup, the status text and the menu flags.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still running counts as restoring track info even if the info
			// dialog itself was not showing yet.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {

			restoringTrackInfo = false;

		}

		pendingRefresh = false;

		// When the manager is not busy, an expandable playlist is loaded through the service and a
		// fixed one is built at once from the four resource arrays. On a fresh instance both
		// playlist and audioService are null, so getPlaylistMode gives SEQUENTIAL here.
		if (!Radio192205_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192205_track_types, R.array.Radio192205_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;
				// The age limit is one day (86,400,000 ms) normally, and 0 when a track info
				// dialog or lookup is being restored. The value is passed to the manager
				// unchanged.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

			} else {

				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = PLAYLIST_KEY;
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio192205_track_files, R.array.Radio192205_track_titles, R.array.Radio192205_track_descriptions, R.array.Radio192205_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();

			}

		} else {

			// The manager is already loading, so its broadcast will deliver the playlist. The
			// expandable flag is worked out again only on a fresh start, because a restored bundle
			// already holds it.
			if (savedInstanceState == null) {

				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192205_track_types, R.array.Radio192205_track_files);

			}

			// If the manager is expanding, the refresh spinner shows now or as soon as the menu
			// exists.
			if (Radio192205_PlaylistManager.isExpanding(this)) showRefreshItem();

		}

		// Makes the hardware volume keys change the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) displayRotation = defaultDisplay.getRotation();

		applyColors(-1);

	}

	/**
	 * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "Song"
	 * with artist empty, album "A" and year "1999" gives "Song (A, 1999)". When the item shows its
	 * uri, a space and the uri are added. With no title the uri alone is used.
	 */
	private String describeTrack(AudioItem item) {

		String description = "";

		if (item != null) {

			String name = item.title;

			if (name != null && name.length() > 0) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {

					name += " (";
					if (hasArtist) {

						name += artist;

						if (hasAlbum) {

							name += ", " + album;

						}

						if (hasYear) {

							name += ", " + year;

						}

					} else if (hasAlbum) {

						name += album;

						if (hasYear) {

							name += ", " + year;

						}

					} else if (hasYear) {

						name += year;

					}

					name += ")";

				}

				description = name;

				if (item.showsUri()) {

					if (description.length() > 0) description += " ";

					description += item.uri;

				}

			} else {

				String uri = item.uri;

				if (uri != null && uri.length() > 0) {

					description = item.uri;

				}

			}
			
		}

		// Even an empty description is still formatted into the listening_to string.
		return getString(R.string.listening_to, description);

	}

	/**
	 * pendingRequestCode and pendingTrackPosition are set first, because the permission callback
	 * and the rationale dialog read them instead of the arguments. Once the sound is set or the
	 * request is declined, both are cleared back to -1.
	 */
	private void requestStorageThenSet(int requestCode, int position) {

		this.pendingRequestCode = requestCode;
		this.pendingTrackPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// The rationale check is true only after an earlier denial; in that case the user is
			// asked through the confirm dialog before the system request.
			boolean shouldExplain = false;

			shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldExplain) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {

									case Dialog.BUTTON_POSITIVE:
										// The field is read because this listener runs later,
										// after the method has returned.
										ActivityCompat.requestPermissions(Radio192205.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingTrackPosition = -1;
										break;

								}

							}

						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								pendingRequestCode = -1;
								pendingTrackPosition = -1;

							}

						});

			} else {

				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

			}

		} else {

			// Request codes 1, 2 and 3 match the context-menu group ids for ringtone, notification
			// sound and alarm sound.
			switch (requestCode) {

				case 1:

					setAsSound(position, RingtoneManager.TYPE_RINGTONE);		
					break;

				case 2:

					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);	
					break;

				case 3:

					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;

			}

			this.pendingRequestCode = -1;
			this.pendingTrackPosition = -1;

		}

	}

	/**
	 * Stores the request, then sends the user to the system write-settings screen for this package
	 * under request code 50. onActivityResult picks the flow up again, and a negative or cancelled
	 * dialog clears the request.
	 */
	private void requestWriteSettings(int requestCode, int position) {

		this.pendingRequestCode = requestCode;
		this.pendingTrackPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {

							case Dialog.BUTTON_POSITIVE:

								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;

						}

					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						pendingRequestCode = -1;
						pendingTrackPosition = -1;

					}

				});

	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and, for ringtones only, a phone-capable device. Any failed check shows a toast.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int type) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {

					if (item.kind.isStream()) {

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();

					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);

					}

				} else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				}

			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			}

		} else {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * Uses the stored position, because the system callback carries only the request code. Empty
	 * or denied results do nothing. The pending pair is cleared after every request code,
	 * including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case 1:

				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);

				}

				break;

			case 2:

				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);

				}

				break;

			case 3:

				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);

				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code is not used; write permission is checked again directly. If it was
		// granted and a request is still pending, the storage step runs next.
		if (requestCode == 50) {

			if (canWriteSettings()) {

				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {

					requestStorageThenSet(pendingRequestCode, pendingTrackPosition);

				}

			} else {

				pendingRequestCode = -1;
				pendingTrackPosition = -1;

			}

		}

		super.onActivityResult(requestCode, resultCode, data);

	}
	
	/**
	 * The list being shown. It may be replaced by the service's matching playlist in
	 * onServiceConnected, or by a playlist delivered through PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private CacheListener cacheListener;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Asks the manager service to load the saved JSON file, passing maxAge unchanged; the result
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {

		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.action.LOAD", null, this, Radio192205_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192205_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);

	}

	/**
	 * Finds the time view on first use and does nothing if the layout has no such view.
	 */
	private void setTimeText(String s) {

		if (timeCurrentView == null) {

		    timeCurrentView = (TextView)findViewById(R.id.time_current);

		}

		if (timeCurrentView != null) {

		    timeCurrentView.setText(s);

		}

	}
	
	/**
	 * Moves the playlist's current index, then gets the item from the adapter, so nothing plays if
	 * no adapter is set yet. The service gets this playlist, player type 3 and autoplay off, and
	 * then a play intent with the index. startService keeps the service running after it is
	 * unbound. Clearing trackTitleView makes updateDisplay write the title again. If not yet
	 * bound, the same intent is bound, and onServiceConnected does the display update.
	 */
	private void playTrackAt(int position) {

		if (playlist != null) {

			playlist.setCurrentIndex(position);

		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null) {

			if (audioService != null) {
	
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
				startService(playIntent);
				trackTitleView = null;

				if (!serviceBound) {
	
					bindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	
				} else {
	
					updateDisplay();
	
				}
	
			}

		}

	}

	/**
	 * On connect, the display is updated and the blink restarts if this playlist is paused. The
	 * two playlists are then reconciled: an empty service gets ours, and a matching service
	 * playlist replaces ours, so both share one object with one current index. A pending refresh
	 * then starts track 0.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

		    audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
		    serviceBound = true;

		    updateDisplay();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

				if (blinkTimer != null) {

					blinkTimer.start();

				}

			}

			if (playlist != null && audioService != null) {

				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist == null || audioPlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				} else if (playlist.matches(audioPlaylist)) {

					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {

						adapter.setPlaylist(audioPlaylist);

					}

				}

				if (pendingRefresh) {

					playTrackAt(0);
					pendingRefresh = false;

				}

			}

		}

		// Only the flag is reset; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {

			serviceBound = false;

		}

	};

	@Override
	public void onTrackSelected(int position) {

		// Negative positions are ignored.
		if (position >= 0) {

			playTrackAt(position);

			eventKey();
			getActivityTitleForAnalytics();

		}

	}

	/**
	 * Creates the adapter on first call and later only swaps its playlist. Then it scrolls to the
	 * row stored under "listIndex" by savePosition, or row 0 if none is stored.
	 */
	private void refreshList() {

		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {

				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192205));

			} else {

				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {

					adapter.setPlaylist(playlist);
					
				}

			}

			SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);
			if (appPreferences != null) {

				int lastListIndex = appPreferences.getInt("listIndex", 0);
				
				if (layoutManager != null) {
	
					layoutManager.scrollToPosition(lastListIndex);
	
				}

			}
			
			// A pending refresh starts track 0 only when the service is stopped, or paused on some
			// other playlist; either way the flag is cleared.
			if (pendingRefresh && playlist != null && audioService != null) {

				boolean isCurrentAudioPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentAudioPlaylist)) {

					playTrackAt(0);

				}

				pendingRefresh = false;

			}

		}

	}

	/**
	 * Returns the playlist's shuffle mode, then the service's, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		Playlist.ShuffleMode listMode = null;

		if (listMode == null) {

			if (playlist != null) {

				listMode = playlist.shuffleMode;

			} else if (audioService != null) {

				listMode = audioService.getShuffleMode();

			} else {

				listMode = Playlist.ShuffleMode.SEQUENTIAL;

			}

		}

		return listMode;

	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id;
	 * onContextItemSelected decodes both. The track-info entry (group 6) is added only when the
	 * item exists.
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

			if (ringtoneEnabled && hasPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
			
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// An item id of -1 carries no row position, so it goes to super.
		int itemId = menuItem.getItemId();

		if (itemId == -1) {

			return super.onContextItemSelected(menuItem);

		}

		switch (menuItem.getGroupId()) {

			// For groups 1 to 3, write-settings permission is sought first, then storage
			// permission, and then setAsSound runs.
			case 1:

				if (ringtoneEnabled) {

					if (canWriteSettings()) requestStorageThenSet(1, itemId);
					else requestWriteSettings(1, itemId);

				}

				break;

			case 2:

				if (notificationEnabled) {

					if (canWriteSettings()) requestStorageThenSet(2, itemId);
					else requestWriteSettings(2, itemId);

				}

				break;

			case 3:

				if (alarmEnabled) {

					if (canWriteSettings()) requestStorageThenSet(3, itemId);
					else requestWriteSettings(3, itemId);

				}

				break;

			case 4:

				if (shareEnabled) {

					Intent intent;

					if (playlist != null) {

						AudioItem item = playlist.getItem(itemId);

						if (item != null) {

							String description = describeTrack(item);
							// A share text that comes out empty falls back to "listening to" plus
							// the station name.
							String shareText = description.length() == 0 ? getString(R.string.listening_to, StationInfo.getName(this, appStyle)) : description;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);

						} else {

							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;

						}

					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;

					}

					if (intent != null) startActivity(intent);

				}

				break;

			case 6:

				if (playlist != null) {

					AudioItem item = playlist.getItem(itemId);

					if (item != null) {

						item.kind.isStream();
						// Only records the item; onPrepareDialog for the progress dialog starts
						// the lookup for it.
						pendingTrackItem = item;
						showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);

					}

				}

				break;

			case 11:

				if (playlist != null) {

					AudioItem item = playlist.getItem(itemId);

					// Downloads are offered only for downloadable items that are not streams. A
					// bound cache service is called directly; otherwise the service is started
					// with the uri and the autoplay flag (true here, false for group 12).
					if (item != null && item.isDownloadable() && !item.kind.isStream()) {

						if (cacheService != null) {

							cacheService.requestDownload(item.uri, false, true);

						} else {

							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(intent);

						}

						eventKey();
						getActivityTitleForAnalytics();

					}

				}

				break;

			case 12:

				if (playlist != null) {

					AudioItem item = playlist.getItem(itemId);

					if (item != null && item.isDownloadable() && !item.kind.isStream()) {

						if (cacheService != null) {

							cacheService.requestDownload(item.uri, false, false);

						} else {

							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
							intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(intent);

						}

					}

				}

				break;

			case 13:

				// Cancelling needs the bound cache service; nothing happens without it.
				if (playlist != null && cacheService != null) {

					AudioItem item = playlist.getItem(itemId);
					if (item != null) cacheService.cancelDownload(item.uri);

				}

				break;

			case 14:

				playTrackAt(itemId);
				eventKey();
				getActivityTitleForAnalytics();
				break;

			case 15:

				playTrackAt(itemId);
				eventKey();
				getActivityTitleForAnalytics();
				break;

			case 16:

				// Pause (group 16) and stop (group 17) act only when the row is the current track
				// of the playlist the service is playing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

				}

				break;

			case 17:

				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				}

				break;

			case 18:

				if (audioService != null && playlist != null) {

					boolean changed;

					// For the service's current track, playback is reset as well as the saved
					// progress. For any other row only the cache progress is set to 0, and that
					// needs the cache service. The list is redrawn when anything changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {

						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;

					} else if (cacheService != null) {

						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;

					} else {

						changed = false;

					}

					if (changed) {

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();

					}

				}

				break;

			case 19:

				if (playlist != null) {

					AudioItem item = playlist.getItem(itemId);

					if (item != null) {

						if (cacheService != null) {

							cacheService.deleteCachedFile(item.uri);

						} else {

							Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
							startService(intent);

						}

					}

				}

				break;

			default:

				return super.onContextItemSelected(menuItem);

		}

		return true;

	}

	private boolean canWriteSettings() {

		// Before API 23 the write-settings permission is granted at install time, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			return Settings.System.canWrite(this);

		} else {

			return true;

		}

	}

	private boolean hasPhone() {

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having a phone; only a reported phone type of NONE
		// gives false.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeName(int type) {

		String typeName = null;

		switch (type) {

			case RingtoneManager.TYPE_RINGTONE:

				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:

				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:

				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);

		}

		return typeName;

	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private void updatePlayButtons(boolean isPlaying) {

		// Pause is shown only when the service is playing and the playlist it plays is this one;
		// in every other case play is shown. For example, playing another playlist still shows
		// play here.
		boolean playingThisPodcast = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {

			if (playingThisPodcast) {

				playButton.setVisibility(View.GONE);

			} else {

				playButton.setVisibility(View.VISIBLE);

			}

		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {

			if (playingThisPodcast) {

				pauseButton.setVisibility(View.VISIBLE);

			} else {

				pauseButton.setVisibility(View.GONE);

			}

		}

	}

	private void updateDisplay() {

		// Does nothing unless the service is playing this playlist. The title is written only
		// while trackTitleView is null, which happens after playTrackAt or onStop. A position of
		// -1 is shown as "0:00".
		if (audioService != null && isPlayingThisPlaylist()) {

			if (audioService.hasTrack()) {

				if (trackTitleView == null) {

					setTrackTitle(audioService.getNowPlayingText());

				}

				final int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {

					setTimeText(TimeFormatter.format(currentPosition));

				} else {

					setTimeText("0:00");

				}

				if (audioService.isPlaying() && timeCurrentView != null) {

					// This starts the once-per-second refresh loop. A pending post is removed
					// first, so one loop runs at a time.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);

				}

			} else {

				setTimeText("0:00");

			}

			updatePlayButtons(audioService.isPlaying());

		}

	}

	/**
	 * Updates the seek bar (if one was found) and the time label once per second. It posts itself
	 * again only while the service reports playing, so the loop ends on its own after pause or
	 * stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int position = audioService.getPosition();

					if (position != -1) {

						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));

					} else {

						seekBar.setProgress(position);
						setTimeText("0:00");

					}

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);

				} else {

					int position = audioService.getPosition();

					if (position != -1) {

						setTimeText(TimeFormatter.format(position));

					} else {

						setTimeText("0:00");

					}

					if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);

				}

			}

		}

	};

	/**
	 * The playlist is handed over through the manager's static slot before the service starts, and
	 * is saved to the same file that loadPlaylist reads.
	 */
	private void savePlaylistState() {

		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.action.SAVE", null, this, Radio192205_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192205_playlist.json");
		Radio192205_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}

	private void savePosition() {

		if (layoutManager != null) {

			// -1 means no row is fully visible, and row 0 is saved instead. The playback state
			// name and current index are saved with it, and commit writes them at once.
			int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentListIndex == -1) {

			    currentListIndex = 0;

			}

			SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);
			if (appPreferences != null) {

			    SharedPreferences.Editor prefsEditor = appPreferences.edit();

			    if (prefsEditor != null) {

			    	prefsEditor.putInt("listIndex", currentListIndex);

					if (playlist != null) {

						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());

					}

			        prefsEditor.commit();

			    }

			}

		}

	}
	
	/**
	 * pendingRefresh asks the next refreshList or service connection to start track 0. retaining
	 * is set while a configuration change keeps the instance and is cleared in onPause.
	 */
	private boolean pendingRefresh;
	private boolean retaining;

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {

		super.onSaveInstanceState(saveInstanceState);

		if (pendingTrackItem != null) {

			saveInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		}

		saveInstanceState.putString("LastBad7Html", lastErrorHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the info dialog is open;
		// otherwise the stored scrollY is not saved again.
		if (showingTrackInfo && trackInfoView != null) {

		    View scrollView = trackInfoView.findViewById(R.id.scrollview);

		    if (scrollView != null) {

		    	scrollY = scrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", scrollY);

		    }

		}

	    saveInstanceState.putString("TrackInfoTitle", trackTitle);
	    saveInstanceState.putString("TrackInfoAlbum", trackAlbum);
	    saveInstanceState.putString("TrackInfoArtist", trackArtist);
	    saveInstanceState.putString("TrackInfoYear", trackYear);
	    saveInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
	    saveInstanceState.putString("TrackInfoDescription", trackDescription);

		saveInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    saveInstanceState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Saves the list position on every pause so refreshList can scroll back to it.
		savePosition();
		retaining = false;

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Stops any running track-info lookup and drops the pending item before the activity goes
		// away.
		if (trackInfoTask != null) {

			trackInfoTask.cancel(true);
			trackInfoTask = null;

		}

		pendingTrackItem = null;
		audioService = null;

	}

	private boolean playlistExpandable;

	@Override
	protected void onStart() {

	    super.onStart();
	    
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action and player type 3. Because of bindRequested, a bind that is
		// still pending is not repeated.
		if (!serviceBound && !bindRequested) {
	
			bindRequested = true;

		    Intent playIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
		    playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
		    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

		}
	
		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field to null, so the next onStart registers it again.
		if (audioReceiver == null) {
	
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
	
			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				registerReceiver(ringtoneReceiver, filter);

			}
	
		}

		if (playlistReceiver == null) {

			IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {

				registerReceiver(playlistReceiver, filter);

			}

		}

		updateDisplay();

	}

	@Override
	protected void onStop() {

	    super.onStop();

	    // Only expandable playlists are saved, and not while the manager is still saving an
	    // earlier copy.
	    if (playlistExpandable && !Radio192205_PlaylistManager.isSaving(this)) {

			savePlaylistState();

		}

		if (cacheSyncTask != null) {

			cacheSyncTask.cancel(true);
			cacheSyncTask = null;

		}

	    if (serviceBound) {
	
	    	unbindService(audioServiceConnection);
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
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (blinkTimer != null) blinkTimer.stop();

		// trackTitleView and seekBar are dropped so that they are looked up again after the
		// restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();

	}

    @Override
    protected void onRestart() {

    	super.onRestart();

    	// For expandable playlists the manager's status decides: an EXPANDED state is expanded
    	// again, and a SAVED one is reloaded with a one-day age limit.
    	if (playlistExpandable) {

			AdManager.resume();

		    PlaylistStatus status = Radio192205_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				loadPlaylist(DateUtils.DAY_IN_MILLIS);

			}

		}

    }

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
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
     * On connect the cache service opens this screen's cache file "Radio192205_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            cacheService.openFile("Radio192205_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheListener = null;

        }

    };

	private boolean startProgressOnReady;

    /**
     * False whenever either side is missing. Many UI updates check it, so service events about
     * another playlist are ignored here.
     */
    private boolean isPlayingThisPlaylist() {

    	return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));

    }

    /**
     * needRefreshAction keeps the refresh entry in the menu; refreshMenuItem is the inflated
     * entry, or null when it was removed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            // Play sends the playlist's current index, or 0 with no playlist, with player type 3.
            if (id == R.id.play) {

            	if (audioService != null) {

            		audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					eventKey();
					getActivityTitleForAnalytics();

            	}

            } else if (id == R.id.pause) {

        		if (audioService != null) {

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

				}

            } else if (id == R.id.stop) {

        		if (audioService != null) {

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				}

            } else if (id == R.id.prev) {

            	// When the service plays this playlist, previous and next are sent to it;
            	// otherwise only the local current index moves and the list is redrawn.
            	if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

            	} else if (playlist != null) {

					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();

            	} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				}
				
			} else if (id == R.id.next) {

            	if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

            	} else if (playlist != null){

					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();

            	} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				}
				
			} else if (id == R.id.indicator_shuffle) {

				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {

					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

				} else {

					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

				}

			} else if (id == R.id.indicator_repeat) {

				// A missing playlist or repeat mode counts as OFF. Each press moves OFF to
				// ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
				Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (currentMode) {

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
	 * The mode goes on both the local playlist and the service's playlist, so the two stay in
	 * step. The options menu passes null as the message, so that path shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		if (playlist != null) {

			playlist.shuffleMode = shuffleMode;

		}

		Playlist audioPlaylist = audioService != null
				? audioService.getPlaylist()
				: null;

		if (audioPlaylist != null) {

			audioPlaylist.shuffleMode = shuffleMode;

		}

		// The mode is stored under the shared "com.ralronex.narodnamuzika.AudioActivity"
		// preferences, not in this activity's own preferences.
		SharedPreferences appPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (appPreferences != null) {

			SharedPreferences.Editor appPrefsEditor = appPreferences.edit();
			if (appPrefsEditor != null) {

				appPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				appPrefsEditor.commit();

			}

		}

		if (message != null && message.length() > 0) {

			showToast(message);

		}

	}

	/**
	 * The service gets the mode through its setter, and the local playlist gets it directly; the
	 * mode is saved under REPEAT_MODE in the shared preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {

			audioService.setRepeatMode(repeatMode);

		}

		if (playlist != null) {

			playlist.repeatMode = repeatMode;

		}

		SharedPreferences appPreferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (appPreferences != null) {

			SharedPreferences.Editor appPrefsEditor = appPreferences.edit();
			if (appPrefsEditor != null) {

				appPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
				appPrefsEditor.commit();

			}

		}

		if (message != null && message.length() > 0) {

			showToast(message);

		}

	}

    /**
     * Every action is ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {

				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {

					String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant; valueOf throws for any
					// other value.
					switch (AudioService.PlaybackState.valueOf(stateString)) {

						case Preparing: {

							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

							updatePlayButtons(true);

							if (blinkTimer != null && timeCurrentView != null) {

								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);

							}

							if (seekBar != null) seekBar.setProgress(0);
							setTimeText("0:00");

							break;

						}

						case Playing:

							updateDisplay();

							updatePlayButtons(true);

							if (blinkTimer != null && timeCurrentView != null) {

								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);

							}

							break;

						case Paused:

							updatePlayButtons(false);

							// While paused the elapsed time blinks; the other states stop the
							// blink and leave the time visible.
							if (blinkTimer != null) blinkTimer.start();

							break;

						case Stopped:

							if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null) seekBar.setProgress(0);
							setTimeText("0:00");

							updatePlayButtons(false);

							if (blinkTimer != null && timeCurrentView != null) {

								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);

							}

							// The title is cleared unless it already shows the no-track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");

							break;

						default:
							break;

					}

					// Redrawn after every state change so that the row indicators follow playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();

				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {

						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));

					} else {

						int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));

					}

				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no-track string. While the service is stopped and
					// the title shows something else, the new text is blanked.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {

						nowPlayingText = getString(R.string.no_track);

					} else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {

						nowPlayingText = "";

					}

					setTrackTitle(nowPlayingText);

				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {

					String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

					if (errorMessage != null) {

						setTrackTitle(errorMessage);

					}

				}
				
			}

		}

    }

	/**
	 * The last text given to setTrackTitle; it is saved as "StatusText" and checked when playback
	 * stops.
	 */
	private String statusText;

	private void setTrackTitle(String s) {

		// Recorded even when no title view exists, so it can be restored later.
		statusText = s;

		if (trackTitleView == null) {

		    trackTitleView = (TextView)findViewById(R.id.track_title);

		}

		if (trackTitleView != null) {

		    trackTitleView.setText(s);

		}

	}

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

			}

		}

    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}

    }

    /**
     * True only for a non-null string that differs from lastErrorHtml; for null it is false.
     */
    private boolean isNewHtml(String html) {

		return html != null && !html.equals(lastErrorHtml);

    }

	// Keeps the cache state of the playlist items in line with the player.
	final class CacheSyncTask
	extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean changed = false;

			// Runs only when both the playlist and the cache service exist; isCancelled is checked
			// on every loop step.
			if (playlist != null && cacheService != null) {

				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				int i;

				if (audioService != null) {

					boolean samePlaylist = playlist.matches(audioService.getPlaylist());

					AudioItem currentItem = null;

					if (samePlaylist) {

						currentItem = audioService.getCurrentItem();

					} else {

						// With another playlist in the service, an empty item is used, so no row
						// counts as the current track.
						currentItem = AudioItem.empty();

					}

					int size = playlist.size();

					for (i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = playlist.getItem(i);

						if (item != null) {

							String uri = item.uri;

							boolean currentTrack = AudioItem.sameTrack(item, currentItem);

							if (cacheService.hasItem(uri)) {

								CacheItem cacheItem = cacheService.getItem(uri);

								if (cacheItem.downloaded) {

									// With caching off the file is null and counts as missing, so
									// every downloaded entry is marked not downloaded. With
									// caching on, an entry stays downloaded only if its cached
									// file still exists.
									File file = (!keepCached) ? null : cacheService != null && uri != null && uri.length() > 0 ? new File(cacheService.getPath(uri)) : null;
									boolean exists = file == null ? false : file.exists();
									if (!exists) {

										cacheService.setDownloaded(uri, false);
										changed = true;

									}

								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued entries start downloading when auto-download is on.
								// Entries marked playing or streaming that are not the service's
								// current track are set to STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {

									if (item.isDownloadable() && !item.kind.isStream()) {

										cacheService.requestDownload(item.uri, false, false);

									}

								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {

									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;

								}

							}

							// The current track's cache state follows the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused.
							if (samePlaylist && currentTrack) {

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

					int size = playlist.size();

					for (i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = playlist.getItem(i);

						if (item != null) {

							String uri = item.uri;

							if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded) {

								File file = (!keepCached) ? null : cacheService != null && uri != null && uri.length() > 0 ? new File(cacheService.getPath(uri)) : null;
								boolean exists = file == null ? false : file.exists();
								if (!exists) {

									cacheService.setDownloaded(uri, false);
									changed = true;

								}

							}

						}

					}

				}

			}

			// Reports whether any cache entry changed; onPostExecute redraws the list only then,
			// and only if the task was not cancelled.
			return new Boolean(changed);

		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!isCancelled() && result && recyclerView != null) {

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			}

		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * showingTrackInfo is true while the info dialog is open; scrollY is the description scroll
	 * offset restored by onPrepareDialog.
	 */
	private boolean showingTrackInfo;
	int scrollY;

	@Override
	protected Dialog onCreateDialog(int dialogId) {

		Dialog dialog;

		switch (dialogId) {

			case DIALOG_ID_TRACK_INFO:

				// The layout is inflated when the dialog is created, and onPrepareDialog fills it
				// each time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	        	dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								showingTrackInfo = false;

							}

						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								showingTrackInfo = false;

							}

						}).create();

				break;

			case DIALOG_ID_TRACK_INFO_PROGRESS:

				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog creates it again.
						if (trackInfoTask != null) {

							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);

						}

					}

				});

				break;
			
			default:

				dialog = super.onCreateDialog(dialogId);
				break;

		}

		return dialog;

	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {

		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_ID_TRACK_INFO) {

			// Each section (heading, divider and text) is hidden when its value is empty and shown
			// with the value otherwise.
			if (showingTrackInfo && trackInfoView != null) {

			    TextView titleText;
		
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		
			    if (titleText != null) {
		
			    	if (trackTitle != null && trackTitle.length() > 0) {
		
			    	    titleText.setText(trackTitle);
		
				    } else {
		
				        titleText.setText(getString(R.string.track_has_no_title));
		
				    }
		
				}

			    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			    View artistLine = trackInfoView.findViewById(R.id.artist_line);
			    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0) {

					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

				    if (artistText != null) {

				    	artistText.setText(trackArtist);
				    	artistText.setVisibility(View.VISIBLE);

				    }

				} else {

					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);

				}

			    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			    View albumLine = trackInfoView.findViewById(R.id.album_line);
			    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0) {

					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

				    if (albumText != null) {

				    	albumText.setText(trackAlbum);
				    	albumText.setVisibility(View.VISIBLE);

				    }

				} else {

					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);

				}

			    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			    View yearLine = trackInfoView.findViewById(R.id.year_line);
			    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0) {

					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

				    if (yearText != null) {

				    	yearText.setText(trackYear);
				    	yearText.setVisibility(View.VISIBLE);

				    }

				} else {

					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);

				}

			    View icyHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			    View icyLine = trackInfoView.findViewById(R.id.shoutcast_line);
			    TextView icyText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0) {

					if (icyHeading != null) icyHeading.setVisibility(View.VISIBLE);
					if (icyLine != null) icyLine.setVisibility(View.VISIBLE);

				    if (icyText != null) {

				    	icyText.setText(trackShoutcast);
				    	icyText.setVisibility(View.VISIBLE);

				    }

				} else {

					if (icyHeading != null) icyHeading.setVisibility(View.GONE);
					if (icyLine != null) icyLine.setVisibility(View.GONE);
					if (icyText != null) icyText.setVisibility(View.GONE);

				}

			    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0) {

					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

				    if (descriptionText != null) {

				    	descriptionText.setText(trackDescription);
				    	descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {

							// Posted so the scroll is applied after the dialog has been laid out.
							scrollView.post(new Runnable() {

								@Override
								public void run() {

									scrollView.scrollTo(0, scrollY);

								}

							});

						}

				    }

				} else {

					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);

				}

			}

		} else if (dialogId == DIALOG_ID_TRACK_INFO_PROGRESS) {

			// onPrepareDialog starts the lookup for pendingTrackItem. Live streams use
			// StreamInfoTask, local assets use an AssetInfoTask on the file descriptor, and other
			// items use RemoteInfoTask.
			final AudioItem item = pendingTrackItem;

			if (item != null) {

				if (item.kind.isStream()) {

					// A stream is queried only when its uri differs from lastErrorHtml; otherwise
					// an empty result is shown at once.
					if (isNewHtml(item.uri)) {

						pendingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {

							@Override
							public void onResult(TrackResult result) {

								showTrackInfo(item, result);

							}

							@Override
							public void onError(String html, int errorCode) {

								// Only error codes -3 and -1 are kept as the last error html.
								switch (errorCode) {

									case StreamInfoTask.ERROR_HTTP:
									case StreamInfoTask.ERROR_NO_STATUS:
										lastErrorHtml = html;
										break;

								}

								// Posted to the handler created with the activity, because the
								// dialog and toast must be handled on that thread.
								handler.post(new Runnable() {

									@Override
									public void run() {

										removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
										Toast.makeText(Radio192205.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

									}

								});

							}

						});
						trackInfoTask = task;
						
						task.execute(new String[]{ item.uri });

					} else {

						showTrackInfo(item, TrackResult.empty());

					}

				} else {

					pendingTrackItem = item;
					// Fills the info fields from the result; a null result blanks artist, album
					// and year. It resets the scroll and opens the info dialog.
					TrackInfoListener listener = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackInfo info) {

							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
							trackTitle = item.title;
							if (info != null) {

								trackArtist = info.artist;
								trackAlbum = info.album;
								trackYear = info.year;

							} else {

								trackArtist = "";
								trackAlbum = "";
								trackYear = "";

							}
							trackShoutcast = "";
							trackDescription = item.description;
							scrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_ID_TRACK_INFO);

						}

					};

					if (item.isLocalAsset()) {

						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {

							String uri = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// A non-empty playlist folder is put in front of the asset name; for
							// example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {

								uri = folder + "/" + uri;

							}

							task.execute(this.getAssets().openFd(uri));

						} catch (IOException e) {

							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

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
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });

					}

				}

			} else if (handler != null) {

				handler.post(new Runnable() {

					@Override
					public void run() {

						removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);

					}

				});

			}

		}

	}

	private void showToast(String s) {

		if (s != null && s.length() > 0) {

			// One Toast is reused, so a new message replaces the old one instead of waiting behind
			// it.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {

				toast.setText(s);
				toast.show();

			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;

		if (shareOnBar) {

			item = menu.findItem(R.id.share);

			if (item != null) {

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {

					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);

				}

			}

		} else {

			menu.removeItem(R.id.share);

		}

    	// The refresh entry stays only for expandable playlists. A spinner requested before the
    	// menu existed is started now.
    	if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressOnReady) {

				showRefreshItem();

			}

    	} else {

			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);

    	}

		return super.onCreateOptionsMenu(inflater, menu, false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		int itemId = item.getItemId();

		switch (itemId) {

			case R.id.share:

				String description = "";

				// Share text comes from the service's now-playing text, skipping the no-track
				// text, with the uri added when the item shows it. Without a track it comes from
				// the playlist's current item, and an empty result falls back to the station name.
				if (audioService != null && audioService.hasTrack()) {

					String name = audioService.getNowPlayingText();

					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {

						description = getString(R.string.listening_to, name);

					}

					AudioItem item2 = audioService.getCurrentItem();

					if (item2 != null && item2.showsUri()) {

						if (description.length() > 0) description += " ";

						description += item2.uri;

					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					description = describeTrack(playlist.getCurrentItem());

				}

				String shareText = description;

				if (shareText.length() == 0) {

					shareText = getString(R.string.listening_to, StationInfo.getName(this, appStyle));

				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);

				handled = true;
				break;

			case R.id.stop:

        		if (audioService != null) {

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				}

				handled = true;
				break;

			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			case R.id.refresh:

				// The list position is saved before the playlist is rebuilt, so refreshList can
				// scroll back.
				savePosition();
				expandPlaylist();

				eventKey();
				getActivityTitleForAnalytics();

				handled = true;
				break;

		}

		return handled || super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);

	}

	private final static int DIALOG_ID_TRACK_INFO = 2;
	private final static int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

	/**
	 * The one running lookup; it is cleared when a result or error arrives or when the dialog is
	 * cancelled.
	 */
	private TrackInfoTask trackInfoTask;
	private AudioItem pendingTrackItem;

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, so the listener tells them apart by which and treats
		// anything but BUTTON_POSITIVE as a refusal.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

	}

	/**
	 * volatile makes a write from a lookup callback on another thread visible to later reads in
	 * isNewHtml.
	 */
	volatile String lastErrorHtml;

	/**
	 * The task state is cleared at once; the dialog work is posted to the handler. Streams have no
	 * artist, album or year, so those fields are blanked.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result) {

		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);

					// Only the object returned by TrackResult.empty() counts as empty, because the
					// comparison is by identity.
					if (result == null || result == TrackResult.empty()) {

						trackTitle = item.title;
						trackShoutcast = "";

					} else {

						String lineBreak = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {

							// The song title goes below the station title after two line breaks;
							// the Shoutcast block lists the status (online when status is not 0),
							// listeners, peak, maximum and bitrate on separate lines.
							trackTitle = item.title + lineBreak + lineBreak + result.getSongTitle();

						} else {

					    	trackTitle = item.title;

						}

						trackShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak + getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak + getString(R.string.metadata_bitrate, result.bitrate);

					}

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";

					trackDescription = item.description;

					scrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);

					isNewHtml(item.uri);

				}

			});

		}

	}

	/**
	 * If the menu is not built yet, the request is kept in startProgressOnReady, which
	 * onCreateOptionsMenu honours and the saved state keeps.
	 */
	private void showRefreshItem() {

		if (refreshMenuItem != null) {

			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;

		} else {

			startProgressOnReady = true;

		}

	}

	private void hideRefreshItem() {

		if (refreshMenuItem != null) {

			MenuItemCompat.collapseActionView(refreshMenuItem);

		}

		startProgressOnReady = false;

	}

	/**
	 * Places a playlist skeleton in the manager's static slot. The service gets the four resource
	 * array ids and the filename, and the expanded result is saved. The spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192205_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = PLAYLIST_KEY;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.className = this.getClass().getName();

		Radio192205_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192205_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192205_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192205_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192205_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192205_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshItem();

	}

	// Carries the current track and state of the service's playlist over to a newly loaded one.
	private void syncWithAudioService(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null) {

				Playlist.prepare();

				// When the service already holds this activity's playlist object, only the
				// playback state is copied. Otherwise the new playlist must match the service's
				// one. The service's index is kept if it still points at the playing item; if not,
				// the item is looked up by identity and then by uri, and it is applied only if
				// valid.
				if (!audioPlaylist.isSameObject(playlist)) {

					if (!audioPlaylist.matches(newPlaylist)) return;

					int indexInAudio = audioPlaylist.getCurrentIndex();

					if (indexInAudio == -1 || !AudioItem.sameTrack(audioPlaylist.getItem(indexInAudio), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {

							indexInAudio = newPlaylist.indexOf(currentItem);

							if (indexInAudio == -1) {

								indexInAudio = newPlaylist.indexOfUri(currentItem.uri);

							}

						} else {

							indexInAudio = -1;

						}

					}

					if (newPlaylist.isValidIndex(indexInAudio)) newPlaylist.setCurrentIndex(indexInAudio);

				}

				newPlaylist.playbackState = audioService.getState();

			}

			// The service gets the new playlist even when it had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;

		}

	}

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out against the old playlist, before it is replaced below;
				// getPlaylistMode likewise still reads the old playlist's shuffle mode.
				boolean isCurrentAudioPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio192205_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithAudioService(playlist);

					refreshList();

					// A freshly loaded playlist is saved back at once; the expanded path skips
					// this, because expandPlaylist asked the manager to save after expanding.
					savePlaylistState();

					if (isCurrentAudioPlaylist) {

						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

					}

					updateDisplay();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
		
						if (blinkTimer != null) blinkTimer.start();
	
					}

				}

			} else if ("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();

			} else if ("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean isCurrentAudioPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio192205_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithAudioService(playlist);

					refreshList();

					if (isCurrentAudioPlaylist) {

						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

					}

				}

				hideRefreshItem();

			} else if ("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null) {

					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// hides the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {

						case ERROR_EXPANDING:

							hideRefreshItem();
		
							break;

						default:
							break;

					}

				}

			}

		}

    }

}
