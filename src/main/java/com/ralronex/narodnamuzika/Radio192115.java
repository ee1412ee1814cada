/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView, sends play, pause, stop,
 * previous and next commands to the bound AudioService as intents, and redraws the controls from
 * the service's broadcasts. The playlist is either built straight from resource arrays or, when it
 * is expandable, loaded and expanded by Radio192115_PlaylistManager, whose broadcasts replace the
 * screen's playlist and pass it on to the service. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so the service-dependent paths only
 * run between those two calls. A long press offers per-track actions, among them a track-info
 * lookup and setting a track as a system sound after the write-settings and storage permissions
 * are granted.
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
 * Besides the activity callbacks, it receives taps on the control buttons, row taps from
 * PlaylistAdapter and the request to build each row's context menu.
 */
public class Radio192115 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * parent can be navigated to.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
	
	private static boolean firstStart = true;
	private int controlsBackgroundColor;
	/**
	 * Set when refresh progress was asked for before the options menu existed; onCreateOptionsMenu
	 * starts the progress once the refresh item is found, and it is saved with the instance state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and survives recreation through the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2, the track-info dialog, is open; its OK button and cancel clear it. It
	 * is saved so that onCreate knows a dialog must come back.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * The screen's own playlist. Manager broadcasts can replace it, and onServiceConnected can
	 * swap it for the service's instance when the two match, so nothing may hold on to an older
	 * reference.
	 */
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so that it can be
	 * saved and put back on recreation.
	 */
	private String statusText;
	private CacheListener cacheListener;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerMode playMode = PlayerMode.STREAM;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	/**
	 * applyThemeColor overwrites accentColor on every call, and controlsColor whenever a color is
	 * given or the toolbar theme resolves.
	 */
	private int controlsColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Bound means the connection callback has run; binding means bindService has been called.
	 * onStart checks both so that a pending bind is not started twice, and onStop clears both
	 * after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; most command paths
	 * check it for null first because it is absent before the first connection.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info lookup is under way. It is saved as a parcelable so that a recreated
	 * screen can restore the progress dialog and start the lookup again.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written from the StreamInfoTask error callback and read by isDifferentFromLastBad before a
	 * stream is queried again; volatile makes the write visible to a reader on another thread.
	 */
	volatile String lastBadTrackUri;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These flags decide which context-menu entries are added and whether a chosen entry acts;
	 * shareActionEnabled decides whether the toolbar share item stays.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Created with the activity, so it posts to the UI thread; task callbacks use it before
	 * touching dialogs or views.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;
	private int lastRotation = -1;
	/**
	 * Each tick flips the time view between visible and invisible, which makes the position blink
	 * while playback is paused. Starting from false, the first tick hides the text and the next
	 * shows it again. It is started for the Paused state and stopped for Preparing, Playing,
	 * Stopped and in onStop, with the view made visible again each time.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean playOnConnect;
	/**
	 * -1 until onCreate asks StationInfo for the index; the share fallbacks pass it to
	 * StationInfo.getName for the station name.
	 */
	int appNameRes = -1;
	/**
	 * Together with pendingPosition, this remembers which sound action (1 ringtone, 2
	 * notification, 3 alarm) and which row are waiting on a permission dialog or the settings
	 * screen; -1 means nothing is waiting, and every path that finishes or abandons the request
	 * resets both.
	 */
	private int pendingOption = -1;
	private int pendingPosition = -1;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside int range; it is the maximum age passed to
	 * the playlist manager when loading.
	 */
	static final int ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Runs off the UI thread to bring the cache records of every playlist track in line with the
	 * files on disk and with the service's playback state. It returns a Boolean that is true when
	 * any record changed, and onPostExecute then redraws the list; the loops stop early once the
	 * task is cancelled, as onStop does.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object ... params) {
			boolean result = false;
			if (playlist != null && audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					AudioItem playing = null;
					// When the service holds this playlist, its current item decides which track's
					// cache state mirrors the player.
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					if (isCurrentPlaylist) {
						playing = audioService.getCurrentItem();
					} else {
						// When this screen's playlist is not the one the service holds, an empty
						// item stands in for the playing track. isSameAs then matches nothing
						// here, so no track counts as current.
						playing = AudioItem.empty();
					}
					int len = playlist.size();
					for (int i = 0; i < len; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem currentTrack = playlist.getItem(i);
						if (currentTrack != null) {
							String trackUri = currentTrack.uri;
							boolean current = currentTrack.isSameAs(playing);
							if (audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = audioCacheService.getItem(trackUri);
								// A record marked downloaded is cleared when caching is off or its
								// file is gone. For example, with caching disabled a track with a
								// file still on disk is marked not downloaded anyway.
								if (cacheItem.downloaded && !(cachingEnabled && hasCachedFile(trackUri))) {
									audioCacheService.setDownloaded(trackUri, false);
									result = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued tracks are requested, but only
								// downloadable ones that are not live streams.
								if (preloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (currentTrack.isDownloadable() && !currentTrack.kind.isStream()) {
										audioCacheService.requestDownload(currentTrack.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !current) {
										audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other service state it is
							// left as it is.
							if (isCurrentPlaylist) {
								if (current) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
											result = true;
										} else {
											audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
											result = true;
										}
									} else if (audioService.isPaused()) {
										audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service there is no playback to mirror, so only the downloaded
					// flags are checked.
					int len = playlist.size();
					for (int i = 0; i < len; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem currentTrack = playlist.getItem(i);
						if (currentTrack != null) {
							String trackUri = currentTrack.uri;
							if (audioCacheService.hasItem(trackUri)
									&& audioCacheService.getItem(trackUri).downloaded
									&& !(cachingEnabled && hasCachedFile(trackUri))) {
								audioCacheService.setDownloaded(trackUri, false);
								result = true;
							}
						}
					}
				}
			}
			Boolean resultObj = new Boolean(result);
			return resultObj;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean resultObj = (Boolean)result;
			// The list is redrawn only when the task ran to the end, something changed and the
			// view still exists.
			if (!isCancelled() && resultObj.booleanValue() && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False for a null or empty uri or when no cache service is bound; otherwise the file at the
	 * path the cache service gives for the uri must exist.
	 */
	private boolean hasCachedFile(String trackUri) {
		return audioCacheService != null && trackUri != null && trackUri.length() > 0
				&& new File(audioCacheService.getPath(trackUri)).exists();
	}

    /**
     * Builds the share text for one item. With artist "A", album "B" and year "C", title "T"
     * becomes "T (A, B, C)". Absent or empty parts are dropped, so with only a year it becomes "T
     * (C)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
    	String album = "";
    	String songTitle = "";
    	String year = "";
    	int len;
    	int alen;
    	int blen;
    	int clen;
    	String artist = "";
		// With a null item the title stays empty, so the result is the listening_to text around an
		// empty string.
		if (audioItem != null) {
			songTitle = audioItem.title;
	    	if (songTitle != null && songTitle.length() > 0) {
		    	artist = audioItem.artist;
		    	album = audioItem.album;
		    	year = audioItem.year;
		    	// alen, blen and clen end up as 0 or 1 flags telling whether artist, album and
		    	// year are non-empty.
		    	if (artist != null) {
		    		alen = artist.length();
		    		if (alen > 0) {
		    			alen = 1;
		    		} else {
		    			alen = 0;
		    		}
		    	} else {
		    		alen = 0;
		    	}
		    	if (album != null) {
		    		blen = album.length();
		    		if (blen > 0) {
		    			blen = 1;
		    		} else {
		    			blen = 0;
		    		}
		    	} else {
		    		blen = 0;
		    	}
		    	if (year != null) {
		    		clen = year.length();
		    		if (clen > 0) {
		    			clen = 1;
		    		} else {
		    			clen = 0;
		    		}
		    	} else {
		    		clen = 0;
		    	}
		    	// The bracket is added only when at least one of artist, album or year is
		    	// non-empty, so a bare title never ends in "()".
		    	if (alen != 0 || blen != 0 || clen != 0) {
		        	StringBuilder songSb = new StringBuilder();
		        	songSb.append(songTitle);
		        	songSb.append(" (");
		    		// With artist "A", no album and year "C", this branch yields "T (A, C)"; album
		    		// and year only lead when the parts before them are empty.
		    		if (alen != 0) {
		    			songSb.append(artist);
		    			if (blen != 0) {
				        	songSb.append(", ");
		    				songSb.append(album);
		    			}
		    			if (clen != 0) {
				        	songSb.append(", ");
		    				songSb.append(year);
		    			}
		    		} else if (blen != 0) {
		    			songSb.append(album);
		    			if (clen != 0) {
				        	songSb.append(", ");
		    				songSb.append(year);
		    			}
		    		} else if (clen != 0) {
		    			songSb.append(year);
		    		}
		    		songSb.append(")");
		    		songTitle = songSb.toString();
		    	}
				// Items that show their uri get it appended after a space, so "T (A)" becomes "T
				// (A) " followed by the uri.
				if (audioItem.showsUri()) {
					len = songTitle.length();
					if (len > 0) {
						songTitle = songTitle + " ";
					}
					songTitle = songTitle + audioItem.uri;
				}
	    	} else {
	    		// With no title the uri alone is used, or an empty string when the uri is also
	    		// missing.
	    		songTitle = audioItem.uri;
	    		if (songTitle != null && songTitle.length() > 0) {
	    			songTitle = audioItem.uri;
	    		} else {
	    			songTitle = "";
	    		}
	    	}
		}
    	// Every path ends in the listening_to format string, so a caller always receives the
    	// prefixed text.
    	return getString(R.string.listening_to, songTitle);
    }

    // Called when connection to the service established.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection is made.
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Runs on each (re)connection; the UI is refreshed at once so that buttons and time
            // reflect the service before any broadcast arrives.
            audioService = (AudioService) ((ServiceBinder)rawBinder).serviceReference.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // Reconnecting to a paused service that plays this playlist starts the blinking time
            // again, since onStop stopped it.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        		if (blinkTimer != null) {
        			blinkTimer.start();
        		}
            }
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that matches this one, the
				// screen adopts the service's instance so that both share the current index and
				// playback state, and the adapter is switched to it; a non-matching non-empty
				// playlist is left untouched.
				if (current != null && current.size() != 0) {
	        		if (playlist.matches(current)) {
	        			playlist = current;
						// Player type 3 and setAutoPlay(false) are set together wherever this
						// screen hands the service a playlist, so the service is never left
						// auto-starting a playlist it has just been given.
						audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
	                	PlaylistAdapter adapter;
		        		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.setPlaylist(current);
		        		}
	        		}
				} else {
        			// A service with no playlist, or an empty one, is given this screen's
        			// playlist.
        			audioService.setPlaylist(playlist);
					audioService.playerType = 3;
        			audioService.setAutoPlay(false);
				}
				// A play request made before the connection existed is carried out once here,
				// starting at the first track, and then cleared.
				if (playOnConnect) {
					playPlaylistTrack(0);
					playOnConnect = false;
				}
			}
        }

        // Called when the connection with the service disconnects unexpectedly.
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    // Called when connection to the cache service established.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection is made.
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Once connected, the cache service opens this screen's own cache data file.
            audioCacheService = (AudioCacheService) ((ServiceBinder)rawBinder).serviceReference.get();
            cacheServiceBound = true;
			audioCacheService.openFile("Radio192115_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly.
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The listener is dropped with the connection because it belongs to the service that
            // went away.
            cacheListener = null;
        }
    };

    /**
     * The view is looked up once and cached; onStop and playPlaylistTrack set the reference back
     * to null, which updatePlaybackUi takes as the sign to fill the title again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the given maximum age.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * leads to expandPlaylist.
     */
    private void startPlaylistLoad(long expeiryMsecs) {
		Intent load = new Intent("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.action.LOAD", null, this, Radio192115_PlaylistManager.class);
		load.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192115_playlist.json");
		load.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", expeiryMsecs);
		startService(load);
    }

	/**
	 * Called from the stream lookup's result listener. The lookup state is cleared at once, and
	 * the dialog work is posted to the handler so that it runs on the UI thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackResult infoResult) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			final TrackResult result = infoResult;
			handler.post(new Runnable() {
				public final void run() {
					Radio192115.this.removeDialog(3);
					String nl = System.getProperty("line.separator");
					// A null result or the TrackResult.empty() instance, compared by reference,
					// means no server data: the dialog shows only the title and no listener
					// section.
					if (result != null && result != TrackResult.empty()) {
						String description = result.getSongTitle();
						if (description.length() > 0) {
							trackInfoTitle = audioItem.title + nl + nl + description;
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Status is shown online for any non-zero value, followed by current and
						// unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = ((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl + getString(R.string.metadata_max_listeners, result.maxListeners) + nl + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Streams have no artist, album or year, so these are emptied and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// A freshly filled dialog opens scrolled to the top; only a restored one uses
					// a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

    /**
     * Besides the track-info fields, this saves the menu progress flags and the title text. The
     * scroll offset is read from the live dialog view only while the dialog is open; onCreate
     * reads it back with a default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
		// An item is present only while a lookup is running, and saving it lets onCreate treat the
		// recreated screen as having a dialog to restore.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadTrackUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is handing over an instance across a configuration change;
		// onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Applies the mode to both this screen's playlist and the service's one so the two agree,
	 * stores the mode name under PLAYLIST_MODE in the shared preferences, and shows the message
	 * only when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.shuffleMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service takes the mode through its setter, the local playlist through its field, and the
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean isConsumed = false;
		Intent share;
		
	    // Handle item selection
	    switch (item.getItemId()) {
        // Share text comes from the service's now-playing text when it has a track, from this
        // playlist's current item when the service has none, and from the station name when both
        // give nothing. Now-playing text equal to the no_track string counts as empty.
        case R.id.share:
            String str = "";
            if (audioService != null && audioService.hasTrack()) {
	            String msg = audioService.getNowPlayingText();
	            if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) {
	            	str = getString(R.string.listening_to, msg);
	            }
	        	// For an item that shows its uri the uri is appended: now-playing text "Song"
	        	// becomes the listening_to text for "Song" followed by a space and the uri.
	        	AudioItem podcast = audioService.getCurrentItem();
				if (podcast != null && podcast.showsUri()) {
					if (str.length() > 0) {
						str += " ";
					}
					str += podcast.uri;
				}
            } else if (playlist != null) {
            	int idx = playlist.getCurrentIndex();
            	if (idx != -1) {
    				str = buildNowPlayingText(playlist.getCurrentItem());
            	}
            }
            if (str.length() == 0) {
				str = getString(R.string.listening_to, StationInfo.getName(this, appNameRes));
            }
            share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, str);
        	startActivity(share);
	        isConsumed = true;
            break;
	    	
	    case R.id.stop:
	    	// The stop is sent as a startService intent with the service's stop action rather than
	    	// by a direct call.
	    	if (audioService != null) {
	        	startService(new Intent(audioService.getStopAction(), 
	                    null, this, audioService.getClass()));
	        }
	    	
	        isConsumed = true;
            break;
        case R.id.refresh:
        	// The scroll position is saved before expanding, because the expansion replaces the
        	// playlist and updateAdapter scrolls back to the stored row.
        	saveListState();
        	expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
        	isConsumed = true;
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
				isConsumed = true;
        	}
			break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isConsumed = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isConsumed = true;
        	}
        	break;

    	// This item always answers with a toast that there is no current track.
    	case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isConsumed = true;
        	break;

        default:
	    }
	    // The base class sees the item only when none of the cases above marked it consumed.
	    return isConsumed || super.onOptionsItemSelected(item);
	}

	/**
	 * False for a null uri or one equal to lastBadTrackUri; onPrepareDialog uses it to decide
	 * whether a stream is queried.
	 */
	private boolean isDifferentFromLastBad(String trackUri) {
		String pathOf = trackUri;
		return (pathOf != null) && (!pathOf.equals(lastBadTrackUri));
	}

	/**
	 * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView so that
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Dialog 3 is
	 * the progress dialog shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		final Radio192115 activity = this;
		
		switch (id) {
		case 2:
			LayoutInflater factory;
			factory = LayoutInflater.from(activity);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(activity).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(activity);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
			// the next showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					TrackInfoTask task = trackInfoTask;
					if (task != null) {
						task.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Shows a message with OK and cancel buttons; the cancel listener covers the dialog being
	 * dismissed with back or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, 
			DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        		.setMessage(message)
        		.setPositiveButton(android.R.string.ok, positiveListener)
        		.setNegativeButton(android.R.string.cancel, positiveListener)
        		.setOnCancelListener(cancelListener)
        		.create()
        		.show();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled with interruption allowed, and the service reference is
        // dropped so that the destroyed activity holds no service.
        TrackInfoTask task = trackInfoTask;
		if (task != null) {
			task.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return navHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the activities that may act as this screen's parent, read from a string
		// array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192115_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Pause is shown only while listening and while the service plays this playlist; otherwise
     * play is shown, so exactly one of the two is visible whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean isListening) {
    	boolean isPlaying;
    	
    	isPlaying = (isListening && isPlaylistActive());
        
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (isPlaying) {
        		playButton.setVisibility(LinearLayout.GONE);
        	} else {
        		playButton.setVisibility(LinearLayout.VISIBLE);
        	}
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (isPlaying) {
        		pauseButton.setVisibility(LinearLayout.VISIBLE);
        	} else {
        		pauseButton.setVisibility(LinearLayout.GONE);
        	}
        }
    }

	/**
	 * The request codes 1 to 3 are the sound options that checkStoragePermissionThenSet passed as
	 * codes, so a grant sets the remembered row as ringtone, notification or alarm. The pending
	 * values are cleared on every outcome, including denial and unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
		}

		pendingOption = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Code 50 returns from the system write-settings screen. If the permission is now held,
		// the saved request moves on to the storage permission step; otherwise it is dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingOption != -1 && pendingPosition != -1) {
					checkStoragePermissionThenSet(pendingOption, pendingPosition);
				}
			} else {
				pendingOption = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as a row no longer bound to data, are ignored.
		if (position >= 0) {
			playPlaylistTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
    public void onClick(View aView) {
		int id;
		
		if (aView != null) {
			id = aView.getId();
			// Play hands this screen's playlist to the service and starts it at the playlist's
			// current index, or at 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
		            Intent play = new Intent(audioService.getPlayAction(),
		            			null, this, audioService.getClass());
		            play.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
		            play.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
		        	startService(play);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
	        } else if (id == R.id.pause) {
				if (audioService != null) {
		            Intent pause = new Intent(audioService.getPauseAction(), 
		                    null, this, audioService.getClass());
		        	startService(pause);
		        }
	        } else if (id == R.id.stop) {
				if (audioService != null) {
		            Intent stop = new Intent(audioService.getStopAction(), 
		                    null, this, audioService.getClass());
		        	startService(stop);
		        }
	        } else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					 Intent prev = new Intent(audioService.getPreviousAction(), 
			        			null, this, audioService.getClass());
			        startService(prev);
	        	} else if (playlist != null) {
	        		playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	        	} else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
	        } else if (id == R.id.next) {
	        	if (isPlaylistActive()) {
					 Intent next = new Intent(audioService.getNextAction(), 
			           			null, this, audioService.getClass());
			           startService(next);
	        	 } else if (playlist != null) {
	        		 playlist.advance(Playlist.AdvanceReason.MANUAL);
					 RecyclerView.Adapter adapter = recyclerView.getAdapter();
					 if (adapter != null) {
						 adapter.notifyDataSetChanged();
					 }
		        } else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
	        } else if (id == R.id.indicator_shuffle) {
	        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
	    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        } else if (id == R.id.indicator_repeat) {
	        	// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
	        	// mode counts as OFF, so the first tap then selects ONE_TRACK.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);			
		// The share item is pinned to the toolbar with its icon, or removed when sharing from the
		// toolbar is disabled.
		if (shareActionEnabled) {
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
		// refreshMenuItem is kept only while the refresh action is wanted; start and
		// stopRefreshProgress work through this reference, and progress requested before the menu
		// existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
        return result;
	}

	/**
	 * The local playlist's mode wins, then the service's, with SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Radio192115_activity_title);

		{
		// The control bar is inflated into the stub with NO_ID, so the inflated root keeps the id
		// it has in the radio_controls layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.radio_controls);
				stub.setInflatedId(LinearLayout.NO_ID);
	
				final View controls = stub.inflate();
				if (controls == null) {
					stub.setVisibility(View.GONE);
				}
			}
		}
		if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) { 
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) { 
        	pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) { 
        	stopButton.setOnClickListener(this);
        }

	    // The layout must contain the recycler view, since it is used without a null check right
	    // after.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);

	    // use this setting to improve performance if you know that changes
	    // in content do not change the layout size of the RecyclerView
	    recyclerView.setHasFixedSize(true);
	
	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = StationInfo.getIndex(this);
		}

		boolean hasDialog;
		hasDialog = false;
		// hasDialog becomes true if the info dialog was open or a lookup was running when the
		// state was saved.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasDialog = showingTrackInfo;
			lastBadTrackUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				hasDialog = true;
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
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playOnConnect = false;

        // When the manager is idle there are two ways: an expandable playlist is requested from
        // the manager, and any other playlist is built here synchronously from the resource arrays
        // and attached to the list at once.
        if (!Radio192115_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192115_track_types, R.array.Radio192115_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The saved playlist may be at most a day old; with a dialog to restore the
				// maximum age passed is 0.
				long expiryMsecs = ONE_DAY_MILLISECS;
				if (showingTrackInfo || hasDialog) {
					expiryMsecs = 0;
				}
				startPlaylistLoad(expiryMsecs);
			} else {
			    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			    builder.path = "Radio192115/radio_playlist_687175_236164_192115";
			    builder = builder.withResources(this, R.array.Radio192115_track_files, 
			    		R.array.Radio192115_track_titles, R.array.Radio192115_track_descriptions, R.array.Radio192115_track_types);
			    builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();
				
				playlist = builder.build();
				updateAdapter();
			}
		} else {
			// The manager is still busy from an earlier instance, so the screen waits for its
			// broadcast. The flags are only recomputed on a fresh start, because a restored bundle
			// has already set them.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192115_track_types, R.array.Radio192115_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio192115_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		
		AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to take the colors from the toolbar theme.
		applyThemeColor(-1);
    }

	/**
	 * The first call creates the adapter and later calls only swap its playlist. The list then
	 * scrolls to the row saved by saveListState, row 0 if none was saved.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_radio192115));
			} else {
	    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    		}
			}
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	        	int listIndex = prefs.getInt("listIndex", 0);
				if  (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
	        }
			// A pending play request starts the first track when the service is stopped, or paused
			// on some other playlist; it is then cleared whenever both the playlist and the
			// service exist.
			if (playOnConnect) {
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playPlaylistTrack(0);
					}
					playOnConnect = false;
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Saving on pause keeps the scroll row and the playback state even if the activity is
		// later destroyed without onStop.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row and, with a playlist, its playback state name and current
	 * index; NO_POSITION, as with an empty list, is stored as row 0.
	 */
	private void saveListState() {
		if (layoutManager != null) {
	        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (first == RecyclerView.NO_POSITION) {
	        	first = 0;
	        }
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		boolean isSet;
	
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2:
			// Each section of the info dialog is shown with its heading and divider line only when
			// its text is non-empty, and hidden as a whole otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTv.setText(trackInfoTitle);
					} else {
						titleTv.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistLbl = trackInfoView.findViewById(R.id.artist_heading);
				View artistSep = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLbl != null) {
						artistLbl.setVisibility(View.VISIBLE);
					}
					if (artistSep != null) {
						artistSep.setVisibility(View.VISIBLE);
					}
					if (artistTv != null) {
						artistTv.setText(trackInfoArtist);
						artistTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLbl != null) {
						artistLbl.setVisibility(View.GONE);
					}
					if (artistSep != null) {
						artistSep.setVisibility(View.GONE);
					}
					if (artistTv != null) {
						artistTv.setVisibility(View.GONE);
					}
				}
				View albumLbl = trackInfoView.findViewById(R.id.album_heading);
				View albumSep = trackInfoView.findViewById(R.id.album_line);
				TextView albumTv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLbl != null) {
						albumLbl.setVisibility(View.VISIBLE);
					}
					if (albumSep != null) {
						albumSep.setVisibility(View.VISIBLE);
					}
					if (albumTv != null) {
						albumTv.setText(trackInfoAlbum);
						albumTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLbl != null) {
						albumLbl.setVisibility(View.GONE);
					}
					if (albumSep != null) {
						albumSep.setVisibility(View.GONE);
					}
					if (albumTv != null) {
						albumTv.setVisibility(View.GONE);
					}
				}
				View yearLbl = trackInfoView.findViewById(R.id.year_heading);
				View yearSep = trackInfoView.findViewById(R.id.year_line);
				TextView yearTv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLbl != null) {
						yearLbl.setVisibility(View.VISIBLE);
					}
					if (yearSep != null) {
						yearSep.setVisibility(View.VISIBLE);
					}
					if (yearTv != null) {
						yearTv.setText(trackInfoYear);
						yearTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLbl != null) {
						yearLbl.setVisibility(View.GONE);
					}
					if (yearSep != null) {
						yearSep.setVisibility(View.GONE);
					}
					if (yearTv != null) {
						yearTv.setVisibility(View.GONE);
					}
				}
				View shoutcastLbl = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSep = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLbl != null) {
						shoutcastLbl.setVisibility(View.VISIBLE);
					}
					if (shoutcastSep != null) {
						shoutcastSep.setVisibility(View.VISIBLE);
					}
					if (shoutcastTv != null) {
						shoutcastTv.setText(trackInfoShoutcast);
						shoutcastTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLbl != null) {
						shoutcastLbl.setVisibility(View.GONE);
					}
					if (shoutcastSep != null) {
						shoutcastSep.setVisibility(View.GONE);
					}
					if (shoutcastTv != null) {
						shoutcastTv.setVisibility(View.GONE);
					}
				}
				View descLbl = trackInfoView.findViewById(R.id.description_heading);
				View descSep = trackInfoView.findViewById(R.id.description_line);
				TextView descTv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descLbl != null) {
						descLbl.setVisibility(View.VISIBLE);
					}
					if (descSep != null) {
						descSep.setVisibility(View.VISIBLE);
					}
					if (descTv != null) {
						descTv.setText(trackInfoDescription);
						descTv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out; scrolling at once could be limited by the old content
							// height.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descLbl != null) {
						descLbl.setVisibility(View.GONE);
					}
					if (descSep != null) {
						descSep.setVisibility(View.GONE);
					}
					if (descTv != null) {
						descTv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Preparing the progress dialog starts the lookup that suits the item: a server query
			// for streams, embedded metadata for files. Its result shows dialog 2.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.kind.isStream()) {
					// A stream is not queried again when its uri matches lastBadTrackUri; the
					// dialog then opens at once with the empty result.
					isSet = isDifferentFromLastBad(audioItem.uri);
					if (isSet) {
						trackInfoItem = audioItem;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							public void onResult(TrackResult result) {
								showTrackInfo(audioItem, result);
							}

							public void onError(String html, int code) {
								// Codes -1 and -3 keep the returned HTML in lastBadTrackUri. Every failure removes
								// the progress dialog and is told in a long toast.
								if (code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_HTTP) {
									lastBadTrackUri = html;
								}
								if (handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(3);
											Toast.makeText(Radio192115.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackResult.empty());
					}
				} else {
					trackInfoItem = audioItem;
					TrackInfoListener trackInfoListener =
							new TrackInfoListener() {
						// Clears the lookup state, closes the progress dialog and shows the file's
						// metadata; a null TrackInfo leaves artist, album and year blank, which
						// hides those sections.
						public void onTrackInfo(TrackInfo trackInfo) {
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = audioItem.title;
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (audioItem.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						trackInfoTask = task;
						try {
							String uri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is prefixed with the playlist folder when one is set,
							// so folder "a" and uri "b.mp3" open "a/b.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace(); 
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// Without an item, as when a recreated screen has nothing to look up, the progress
				// dialog is simply removed.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Stores the request before anything else so that the permission callbacks can finish it.
	 * Without the storage permission, a rationale dialog comes first when the system asks for one,
	 * and the permission is requested with the option number as request code; with the permission,
	 * the sound is applied at once and the pending request cleared.
	 */
	private void checkStoragePermissionThenSet(final int option, int adapterPosition) {
		pendingOption = option;
		pendingPosition = adapterPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        final Radio192115 activity = this;
		        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which) {
		                case DialogInterface.BUTTON_POSITIVE:
	                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                pendingOption);
		                    break;
		                case DialogInterface.BUTTON_NEGATIVE:
		                default:
		        			pendingOption = -1;
		        			pendingPosition = -1;
		        			break;
		                }
		            }
		        };
		        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
        			public void onCancel(DialogInterface dialog) {
	        			pendingOption = -1;
	        			pendingPosition = -1;
        			}
        		};
		        showConfirmDialog(getString(R.string.file_save_permission_request),
	        		listener, cl);

		    } else {
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                	option);
		    }
		} else {
			switch (option) {
			case 1:
				applyAsSound(adapterPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				applyAsSound(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				applyAsSound(adapterPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingOption = -1;
			pendingPosition = -1;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		// onCreateTrackContextMenu adds each entry with the row's adapter position as item id and
		// the action as group id, so both are decoded here.
		int adapterPosition = item.getItemId();
		boolean result ;
		if (adapterPosition != -1) {
			Intent intent;
		    switch (item.getGroupId()) {
		        // Groups 1 to 3 set a system sound. The write-settings permission is needed first;
		        // once it is held, the storage permission step follows.
		        case 1:
		          if (ringtoneEnabled) {
			          if (canWriteSettings()) {
		                  checkStoragePermissionThenSet(1, adapterPosition);
			          } else {
		                  requestWriteSettingsPermission(1, adapterPosition);
			          }
		          }
		          result = true;
		          break;
		        case 2:
		        	if (notificationSoundEnabled) {
				          if (canWriteSettings()) {
			                  checkStoragePermissionThenSet(2, adapterPosition);
				          } else {
			                  requestWriteSettingsPermission(2, adapterPosition);
				          }
		        	}
		        	result = true;
		            break;
		        case 3:
		        	if (alarmSoundEnabled) {
			        	if (canWriteSettings()) {
		                  checkStoragePermissionThenSet(3, adapterPosition);
			          } else {
		                  requestWriteSettingsPermission(3, adapterPosition);
		          }
		        	}
		        	result = true;
		            break;
		        // Builds share text for the pressed row, falling back to the station name when the
		        // built text is empty.
		        case 4:
		        	if (shareEnabled) {
		        		intent = null;
		        		if (playlist != null) {
		        			audioItem = playlist.getItem(adapterPosition);
		        			if (audioItem != null) {
								String msgText = buildNowPlayingText(audioItem);
								if (msgText.length() == 0) {
									msgText = getString(R.string.listening_to, StationInfo.getName(this, appNameRes));
								}
					            intent = new Intent(android.content.Intent.ACTION_SEND);
					            intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msgText);
		        			} else {
				        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        			}
		        		} else {
			        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        		}
		        		if (intent != null) {
		        			startActivity(intent);
		        		}
		        	}
		        	result = true;
		            break;
		        // Storing the item and showing dialog 3 is what starts the lookup, since
		        // onPrepareDialog reads trackInfoItem.
		        case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(adapterPosition);
						if (audioItem != null) {
							audioItem.kind.isStream();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					result = true;
					break;
		        // Groups 11 and 12 download a non-stream downloadable track, with and without
		        // autoplay. The bound cache service is called directly; otherwise an intent starts
		        // the cache service with the same request.
		        case 11:
		        	if (playlist != null) {
		        		audioItem = playlist.getItem(adapterPosition);
		        		if (audioItem != null) {
				        	if (audioItem.isDownloadable() &&
				                !audioItem.kind.isStream()) {
				        		if (audioCacheService != null) {
				        			audioCacheService.requestDownload(audioItem.uri, false, true);
				        		} else {
					                final Intent cacheIntent = new Intent(
					                		"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
					                		getApplicationContext(), AudioCacheService.class);
					                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
					                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
					        		
					                startService(cacheIntent);
				        		}
				        		getAnalyticsEventName();
				        		getActivityTitleForAnalytics();
					        }
		        		}
		        	}
		        	result = true;
		            break;
		        case 12:
		        	if (playlist != null) {
		        		audioItem = playlist.getItem(adapterPosition);
		        		if (audioItem != null) {
				        	if (audioItem.isDownloadable() &&
				                !audioItem.kind.isStream()) {
				        		if (audioCacheService != null) {
				        			audioCacheService.requestDownload(audioItem.uri, false, false);
				        		} else {
					                final Intent cacheIntent = new Intent(
					                		"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
					                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
					        		
					                startService(cacheIntent);
				        		}
					        }
		        		}
		        	}
		        	result = true;
		            break;
		        // Cancelling needs the bound cache service; without it this does nothing.
		        case 13:
		        	if (playlist != null) {
		        		if (audioCacheService != null) {
			        		audioItem = playlist.getItem(adapterPosition);
			        		if (audioItem != null) {
			        			audioCacheService.cancelDownload(audioItem.uri);
			        		}
		        		}
		        	}
		        	result = true;
		            break;
		        case 14:
					playPlaylistTrack(adapterPosition);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
		        	result = true;
		            break;
		        case 15:
					playPlaylistTrack(adapterPosition);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
		        	result = true;
		            break;
		        // Pause and stop act only when this row is the current track of the service's
		        // playlist; autoplay is switched off before the command is sent.
		        case 16:
					if (audioService != null) {
						boolean isCurrentPlaylist = false;
						if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(adapterPosition)) {
							isCurrentPlaylist = true;
						} 
						if (isCurrentPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
				        	startService(new Intent(audioService.getPauseAction(), 
				                    null, this, audioService.getClass()));
						}
					}
		        	result = true;
		            break;
		        case 17:
					if (audioService != null) {
						boolean isCurrentPlaylist = false;
						if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(adapterPosition)) {
							isCurrentPlaylist = true;
						} 
						if (isCurrentPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
				        	startService(new Intent(audioService.getStopAction(), 
				                    null, this, audioService.getClass()));
						}
					}
		        	result = true;
		            break;
		        // Resets the saved playback progress of the row to 0. For the track the service is
		        // playing, the service's playback is reset as well; the list is redrawn only when
		        // something was reset.
		        case 18:
					if (audioService != null && playlist != null) {
						boolean needReset = false;
						boolean isCurrentPlaylist = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(adapterPosition)) {
							isCurrentPlaylist = true;
						}
						if (isCurrentPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
							}
							needReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
							needReset = true;
						}
						if (needReset) {
				        	RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
							if (localAdapter != null) {
								localAdapter.notifyDataSetChanged();
							}
						}
					}
		        	result = true;
		            break;
		        // Deletes the row's cached file, directly when the cache service is bound or
		        // through a DELETE intent otherwise.
		        case 19:
		        	if (playlist != null) {
		        		audioItem = playlist.getItem(adapterPosition);
		        		if (audioItem != null) {
		        			if (audioCacheService != null) {
		        				audioCacheService.deleteCachedFile(audioItem.uri);
		        			} else {
					            final Intent cacheIntent = new Intent(
					            		"com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					            cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
				        		
					            startService(cacheIntent);
		        			}
		        		}
		        	}
		        	result = true;
		            break;
		        default:
		        	result = super.onContextItemSelected(item);
		    }
		} else {
	        result = super.onContextItemSelected(item);
		}
	    return result;
	}

	/**
	 * True when no TelephonyManager is returned or when it reports a phone type other than NONE;
	 * only a device reporting no phone radio gives false.
	 */
	private boolean hasTelephony() {
        TelephonyManager telMan;
        telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Binds the audio service only if neither bound nor binding, and registers each receiver only
	 * if its field is null, so repeated starts do not double up; onStop reverses all of it.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        
        playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
            final Intent svc = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
        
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
        	IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
		updatePlaybackUi();
    }
    
    /**
     * Acts only while the service plays this playlist. The title is filled only when the cached
     * title view was dropped, a position of -1 shows "0:00", and while playing the progress loop
     * is restarted one second out, after removing any pending run so that two loops never run at
     * once.
     */
    private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
	        	setTimeText("0:00");
	        }
			updatePlayPauseButtons(audioService.isPlaying());
		}
    }

    /**
     * Reposts itself each second while the service is playing, on the seek bar if there is one and
     * on the time view otherwise, and stops as soon as the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
        }
    };
    
	/**
	 * Requires mounted external storage. Live streams are refused, a ringtone is refused on a
	 * device without telephony, and any other request is handed to SetRingtoneService with the
	 * item, the playlist folder and the sound type.
	 */
	private void applyAsSound(int adapterPosition, int type) {
		String isFolder = Environment.getExternalStorageState(); 
		if (Environment.MEDIA_MOUNTED.equals(isFolder)) { 
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(adapterPosition)) {
					audioItem = playlist.getItem(adapterPosition);
				}
				if (audioItem != null) {
	        		if (audioItem.kind.isStream()) {
			    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	        		} else {
	        			boolean canUseTelephony = hasTelephony();
	        			if (!canUseTelephony && type == RingtoneManager.TYPE_RINGTONE) {
				    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        			} else {
				            Intent ringIntent = new Intent(this, SetRingtoneService.class);
				            ringIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
				            ringIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				            ringIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
			        		startService(ringIntent);
	        			}
	        		}
        		} else {
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by this screen have names; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		String name;
		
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

	/**
	 * Looks the time view up lazily and caches it; nothing happens when the layout has no such
	 * view.
	 */
	private void setTimeText(String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(value);
		}
	}
	
	/**
	 * Moves the local cursor, then, when the adapter has an item at that position and the service
	 * exists, hands the playlist to the service and sends a play intent with the index. The title
	 * view reference is dropped so updatePlaybackUi fills the title again; without a bound service
	 * the same intent is used to bind, and the UI is refreshed later on connection.
	 */
	private void playPlaylistTrack(int adapterPosition) {
        if (playlist != null) {
        	playlist.setCurrentIndex(adapterPosition);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(adapterPosition);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
	            Intent start = new Intent(
	            		audioService.getPlayAction(), 
                		null, this, audioService.getClass());
	            start.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", adapterPosition);
			    startService(start);
				trackTitleView = null;
	            if (!audioServiceBound) {
	            	audioServiceBinding = true;
					bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
	            } else {
	            	updatePlaybackUi();
	            }
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Before Android 6.0 the system-settings permission is granted at install time, so this is
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Stores the request, asks for confirmation and then opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles. Declining or
	 * cancelling drops the request.
	 */
	private void requestWriteSettingsPermission(final int option, int adapterPosition) {
		pendingOption = option;
		pendingPosition = adapterPosition;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                    	Intent intent;
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        	            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
        	            startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
            			pendingOption = -1;
            			pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
    			pendingOption = -1;
    			pendingPosition = -1;
			}
		};
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so another
	 * playlist's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if (isPlaylistActive()) {
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
					// The state extra must name an AudioService.PlaybackState constant;
					// Enum.valueOf throws for a null or unknown name.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
					switch (newState) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
				        	updatePlayPauseButtons(true);
			        		if (blinkTimer != null && timeCurrentView != null) {
			        			blinkTimer.stop();
			        			timeCurrentView.setVisibility(View.VISIBLE);
			        		}
							if (seekBar != null) {
					            seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							} 
							if (seekBar != null) {
					            seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked, unless it is already the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			        			setTrackTitle("");
							}
							break;
						case Playing:
							updatePlaybackUi();
				        	updatePlayPauseButtons(true);
			        		if (blinkTimer != null && timeCurrentView != null) {
			        			blinkTimer.stop();
			        			timeCurrentView.setVisibility(View.VISIBLE);
			        		}
							break;
						case Paused:
			        		updatePlayPauseButtons(false);
			        		if (blinkTimer != null) {
			        			blinkTimer.start();
			        		}
							break;
						default:
							break;
					}
					// Each state change redraws the rows so that per-track state icons follow the
					// player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when missing.
						int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text becomes the no_track string. Text arriving while the
					// service is stopped is blanked, unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
            			nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
        			setTrackTitle(nowPlayingText);
				} else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
					String extra = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
					if (extra != null) {
						setTrackTitle(extra);
					}
				}
			}
		}
	}

	/**
	 * True only when the service exists, this screen has a playlist and the service's playlist
	 * matches it.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache changes need no handling here.
		}
    }

	/**
	 * The item id of each entry is the adapter position and the group id the action, matching the
	 * decoding in onContextItemSelected. The track-info entry appears only for an existing item,
	 * and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem current = playlist.getItem(adapterPosition);
			if (current != null) {
				menu.setHeaderTitle(current.title);
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Carries the service's current track and playback state over to a newly loaded playlist, then
	 * gives it to the service. If the service holds a different, non-matching playlist, nothing is
	 * changed and the service keeps its own.
	 */
	private void syncWithServicePlaylist(Playlist target) {
		if (audioService != null && target != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service still holds the very object this screen used, the index
				// transfer is skipped and only the playback state is copied.
				if (!current.isSameObject(playlist)) {
					if (!current.matches(target)) {
						return;
					}
					int currentIndex = current.getCurrentIndex();
					// The service playlist's index is trusted only if its item is the track the
					// service is playing. Otherwise that track is searched in the new playlist,
					// first as an item and then by uri, and the index is applied only when valid.
					if (currentIndex == -1 || !AudioItem.sameTrack(current.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = target.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = target.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (target.isValidIndex(currentIndex)) {
						target.setCurrentIndex(currentIndex);
					}
				}
				target.playbackState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.playerType = 3;
		}
	}

	/**
	 * Takes the manager's results: a loaded or expanded playlist replaces this screen's one, a
	 * missing saved playlist starts an expansion, and an expansion error ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: true when the service
				// has no playlist or a matching one, false when there is no service.
				boolean isCurrentPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read before the playlist is replaced, so the old playlist's
				// mode carries over to the loaded one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist localPlaylist = Radio192115_PlaylistManager.getPlaylist();
	            if (localPlaylist != null) {
	            	playlist = localPlaylist;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	syncWithServicePlaylist(playlist);
					updateAdapter();
					// A loaded playlist is saved again at once; the expanded one is not, because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();
			        if (isCurrentPlaylist) {
			        	audioService.setPlaylist(playlist);
						audioService.playerType = 3;
			        }
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
			    		if (blinkTimer != null) {
			    			blinkTimer.start();
			    		}
					}
	            }
			} else if ("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist localPlaylist = Radio192115_PlaylistManager.getPlaylist();
	            if (localPlaylist != null) {
	            	playlist = localPlaylist;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	syncWithServicePlaylist(playlist);
					updateAdapter();
			        if (isCurrentPlaylist) {
			        	audioService.setPlaylist(playlist);
						audioService.playerType = 3;
			        }
	            } 
				stopRefreshProgress();
			} else if (!"com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
				// handling, ending the refresh progress.
				String error = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to the screen reloads an expandable playlist: an EXPANDED status expands it
		// again and a SAVED one loads the saved file with the one-day limit; other statuses do
		// nothing.
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192115_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(ONE_DAY_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves the expandable playlist unless the manager is already saving, then cancels the
		// cache sync, unbinds the service and unregisters the receivers registered in onStart.
		if (playlistIsExpandable && !Radio192115_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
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
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Cached view references are dropped so they are looked up again after the screen returns.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action view and clears any pending start request.
		stopRefreshProgress();
	}
	
	/**
	 * -1 takes the controls color from the toolbar theme's text color; any other value is used as
	 * given. The accent comes from the same theme, or equals the controls color when no theme
	 * resolves. Play, pause and stop are tinted and the title and time text recolored.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				controlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			controlsColor = color;
		}
		accentColor = controlsColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlsColor);
		}
		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(controlsColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(controlsColor);
		}
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int swatchPrimary) {
		// A background of -1 leaves the control bar's current background as it is.
		if (bg != -1) {
			controlsBackgroundColor = bg;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColor(swatchPrimary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * One Toast is created on first use and reused, with only its text changed, for every later
	 * message; empty or null messages show nothing.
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
     * Before the menu exists the request is only remembered, and onCreateOptionsMenu starts the
     * progress once the refresh item is known.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        	startProgressWhenActionReady = false;
        } else {
        	startProgressWhenActionReady = true;
        }
    }

	private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
	}

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the service saves the current object to the same JSON file that loading reads.
     */
    private void savePlaylist() {
		Intent save = new Intent("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.action.SAVE", null, this, Radio192115_PlaylistManager.class);
		save.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192115_playlist.json");
		Radio192115_PlaylistManager.setPlaylist(playlist);
		startService(save);
    }

	/**
	 * Builds a bare playlist with the path, modes and class name and gives it to the manager,
	 * while the resource array ids go in the intent so the manager fills in the tracks itself and
	 * saves the result. Refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent expand = 
				new Intent("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.action.EXPAND", 
						null, getApplicationContext(), Radio192115_PlaylistManager.class);
	    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	    builder.path = "Radio192115/radio_playlist_687175_236164_192115";
	    builder.source = Playlist.PlaylistSource.AUTOMATIC;
	    builder.shuffleMode = getShuffleMode();
	    builder.repeatMode = Playlist.RepeatMode.OFF;
	    builder.className = getClass().getName();
	    Radio192115_PlaylistManager.setPlaylist(builder.build());
		expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192115_track_files);
		expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192115_track_titles);
		expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192115_track_descriptions);
		expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192115_track_types);
		expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192115_playlist.json");
		expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshProgress();
    }
}
