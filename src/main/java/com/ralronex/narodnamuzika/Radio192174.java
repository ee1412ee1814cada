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

public class Radio192174 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	static private boolean debugEnabled = true;
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The recycler view we use to show the list of tracks.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Keep a reference to the RecyclerView's layout manager so we can scroll to a specific
	 * position and save the last position viewed.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * True if the first track should be played once the service and the playlist are ready.
	 */
	private boolean refreshPending;

	/**
	 * True if the playlist is expanded by the playlist manager; cached across restarts.
	 */
    private boolean playlistExpandable;

	/**
	 * Keep a reference to the refresh action so we can show a progress animation while refreshing.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True if the progress animation should be shown once the refresh action is ready.
	 */
    private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is shown.
	 */
	boolean showingTrackInfo;

	/**
	 * An instance of Playlist used internally for managing playback.
	 */
	private Playlist playlist;

	/**
	 * The background color of the player controls.
	 */
	private int toolbarColor;

	/**
	 * The app's accent color; -1 until it has been loaded.
	 */
	int accentColor = -1;

	/**
	 * The last saved track item pending saving as ringtone, notification sound, or alarm sound.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * A label for the player controls. They show either the current track or this label.
	 */
	String statusText;

	/**
	 * The default play mode from the podcast preferences.
	 */
	private PlayerMode sourceType = PlayerMode.STREAM;

	/**
	 * TrackInfoTask to get the metadata info.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A toast message that we can reuse to avoid filling the queue in case the user taps
	 * several buttons quickly.
	 */
	private Toast toast = null;

	/**
	 * The tint color of the player controls.
	 */
	private int themeColor = -536870913;

	/**
	 * The tint color of the player controls combined with the toolbar theme.
	 */
	private int secondaryThemeColor = -536870913;

	/**
	 * True if we're currently bound to the service.
	 */
	private boolean serviceBound = false;

	/**
	 * True if we started (or restarted) binding to the service.
	 */
	private boolean serviceBinding = false;

	/**
	 * An instance of the bound service.
	 */
	private AudioService audioService;

	/**
	 * An instance of the bound cache service.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * True if tracks can be saved as ringtone.
	 */
	private boolean ringtoneAllowed = false;

	/**
	 * True if tracks can be saved as notification sound.
	 */
	private boolean notificationAllowed = false;

	/**
	 * True if tracks can be saved as alarm sound.
	 */
	private boolean alarmAllowed = false;

	/**
	 * True if share intents can be used.
	 */
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Used with BlinkTimer to blink the time indicator in the player controls when paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Listener for cache changes; cleared when the cache service disconnects.
	 */
	private CacheListener playerControls;

	/**
	 * Provides a seekbar control that we can manipulate (enable, disable, resync position, etc.).
	 */
	private SeekBar seekBar;

	/**
	 * Provides a view that shows the current time for the track being downloaded/played.
	 */
	private TextView currentTimeView;

	/**
	 * Provides a view that shows the title of the current track.
	 */
	private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/**
	 * Posts work to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation when the activity was created.
	 */
	private int rotation = -1;

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		/**
		 * Called to blink the time
		 */
		@Override
		public void run() {
			// The timer flips visibility on each tick. For example, at a 1-second period this
			// would show for one second and hide for the next.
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
	 * Updates the progress bar when playing so the user sees things are happening.
	 */
	private Runnable progressUpdater = new Runnable() {
		/**
		 * Called to update the seek bar and time.
		 */
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// -1 from the service means no position. The seek bar still gets -1, and the
					// time text shows "0:00".
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater reposts itself only while playing, so a pause or stop ends the
					// loop after one tick.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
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
	 * Builds the "listening to" text shared for a track.
	 *
	 * @param item a track item to describe
	 * @return a label describing the item
	 */
	private String buildNowPlayingText(AudioItem item) {
		// The text falls back to "" for a null item. The listening_to format is still applied, so
		// the result is never just "".
		String text = "";

		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis joins whatever parts exist with commas. For example, artist "A"
				// and year "1990" give "Title (A, 1990)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}

				if (item.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// An item with no title falls back to its URL, and to an empty text when there is
				// no URL.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		}

        return getString(R.string.listening_to, text);
	}

	/**
	 * Handles the button clicks of the player controls.
	 *
	 * @param view the view clicked by the user
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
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
				// While this playlist plays, skipping goes through the service. Otherwise only the
				// playlist's index moves and the list is redrawn.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				// Shuffle toggles between the two modes and saves the choice in the AudioActivity
				// preferences.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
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

	// #region Permission checks

	private boolean canWriteSettings() {
		// Before API 23 (Android M) write access to system settings needs no runtime grant, so
		// this is always true there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

    /**
     * The type and track are kept pending across the trip to the system settings screen.
     * onActivityResult continues with them.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int permissionTrack) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = permissionTrack;

        String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        // Declining or cancelling clears the pending request, so a later settings
                        // result does nothing.
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * The type and track are stored first so that the asynchronous permission result can pick them
     * up. An immediate grant clears them again.
     */
    private void handleStoragePermission(int permissionType, int permissionTrack) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = permissionTrack;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED ) {
            switch(permissionType) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other type saves
                // nothing.
                case 1: saveAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE); break;
                case 2: saveAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: saveAsSound(permissionTrack, RingtoneManager.TYPE_ALARM); break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else  {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission type is used as the request code.
                                // onRequestPermissionsResult depends on the values 1 to 3.
                                ActivityCompat.requestPermissions(Radio192174.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                String[] permissionsArray = new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                ActivityCompat.requestPermissions(this, permissionsArray, permissionType);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the permission type set in handleStoragePermission.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every result, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so the grant is checked again
        // directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The flow continues only when both pending values survived. A recreated activity
                // loses them and does nothing.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // #endregion Permission checks

	/**
	 * Saves a track as ringtone, notification sound or alarm sound.
	 *
	 * @param position the playlist index of the track
	 * @param soundType a RingtoneManager sound type
	 */
	private void saveAsSound(int position, int soundType) {
		// Saving needs external storage to be mounted. Otherwise the user is told which sound type
		// failed.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					// Live streams and ringtones on devices without a phone are refused before any
					// work starts.
					if (item.kind.isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The item, its folder and the sound type travel to the service as extras.
						// The service finishes the work and broadcasts the result.
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the localized name of a sound type.
	 *
	 * @param soundType a RingtoneManager sound type
	 * @return the name of the sound type
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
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
				// Only the three RingtoneManager types are valid. Any other value throws,
				// including from the error toasts.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * True if the device has a phone, so ringtones can be set.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone being present.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Asks the playlist manager to load the saved playlist.
     */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.action.LOAD",
				null, this, Radio192174_PlaylistManager.class);
		// The file name is "Radio192174_playlist.json", the same one used by save and expand.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192174" + "_playlist.json");
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

    /**
	 * Shows the track info dialog for the given metadata.
	 * @param item the item showing
	 * @param result the metadata retrieved from the server
	 */
	private void onTrackInfoReady(final AudioItem item, final TrackResult result) {
		// The task and pending item are cleared first, so a rotation does not start the lookup
		// again.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(MEDIA_INFO_DIALOG_ID);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields from an item and its stream metadata.
	 * @param item the item showing
	 * @param result the metadata retrieved from the server, or null
	 */
	private void fillTrackInfo(AudioItem item, TrackResult result) {
		// The empty marker is compared by reference. Only a real result adds the stream lines.
		if (result != null && result != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// The song title from the stream is appended after a blank line. For example, it gives
			// "Station\n\nSong".
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = new StringBuilder()
					.append(result.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, result.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Stream info has no artist, album or year, so those fields are cleared to hide their
		// rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

    /**
	 * Sets the current shuffle mode.
	 * @param shuffleMode a Playlist shuffle mode (on or off)
	 * @param toastText a text to show the user
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		if (audioService != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				currentPlaylist.shuffleMode = shuffleMode;
			}
		}

		SharedPreferences audioPrefs =
				getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

		if (audioPrefs != null) {
			SharedPreferences.Editor audioEditor = audioPrefs.edit();
			if (audioEditor != null) {
				// The enum name is stored and commit() writes it synchronously. A renamed enum
				// constant would no longer match a value stored earlier.
				audioEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				audioEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the current repeat mode.
	 * @param repeatMode a Playlist repeat mode (off, one track, or all tracks)
	 * @param toastText a text to show the user
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences audioPrefs =
				getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

		if (audioPrefs != null) {
			SharedPreferences.Editor audioEditor = audioPrefs.edit();
			if (audioEditor != null) {
				audioEditor.putString("REPEAT_MODE", repeatMode.name());
				audioEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

    /**
     * Shows a dialog box asking the user to confirm the action.
     *
     * @param message a message to show
     * @param dialogListener a listener for OK and Cancel button presses
     * @param cancelListener a listener for the Back button press
     */
	private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener);

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Updates the play and pause buttons based on the current playlist and playback state.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button only shows when playing and the playlist is this activity's, so one
		// button is always visible.
		boolean playlistPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
	        if (playlistPlaying) {
		        playButton.setVisibility(View.GONE);
	        } else {
		        playButton.setVisibility(View.VISIBLE);
	        }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
	        if (playlistPlaying) {
		        pauseButton.setVisibility(View.VISIBLE);
	        } else {
		        pauseButton.setVisibility(View.GONE);
	        }
        }
    }

	/**
	 * Checks whether the media URL differs from the one whose html was bad last time.
	 *
	 * @param mediaUrl the current media URL playing
	 * @return true if we should fetch the html, otherwise false
	 */
	private boolean hasChangedHtml(String mediaUrl) {
		// A null URL counts as unchanged, so no fetch is made.
		return mediaUrl != null && !mediaUrl.equals(lastBadHtml);
	}

	/**
	 * The media URL whose html was bad, so we don't have to retrieve it again.
	 */
	volatile String lastBadHtml;

	// #region Audio service helpers

	/**
	 * An AudioServiceReceiver intercepts the broadcasts sent by the audio service so this
	 * activity can respond to state change events. We register this receiver in onStart()
	 * and unregister in onStop().
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives media broadcast events including the position for the current track
		 * relative to the entire duration.
		 *
		 * @param context the context for receiving the intent
		 * @param intent the intent this is responding to
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this activity's playlist.
			if (isPlaylistPlaying()) {
				// State changes affect UI, so we should make sure the playlist is playing
				// before doing anything about it.
				if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
					intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

					// valueOf throws on an unknown or null state name. The service must send a
					// State name with every STATE_CHANGED broadcast.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop, the title is cleared unless it already shows the no-track
							// placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							syncPlaybackUi();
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

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

				} else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

					// A now-playing text that arrives while stopped is blanked, unless the
					// placeholder is showing. Empty text becomes the no-track placeholder.
					if (text != null && text.length() != 0) {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
                    } else {
                        text = getString(R.string.no_track);
                    }

					setTrackTitle(text);
				} else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do for track changes.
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
	 * An SetRingtoneReceiver intercepts the broadcasts sent by the SetRingtoneService
	 * so we can know when an item has been handled.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives media broadcast events for setting the ringtone.
		 *
		 * @param context the context for receiving the intent
		 * @param intent the intent this is responding to
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

	/**
	 * Receives broadcasts from the audio cache service; they need no handling here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives audio cache broadcast events.
         *
         * @param context the context for receiving the intent
         * @param intent the intent this is responding to
         */
        @Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Shows the given text in the current time view.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Stops blinking the current time and shows it again.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the current time.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Resets the seek bar and the current time.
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
	 * True if the cached file of the given media URL exists.
	 */
	private boolean isCachedFileAvailable(String mediaUrl) {
		// A cached file counts only with the cache service bound and a non-empty URL, and only if
		// the file exists at the path the service reports.
		return audioCacheService != null && mediaUrl != null && mediaUrl.length() > 0
				&& new File(audioCacheService.getPath(mediaUrl)).exists();
	}

	/**
	 * An instance of the receiver that listens to service broadcasts.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * An instance of the receiver that listens to service broadcasts.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * An instance of the receiver that listens to playlist loading broadcasts.
	 */
	private Radio192174.PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * An async task for cleaning up cache items.
	 */
	private Radio192174.CacheCleanupTask cacheCleanupTask;
	/**
	 * Background pass that brings the cache service's records in line with the playlist and
	 * playback state. It reads fields of the activity set in 'activity', so that field must be
	 * assigned before execute(). It returns a Boolean that says whether any cache record changed.
	 */
	final class CacheCleanupTask extends AsyncTask<Object, Void, Object> {
		Radio192174 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Nothing can be reconciled without both a playlist and a bound cache service. In that
			// case the task reports no change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteStale = CacheSettings.isCacheEnabled();
				boolean playIncoming = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Items count as "current" only when the service is playing this same
					// playlist. Otherwise the empty item stands in, so that isSameTrack matches
					// nothing.
					boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem currentItem = (isPlaylistPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty());

					int size = activity.playlist.size();
					// Checking isCancelled() on every pass lets onStop() cut a long playlist
					// short. Records already changed stay changed.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String mediaUrl = item.uri;
							boolean isCurrentPlayingItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(mediaUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(mediaUrl);
								// A record marked as downloaded is reset when keepCached() is
								// false, or when the cached file is no longer on disk. This keeps
								// the list from offering a file that is gone.
								if (cacheItem.downloaded && (!deleteStale || !activity.isCachedFileAvailable(mediaUrl))) {
									activity.audioCacheService.setDownloaded(mediaUrl, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are only resumed when they are cacheable and not
								// live. Live streams have no file to download.
								if (playIncoming && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isStream()) {
										activity.audioCacheService.requestDownload(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Reset the state of items that are no longer playing.
									if (!isPlaylistPlaying || !isCurrentPlayingItem) {
										// A PLAYING or STREAMING record that no longer matches the
										// service's current item drops back to STOPPED. This
										// clears stale state left by an earlier session.
										activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's record is rewritten from the service's live
							// state. A stopped service leaves the record as the branches above set
							// it.
							if (isPlaylistPlaying && isCurrentPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the downloaded flags are checked. Playback
					// states are left as they are, because there is nothing to compare them with.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String mediaUrl = item.uri;

							if (activity.audioCacheService.hasItem(mediaUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(mediaUrl);
								if (cacheItem.downloaded && (!deleteStale || !activity.isCachedFileAvailable(mediaUrl))) {
									activity.audioCacheService.setDownloaded(mediaUrl, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			// The result is boxed so that onPostExecute can unbox it. A null result is never
			// returned here.
			return new Boolean(changed);
		}

		/**
		 * Runs on the UI thread after doInBackground(Params...).
		 *
		 * @param result The result of the operation computed by doInBackground(Params...).
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			// A cancelled task must not touch the adapter, because the activity may already be
			// stopped.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The service connection provides a binder that we can use to talk to the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// The binder holds a reference to the service. If that reference is empty, audioService is
		// null and only serviceBound is set.
		@Override
		public final void onServiceConnected(ComponentName className,
		                               IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// The UI is refreshed first so the controls match the service before the playlists are
			// compared.
			syncPlaybackUi();

			if (audioService != null) {
				// Playback that is paused when the activity binds starts the time blinking at
				// once. Without this the paused state would not show until the next broadcast.
				if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
				if (playlist != null && audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// A service with a non-empty playlist keeps it. The activity only adopts that
					// list when it is the same playlist, which keeps the service's current index
					// and state. An empty or null service list is replaced by the activity's own.
					if (serviceList != null && serviceList.size() != 0) {
						if (playlist.matches(serviceList)) {
							playlist = serviceList;
							audioService.playerType = 3;
							// Turning auto start off means handing the playlist over does not
							// begin playback by itself.
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					// refreshPending asks for track 0 to play once both the service and the
					// playlist exist. It is cleared so that play happens once.
					if (refreshPending) {
						// If we were waiting to bind to the service to update the playlist,
						// do it now, after we've actually bound to the service.
						playTrackAt(0);
						refreshPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * The service connection for the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Here the cast and get() assume a live reference. A null from get() would fail on the
			// next line.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The cache file name ties cache records to this activity's playlist.
			audioCacheService.openFile("Radio192174_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// The cache listener is dropped with the service so that nothing calls into a service
			// that has gone.
			playerControls = null;
		}
	};

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.action.SAVE",
				null, this, Radio192174_PlaylistManager.class);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192174" + "_playlist.json");

		// The playlist is handed over through a static slot rather than the intent. The slot must
		// be set before startService, because the manager reads it when handling SAVE.
		Radio192174_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Takes the current index and playback state over from the service's playlist and
	 * hands the playlist to the service.
	 *
	 * @param newPlaylist the playlist to hand to the service
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Both a service and a new playlist are needed. Otherwise the service's playlist is left
		// alone.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Playlist statics must be ready before the comparisons below.
				Playlist.prepare();
				// An equal list needs no index copying. Only the playback state is carried over
				// further down.
				if (!serviceList.isSameObject(playlist)) {
					// A list that is not the same playlist (by isSameAs) belongs to another owner.
					// The method returns without handing the new list to the service, so that
					// playback elsewhere is not taken over.
					if (!serviceList.matches(newPlaylist)) {
						return;
					}

					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only if it still points at the track actually
					// playing. If not, the current item is looked up in the new list, first as an
					// item and then by URL. For example, a reloaded list whose item objects differ
					// still matches when the URL is the same.
					if (index == -1 || !AudioItem.sameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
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

					// An index of -1, or one past the end of the new list, leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied even when the lists are equal, so the new list reports
				// what the service is doing.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Listens for playlist loading broadcasts and notifies the appropriate activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives playlist broadcasts.
		 *
		 * @param context the context for receiving the intent
		 * @param intent the intent this is responding to
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist oldPlaylist = null;

			// LOADED: the saved playlist was read from file, and the new list is taken from the
			// manager's static slot.
			if ("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean keepRunning = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					oldPlaylist = serviceList;

					// The new list is only pushed to the service when the service has no list or
					// is playing this activity's list. Another activity's playback is left
					// running.
					if (oldPlaylist == null || oldPlaylist.matches(playlist)) {
						keepRunning = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio192174_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					updateAdapter();
					// The loaded list is saved again straight away, so the file holds the repeat
					// and shuffle modes just applied.
					savePlaylistToFile();

					// audioService cannot be null here, because keepRunning is only true after the
					// null check above.
					if (keepRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null) {
						if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}

			} else if ("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// NOT_LOADED: there is no saved file, or it is older than the age limit, so the
				// playlist is rebuilt from the track resources.
				refreshPlaylist();
			} else if ("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean keepRunning = false;

				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					oldPlaylist = serviceList;

					if (oldPlaylist == null || oldPlaylist.matches(playlist)) {
						keepRunning = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio192174_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					updateAdapter();

					if (keepRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops even when no playlist came back, so it cannot spin
				// forever.
				hideRefreshAction();
			} else if ("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// valueOf throws on a status name it does not know. The manager must only send
					// PlaylistStatus names.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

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

	/**
	 * Shows a transient message in the main view.
	 *
	 * @param messageText the message to show. The text is assumed to be localized.
	 */
	private void showToast(String messageText) {
		// Empty or null text shows nothing. A single Toast is reused, so quick taps replace the
		// message instead of queuing several.
		if (messageText != null && messageText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	// #endregion Audio service helpers

	// #region Load playlist helpers

	/**
	 * Creates or updates the list adapter for the current playlist.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			// The adapter is created once. Later playlists are swapped into it so the RecyclerView
			// keeps its state.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio192174);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

            // Restore saved song position, if we have one.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The list position saved by savePlaylistPosition is restored here. It defaults to
                // 0 when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

			// A pending refresh only plays track 0 when the service is stopped, or paused on a
			// different playlist. Other playback is not interrupted. The flag is cleared either
			// way.
			if (refreshPending && playlist != null && audioService != null) {
				boolean isSamePlaylist =
						playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
     * Creates and loads a playlist, restoring the saved state if there is one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio192174_activity_title);
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View view = audioControlsStub.inflate();
            if (view == null) {
                audioControlsStub.setVisibility(View.GONE);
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
        // setHasFixedSize tells the RecyclerView that item changes do not resize it. The list uses
        // this whenever the adapter is notified.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationInfo.getIndex(this);
        }

		boolean gotSavedData = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState, spelling included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Saved data counts when a track info request was in flight or the info dialog was
			// open. Either case makes the playlist load below ignore the age limit.
			gotSavedData = (pendingTrackItem != null ? true : showingTrackInfo);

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

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A restart never plays on its own. Only a later refresh sets this flag.
		refreshPending = false;

        // While the manager is still busy with this playlist, nothing is started again. Its
        // broadcast will deliver the result.
        if (!Radio192174_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist is expanded from the track resources.
            boolean isStored = Playlist.isExpandable(this,
                    R.array.Radio192174_track_types, R.array.Radio192174_track_files);

            playlistExpandable = isStored;

            if (isStored) {
                needRefreshAction = true;

                // The age limit is 86400000 ms, which is 24 hours. It becomes 0 when dialog state
                // was restored. The manager receives 0 as MAX_AGE_MILLISECS.
                loadPlaylistIfStale((!showingTrackInfo && !gotSavedData ? DateUtils.DAY_IN_MILLIS : 0L));
            } else {
                // Non-stored playlists are built directly from the resource arrays on the UI
                // thread. The arrays must have matching lengths for titles and descriptions to
                // line up.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio192174/radio_playlist_687175_236164_192174";
                playlistBuilder = playlistBuilder.withResources(this,
                        R.array.Radio192174_track_files,
                        R.array.Radio192174_track_titles,
                        R.array.Radio192174_track_descriptions,
                        R.array.Radio192174_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.className = this.getClass().getName();

                playlist = playlistBuilder.build();
                updateAdapter();
            }
        } else {
			// On a fresh start during a pending load, the expandable flags are worked out again.
			// After a rotation the saved values were already restored above.
			if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192174_track_types, R.array.Radio192174_track_files);
			}

			// An expansion still running when the activity is recreated shows the animation again.
			if (Radio192174_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
        }

		// Hardware volume keys control the media stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once, at creation.
            rotation = display.getRotation();
        }

		// -1 means "resolve the color from the theme" in applyThemeColors. The toolbar swatch may
		// override it later.
		applyThemeColors(-1);
    }

	/**
	 * Creates the track info dialog and the progress dialog.
	 *
	 * @param id The id of the dialog
	 * @return the dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case MEDIA_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The dialog view is inflated once and kept in trackInfoView. onPrepareDialog
				// fills it and onSaveInstanceState reads its scroll position.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
				break;
			case PROGRESS_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog also cancels the metadata task. The
						// pending item is cleared so that a restore does not start the lookup
						// again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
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

	/**
	 * Saves the list position when the activity goes to the background.
	 */
	@Override
	protected void onPause() {
        super.onPause();

		savePlaylistPosition();
		// onPause clears the flag that onRetainCustomNonConfigurationInstance set. It is only true
		// between that call and the next pause.
		retainingInstance = false;
	}

    // #endregion Load playlist helpers

	/**
	 * Refreshes or reloads an expandable playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdManager.resume();

			PlaylistStatus status = Radio192174_PlaylistManager.readStatus(this);
			// An EXPANDED playlist is rebuilt on restart. A SAVED playlist is reloaded only if it
			// is older than 24 hours (86400000 ms).
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Notes that the instance is being retained for a configuration change.
	 *
	 * @return the object returned by the base class
	 */
	private boolean retainingInstance;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag only marks that the instance is being retained. The base class still decides
		// what object is returned.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Save the instance state for restoring settings on rotated screen.
     *
     * @param savedInstanceState the bundle to add values
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

		// An in-flight metadata request is saved so that onCreate can restore it and count it as
		// saved data.
		if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// old trackInfoScrollY is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	/**
	 * Called when the activity has been restored from a previous state.
	 *
	 * @param savedInstanceState the bundle of previous settings
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves an expanded playlist, unbinds from the service and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean hasSavedPlaylist = Radio192174_PlaylistManager.isSavingOrExpanding(this);

			// An expandable playlist is written to file on stop only when no saved copy exists, so
			// an existing file is not overwritten on every stop.
			if (!hasSavedPlaylist) {
				savePlaylistToFile();
			}
		}

		// The cleanup task is cancelled before unbinding, because it reads the service fields in
		// the background.
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		// serviceBinding is reset together with serviceBound, so the next onStart binds again.
		if (serviceBound) {
			// Release information about the service's state.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

        // Each receiver is unregistered and set to null. This matches the null checks in onStart,
        // so none is registered twice.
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// Cached views are dropped so the next lookup finds the current views after a restart.
		trackTitleView = null;
		seekBar = null;

		// The refresh animation is stopped and the pending start is cleared, so a stale animation
		// does not return with the menu.
		hideRefreshAction();
	}

	/**
     * Create or inflate the options menu so the items can be added to the action bar.
     *
     * @param menu The options menu in which you place your items.
     *
     * @return You must return true for the menu to be displayed;
     * if you return false, the menu will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share item's icon is only set inside this branch. Hidden share removes the
                // item entirely.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else {
            menu.removeItem(R.id.share);
		}

        // refreshMenuItem is only kept when a refresh action is needed. A progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base helper is passed false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Clean up variables that might otherwise leak resources.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running track info task is cancelled so that its listener cannot post work after the
		// activity is destroyed.
		if (trackInfoTask != null) {
			// Make sure the track info task stops and gets garbage collected.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Dropping the service reference keeps a late callback from using the destroyed activity's
		// service.
		audioService = null;
	}

	/**
	 * Handles the options menu items.
	 *
	 * @param item The selected menu item.
	 *
	 * @return true to consume the item here; false to pass it along to the base class
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int menuItemId = item.getItemId();
		switch (menuItemId) {
            case R.id.refresh:
                // The list position is saved before refreshing, so the rebuilt list scrolls back
                // to it through updateAdapter.
                savePlaylistPosition();
                refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
				handled = true;
                break;
            case R.id.share:
				{
					String text = "";

					// Sharing prefers the service's current track. The no-track placeholder is
					// never shared as a title, and the URL is only added when the item allows it.
					if (audioService != null && audioService.hasTrack()) {
						// Share the current track if possible
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
								!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.showsUri()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					} else {
						if (playlist != null && playlist.getCurrentIndex() != -1) {
							text = buildNowPlayingText(playlist.getCurrentItem());
						}
					}

					// An empty text falls back to a label built from the accent color, so the
					// share text is never empty.
					if (text.length() == 0) {
                        text = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);

					startActivity(intent);

					handled = true;
				}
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
				// This only shows a message and does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

	/**
	 * Called before show dialog.
	 * @param id The id of the dialog to be shown
	 * @param dialog The dialog to be shown
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case MEDIA_INFO_DIALOG_ID:
				// The fields are only filled while showingTrackInfo is set. A stale dialog shown
				// after a restore keeps its old text.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							// A missing title falls back to a placeholder. The other fields hide
							// their heading, divider and text together when empty.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleTextView.setText(trackInfoTitle);
							} else {
								titleTextView.setText(getString(R.string.track_has_no_title));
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

								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so that it runs after layout; scrolling
									// before layout would have no effect. It restores the offset
									// saved across rotation.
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
                break;
            case PROGRESS_DIALOG_ID: {
				// The progress dialog starts the lookup when it is prepared. pendingTrackItem must
				// therefore be set before showDialog(PROGRESS_DIALOG_ID).
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams ask the stream server for listener and bitrate data. Other
					// items read tag metadata from the file or URL.
					if (item.kind.isStream()) {
						// A URL whose page earlier failed is not fetched again. The dialog opens
						// at once with empty stream info.
						if (hasChangedHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask.ResultListener shoutcastListener = new StreamInfoTask.ResultListener() {
								@Override
								public void onResult(TrackResult info) {
									onTrackInfoReady(item, info);
								}

								/**
								 * Only codes -3 and -1 keep the HTML (as Radio192174$15 does);
								 * every failure closes the progress dialog with a message (as
								 * Radio192174$18).
								 */
								@Override
								public void onError(String html, int status) {
									switch (status) {
										case StreamInfoTask.ERROR_HTTP:
										case StreamInfoTask.ERROR_NO_STATUS:
											lastBadHtml = html;
											break;
									}
									removeDialog(PROGRESS_DIALOG_ID);
									Toast.makeText(Radio192174.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							};
							StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						} else {
							onTrackInfoReady(item, TrackResult.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoListener trackListener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo metadata) {
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									// The listener may run off the UI thread, so dialog work is
									// posted to the handler.
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(PROGRESS_DIALOG_ID);
											fillTrackInfo(item, null);
											// fillTrackInfo runs first to reset the fields. The
											// metadata then overrides them, and the title is only
											// replaced when the metadata has a non-empty one.
											if (metadata != null) {
												if (metadata.title != null && metadata.title.length() > 0) {
													trackInfoTitle = metadata.title;
												}
												trackInfoAlbum = metadata.album;
												trackInfoArtist = metadata.artist;
												trackInfoYear = metadata.year;
											}
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(MEDIA_INFO_DIALOG_ID);
										}
									});
								}
							}
						};
						if (item.isLocalAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(trackListener);
							trackInfoTask = assetTask;
							try {
								String url = item.uri;
								String folder = (playlist != null ? playlist.folder : null);
								// Asset paths are relative to the playlist folder when it is set.
								// For example, folder "a" and url "b.mp3" give "a/b.mp3". With no
								// folder the url is used as is.
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// A missing asset still opens the dialog, showing only the
								// playlist's own title and description.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(PROGRESS_DIALOG_ID);
											fillTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(MEDIA_INFO_DIALOG_ID);
										}
									});
								}
							}
						} else {
							RemoteInfoTask urlTask = new RemoteInfoTask(trackListener);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG_ID);
						}
					});
				}
                break;
			}
			default:
				break;
        }
    }

	/**
	 * Prepares the options menu before showing it.
	 *
	 * @param menu The options menu.
	 *
	 * @return true to display the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Binds to the service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        IntentFilter filter;

		sourceType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding starts once. serviceBinding blocks repeated binds until the connection arrives
		// or onStop resets it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent playIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed. The intent's extras only take effect
			// when it is also started.
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here and unregistered in onStop. The null checks stop a second
		// registration if onStart runs twice.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The UI is synced at once for the case where the service was already bound before this
		// start.
		syncPlaybackUi();
	}

	/**
	 * Applies the toolbar colors to the player controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarActionColor, int toolbarColor) {
		// A -1 action color keeps the controls' current background. The text color is still
		// applied below.
		if (toolbarActionColor != -1) {
			this.toolbarColor = toolbarActionColor;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(toolbarColor);
	}

	/**
	 * Apply the theme colors to the drawable buttons.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		// -1 means that no toolbar text color was given, so the color is taken from the toolbar
		// theme attribute. If the theme attribute cannot be resolved, the previous themeColor
		// stays.
		if (toolbarTextColor == -1) {
			int resIdNoActionBar = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (resIdNoActionBar != 0) {
                Context themeRef = ThemeUtils.getThemedContext(this, resIdNoActionBar);
                themeColor = ThemeUtils.getTextColor(themeRef);
			}
		} else {
			themeColor = toolbarTextColor;
		}
		// The secondary color starts equal to the main one. It keeps that value when the theme has
		// no usable color.
		secondaryThemeColor = themeColor;

		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context themeRef = ThemeUtils.getThemedContext(this,
					resId);
			secondaryThemeColor = ThemeUtils.getAccentColor(themeRef, themeColor);
		}

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN tints only the drawn pixels of the icons, so their transparent parts stay
            // clear.
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192174_activity_title);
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

	/**
	 * Saves the first visible list position and the playlist state.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// -1 means no item is fully visible, for example during a scroll. 0 is stored instead,
			// so the restore never scrolls to -1.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = (listIndex != -1 ? listIndex : 0);

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The playback state and current index are saved together with the list
						// position, whenever a playlist exists.
						prefsEditor.putString("playerState",
								playlist.playbackState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	private void refreshPlaylist() {
		// The application context is used, so that the expansion work does not depend on this
		// activity instance.
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192174.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio192174_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Radio192174/radio_playlist_687175_236164_192174";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.className = this.getClass().getName();

		// The empty template must be in the static slot before the service starts, because the
		// manager expands into it.
		Radio192174_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192174_track_files);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192174_track_titles);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192174_track_descriptions);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192174_track_types);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192174" + "_playlist.json");
		// Saving after expansion means the next start can load the file instead of rebuilding.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The animation shows now, or as soon as the menu exists. EXPANDED or an expansion error
		// hides it.
		showRefreshAction();
	}

	// #region Audio browsing menu helpers

	/**
	 * Gets the shuffle mode from the playlist, then the service, else sequential.
	 *
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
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

    // #endregion Audio browsing menu helpers

	// #region Audio player UI helpers
	/**
	 * Shows the progress icon on the refresh item.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			// The progress display is handed to the support library helper. The pending flag is
			// cleared because it is now shown.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// If the menu isn't ready yet, show the progress when it's ready.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hides the progress icon on the refresh item.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
    // #endregion Audio player UI helpers

	// #region Miscellaneous helper methods

	/**
	 * True if the service is playing this activity's playlist.
	 */
	private boolean isPlaylistPlaying() {
		// All player UI updates depend on this check. Broadcasts about another playlist's playback
		// are ignored.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Updates the track title, the current time and the play and pause buttons.
	 */
	private void syncPlaybackUi() {
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (audioService.hasTrack()) {
					// The title is only pulled from the service when no title view is cached yet.
					// Views dropped in onStop or playTrackAt force a refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Start updating the progress bar
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					// The progress updater reposts itself every 1000 ms while the service plays.
					// It stops after the first tick that finds playback not running.
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Sets the current track title.
	 * @param titleText the title to show
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Play the audio file for the current playlist item.
	 *
	 * @param position the current playlist index to play
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			// The index is set before the adapter lookup, so the service receives a playlist that
			// already points at the chosen track.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ?
				adapter.getItem(position) : null);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
				startService(intent);

				// The cached title view is dropped so the next sync sets the title of the new
				// track.
				trackTitleView = null;

				// If the service is not bound yet, the play intent is also used to bind.
				// onServiceConnected then updates the UI.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					// If already bound to service, just update UI
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Builds the context menu for a track.
	 *
	 * @param menu The context menu that is being built
	 * @param position The playlist index of the track
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Invalid positions build no menu at all. A null item still gets the sound and share
		// entries, but no info entry.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The menu group carries the action and the item id carries the playlist index.
				// onContextItemSelected decodes both.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs a phone. isPhoneAvailable also treats a missing telephony service as
			// available.
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
     * Handles a context menu item selection.
     *
     * @param menuItem The context menu that is being built.
     * @return true if the context menu item was handled correctly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // The index is the value associated with each menu context item.
        int index = menuItem.getItemId();

        // The item id is the playlist index. -1 is passed to the base class.
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            // The group number is also the permission type: 1 is ringtone, 2
                            // notification, 3 alarm. It is kept pending until permissions are
                            // granted.
                            handleStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            // Only start the activity if we've got an intent.
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

						if (item != null) {
                            item.kind.isStream();

							// Showing the progress dialog starts the lookup in onPrepareDialog,
							// using this pending item.
							pendingTrackItem = item;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the request is sent to the service by intent
                                // with the same autoplay choice.
                                audioCacheService.requestDownload(currentItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);

								startService(intent);
                            }

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(currentItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);

								startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
							audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;

						// If it's playing the same playlist, cancel it in the player
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.resetPlayback();

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						} else {
							changed = false;
						}

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
						}
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);

								startService(intent);
							}
						}
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Responds when the user selects a specific item from the list.
	 *
	 * @param position The position of the item within the adapter's data set that was touched.
	 */
	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as a view with no position, are ignored.
		if (position >= 0) {
            playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * A dialog for showing track info.
	 */
	private static final int MEDIA_INFO_DIALOG_ID = 2;

	/**
	 * A dialog for showing a progress animation while getting track info.
	 */
	private static final int PROGRESS_DIALOG_ID = 3;

	/**
	 * The last selected item whose metadata we're showing in a dialog.
	 */
	private AudioItem pendingTrackItem;

	/**
	 * The track info layout, with everything inside the ScrollView.
	 */
	private View trackInfoView;

	/**
	 * A value to shows in the artist field of the info dialog.
	 */
	private String trackInfoArtist;

	/**
	 * A value to shows in the album field of the info dialog.
	 */
	private String trackInfoAlbum;

	/**
	 * A value to shows in the year field of the info dialog.
	 */
	private String trackInfoYear;

	/**
	 * A title to shows for the track info dialog.
	 */
	private String trackInfoTitle;

	/**
	 * A value to shows in the Shoutcast metadata field of the info dialog.
	 */
	private String trackInfoShoutcast;

	/**
	 * A value to shows in the description field of the info dialog.
	 */
	private String trackInfoDescription;

	/**
	 * A value to set the scrollview to in the track info dialog.
	 */
	private int trackInfoScrollY;
}
