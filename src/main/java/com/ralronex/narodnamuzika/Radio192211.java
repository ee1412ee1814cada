/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a separately
 * running AudioService. The playlist is built directly from resource arrays in onCreate, or, when
 * it is expandable, it is loaded or expanded by a playlist manager service that reports back by
 * broadcast. PlaylistManagerReceiver then installs the result, aligns it with the service and
 * refills the adapter. Player buttons and context menu entries send action intents to the service,
 * and its state broadcasts update the title, time text, play/pause buttons and blinker. Binding
 * and the three receivers are set up in onStart and torn down in onStop. Track info goes through a
 * spinner dialog (3) that starts a background fetch, and then an info dialog (2) that shows the
 * fetched fields.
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
 * The adapter built in refreshPlaylistAdapter receives this activity as both its click listener
 * and its context menu listener. That adapter's callbacks therefore land in onTrackSelected and
 * onCreateTrackContextMenu below.
 */
public class Radio192211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Stays -1 until onCreate fills it from StationInfo.getIndex. Both share paths use it to
	 * produce the fallback message with the station name.
	 */
	int stationId = -1;
	/**
	 * Holds the ringtone request code (1 ringtone, 2 notification, 3 alarm) while a permission
	 * dialog or settings screen is open. -1 means nothing is pending. Every decline, cancel and
	 * permission result resets it to -1.
	 */
	private int permissionRequestCode = -1;
	/**
	 * The playlist position paired with permissionRequestCode. onRequestPermissionsResult reads it
	 * to know which track to set once the storage permission arrives.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read again from the default play mode preference at each onStart.
	 */
	private PlayerMode streamType = PlayerMode.STREAM;
	/**
	 * Static, so one checker serves every instance of the activity. It is consulted only through
	 * isParentReachable.
	 */
	private static ParentChecker parentResolver = new ParentChecker();
	private static boolean firstRun = true;
	private Toast toast = null;
	/**
	 * An ARGB colour: mostly opaque white. applyColorTheme replaces it with the theme's or the
	 * toolbar swatch's text colour.
	 */
	private int textColor = 0xdfffffff;
	private int toolbarTextColor = textColor;
	/**
	 * Set once onServiceConnected runs and cleared by onServiceDisconnected or onStop. onStop
	 * unbinds only while it is true.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call that has not connected yet, so onStart and playTrackAt do not bind
	 * a second time in the gap. onStop clears it together with serviceBound, which allows a fresh
	 * bind on the next start.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * The three sound-menu flags start false. With them false, onCreateTrackContextMenu adds no
	 * groups 1 to 3, and onContextItemSelected ignores those groups if they arrive.
	 */
	private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates context menu group 4. shareActionEnabled separately keeps the toolbar share action
     * shown as an action.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Tells the blinker tick what to do next: true shows the time text on the next tick, false
     * hides it.
     */
    private boolean blinkOn = false;
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity, so runnables posted to it run on the main thread. That matters
     * for callbacks that arrive from background tasks.
     */
    private final Handler handler = new Handler();
    /**
     * Connection for AudioService. It adopts or hands over the playlist and brings the player
     * views up to date once the binding completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service behind serviceReference. get() can yield null, which
			// is why every later use checks audioService first.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
            // Runs before the playlist is reconciled below. At this point isPlayingThisPlaylist
            // compares the service's list with the activity's list as it stood before connecting.
            syncPlaybackUi();
            // onStop stopped the blinker. If the service is still paused on this list, the
            // blinking time display resumes here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
			// Both the service and a playlist are needed; an expandable playlist may still be
			// arriving from the manager service.
			if (playlist != null && audioService != null) {
			    // May not have a playlist yet
			    Playlist currentPlaylist = audioService.getPlaylist();
			    // The service holds no usable list, so it receives the activity's list without
			    // autoplay, and nothing starts sounding just because the screen opened.
			    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Service doesn't have a proper list yet
			        audioService.setPlaylist(playlist);
	                // Set to 3 here, as at every other place where this activity hands a playlist
	                // to the service.
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);
			    } else if (playlist.matches(currentPlaylist)) {
                    // Service has a list, and it's the same list
			        playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is swapped to the shared instance as well. Otherwise the rows
                    // would keep drawing from the replaced list.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
            			adapter.setPlaylist(currentPlaylist);
            		}
                }
                // When a playlist refresh is waiting for the service, the first track starts now
                // that the service is reachable, and the flag is cleared so this happens once.
                if (pendingPlaylistRefresh) {
	            	playTrackAt(0);
	            	pendingPlaylistRefresh = false;
	            }
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
     * The track whose info is being fetched, if any.
     */
    AudioItem gettingTrackInfoItem;
	/**
     * The running track info request, if any.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Kept across configuration changes; a stream URI equal to this is not requested again.
     */
    volatile String lastErrorHtml;
	private boolean pendingPlaylistRefresh;
	/**
	 * Connection for AudioCacheService. On connect it opens the station's cache file so cache
	 * queries in the context menu and in CacheCheckTask go to it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// The file name is per station, so each radio activity keeps its own download records.
			audioCacheService.openFile("Radio192211_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheIndex is dropped together with the binding flag.
			cacheIndex = null;
		}
	};
	/**
	 * Set in onCreate. Many methods call recyclerView.getAdapter() without a null check, so they
	 * rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled in onStop so a check cannot post results to a stopped screen.
	 */
	private CacheCheckTask cacheCheckTask;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
    /**
     * True when the track arrays need the manager service to build the list. It is saved in the
     * bundle and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu runs, and kept null when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was requested before the menu existed. onCreateOptionsMenu
	 * replays the request when it finds this set.
	 */
	private boolean progressStartPending;
	/**
	 * Screen rotation captured in onCreate; -1 if no display was available.
	 */
	private int displayRotation = -1;
	/**
	 * Keeps the refresh item in the options menu. It is saved so a recreated activity keeps the
	 * item while the manager is busy.
	 */
	private boolean needRefreshAction;
	/**
     * Whether the track info dialog is showing.
     */
	boolean showingTrackInfo;
    /**
     * Current playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheIndex;
    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver. It is nulled in onStop, so
     * progressUpdater's seek branch runs only after such a lookup.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached views are looked up lazily. onStop and playTrackAt null trackTitleView so the next
     * setTrackTitle or syncPlaybackUi fetches it again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved before recreation and reapplied
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
	/**
	 * The trackInfo fields are the content of dialog 2. showTrackInfo or TrackInfoLoadedCallback
	 * set them before showDialog(2), and they go into the bundle so a recreated activity can show
	 * the same dialog.
	 */
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoTitle;
	String trackInfoDescription;
	/**
	 * Holds stream status and listener lines for streams, or "" for files. An empty value hides
	 * the matching section.
	 */
	String trackInfoShoutcast;
	/**
	 * The last toolbar swatch colour other than -1, used as the player background.
	 */
	private int toolbarSwatchColor;
    /**
     * Blinks the current time display.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time text. With blinkOn false the text is hidden and blinkOn
			// becomes true, so the next tick shows it again. Ticks therefore alternate hidden and
			// visible.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn ? true : false;
			}
		}
	});
	/**
	 * Refreshes the time text, and the seek bar when one is cached, from the service position. It
	 * reposts itself after 1000 ms while the service reports playing, and the chain ends on the
	 * first tick after playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// With no service there is nothing to read, and not reposting ends the chain.
			if (audioService != null) {
				if (seekBar != null) {
					// getPosition returns -1 for no position. That case resets the display to
					// "0:00" instead of formatting -1.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The chain runs on whichever view posted it. onStop removes the callback
						// from both the time view and the seek bar so no chain survives.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// This branch mirrors the one above for layouts with no cached seek bar and
					// updates only the time text.
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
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
     * Builds the "listening to" text
     * @param currentItem Media item
     * @return The text
     */
    private String buildListeningToText(AudioItem currentItem) {
    	// Returns the listening_to string with the description below. A null item, or one with
    	// neither title nor uri, gives the format with "".
    	String listeningToDescription = "";
    	if (currentItem != null) {
    		// With a title, tags are added in parentheses in the order album, artist, year, joined
    		// by ", ". Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
    		// 1999)".
    		if (currentItem.title != null && currentItem.title.length() > 0) {
                String label = currentItem.title;
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                // Null and "" count the same for each tag, so an empty tag adds nothing and no
                // stray comma.
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;
                // Parentheses appear only when at least one tag is present. A bare title stays as
                // it is.
                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";
                    // The branches chain so that the first tag present has no leading comma. With
                    // only artist and year the result is "Song (B, 2001)".
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        } 
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")"; 
                }
                // Items that show their address get the uri appended after a single space.
                if (currentItem.showsUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += currentItem.uri;
                }
                listeningToDescription = label;
    		} else if (currentItem.uri != null && currentItem.uri.length() > 0) {
    			// Without a title the bare uri serves as the description.
    			listeningToDescription = currentItem.uri;
    		}
    	}
    	// The description fills the listening_to format, so the share text gets the same wording
    	// in both share paths.
    	return getString(R.string.listening_to, listeningToDescription);
    }
	  /**
     * Requests the storage permission if necessary before setting
     * a media item as the desired sound type
     * @param requestCode 1 ringtone, 2 notification, 3 alarm
     * @param trackIndex The playlist index of the track
     */
    private void handleRingtoneRequest(int requestCode, int trackIndex) {
        // Stored first so the dialog listeners and onRequestPermissionsResult, which run later,
        // can find the request code and the track.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;                
        // Checks the storage permission next; callers reach this method only once write-settings
        // is granted or not needed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code, so onRequestPermissionsResult's
                // cases 1 to 3 match the chosen sound type.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192211.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // Declining clears the pending pair, so a later permission result
                                // has no track to act on.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside tap clears the pending request, just as
                // Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                	@Override
                	public final void onCancel(DialogInterface dialog) {
                		permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                	}
                };
                // The rationale dialog is shown only when the platform reports the user declined
                // before. Otherwise the request goes straight to the system prompt below.
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission previously granted
            switch (requestCode) {
                // Codes 1, 2 and 3 map to the RingtoneManager types. Any other code does nothing.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished here, so the pending pair is cleared, just as
            // onRequestPermissionsResult does on the other path.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
	/**
     * Loads the current playlist from storage.
     * @param maxAgeMilliSecs The maximum allowable age of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
    	// Asks the playlist manager service to read the station's saved JSON playlist. The answer
    	// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
    	// expand the playlist afresh.
    	Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.action.LOAD", null, this, Radio192211_PlaylistManager.class);
    	intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192211_playlist.json");
    	// onCreate passes 0 while a track info dialog is being restored, and one day otherwise;
    	// onRestart passes one day.
    	intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    	startService(intent);
    }	
    /**
     * Informs the user of details about the current track, or a Shoutcast stream.
     * @param item The current audio track
     * @param result The track listener result
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
    	// No longer loading info
    	trackInfoTask = null;
    	// Clearing both means onSaveInstanceState no longer saves a pending item, and the
    	// spinner's cancel listener finds no task to cancel.
    	gettingTrackInfoItem = null;
    	// The dialog work is posted, so it runs on the main thread even when a fetch callback
    	// calls this from elsewhere. When onPrepareDialog calls it, the work runs after that
    	// callback returns.
    	if (handler != null) {
    		handler.post(new Runnable() {
				@Override
				public final void run() {
					// Close loading dialog now
		            removeDialog(3);
		            // TrackResult.empty() is compared by identity, so only that exact instance
		            // counts as "no result".
		            if (result != null && result != TrackResult.empty()) {
		            	String lineSeparator = System.getProperty("line.separator");
		            	// A song title from the stream goes under the item title after a blank
		            	// line. Example: title "Station" and song "S" give "Station", an empty
		            	// line, then "S".
		            	if (result.getSongTitle().length() > 0) {
		            		trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
		            	} else {
		            		trackInfoTitle = item.title;
		            	}
		            	// A status other than 0 reads as online, followed by current and unique
		            	// listeners, peak, maximum and bitrate, one per line.
		            	trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners,  result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
		            } else {
		            	trackInfoTitle = item.title;
		            	trackInfoShoutcast = "";
		            }
		            // Stream entries have no tags, so artist, album and year are blanked and
		            // onPrepareDialog hides those rows.
		            trackInfoArtist = "";
		            trackInfoAlbum = "";
		            trackInfoYear = "";
		            trackInfoDescription = item.description;
                    // A newly fetched item starts scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
		            // Show track info dialog
		            showingTrackInfo = true;
		            // showDialog(2) makes onPrepareDialog copy the fields into the view, so every
		            // field must be set before this call.
		            showDialog(2);
		            differsFromLastHtml(item.uri);
				}
    		});
    	}
    }
    /**
     * Applies the shuffle mode to both the activity's list and the service's list, since the two
     * may be different objects, then stores it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    	}
    	// The service list is updated separately in case it is a different instance from
    	// this.playlist.
    	Playlist curParentList = audioService != null ? audioService.getPlaylist() : null;
		if (curParentList != null) {
			curParentList.shuffleMode = shuffleMode;
		}
    	// Stored under PLAYLIST_MODE in a named preference file, which is separate from the
    	// activity's own preferences used by savePlaylistState.
    	SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
    			editor.putString("PLAYLIST_MODE", shuffleMode.name());
    			// commit writes synchronously on the calling thread.
    			editor.commit();
        	}
        }    
        // The options menu passes null and stays silent. The shuffle indicator passes a message
        // and gets a toast.
        if (toastText != null && toastText.length() > 0) {
    		showToast(toastText);
        }
    }    
    /**
     * Works like setPlaylistMode, but the service receives the mode through setRepeatMode rather
     * than through a field on its list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
		// Stored under REPEAT_MODE in the same named preference file as the shuffle mode.
		SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
        	}
        }  
        if (toastText != null && toastText.length() > 0) {
    		showToast(toastText);
        }
    }
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument. The
        // cancel listener covers back and outside taps, which press no button.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, dialogListener)
            .setNegativeButton(android.R.string.cancel, dialogListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// Playing counts only when the service plays this activity's list. Playback of another
    	// list shows Play here.
    	if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        // The buttons are looked up lazily because they live in the inflated player layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of Play and Pause is visible whenever both views are found.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Returns false for a null uri. Otherwise it returns true unless the uri equals lastErrorHtml,
     * so with lastErrorHtml null every non-null uri differs.
     */
    private boolean differsFromLastHtml(String html) {
    	boolean result = false;
    	if (html != null) {
        	result = !html.equals(lastErrorHtml);
        }
    	return result;
    }
    /**
     * Used when the app may not change system settings (API 23 and up). It records the pending
     * request, then explains and offers the system settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the write-settings screen for this package. The result comes back
                        // to onActivityResult under request code 50, which continues the ringtone
                        // flow.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        // Declining leaves nothing pending, so returning from elsewhere does not
                        // set a sound.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        // The same confirm dialog as the storage rationale, with a different message.
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }
	/**
	 * One Toast is reused, so quick taps on shuffle or repeat replace the text instead of queueing
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created once with empty text; each call sets the text and shows it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}		
	}
	/**
	 * -1 asks for the colour to come from the toolbar theme. Since -1 is opaque white as an ARGB
	 * value, a caller cannot pass white explicitly.
	 */
	private void applyColorTheme(int textColor) {
		if (textColor == -1) {
    		// Take the text colour from the toolbar theme
    		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		// When the theme attribute resolves to 0, the previous textColor is kept.
    		if (toolbarTheme != 0) {
    			this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    		}
    	} else {
    		this.textColor = textColor;
    	}
		// Starts as the text colour and becomes the toolbar theme's accent when that theme
		// resolves.
		toolbarTextColor = this.textColor;
    	int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}
		// Play
		ImageView imageButton = (ImageView) findViewById(R.id.play);
		// The play, pause and stop icons are tinted with SRC_IN, so the drawable's shape keeps
		// only the text colour. The title and time text take the same colour.
		if (imageButton != null) {
			imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		// Pause
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		// Track title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		// Stop
		imageButton = (ImageView) findViewById(R.id.stop);
		if (imageButton != null) {
			imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
     * Sets the given item as the ringtone (notification or alarm tone)
     * for the phone.
     * 
     * @param index The track to set as ringtone
     * @param type The type of audio to set the track as
     */
    private void setTrackAsSound(int index, int type) {
    	// Checks run in order: mounted external storage, a valid playlist index, a non-stream
    	// item, and telephony for ringtones. Only then is SetRingtoneService started, and each
    	// failed check shows its own long toast.
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	        if (playlist != null) {
	            // An out-of-range index gives null, which ends in the could-not-get-item toast.
	            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	            if (item != null) {
	                // A live stream cannot become a sound. The toast names the requested sound
	                // type through getRingtoneTypeName.
	                if (item.kind.isStream()) {
	                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	                } else {
	                	// Only the ringtone type needs a phone radio. Notification and alarm
	                	// sounds pass on devices without telephony.
	                	if (!isTelephonyActive() && type == RingtoneManager.TYPE_RINGTONE) {
	                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                	} else {
		                    Intent intent = new Intent(this, SetRingtoneService.class);
		                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
		                    // The folder is sent with the item, as the track info asset lookup
		                    // also joins the folder and uri.
		                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
		                    startService(intent);
	                	}                    	
	                }
	            } else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
    	} else {
    		// Without mounted external storage nothing is attempted.
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
	private boolean canWriteSettings() {
		// Before API 23 there is no write-settings check, so the answer is true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
	private boolean isTelephonyActive() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as active. Only a reported phone type of NONE counts
		// as no telephony.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private void showRefreshAction() {
        // Expands the refresh item's action view. Before the menu exists it sets
        // progressStartPending, which onCreateOptionsMenu replays.
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
        	// Remembered, not dropped, because expansion can start in onCreate before the options
        	// menu is built.
        	progressStartPending = true;
        }
    }
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case, so a pending start is not replayed after the work ends.
        progressStartPending = false;
    }    
    private void syncPlaybackUi() {
    	// Does nothing unless the service is playing this activity's list. This keeps another
    	// station's playback off this screen.
    	if (audioService != null && isPlayingThisPlaylist()) {
    	    if (audioService.hasTrack()) {
	    		// The title is rewritten only when its view reference was dropped by onStop or
	    		// playTrackAt. Otherwise the broadcast-driven title is kept.
	    		if (trackTitleView == null) {
	    			setTrackTitle(audioService.getNowPlayingText());
	    		}
	    		// -1 means no position yet, shown as "0:00".
	    		int position = audioService.getPosition();
	            if (position != -1) {
	                setCurrentTimeText(TimeFormatter.format(position));
	            } else {
	                setCurrentTimeText("0:00");
	            }
	            if (audioService.isPlaying() && currentTimeView != null) {
	            	// Removing before posting keeps at most one progress chain on the time view
	            	// when this runs repeatedly.
	            	currentTimeView.removeCallbacks(progressUpdater);
	            	currentTimeView.postDelayed(progressUpdater, 1000);
	            }
    		} else {
    		    // Hasn't started playing an item yet
    			setCurrentTimeText("0:00");
    		}
    		// The buttons follow the service's playing state; updatePlayPauseButtons applies the
    		// same playlist check again.
    		updatePlayPauseButtons(audioService.isPlaying());
    	}
    }
	private void setCurrentTimeText(String text) {
        // Looked up lazily and cached, so the first call after inflation finds the view.
        if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(text);
        }
    }
    private void playTrackAt(int index) {
    	// Set the current track index
    	if (playlist != null) {
        	// The index is set on the playlist first. The service receives this same object below,
        	// so its current index already matches the index passed in the intent.
        	playlist.setCurrentIndex(index);
		}
        // Play the track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter. When the adapter has no item at that index, nothing
		// is started.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
    	if (item != null) {				
			if (audioService != null) {
				// The service is given the activity's list before the play intent, so the index
				// refers to this list.
				audioService.setPlaylist(playlist);
	            audioService.playerType = 3;
	            audioService.setAutoPlay(false);
				// The play action string comes from the service itself, and the intent targets the
				// service's own class.
				Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
				// startService keeps the service running on its own once playback starts,
				// independent of the binding.
				startService(audioServiceIntent);
				// Remove references to existing title/time components when track starts to play again
				trackTitleView = null;
				// When not yet bound, binding with the same intent lets onServiceConnected update
				// the UI later. When bound, the UI is updated at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
    }
	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so saved state and the stop-time
		// check see the latest title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	private String getRingtoneTypeName(int type) {
	    String name;
	    // Only the three RingtoneManager types are accepted; setTrackAsSound passes only these.
	    // Any other value throws IllegalArgumentException.
	    switch (type) {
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
	private boolean isPlayingThisPlaylist() {
		// True only with both a service and a playlist, and when the activity's list matches the
		// service's by Playlist.matches.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	private static String getAnalyticsEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}	
	private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through the manager service, which saves
        // the result to the JSON file. PLAYLIST_EXPANDED or ERROR reports back, and the refresh
        // progress is shown meanwhile.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192211_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same path that onCreate uses for a simple resource playlist, so both ways of
        // building give comparable lists.
        builder.path = "Radio192211" + "/radio_playlist_687175_236164_192211";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle mode carries into the rebuilt list, while repeat restarts at OFF.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        // The unexpanded list is handed to the manager through a static setter before the service
        // starts, since the intent carries only resource IDs and options.
        Radio192211_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192211_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192211_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192211_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192211_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192211_playlist.json");
        // Asks the manager to save after expanding. PLAYLIST_EXPANDED therefore does not call
        // savePlaylist again.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays visible until the receiver hides it on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        showRefreshAction();
    }
	/**
     * Refills the list adapter from the current playlist.
     */    
    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call and swaps its playlist afterwards. It then
        // restores the saved scroll position and may start the first track.
        if (recyclerView != null) {
        	if (recyclerView.getAdapter() == null) {
        		// This activity is passed as both listeners, matching the interfaces the class
        		// implements.
        		RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192211);
        		recyclerView.setAdapter(adapter);
        	} else {
        		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        		}
        	}
        	// After setting adapter, restore scroll position
        	SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        	if (prefs != null) {
        		// Reads the "listIndex" value that savePlaylistState wrote, defaulting to the top.
        		int index = prefs.getInt("listIndex", 0);
        		if (layoutManager != null) {
            		layoutManager.scrollToPosition(index);
            	}    		
        	}
        	// A refresh waiting for playback starts track 0 only when the service is preparing, or
        	// is paused on another list. Either way the flag is cleared, so this runs once.
        	if (pendingPlaylistRefresh && playlist != null && audioService != null) {
        		boolean isSameList = playlist.matches(audioService.getPlaylist());
		    	if (audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
		    		// Show the player playing the first playlist track
	            	playTrackAt(0);
		    	}
		    	pendingPlaylistRefresh = false;
	    	}
        }
    }
    private Playlist.ShuffleMode getPlaylistMode() {
        // The activity's own list comes first, then the service's mode, and SEQUENTIAL is the
        // fallback when neither exists. A list whose shuffleMode is null yields null.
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
    private void savePlaylistState() {
    	// Stores the scroll position plus the playlist's playback state and current index in the
    	// activity's private preferences.
    	if (layoutManager != null) {
			// Gives -1 when no row is completely visible, such as an empty list. That is stored as
			// 0.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstVisibleIndex == -1) {
    			firstVisibleIndex = 0;
    		}
	    	SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        	if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						// Stored by enum name, so a renamed PlaybackState constant would not match
						// values saved before.
						editor.putString("playerState", playlist.playbackState.name()); 
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
	    	}
		}	    	
    }
	private void savePlaylist() {
    	// Asks the manager to write the current list to the station's JSON file. PLAYLIST_SAVED
    	// comes back and is not acted on.
    	Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.action.SAVE", null, this, Radio192211_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192211_playlist.json");
		// As in expandPlaylist, the list travels through the static setter, not in the intent.
		Radio192211_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
	/**
	 * Carries the service's current track and state over to the given playlist,
	 * then hands the playlist to the service.
	 */
	private void syncWithServicePlaylist(Playlist playlist) {
		// Without a service or a list there is nothing to align.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called on every sync where the service has a list, before the identity and match
				// checks.
				Playlist.prepare();
				// When the service already holds the activity's current instance, no index needs
				// carrying over; only the playback state is copied.
				if (!servicePlaylist.isSameObject(this.playlist)) {
					// A service playing a different list keeps it: the method returns before
					// handing the new list over.
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// Starts from the service list's own index. It is corrected below when that
					// index does not point at the item the service is actually playing.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service list says index 4, but the item actually playing now
					// sits at position 2 in the newly loaded list. indexOf finds 2. When item
					// equality fails, the uri lookup is tried next.
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that stays -1 or out of range leaves the new list's current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's state is copied so the rows draw the right playing or paused
				// marker.
				playlist.playbackState = audioService.getState();
			}
			// Reached also when the service had no list at all, so a fresh service receives the
			// new list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}
	/********************* PlaylistAdapter.ItemClickListener :: onItemClick() ***********************
    * 
    * Called by the playlist adapter when the user clicks on an item.
    */
   @Override
   public final void onTrackSelected(int position) {
       // Negative positions, such as a stale or removed row, are ignored.
       if (position >= 0) {
           playTrackAt(position);
           getAnalyticsEventName();
           getActivityTitleForAnalytics();
       }
   }
   
   /******************* PlaylistAdapter.ContextMenuListener :: onContextMenu() *********************
    * 
    * Called by the playlist adapter to fill the context menu of an item.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
       // The group ID encodes the action and the item ID carries the row position.
       // onContextItemSelected decodes both.
       AudioItem item;
       // An invalid position adds nothing, so no menu entries are shown for it.
       if (playlist != null && playlist.isValidIndex(position)) {
           item = playlist.getItem(position);
           if (item != null) {
               menu.setHeaderTitle(item.title);
               // The track info entry (group 6) appears only when the item exists.
               menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
           } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
           }
           // The ringtone entry also requires telephony, matching the check in setTrackAsSound.
           if (ringtoneMenuEnabled && isTelephonyActive()) {
               menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
           }
           if (notificationMenuEnabled) {
               menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
           }
           if (alarmMenuEnabled) {
               menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
           }
           if (shareMenuEnabled) {
               menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
           }
       }
   }
    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics getters return fixed values: the localized activity title and "Radio".
        return getString(R.string.Radio192211_activity_title);
    }
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
		// The parent activity classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// Answered by the shared static checker for the "material" style.
		return parentResolver.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
    	return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code that requestWriteSettingsPermission used for the system
            // settings screen.
            case 50:
                // When write access was granted there, the storage permission step continues with
                // the stored code and track.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        handleRingtoneRequest(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Returning without the permission abandons the pending request.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
    public void onClick(View view) {
        Intent audioServiceIntent;
        if (view != null) {
            // One listener serves every player control; clicks on unknown views do nothing.
            switch (view.getId()) {
                // Play hands the activity's list to the service and resumes at the list's current
                // index, or index 0 without a list.
                case R.id.play:
                    if (audioService != null) {
                        // Set up the playlist
                        audioService.setPlaylist(playlist);
	                    // The player type is also sent as an extra here, unlike in playTrackAt.
	                    audioService.playerType = 3;
                        audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Set the track index
                        audioServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        audioServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(audioServiceIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and Stop go straight to the service when it exists, whatever list it
                // holds.
                case R.id.pause:
                    if (audioService != null) {
                        audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                // With the service on this list, Previous goes through the service. Otherwise only
                // the local cursor moves and the rows are redrawn.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                    	audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent); 
                    } else if (playlist != null) {
                    	// Moves the playlist's current index without starting playback.
                    	playlist.previous();
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    	if (adapter != null) {
                    		adapter.notifyDataSetChanged();	
                    	}
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Next mirrors Previous, with a manual advance reason for the local move.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                    	audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    } else if (playlist != null) {
                    	playlist.advance(Playlist.AdvanceReason.MANUAL);
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    	if (adapter != null) {
                    		adapter.notifyDataSetChanged();	
                    	}
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles shuffle. Any mode other than SEQUENTIAL, including null from
                // getPlaylistMode, turns shuffle off.
                case R.id.indicator_shuffle:
                	Playlist.ShuffleMode shuffle = getPlaylistMode();
                	if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                	break;
                case R.id.indicator_repeat:
                	// A missing list or a null mode is treated as OFF.
                	Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Each tap cycles repeat from OFF to ONE_TRACK, then to ALL_TRACKS, then back
                    // to OFF, with a toast for each.
                    switch(repeat) {
                        case ONE_TRACK:
                        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        	break;
                        case ALL_TRACKS:
                        	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        	break;
                    }
                    break;
                default:
                    break;
            }
        }
    }
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the row position that onCreateTrackContextMenu stored. -1 means no
        // position, and the item goes to the base class.
        int index = item.getItemId();
        boolean result = false;
        if (index != -1) {
            // The group ID selects the action; each case reads the track at the stored position.
            switch(item.getGroupId()) {
                case 1: {
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings comes first. Once it is granted, handleRingtoneRequest
                        // checks storage and then sets the sound.
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, index);
                        } else {
                        	requestWriteSettingsPermission(1, index);
                        }
                        result = true;
                    }
                    break;
                }
                case 2: {
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        result = true;
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        result = true;
                    }
                    break;
                }
                // Track info shows the spinner dialog. Its onPrepareDialog starts the fetch for
                // gettingTrackInfoItem, so that field must be set first.
                case 6: {
                    // Track info
            		AudioItem audioItem = null;
                    // playlist.getItem is called without an index check here, unlike in
                    // onCreateTrackContextMenu.
                    audioItem = playlist != null ? playlist.getItem(index) : null;
                    if (audioItem != null) {
                    	audioItem.kind.isStream();
                    	gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                    break;
                }
                // Shares a description of the selected row, not the track that is playing.
                case 4: {
                    // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String listeningToDescription = buildListeningToText(currentItem);
                                // Falls back to naming the station when the built text is empty.
                                if (listeningToDescription.length() == 0) {
                                    listeningToDescription = getString(R.string.listening_to,  StationInfo.getName(this, stationId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToDescription);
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
                    break;
                }
                // Groups 14 and 15 both start playback at the selected position.
                case 14: {
                	playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                	break;
                }
                case 15: {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                	break;
                }
                // Pause and Stop apply only when the service holds this list and the row is
                // playable.
                case 16: {
                    // Pause
                    boolean startService = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (startService) {
                    	audioService.playerType = 3;
                        audioService.setAutoPlay(false);
		                Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                }
                case 17: {
                    // Stop
                    boolean startService = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (startService) {
                    	audioService.playerType = 3;
                        audioService.setAutoPlay(false);
		                Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                }
                // Restart resets the service and the row's cache progress when this list is
                // active. Otherwise it only zeroes the cached progress. The rows are redrawn if
                // either happened.
                case 18: {
                    // Restart
                    if (audioService != null && playlist != null) {
                        boolean somethingChanged = false; 
                        boolean startService = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                        if (startService) {
                        	audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // resetPlayback is called before the progress reset, so the service
                            // does not write a stale position back afterwards.
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                            	audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            somethingChanged = true;
                        } else if (audioCacheService != null) {
                        	// With the service on another list, only the saved progress is
                        	// cleared.
                        	audioCacheService.setProgress(playlist.getUri(index), 0);
                        	somethingChanged = true;
                        }
                        if (somethingChanged) {
	            		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        	if (adapter != null) {
                        		adapter.notifyDataSetChanged();	
                        	}
                        }
                    }
                    break;
                }
                // Download-and-play and Download differ only in the autoplay flag. Each uses the
                // bound cache service when available, or else starts it with an intent carrying
                // the uri.
                case 11: {
                    // Download and play
                    if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(index);
                		// Streams and items not marked downloadable are skipped silently.
                		if (audioItem != null && audioItem.isDownloadable()) {
                			if (!audioItem.kind.isStream()) {
                    			if (audioCacheService != null) {
                	    			audioCacheService.requestDownload(audioItem.uri, false, true);
                	    		} else {
                		    		Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                		    		intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                		    		intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                		    		startService(intent);
                	    		}
                    			getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                    		}
                		}
                	}
                    break;
                }
                // Same path as group 11 with autoplay false.
                case 12: {
                    // Download
                    if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(index);
                		if (audioItem != null && audioItem.isDownloadable()) {
                			if (!audioItem.kind.isStream()) {
                    			if (audioCacheService != null) {
                	    			audioCacheService.requestDownload(audioItem.uri, false, false);
                	    		} else {
                		    		Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                		    		intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                		    		intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                		    		startService(intent);
                	    		}
                    		}
                		}
                	}
                    break;
                }
                // Delete has no downloadable check, so any item's cached file can be removed.
                case 19: {
                    // Delete download
                    if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(index);
                		if (audioItem != null) {
                			if (audioCacheService != null) {
            	    			audioCacheService.deleteCachedFile(audioItem.uri);
            	    		} else {
                		    	Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                		    	intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                		    	startService(intent);
            	    		}
                		}
                	}
                    break;
                }
                // Cancel needs a bound cache service; there is no intent fallback for it.
                case 13: {
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                		AudioItem audioItem = playlist.getItem(index);
                		if (audioItem != null) {
                			audioCacheService.cancelDownload(audioItem.uri);
                		}
                	}
                    break;
                }
                // Unknown groups return the base class's answer directly and skip the result
                // below.
                default: {
                	return super.onContextItemSelected(item);
                }
            }
            // Every handled group reports the item as consumed, even when its action did nothing.
            result = true;
        } else {
        	result = super.onContextItemSelected(item);
        }
        return result;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The base class must run first, since it sets the content view that the lookups below
		// search.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio192211_activity_title);
		// Add the player layout
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The player controls are inflated into the stub. NO_ID makes the inflated root keep its
		// own layout ID.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Buttons are found in the newly inflated controls and wired to onClick.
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
		// The recycler and its linear layout manager must exist before refreshPlaylistAdapter or
		// any playlist broadcast arrives.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
    	// Get station ID early
    	if (stationId == -1) {
    		// Kept if already set; otherwise it is resolved once per instance.
    		stationId = StationInfo.getIndex(this);
    	}
    	// Restore the track info state
    	boolean recoveringFromBad7 = false;
	    // Restores the track info state. recoveringFromBad7 is true when a fetch was in flight or
	    // the info dialog was open.
	    if (savedInstanceState != null) {
	    	// Track info
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastErrorHtml = savedInstanceState.getString("LastBad7Html");
	        gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	        // A saved pending item means a fetch was interrupted. The fresh load below then asks
	        // for max age 0.
	        if (gettingTrackInfoItem != null) {
	        	recoveringFromBad7 = true;
	        } else {
	        	recoveringFromBad7 = showingTrackInfo;
	        }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	// Restoring the title through setTrackTitle also caches the title view.
	    	statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
	    	progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    // Starts false on each creation; only onServiceConnected and refreshPlaylistAdapter
	    // consume it.
	    pendingPlaylistRefresh = false;
	    // A busy manager is not asked again. Its result arrives as a broadcast once onStart
	    // registers the receiver.
	    if (!Radio192211_PlaylistManager.isLoadingOrExpanding(this)) {
            // The resource arrays decide whether the manager must build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192211_track_types, R.array.Radio192211_track_files);
            if (playlistExpandable) {
    	        // Load the saved playlist
            	needRefreshAction = true;
            	// A restore that involves track info passes max age 0; otherwise a saved list up
            	// to a day old is accepted.
            	loadPlaylist(showingTrackInfo || recoveringFromBad7 ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // It's a simple resource playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192211" + "/radio_playlist_687175_236164_192211";
                // Builds the list straight from the four resource arrays, with no service or file
                // involved.
                builder = builder.withResources(this, R.array.Radio192211_track_files, R.array.Radio192211_track_titles, R.array.Radio192211_track_descriptions, R.array.Radio192211_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                // The adapter is filled at once, because no broadcast will follow for this path.
                refreshPlaylistAdapter();
            }
        } else {
        	// On a fresh start the expandable flag is recomputed; after recreation the saved
        	// values stand.
        	if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192211_track_types, R.array.Radio192211_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While expansion is running, the refresh progress is shown.
            if (Radio192211_PlaylistManager.isExpanding(this)) {
            	showRefreshAction();
            }
        }
	    // Hardware volume keys adjust the music stream while this screen is shown.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    // Set up Ads once UI elements have all been initialized
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Attached after the rest of the UI is set up, into the content ad container.
		AdManager.attach(this, contentAdLayout);
		// The rotation is read from the default display.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
		// -1 takes the text colour from the toolbar theme until a swatch arrives.
		applyColorTheme(-1);
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
        	// Dialog 2 is a managed dialog, built once per activity. Its view is kept in
        	// trackInfoView, so onPrepareDialog can refill it on every show.
        	case 2: {
        		// Track info dialog
        		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	            // OK and cancel both clear showingTrackInfo, so a later save does not bring the
	            // dialog back after recreation.
	            dialog = new android.support.v7.app.AlertDialog.Builder(this)
	                .setTitle(R.string.audio_context_menu_track_info)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    @Override
	                    public final void onClick(DialogInterface dialogInterface, int i) {
	                        showingTrackInfo = false;
	                    }
	                })
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                	@Override
	                	public final void onCancel(DialogInterface dialogInterface) {
	                		showingTrackInfo = false;
	                	}
	                })
	                .create();
	            return dialog;
            }
        	// Dialog 3 is the indeterminate spinner shown while info is fetched.
        	case 3: {
                // Getting track info dialog (spinner)
        		dialog = new ProgressDialog(this);
        		ProgressDialog progressDialog = (ProgressDialog) dialog;
        		progressDialog.setMessage(getString(R.string.getting_track_info));
        		progressDialog.setIndeterminate(true);
        		// Cancelling aborts the running task and removes the dialog. The next
        		// showDialog(3) then builds a fresh one, and onPrepareDialog starts a new fetch.
        		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							// Close loading dialog now
				            removeDialog(3);
						}
					}
				});
        		return dialog;
        	}
        	default: {
        		return super.onCreateDialog(id);
        	}
        }
    }
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share stays on the toolbar as an action with its icon; otherwise the item is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item exists only for lists that need the manager. A progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (progressStartPending) {
        		showRefreshAction();
	    	}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	    // The base class's overload takes the inflater and a flag along with the menu.
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	protected void onDestroy() {
		// The running info task is cancelled and references are dropped, so a late callback finds
		// no pending item.
		super.onDestroy();
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
		audioService = null;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		String messageText;
        switch (item.getItemId()) {
        	// Stop from the options menu reaches the service whatever list it plays.
        	case R.id.stop: {
        		if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
        		result = true;
        		break;
        	}
        	// The scroll position is saved before expanding, so refreshPlaylistAdapter restores it
        	// when the new list arrives.
        	case R.id.refresh: {
        		savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
        		result = true;
        		break;
        	}
        	// The shuffle options leave result false, so the base class also sees the item.
        	case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
                	result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            		result = true;
                }
            	break;
            }
            case R.id.repeat_mode_all: {
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		result = true;
                }
        		break;
        	}
            // Only shows a "no current track" toast.
            case R.id.goto_current_track: {
                messageText = getString(R.string.no_current_track);
                Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.share: {
                String messageBody = "";
                String trackedSongTitle;
                // Prefers what the service is playing, even from another list. Otherwise it uses
                // the activity list's current row, and otherwise the station name.
                boolean isCompanyPlaying = (audioService != null && audioService.hasTrack()) ? true : false;
                if (isCompanyPlaying) {
                	// Include as much information as possible about the current track
                	trackedSongTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackedSongTitle != null && trackedSongTitle.length() > 0 && !trackedSongTitle.equals(getString(R.string.no_track))) {
                        messageBody = getString(R.string.listening_to, trackedSongTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (messageBody.length() > 0) {
                            messageBody += " ";
                        }
                        messageBody += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                	// Not playing but at least there's a current track
                	messageBody = buildListeningToText(playlist.getCurrentItem());
                }
                // Example: nothing playing and no current row, so the text becomes listening_to
                // filled with the station name.
                if (messageBody.length() == 0) {
                    messageBody = getString(R.string.listening_to,  StationInfo.getName(this, stationId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
                startActivity(shareIntent);
                result = true;
                break;
            }
            default: {
            	;
            }
        }
		// Items this method did not consume fall through to the base class.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result; 
	}
	@Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playlist state are written on every pause, so they survive the
        // process being killed later.
        savePlaylistState();
        retainingInstance = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown. Each section's
        // heading, line and text are visible only when its field is non-empty.
        if (id == 2) {
        	// Every time dialog is about to be shown, update fields and scrolled position
        	if (showingTrackInfo && trackInfoView != null) {
        		View view;
        		TextView textView;
        		
        		// Title
        		textView = (TextView) trackInfoView.findViewById(R.id.title_text);
     	        // An empty title shows the track_has_no_title string instead.
     	        if (textView != null) {
     	        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) { 
     	        		textView.setText(trackInfoTitle);
     	        	} else {
     	        		textView.setText(getString(R.string.track_has_no_title));
     	        	}
     	        }
     	        
     	        // Artist
     	        view = trackInfoView.findViewById(R.id.artist_heading);
     	        View bracketView = trackInfoView.findViewById(R.id.artist_line);
     	        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
     	        // Artist, album and year follow the same pattern; stream entries and untagged
     	        // files clear these fields, so their sections hide.
     	        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (view != null) {
     	        		view.setVisibility(View.VISIBLE);
     	        	}
		        	if (bracketView != null) {
     	        		bracketView.setVisibility(View.VISIBLE);
     	        	}
     	        	if (textView != null) {
     	        		textView.setText(trackInfoArtist);
     	        		textView.setVisibility(View.VISIBLE);
     	        	}
     	        } else {
		        	if (view != null) {
     	        		view.setVisibility(View.GONE);
     	        	}
		        	if (bracketView != null) {
     	        		bracketView.setVisibility(View.GONE);
     	        	}
     	        	if (textView != null) {
     	        		textView.setVisibility(View.GONE);
     	        	}
     	        }
     	        
     	        // Album
     	        view = trackInfoView.findViewById(R.id.album_heading);
     	        bracketView = trackInfoView.findViewById(R.id.album_line);
     	        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
     	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (view != null) {
     	        		view.setVisibility(View.VISIBLE);
     	        	}
		        	if (bracketView != null) {
     	        		bracketView.setVisibility(View.VISIBLE);
     	        	}
     	        	if (textView != null) {
     	        		textView.setText(trackInfoAlbum);
     	        		textView.setVisibility(View.VISIBLE);
     	        	}
     	        } else {
		        	if (view != null) {
     	        		view.setVisibility(View.GONE);
     	        	}
		        	if (bracketView != null) {
     	        		bracketView.setVisibility(View.GONE);
     	        	}
     	        	if (textView != null) {
     	        		textView.setVisibility(View.GONE);
     	        	}
     	        }
     	        
     	        // Year
     	        view = trackInfoView.findViewById(R.id.year_heading);
     	        bracketView = trackInfoView.findViewById(R.id.year_line);
     	        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
     	        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (view != null) {
     	        		view.setVisibility(View.VISIBLE);
     	        	}
		        	if (bracketView != null) {
     	        		bracketView.setVisibility(View.VISIBLE);
     	        	}
     	        	if (textView != null) {
     	        		textView.setText(trackInfoYear);
     	        		textView.setVisibility(View.VISIBLE);
     	        	}
     	        } else {
		        	if (view != null) {
     	        		view.setVisibility(View.GONE);
     	        	}
		        	if (bracketView != null) {
     	        		bracketView.setVisibility(View.GONE);
     	        	}
     	        	if (textView != null) {
     	        		textView.setVisibility(View.GONE);
     	        	}
     	        }
                
                // Shoutcast info
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                bracketView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream statistics section appears only for streams with a result.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (bracketView != null) {
                        bracketView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (bracketView != null) {
                        bracketView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
         
     	        // Description
     	        view = trackInfoView.findViewById(R.id.description_heading);
     	        bracketView = trackInfoView.findViewById(R.id.description_line);
     	        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
     	        if (trackInfoDescription != null && trackInfoDescription.length() > 0) { 
		        	if (view != null) {
     	        		view.setVisibility(View.VISIBLE);
     	        	}
		        	if (bracketView != null) {
     	        		bracketView.setVisibility(View.VISIBLE);
     	        	}
		        	if (textView != null) {
     	        		textView.setText(trackInfoDescription);
     	        		textView.setVisibility(View.VISIBLE);
     	        		// Restore scroll position of scroll view 
     		            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
         	            // The scroll is posted so it runs after the dialog lays out its text.
         	            // Scrolling earlier would be clamped to the old content height.
         	            if (scrollView != null) {
	     	                scrollView.post(new Runnable() {
		                		@Override
		                		public final void run() {
		                			scrollView.scrollTo(0, trackInfoScrollY);
		                		}
		                	});
         	            }
     	        	}
     	        } else {
		        	if (view != null) {
     	        		view.setVisibility(View.GONE);
     	        	}
		        	if (bracketView != null) {
     	        		bracketView.setVisibility(View.GONE);
     	        	}
     	        	if (textView != null) {
     	        		textView.setVisibility(View.GONE);
     	        	}
     	        }
            }
        } else if (id == 3) {
        	// Dialog 3 starts the fetch matching the item's kind. Each path ends by removing
        	// dialog 3 and usually showing dialog 2.
        	final AudioItem trackItem = gettingTrackInfoItem;
    		if (trackItem != null) {
    			// A stream whose uri equals lastErrorHtml skips the network and shows the dialog
    			// with the empty result. Other streams start a StreamInfoTask.
    			if (trackItem.kind.isStream()) {
        			// Shoutcast listener
        			if (!differsFromLastHtml(trackItem.uri)) {
        				showTrackInfo(trackItem, TrackResult.empty());
	            	} else {
	        			gettingTrackInfoItem = trackItem;
	        			TrackListenerCallback callback = new TrackListenerCallback(this, trackItem);
			    		StreamInfoTask task = new StreamInfoTask(callback);
			    		trackInfoTask = task;
			    		task.execute(new String[]{trackItem.uri});
	            	}
        		} else {
        			// File info
        			gettingTrackInfoItem = trackItem;
        			// Files report through TrackInfoLoadedCallback, which fills the tag fields.
        			TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, trackItem);
        			// Local assets are opened by path. Example: folder "f" and uri "t.mp3" open
        			// "f/t.mp3", while an empty folder leaves "t.mp3".
        			if (trackItem.isLocalAsset()) {
        				AssetInfoTask task = new AssetInfoTask(callback);
        				trackInfoTask = task;
        				try {
        		            String uri = trackItem.uri;
        		            String folder = playlist != null ? playlist.folder : null;
        		            if (folder != null && !"".equals(folder)) { 
        		                uri = folder + "/" + uri;
        		            }
        		            AssetFileDescriptor assetDescriptor = getAssets().openFd(uri);
        		            task.execute(new AssetFileDescriptor[]{assetDescriptor});
        		        } catch (IOException e) {
        		            // When the asset cannot be opened, the pending state is cleared and a
        		            // dialog with whatever the item holds is posted instead.
        		            e.printStackTrace();
        		            trackInfoTask = null;
        		            gettingTrackInfoItem = null;
        		            // Show minimal info in dialog since the file couldn't be opened
        		            if (handler != null) {
        		            	handler.post(new ShowTrackDialogRunnable(this, trackItem));
        		            }
        		        }
        			} else {
        				// Remote files go to RemoteInfoTask with the item's uri.
        				RemoteInfoTask task = new RemoteInfoTask(callback);
        				trackInfoTask = task;
        				task.execute(new String[]{trackItem.uri});
        			}
        		}
            } else {
                // With no item to fetch, the spinner is closed and an error toast is shown.
                if (handler != null) {
                	handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
	}
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
    }
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 match handleRingtoneRequest. The track comes from pendingTrackIndex,
            // not from the result.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every result, whether granted, denied, or a code the
        // base class handled.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }
	@Override
	protected void onRestart() {
		super.onRestart();
    	// Only expandable lists depend on the manager. An EXPANDED status is expanded again, and a
    	// SAVED status is reloaded with a one-day limit.
    	if (playlistExpandable) {
	    	AdManager.resume();
			PlaylistStatus playlistStatus = Radio192211_PlaylistManager.getStatus(this);
		    if (playlistStatus == PlaylistStatus.EXPANDED) {
		    	expandPlaylist();
		    } else if (playlistStatus == PlaylistStatus.SAVED) {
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
		// The base class's retained object is returned unchanged.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // A pending item lets onCreate know a fetch was interrupted and request a fresh load.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
	        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
            	// Retrieve scroll position to restore after orientation change
            	trackInfoScrollY = scrollView.getScrollY();
            	// The live scroll offset is read only while the dialog shows. Otherwise no
            	// TrackInfoScrollY is written, and onCreate's default of 0 applies.
            	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
    	outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    	// The refresh flags and the title travel with the track info fields, so a recreated
    	// activity shows the same state.
    	outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
	@Override
	protected void onStart() {
		super.onStart();
		// The default play mode is re-read on each start.
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds only when neither bound nor already binding. The START action and player type
		// extra go with the bind intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Bind to the audio service
            Intent audioServiceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered in onStart and unregistered in onStop; a null field means it
		// is not registered.
		if (audioServiceReceiver == null) {
        	// Initialize intent filter
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, intentFilter);
        	}
        }
		if (ringtoneReceiver == null) {
        	// Initialize intent filter
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
	        	registerReceiver(ringtoneReceiver, intentFilter);
        	}
        }
    	if (playlistManagerReceiver == null) {
        	// Initialize intent filter
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
        	if (playlistManagerReceiver != null) {
	    	    registerReceiver(playlistManagerReceiver, intentFilter);
        	}
    	}
		// Brings the views up to date when already bound. A fresh bind updates them in
		// onServiceConnected instead.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
    	// An expandable list is saved when the screen stops, unless the manager is already saving
    	// or expanding.
    	if (playlistExpandable && !Radio192211_PlaylistManager.isSavingOrExpanding(this)) {
	    	// Save the playlist
	    	savePlaylist();
    	}
    	// The cache check is cancelled so it does not finish against a stopped screen.
    	if (cacheCheckTask != null) {
	    	cacheCheckTask.cancel(true);
	    	cacheCheckTask = null;
	    }  
		// Clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			blinker.stop();
		}
		// The view references are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
    	// The refresh progress is hidden, and any pending start is forgotten.
    	hideRefreshAction();
    	
	}
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch. The player background is then left alone, while the text colour is
		// still applied.
		if (color != -1) {
			toolbarSwatchColor = color;
			// Apply background tint to player 
	        LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
	        if (playerLayout != null) {
	        	playerLayout.setBackgroundColor(toolbarSwatchColor);
	        }
		}
    	applyColorTheme(textColor);
	}
	@Override
    protected void onUserLeaveHint() {
        ;
    }
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Broadcasts from the service are ignored unless it is playing this activity's list.
	        String action = intent.getAction();
	        if (isPlayingThisPlaylist()) {
		        if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
		            String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
		            intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
		            // The STATE extra must name a PlaybackState constant. Enum.valueOf throws on
		            // null or on an unknown name.
		            switch (AudioService.PlaybackState.valueOf(stateString)) {
		                // Stopped resets the seek bar and time, shows Play, ends the blinking with
		                // the time visible, and blanks any real title.
		                case Stopped:
		                	if (seekBar == null) {
				            	seekBar = (SeekBar) findViewById(R.id.seekbar);
				            }
				            if (seekBar != null) {
				            	seekBar.setProgress(0);
				            }
				            // Clear the time text as well as the seek
				            setCurrentTimeText("0:00");
		                	// The buttons are forced to show Play, without a service query.
		                	updatePlayPauseButtons(false);
		                	// Stop blinking and show the time display
		                	if (blinker != null && currentTimeView != null) {
		                        blinker.stop();
		                        currentTimeView.setVisibility(View.VISIBLE);
		                    }
		                	// A title other than the no_track placeholder is cleared on stop; the
		                	// placeholder itself is kept.
		                	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                		setTrackTitle("");
		                	}
		                	break;
		                // Paused shows Play and blinks the time display until play, prepare or
		                // stop ends the blinking.
		                case Paused:
		                	updatePlayPauseButtons(false);
		                	// Blink the time display while paused
		                	if (blinker != null) {
		                        blinker.start();
		                    }
		                	break;
		                // Playing restarts the progress chain through syncPlaybackUi and shows the
		                // time steadily.
		                case Playing:
		                	syncPlaybackUi();
		                	updatePlayPauseButtons(true);
		                	// Stop blinking and show the time display
		                	if (blinker != null && currentTimeView != null) {
		                        blinker.stop();
		                        currentTimeView.setVisibility(View.VISIBLE);
		                    }
		                    break;
		                // Preparing shows the new now-playing text, shows Pause, and zeroes the
		                // time until a position arrives.
		                case Preparing:
		                	if (audioService != null) {
		                		setTrackTitle(audioService.getNowPlayingText());
		                	}
		                	updatePlayPauseButtons(true);
		                	// Stop blinking and show the time display
		                	if (blinker != null && currentTimeView != null) {
		                        blinker.stop();
		                        currentTimeView.setVisibility(View.VISIBLE);
		                    }
		                	if (seekBar != null) {
		                		seekBar.setProgress(0);
		                	}
		                	// Clear the time text as well as the seek
		                	setCurrentTimeText("0:00");
		                	break;
		                default:
		                    break;
		            }
		            // Every state change redraws the rows so their playing markers follow.
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();	
	            	}
		        } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
		            // The seek position extra defaults to 0 when absent.
		            if (seekBar != null) {
		                int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
		                seekBar.setProgress(position);
		                setCurrentTimeText(TimeFormatter.format(position));
		            } else {
		                int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
		                setCurrentTimeText(TimeFormatter.format(position));
		            }
		        } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		            // An empty text becomes the no_track placeholder.
		            String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
		            if (message == null || message.length() == 0) {
		            	// If track info is missing, use "No track" text
		                message = getString(R.string.no_track);
		            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
		            	// Example: the service is stopped and statusText holds a real title. An
		            	// incoming non-empty text is then replaced with "", so the stopped screen
		            	// shows no title.
		            	message = "";
		            }
		            setTrackTitle(message);
		        } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
		        } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
		            // A service error message replaces the title; a null message leaves the title
		            // unchanged.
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
	            ; 
	        } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
	            ; 
	        }
	    }
	}	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Decided against the activity's list as it was before this broadcast. It is false
	        // with no service, or when the service holds a different list, and stays true when the
	        // service has no list.
	        boolean isPlayingThisList = true;
	        String action = intent.getAction();
	        if ("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // && binds tighter than ||, so this reads: no service, or (a service list exists
	            // and it does not match).
	            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Radio192211.this.playlist)) {
	                isPlayingThisList = false;
	            }
	            // A loaded list starts with repeat OFF and keeps the current shuffle mode, which
	            // is read from the old list before it is replaced.
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio192211_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio192211.this.playlist = playlist;
                    Radio192211.this.playlist.repeatMode = repeatMode;
                    Radio192211.this.playlist.shuffleMode = shuffleMode;
                    // The new list is first aligned with the service's current track, then shown,
                    // then saved back to the file.
                    syncWithServicePlaylist(Radio192211.this.playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // Hands the list over when the service was on this station's list or had none.
                    if (isPlayingThisList) {
    	            	audioService.setPlaylist(Radio192211.this.playlist);
                        audioService.playerType = 3;
    	            }
                    // The views and the blinker follow the new list the same way
                    // onServiceConnected does.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }            
                }
	        } else if ("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// No saved list, or one too old, so the list is rebuilt from resources.
	        	expandPlaylist();
	        } else if ("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Same as the loaded case, but without savePlaylist, since the expansion already
	            // saved. The refresh progress is hidden afterwards.
	            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Radio192211.this.playlist)) {
	                isPlayingThisList = false;
	            }
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	            Playlist playlist = Radio192211_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio192211.this.playlist = playlist;
	            	Radio192211.this.playlist.repeatMode = repeatMode;
	            	Radio192211.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Radio192211.this.playlist);
                	refreshPlaylistAdapter();
                    if (isPlayingThisList) {
	            		audioService.setPlaylist(Radio192211.this.playlist);
	                    audioService.playerType = 3;
	            	}
                }
	            hideRefreshAction();
	        } else if ("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
	            // by hiding the progress.
	            String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
	            if (status != null) {
	                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	                switch (playlistStatus) {
	                    case ERROR_EXPANDING: {
		        			hideRefreshAction();
	                        break;
	                    }
	                    default:
	                        break;
	                }
	            }
	        }
	    }
	}
	final class CacheCheckTask extends AsyncTask {
    	/**
    	 * Must be set before execute. doInBackground reads the activity's playlist and services
    	 * from the worker thread through it.
    	 */
    	Radio192211 radio;
		@Override
        protected final Object doInBackground(Object[] params) {
        	// The result reports whether any cache record changed, so onPostExecute can skip
        	// needless redraws.
        	boolean dataChanged = false;
        	// The labelled block gives one early exit when the playlist or cache service is
        	// missing.
        	all: {
        		if (radio.playlist == null || radio.audioCacheService == null) {
        			// Without both, there is nothing to check
        			dataChanged = false;
        			break all;
        		} 
        		// With the cache setting off, every downloaded record is marked not downloaded,
        		// whether or not its file exists.
        		boolean autoDelete = CacheSettings.isCacheEnabled();
        		boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
        		// With the audio service, playing states are checked too. Without it, only the
        		// files are checked.
        		if (radio.audioService != null) {
        			boolean isSameList = radio.playlist.matches(radio.audioService.getPlaylist());
	        		// For another list, AudioItem.empty() stands in so that no row counts as
	        		// current.
	        		AudioItem currentItem = isSameList ? radio.audioService.getCurrentItem() : AudioItem.empty();
		        	int trackCount = radio.playlist.size();
		        	// The loop stops early once the task is cancelled.
		        	for (int i = 0; i < trackCount && !isCancelled(); i++) {
		        		AudioItem item = radio.playlist.getItem(i);
		        		if (item != null) {
		        			String uri = item.uri;
			        		boolean isCurrent = item.isSameAs(currentItem);
			        		if (radio.audioCacheService.hasItem(uri)) {
				        		CacheItem cacheItem = radio.audioCacheService.getItem(uri);
				        		// A downloaded record stays only if caching is on and its file is
				        		// still on disk.
				        		if (cacheItem.downloaded) {
				        			// Marked as not downloaded unless the check is on and the file exists
				        			boolean deleteMeNow = !(autoDelete && radio.audioCacheService != null && uri != null && uri.length() > 0 && new File(radio.audioCacheService.getPath(uri)).exists());
				        			if (deleteMeNow) {
				        				radio.audioCacheService.setDownloaded(uri, false);
				        				dataChanged = true;
				        			}
			        			}
			        			CacheItem.CacheState cacheStatus = cacheItem.state;
					    		// Queued items are downloaded automatically when auto-download is
					    		// enabled, except streams and items not marked downloadable.
					    		if (autoQueue && cacheStatus == CacheItem.CacheState.QUEUED) {
					    			// Automatically cache queued items
					    			if (item.isDownloadable() && !item.kind.isStream()) {
					    				radio.audioCacheService.requestDownload(item.uri, false, false);
					    			}
					    		} else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!isSameList || !isCurrent)) {
					    			// Not the service's current item any more, flag it as stopped
				    				radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
			    					dataChanged = true;
				    			}
			        		}
			        		// Set the current item's status from the service
				    		if (isSameList && isCurrent) {
				    			// The current row takes its state from the service: STREAMING or
				    			// PLAYING while playing, PAUSED while paused. Other states leave
				    			// it unchanged.
				    			if (radio.audioService.isPlaying()) {
				    				if (radio.audioService.isStreaming()) {
				    					radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
			    						dataChanged = true;
				    				} else {
				    					radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
			    						dataChanged = true;
				    				}
				    			} else if (radio.audioService.isPaused()) {
				    				radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
				    				dataChanged = true;
				    			}
				    		}
		        		}
		        	}
        		} else {
        			// Check cached items for files that have been deleted
        			int trackCount = radio.playlist.size();
		        	// Without the audio service, only the file check above is repeated.
		        	for (int i = 0; i < trackCount && !isCancelled(); i++) {
		        		AudioItem item = radio.playlist.getItem(i);
		        		if (item != null) {
		        			String uri = item.uri;
			        		if (radio.audioCacheService.hasItem(uri)) {
				        		CacheItem cacheItem = radio.audioCacheService.getItem(uri);
				        		if (cacheItem.downloaded) {
				        			boolean deleteMeNow = !(autoDelete && radio.audioCacheService != null && uri != null && uri.length() > 0 && new File(radio.audioCacheService.getPath(uri)).exists());
				        			if (deleteMeNow) {
				        				radio.audioCacheService.setDownloaded(uri, false);
				        				dataChanged = true;
				        			}
			        			}
			        		}
		        		}
		        	}
        		}
        	}
        	// Boxed, since the raw AsyncTask passes results as Object.
        	return new Boolean(dataChanged);
        }
		
		@Override
        protected final void onCancelled() {
        }
		
		@Override
        protected final void onPostExecute(Object result) {
        	// The cast is safe because doInBackground returns only Boolean values.
        	boolean dataChanged = ((Boolean) result).booleanValue();
        	// The rows are redrawn only when records changed and the task was not cancelled.
        	if (!isCancelled() && dataChanged && radio.recyclerView != null) {
        		RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();	
            	}
        	}
        }
    }

    /**
     * Closes the waiting dialog and tells that the track info could not be fetched.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        /**
         * Holds the activity so the posted run can remove its dialog and show the toast.
         */
        final Radio192211 radio;

        TrackInfoErrorRunnable(Radio192211 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            // Removes the spinner, not just dismissing it, so the next showDialog(3) creates and
            // prepares a fresh one.
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Shows the tags that AssetInfoTask or RemoteInfoTask read for one item.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoListener {
        /**
         * Holds the activity whose trackInfo fields it fills and the item whose tags were read.
         */
        final Radio192211 radio;

        final AudioItem item;

        TrackInfoLoadedCallback(Radio192211 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The spinner is removed and the task cleared before the result dialog is prepared.
            radio.removeDialog(3);
            radio.trackInfoTask = null;

            // A file's dialog title is the item's own title, with nothing appended from the tags.
            radio.trackInfoTitle = item.title;

            // A null info shows the dialog with empty tags, so those rows hide.
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }

            // Files have no stream statistics, so that section hides.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            // Clears the pending item, so a later save does not ask for a new fetch.
            radio.gettingTrackInfoItem = null;
            // The fields above must be set before showDialog, which shows them.
            radio.showDialog(2);
        }
    }
}
