package com.ralronex.narodnamuzika;

import android.annotation.SuppressLint;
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

public class Radio192213 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and shown again after recreation; the Stopped handling compares it
     * with the no_track string.
     */
    private String statusText;
    /**
     * Background for the music controls, taken from onToolbarSwatchReady only when that callback
     * does not pass -1.
     */
    private int toolbarColor;
    /**
     * Taken from the binder in playbackConnection; null until the first connection and after
     * onDestroy, so every control path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; while it is null the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Radio192213.SetRingtoneReceiver setRingtoneReceiver;
    private Radio192213.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a finished pass cannot refresh rows of a stopped screen.
     */
    private Radio192213.CacheStateTask cacheStateTask;
    /**
     * Inflated once by onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu replays
     * the request once the refresh item is found. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True only for expandable playlists; when false onCreateOptionsMenu removes the refresh item
     * entirely.
     */
    private boolean needRefreshAction;
    /**
     * Asks bindAdapter or onServiceConnected to start track 0 once both the playlist and the
     * service are present; onCreate resets it to false.
     */
    private boolean pendingTrackStart;
    /**
     * Vertical scroll of the track-info dialog; captured in onSaveInstanceState and reapplied by
     * onPrepareDialog so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2, filled by showTrackInfo or
     * TrackDetailsListener and saved in onSaveInstanceState; an empty or null value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; non-null means
     * a fetch was started and is parcelled as "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value compared by differsFromLast: AudioItemResolveListener stores a stream uri here when a
     * fetch returns nothing, and stores the page text for the two error codes in onError.
     * Persisted under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need PlaylistManager; it gates saving the playlist file in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 means not yet read; onCreate fills it from StationInfo.getIndex and the share fallbacks
     * pass it to StationInfo.getName.
     */
    int defaultColor = -1;
    /**
     * The list shown by the adapter; onServiceConnected may replace it with the service's own
     * matching object, after which index and state changes made by either side are seen by both.
     */
    private Playlist playlist;
    private CacheListener cacheHolder;
    private PlayerMode playerMode;
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    /**
     * bindRequested stops onStart from issuing a second bindService while one is still in flight;
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Fixed in the constructor and not reassigned here, so the ringtone, notification and alarm
     * entries are not offered while share is.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareOnActionBar;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick so the time text alternates between visible and invisible while
     * paused.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so posted work runs on the looper of the thread that built the
     * activity; task callbacks use it to touch dialogs.
     */
    private final Handler handler;
    private BlinkTimer blinkTimer;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Type 1, 2 or 3 (ringtone, notification, alarm) and the row index of a set-as request waiting
     * on a permission answer; -1 in both means nothing is pending.
     */
    private int pendingType;
    private int pendingIndex;
    boolean showingTrackInfo;
    /**
     * Self-rescheduling tick built in the constructor that refreshes the time text once a second
     * while the service plays.
     */
    private Runnable progressUpdater;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;

    /**
     * Builds the share text for one item as "title (album, artist, year) uri" inside the
     * listening_to format. Missing parts and their commas are left out: title "Song", no album,
     * artist "A", year "1990" gives "Song (A, 1990)".
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised group is added only when at least one of album, artist and
                // year is non-empty, so a bare title gets no empty "()".
                if (haveAlbum || haveArtist || haveYear) {
                    description = description + " (";
                    if (haveAlbum) {
                        description = description + album;
                        if (haveArtist) {
                            description = description + ", " + artist;
                        }

                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    } else if (haveArtist) {
                        description = description + artist;
                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    } else if (haveYear) {
                        description = description + year;
                    }

                    description = description + ")";
                }

                // The uri is appended only for items that say they show it, separated from the
                // title part by one space.
                if (audioItem.showsUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // Every path, including an empty description, goes through the listening_to format.
        description = this.getString(R.string.listening_to, description);
        return description;
    }

    /**
     * First step after write-settings is granted: checks external-storage write permission, then
     * either asks for it or performs the action. When a request is made the answer returns to
     * onRequestPermissionsResult with the type as request code, and the row is read back from
     * pendingIndex.
     */
    private void checkPermissionAndSetAs(int type, int position) {
        // Stored before any request because the permission callback receives only the request
        // code, not the row.
        this.pendingType = type;
        this.pendingIndex = position;
        int permissionResult = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // Shows an explanation first when the system says one is due; only the OK button goes
            // on to the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio192213.this.pendingType = -1;
                                Radio192213.this.pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1, 2 or 3), which is what
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio192213.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio192213.this.pendingType);
                                break;
                            default:
                                // Any answer other than OK drops the pending request so a later
                                // permission result does nothing.
                                Radio192213.this.pendingType = -1;
                                Radio192213.this.pendingIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or an outside touch dismisses the dialog without a button, so the
                    // pending request is dropped here too.
                    public final void onCancel(DialogInterface dialog) {
                        Radio192213.this.pendingType = -1;
                        Radio192213.this.pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Maps the menu type to the RingtoneManager type; any other type does nothing but
            // still clears the pending values.
            switch(type) {
                case 1:
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
            }

            this.pendingType = -1;
            this.pendingIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, giving it the oldest
     * acceptable age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver; the latter triggers expandPlaylist. onCreate passes 0 when track
     * info was showing and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.action.LOAD",
                null, this, Radio192213_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192213_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the fetch state at once, then on the handler closes the progress dialog, fills the
     * dialog fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            Runnable task = new Runnable() {
                public final void run() {
                    Radio192213.this.removeDialog(3);
                    // A null result, or one that is the very object TrackResult.empty() returns,
                    // shows only the item title and leaves the status block empty.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the station title, a blank
                        // line, then the song: "Radio X" and "Artist - Song" give "Radio X", empty
                        // line, "Artist - Song".
                        if (trackResult.getSongTitle().length() > 0) {
                            Radio192213.this.trackInfoTitle =
                                    audioItem.title + newLine + newLine + trackResult.getSongTitle();
                        } else {
                            Radio192213.this.trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 reads as offline, anything else as online; the block then
                        // lists current and unique, peak and maximum listeners and the bitrate,
                        // one per line.
                        String onlineStatus = trackResult.status != 0 ?
                                Radio192213.this.getString(R.string.metadata_status_online) :
                                Radio192213.this.getString(R.string.metadata_status_offline);
                        Radio192213.this.trackInfoShoutcast = onlineStatus + newLine +
                                Radio192213.this.getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners) + newLine +
                                Radio192213.this.getString(R.string.metadata_peak_listeners,
                                        trackResult.peakListeners) + newLine +
                                Radio192213.this.getString(R.string.metadata_max_listeners,
                                        trackResult.maxListeners) + newLine +
                                Radio192213.this.getString(R.string.metadata_bitrate,
                                        trackResult.bitrate);
                    } else {
                        Radio192213.this.trackInfoTitle = audioItem.title;
                        Radio192213.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    Radio192213.this.trackInfoArtist = "";
                    Radio192213.this.trackInfoAlbum = "";
                    Radio192213.this.trackInfoYear = "";
                    Radio192213.this.trackInfoDescription = audioItem.description;
                    Radio192213.this.trackInfoScrollY = 0;
                    Radio192213.this.showingTrackInfo = true;
                    Radio192213.this.showDialog(2);
                    Radio192213.this.differsFromLast(audioItem.uri);
                }
            };
            this.handler.post(task);
        }

    }

    /**
     * Applies the mode to the local playlist and to the service's playlist (which may be the same
     * object), stores it as "PLAYLIST_MODE" in the "AudioActivity" preferences and toasts the
     * message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // shows.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The service receives the mode through its setter rather than a field write, unlike shuffle;
     * the local playlist field and the "REPEAT_MODE" preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives;
     * cancelling is reported separately.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing is reported and the service is playing this
     * activity's list; for any other list the play button stays visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingList = isPlaying && this.isServicePlayingList();
        if (this.playButton == null) {
            // Looked up lazily because onStop does not keep the controls and this may run before
            // onCreate wires them.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingList) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingList) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Label used in the "unable to set" messages; callers pass only the three RingtoneManager
     * types, anything else throws IllegalArgumentException.
     */
    private String getSoundName(int type) {
        String name = null;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to
     * skip refetching a stream whose last fetch came back empty, and null counts as no difference.
     */
    private boolean differsFromLast(String html) {
        boolean differs = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            differs = true;
        }

        return differs;
    }

    /**
     * Entered when the system setting permission is missing: after the explanation, OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues the chain from the pending values.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingType = type;
        this.pendingIndex = position;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio192213.this.pendingType = -1;
                        Radio192213.this.pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        Radio192213.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio192213.this.pendingType = -1;
                        Radio192213.this.pendingIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Radio192213.this.pendingType = -1;
                Radio192213.this.pendingIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused and only its text replaced, so rapid toggles of shuffle or repeat update
     * a single toast instead of queueing several; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A swatch of -1 means no colour was supplied, so the text colour of the toolbar theme is
     * used, if the theme attribute resolves; otherwise the supplied colour wins. The accent colour
     * is asked for with the primary colour passed along, then play, pause, stop and the two texts
     * are tinted.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int swatchRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (swatchRes != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, swatchRes));
            }
        } else {
            this.primaryColor = swatchColor;
        }

        this.secondaryColor = this.primaryColor;
        int swatchRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (swatchRes != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, swatchRes), this.primaryColor);
        }

        ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryColor);
        }

        TextView timeTextView = (TextView) this.findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.primaryColor);
        }

        ImageView stopImageView = (ImageView) this.findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row and a non-null item,
     * showing a long toast at the first failure. Streams cannot be set; a ringtone also needs a
     * phone, while notification and alarm sounds do not.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        String unable = this.getString(R.string.unable_to_set_live_stream, this.getSoundName(type));
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    } else if (this.hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The actual work is done by SetRingtoneService, which receives the item,
                        // the playlist folder and the RingtoneManager type; its outcome is
                        // broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unable = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundName(type));
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        }

    }

    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Moves the local cursor first, then, if the adapter has an item at that row and the service
     * is known, hands the playlist to the service and asks it to play that index. The cursor moves
     * even when nothing is sent.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Player type 3 is the value this screen passes to the service in every request it
            // makes.
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // from the service on its next run, since it only sets the title when that view is
            // null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Binding with the same play intent means onServiceConnected runs updatePlaybackUi
                // once the connection exists.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * statusText is recorded before the view lookup so the text is kept for saving even when the
     * view is not found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Publishes a template playlist through the manager's static slot, then asks the manager to
     * expand it from the four resource arrays and save the result to the JSON file. The answer
     * arrives as PLAYLIST_EXPANDED, which installs the list, or ERROR; the refresh progress shown
     * here is hidden by either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio192213_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192213/radio_playlist_687175_236164_192213";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.currentShuffleMode();
        // Repeat starts OFF while shuffle is carried over from the current mode.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Radio192213_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192213_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192213_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192213_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192213_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192213_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone, which is what blocks the ringtone entry.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view; when the menu is not built yet the request is
     * remembered in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * The remembered request is dropped in every case so a later menu build does not show progress
     * again.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, so row state
     * and scroll survive reloads.
     */
    private void bindAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, this.playlist, R.layout.audio_list_row_radio192213));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restores the first visible row that savePosition stored under "listIndex" in this
            // activity's own preferences, 0 if none.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingTrackStart && this.playlist != null && this.audioService != null) {
                boolean isTheSame = this.playlist.matches(this.audioService.getPlaylist());
                // Starts track 0 when the service is stopped, or when it is paused on a different
                // list; a service paused on this same list is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isTheSame) {
                    this.playTrack(0);
                }

                // Cleared whenever both playlist and service were present, whether or not a track
                // was started.
                this.pendingTrackStart = false;
            }
        }

    }

    /**
     * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) plus, with a playlist, its
     * playback state name and current index, in the per-activity preferences that bindAdapter
     * reads.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Compares by matches rather than identity, so a freshly loaded copy of the same list still
     * counts as the one being played.
     */
    private boolean isServicePlayingList() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist());
    }

    // Carries the service's current track position over to a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's current list object, no index is
                // carried; only the playback state is copied below.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // A service playing an unrelated list keeps it untouched and nothing is handed
                    // over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it points at the track
                    // actually playing; otherwise the track is looked up in the new list, first as
                    // an item and then by uri. If the service has no current item the index
                    // becomes -1.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = this.audioService.getState();
            }

            // Reached also when the service had no playlist, in which case the new list is handed
            // over without any index or state transfer.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the service is playing this list. A position of -1 shows "0:00".
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isServicePlayingList()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                // Removing before posting keeps repeated calls from stacking several ticks per
                // second on the same view.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The current playlist goes through the manager's static slot before the SAVE request; the
     * resulting PLAYLIST_SAVED broadcast is ignored by the receiver.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.action.SAVE",
                null, this, Radio192213_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192213_playlist.json");
        Radio192213_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Before Android M there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indices are ignored.
        if (index >= 0) {
            this.playTrack(index);
            Radio192213.buildEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Group ids encode the action and item ids carry the row, so onContextItemSelected can
        // decode both from the chosen MenuItem. Nothing is added for an invalid row.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the row's item exists; otherwise a generic
                // header is used.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and a phone; notification, alarm and share depend only
            // on their flags.
            if (this.ringtoneAllowed && this.hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @SuppressWarnings("EmptyMethod")
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop are sent as service intents,
     * while previous and next act locally when the service is not playing this list.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            String text;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    this.startService(intent);

                    Radio192213.buildEventName();
                    this.getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // Only when the service plays this list are previous and next forwarded to it;
                // otherwise the local cursor moves and the rows are redrawn to show the new
                // current track.
                if (this.isServicePlayingList()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    text = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (this.isServicePlayingList()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    text = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle switches it back to
                // SEQUENTIAL.
                if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    text = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    text = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
                // or mode starts the cycle from OFF.
                Playlist.RepeatMode currentRepeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message;

                switch (currentRepeatMode) {
                    case OFF:
                        message = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }

        }
    }

    /**
     * The item id is the row and the group id the action, as set in onCreateTrackContextMenu; an
     * id of -1 or an unknown group goes to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean processed = true;
        if (index != -1) {
            String text;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        // Each set-as action first needs the system write-settings grant; only
                        // then does checkPermissionAndSetAs ask for storage access.
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetAs(1, index);
                        } else {
                            this.requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetAs(2, index);
                        } else {
                            this.requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetAs(3, index);
                        } else {
                            this.requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        text = "";
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String title = this.describeItem(audioItem);
                                // When the described text is empty the station name from
                                // StationInfo is shared instead.
                                if (title.length() == 0) {
                                    text = this.getString(R.string.listening_to,
                                            StationInfo.getName(this, this.defaultColor));
                                } else {
                                    text = title;
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                String errorMessage = this.getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            text = this.getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            // Only records the item; opening dialog 3 makes onPrepareDialog start
                            // the fetch for it.
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        // Downloads are requested only for downloadable items that are not
                        // streams; the third argument, true here, matches the AUTOPLAY extra used
                        // when the cache service is not bound.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent fallbackIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                fallbackIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                fallbackIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                this.startService(fallbackIntent);
                            }

                            Radio192213.buildEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            // Same as the previous group but with autoplay off.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent fallbackIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                fallbackIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                fallbackIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                this.startService(fallbackIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(index);
                    Radio192213.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(index);
                    Radio192213.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Pause is sent only when the service is playing this list and the row is
                        // playable; the service pauses whatever it is playing, not necessarily
                        // this row.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean stateChanged = false;
                        // With the service on this list, playback is reset as well as the stored
                        // cache progress; otherwise only the cache progress is cleared. Rows are
                        // redrawn only if one of these happened.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            stateChanged = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            stateChanged = true;
                        }

                        if (stateChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting goes through the bound cache service when available, else
                            // through a DELETE intent carrying the uri.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent fallbackIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                fallbackIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                this.startService(fallbackIntent);
                            }
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(item);
            }
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Builds the controls, list and colours, restores dialog and status state, then gets the
     * playlist: built at once for static resources, or requested from PlaylistManager for
     * expandable ones unless the manager is already busy. Loaded results arrive through the
     * receiver that onStart registers.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Radio192213_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id, so the later lookups by
            // R.id.music_controls and the button ids still work.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Kept when already set, for example when the field is restored another way.
        if (this.defaultColor == -1) {
            this.defaultColor = StationInfo.getIndex(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still in progress counts as showing, so the reload below uses the
            // same maxAge as an open dialog.
            wasShowingTrackInfo = this.trackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restoring these flags lets onCreateOptionsMenu rebuild the refresh item and its
            // progress as they were before recreation.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingTrackStart = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        boolean isLoadingOrExpanding = Radio192213_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192213_track_types, R.array.Radio192213_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0L;
                // One day is allowed only when no track info was shown or pending; otherwise 0 is
                // passed.
                if (!this.showingTrackInfo && !wasShowingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Static playlists are built directly from the same resource arrays the manager
                // would use and bound to the list at once.
                Playlist.PlaylistExpander staticBuilder = new Playlist.PlaylistExpander(this);
                staticBuilder.path = "Radio192213/radio_playlist_687175_236164_192213";
                Playlist.PlaylistExpander expander = staticBuilder.withResources(this, R.array.Radio192213_track_files,
                        R.array.Radio192213_track_titles, R.array.Radio192213_track_descriptions, R.array.Radio192213_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.bindAdapter();
            }
        } else {
            // A saved state already carries the expandable and refresh flags, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192213_track_types, R.array.Radio192213_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio192213_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyColors(-1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. With the grant now present the
        // chain continues with the pending type and row; without it the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.checkPermissionAndSetAs(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("EmptyMethod")
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Storing the scroll row and playback state on every pause means bindAdapter can restore them
     * on the next creation.
     */
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is saved only when one exists, so onCreate reads null otherwise.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read only while the dialog is showing; otherwise no value is written and
        // onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @SuppressLint({"InflateParams"})
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id) {
            case 2:
                LayoutInflater infalInflater = LayoutInflater.from(this);
                this.trackInfoView = infalInflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears the flag so it is not reopened after
                        // recreation.
                        Radio192213.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio192213.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling while a fetch runs stops it and removes the dialog so the next
                    // showDialog(3) builds a fresh one; with no task running the cancel only
                    // dismisses.
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio192213.this.trackInfoTask != null) {
                            Radio192213.this.trackInfoTask.cancel(true);
                            Radio192213.this.trackInfoTask = null;
                            Radio192213.this.trackInfoItem = null;
                            Radio192213.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareOnActionBar set in the constructor the share item is pinned to the action bar
        // with its icon; otherwise it is removed.
        if (this.shareOnActionBar) {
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

        // The refresh item exists only for expandable playlists, and a progress request made
        // before the menu existed is replayed here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * -1 as toolbar colour leaves the controls background unchanged; the text colour goes to
     * applyColors, where -1 falls back to the theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(textColor);
    }

    @SuppressWarnings("EmptyMethod")
    protected void onUserLeaveHint() {
    }

    /**
     * The fetch task is cancelled here; the service binding itself is released in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.share:
                String message = "";
                // Sharing prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the item's uri when the item shows it; without a
                // playing service it describes the playlist's current item, and with nothing at
                // all the station name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.describeItem(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, StationInfo.getName(this, this.defaultColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt list can scroll back
                // to it.
                this.savePosition();
                this.expandPlaylist();
                Radio192213.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so super also receives them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                message = this.getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fills dialog 2 from the trackInfo fields or, for dialog 3, starts the fetch for
     * trackInfoItem. The fetch reports back through the listeners below, which close dialog 3 and
     * open dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            // Each of artist, album, year, status and description shows its heading, divider and
            // text only when non-empty; a missing title shows track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descrHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descrLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descrTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descrHeadingView != null) {
                        descrHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descrLineView != null) {
                        descrLineView.setVisibility(View.VISIBLE);
                    }

                    if (descrTextView != null) {
                        descrTextView.setText(this.trackInfoDescription);
                        descrTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after the new text has been
                            // set; it runs only when a description is present.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Radio192213.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descrHeadingView != null) {
                        descrHeadingView.setVisibility(View.GONE);
                    }

                    if (descrLineView != null) {
                        descrLineView.setVisibility(View.GONE);
                    }

                    if (descrTextView != null) {
                        descrTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Streams are queried through StreamInfoTask unless this uri is the one recorded
                // in lastBadHtml, in which case the plain info is shown without fetching.
                if (audioItem.kind.isStream()) {
                    if (this.differsFromLast(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        AudioItemResolveListener listener = new AudioItemResolveListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    TrackDetailsListener detailsListener = new TrackDetailsListener(this, audioItem);
                    String url;

                    // Bundled tracks are read from the APK assets, the path prefixed with the
                    // playlist folder when there is one: folder "F" and uri "a.mp3" open
                    // "F/a.mp3".
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(detailsListener);
                        this.trackInfoTask = assetTask;

                        try {
                            url = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackDetailsTask(this, audioItem));
                            }
                        }
                    } else {
                        // Other non-stream items are fetched from their uri by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(detailsListener);
                        this.trackInfoTask = remoteTask;
                        url = audioItem.uri;
                        remoteTask.execute(new String[]{url});
                    }
                }
            } else if (this.handler != null) {
                // Without an item an error toast closes the progress dialog.
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }


    }

    /**
     * Request codes 1 to 3 come from checkPermissionAndSetAs and map to ringtone, notification and
     * alarm; a denial or an empty result (for example an interrupted request) does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are cleared after every result, including codes handled by super.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: an EXPANDED status re-runs the expansion,
        // SAVED reloads the file with a one-day limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio192213_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Binds the service once per start and registers the three receivers, each only when onStop
     * has cleared it, so a start cannot register twice.
     */
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE starts the service if needed; the START intent carries the player
            // type this screen uses.
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio192213.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio192213.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio192213.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes at once when a service reference survives from an earlier start; otherwise
        // onServiceConnected does it.
        this.updatePlaybackUi();
    }

    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding it.
        if (this.playlistExpandable && !Radio192213_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // Unbinding only when bound keeps unbindService from throwing on a connection that was
        // never made.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        // Forgetting the cached views makes the next lookups find them again, and the title is
        // refreshed from the service on the next updatePlaybackUi.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio192213_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the defaults the rest of the class relies on: no pending request, no binding, share
     * allowed with its action-bar item, and -1 for the unread rotation.
     */
    public Radio192213() {
        this.playerMode = PlayerMode.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareOnActionBar = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.pendingType = -1;
        this.pendingIndex = -1;
        this.playbackConnection = new ServiceConnection() {
            // Stores the service, refreshes the UI, resumes blinking when paused on this list,
            // then reconciles playlists: a matching non-empty service list replaces the local one,
            // an empty or missing one is replaced by the local list, and an unrelated list is left
            // alone.
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder serviceBinder = (ServiceBinder)service;
                Radio192213.this.audioService = (AudioService)serviceBinder.serviceReference.get();
                Radio192213.this.serviceBound = true;
                Radio192213.this.updatePlaybackUi();
                if (Radio192213.this.audioService != null && Radio192213.this.isServicePlayingList() &&
                        Radio192213.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio192213.this.blinkTimer != null) {
                        Radio192213.this.blinkTimer.start();
                    }
                }

                if (Radio192213.this.playlist != null && Radio192213.this.audioService != null) {
                    Playlist servicePlaylist = Radio192213.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio192213.this.playlist.matches(servicePlaylist)) {
                            // Adopting the service's object lets later index and state changes
                            // made by the service show in the list without copying.
                            Radio192213.this.playlist = servicePlaylist;
                            Radio192213.this.audioService.playerType = 3;
                            Radio192213.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio192213.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio192213.this.audioService.setPlaylist(Radio192213.this.playlist);
                        Radio192213.this.audioService.playerType = 3;
                        Radio192213.this.audioService.setAutoPlay(false);
                    }

                    if (Radio192213.this.pendingTrackStart) {
                        Radio192213.this.playTrack(0);
                        Radio192213.this.pendingTrackStart = false;
                    }
                }

            }

            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; the service reference stays until onDestroy.
                Radio192213.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder serviceBinder = (ServiceBinder)service;
                Radio192213.this.audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
                Radio192213.this.cacheBound = true;
                // The cache service keeps its records for this playlist in its own data file.
                Radio192213.this.audioCacheService.openFile("Radio192213_cache.dat");
            }

            public final void onServiceDisconnected(ComponentName className) {
                Radio192213.this.cacheBound = false;
                Radio192213.this.cacheHolder = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            // The first tick after start hides the time text, the next shows it, and so on; the
            // tick rate is set by BlinkTimer.
            public final void run() {
                if (Radio192213.this.currentTimeView != null) {
                    if (Radio192213.this.blinkVisible) {
                        Radio192213.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio192213.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Radio192213.this.blinkVisible = !Radio192213.this.blinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            // Each tick reads the service position; with a seek bar it updates the bar and reposts
            // on it, otherwise it reposts on the time view. It stops rescheduling once the service
            // is no longer playing.
            public final void run() {
                if (Radio192213.this.audioService != null) {
                    int seekPosition;
                    if (Radio192213.this.seekBar != null) {
                        seekPosition = Radio192213.this.audioService.getPosition();
                        if (seekPosition != -1) {
                            Radio192213.this.seekBar.setProgress(seekPosition);
                            Radio192213.this.setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            Radio192213.this.seekBar.setProgress(seekPosition);
                            Radio192213.this.setTimeText("0:00");
                        }

                        if (Radio192213.this.audioService.isPlaying()) {
                            Radio192213.this.seekBar.postDelayed(Radio192213.this.progressUpdater, 1000L);
                        }
                    } else {
                        seekPosition = Radio192213.this.audioService.getPosition();
                        if (seekPosition != -1) {
                            Radio192213.this.setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            Radio192213.this.setTimeText("0:00");
                        }

                        if (Radio192213.this.audioService.isPlaying()) {
                            Radio192213.this.currentTimeView.postDelayed(Radio192213.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Updates the buttons, title, time and rows from the service broadcasts, but only while the
     * service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio192213.this.isServicePlayingList()) {
                String text;
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a name that is not a PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                    switch(state) {
                        // Playing shows pause, stops blinking and starts the time ticks through
                        // updatePlaybackUi; Paused shows play and starts blinking.
                        case Playing:
                            Radio192213.this.updatePlaybackUi();
                            Radio192213.this.updatePlayButtons(true);
                            if (Radio192213.this.blinkTimer != null && Radio192213.this.currentTimeView != null) {
                                Radio192213.this.blinkTimer.stop();
                                Radio192213.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio192213.this.updatePlayButtons(false);
                            if (Radio192213.this.blinkTimer != null) {
                                Radio192213.this.blinkTimer.start();
                            }
                            break;
                        // Preparing shows the new title and resets the time to "0:00" before
                        // playback starts.
                        case Preparing:
                            if (Radio192213.this.audioService != null) {
                                Radio192213.this.setTrackTitle(Radio192213.this.audioService.getNowPlayingText());
                            }

                            Radio192213.this.updatePlayButtons(true);
                            if (Radio192213.this.blinkTimer != null && Radio192213.this.currentTimeView != null) {
                                Radio192213.this.blinkTimer.stop();
                                Radio192213.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio192213.this.seekBar != null) {
                                Radio192213.this.seekBar.setProgress(0);
                            }

                            Radio192213.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped finds the seek bar if needed, resets progress and time, and
                            // clears the title unless it already reads no_track.
                            if (Radio192213.this.seekBar == null) {
                                Radio192213.this.seekBar = (SeekBar) Radio192213.this.findViewById(R.id.seekbar);
                            }

                            if (Radio192213.this.seekBar != null) {
                                Radio192213.this.seekBar.setProgress(0);
                            }

                            Radio192213.this.setTimeText("0:00");
                            Radio192213.this.updatePlayButtons(false);
                            if (Radio192213.this.blinkTimer != null && Radio192213.this.currentTimeView != null) {
                                Radio192213.this.blinkTimer.stop();
                                Radio192213.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio192213.this.statusText != null && !Radio192213.this.statusText.equals(Radio192213.this.getString(R.string.no_track))) {
                                Radio192213.this.setTrackTitle("");
                            }
                            break;
                    }

                    // Rows are redrawn after any state change so their per-track indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = Radio192213.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio192213.this.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio192213.this.seekBar.setProgress(seekPos);
                        text = TimeFormatter.format(seekPos);
                        Radio192213.this.setTimeText(text);
                    } else {
                        int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        text = TimeFormatter.format(seekPos);
                        Radio192213.this.setTimeText(text);
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track; a stopped service with a real
                    // title on screen clears it instead.
                    if (text == null || text.length() == 0) {
                        text = Radio192213.this.getString(R.string.no_track);
                    } else if (Radio192213.this.audioService != null) {
                        AudioService.PlaybackState state = Radio192213.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && Radio192213.this.statusText != null &&
                                !Radio192213.this.statusText.equals(Radio192213.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    Radio192213.this.setTrackTitle(text);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes are ignored here; errors replace the title with the service's
                    // message when one is given.
                    if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                        text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                        if (text != null) {
                            Radio192213.this.setTrackTitle(text);
                        }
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
     * Installs the lists that Radio192213_PlaylistManager reports and drives the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean servicePlayingList;
            Playlist.RepeatMode currentRepeatMode;
            Playlist.ShuffleMode currentShuffleMode;
            Playlist newPlaylist;
            String statusName;
            if ("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service follows this screen if it has
                // no list or its list matches the old one.
                servicePlayingList = Radio192213.this.audioService != null &&
                        (Radio192213.this.audioService.getPlaylist() == null ||
                        Radio192213.this.audioService.getPlaylist().matches(Radio192213.this.playlist));
                // Repeat is reset to OFF on every load, while shuffle keeps the mode of the list
                // being replaced.
                currentRepeatMode = Playlist.RepeatMode.OFF;
                currentShuffleMode = Radio192213.this.currentShuffleMode();
                newPlaylist = Radio192213_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio192213.this.playlist = newPlaylist;
                    Radio192213.this.playlist.repeatMode = currentRepeatMode;
                    Radio192213.this.playlist.shuffleMode = currentShuffleMode;
                    Radio192213.this.syncServicePlaylist(Radio192213.this.playlist);
                    Radio192213.this.bindAdapter();
                    // The freshly loaded list is saved back at once.
                    Radio192213.this.savePlaylistFile();
                    if (servicePlayingList) {
                        Radio192213.this.audioService.setPlaylist(Radio192213.this.playlist);
                        Radio192213.this.audioService.playerType = 3;
                    }

                    Radio192213.this.updatePlaybackUi();
                    if (Radio192213.this.audioService != null && Radio192213.this.isServicePlayingList() &&
                            Radio192213.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio192213.this.blinkTimer != null) {
                            Radio192213.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resources.
                Radio192213.this.expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving, since the expand request already asked the
                // manager to save.
                servicePlayingList = Radio192213.this.audioService != null &&
                        (Radio192213.this.audioService.getPlaylist() == null ||
                        Radio192213.this.audioService.getPlaylist().matches(Radio192213.this.playlist));
                currentRepeatMode = Playlist.RepeatMode.OFF;
                currentShuffleMode = Radio192213.this.currentShuffleMode();
                newPlaylist = Radio192213_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio192213.this.playlist = newPlaylist;
                    Radio192213.this.playlist.repeatMode = currentRepeatMode;
                    Radio192213.this.playlist.shuffleMode = currentShuffleMode;
                    Radio192213.this.syncServicePlaylist(Radio192213.this.playlist);
                    Radio192213.this.bindAdapter();
                    if (servicePlayingList) {
                        Radio192213.this.audioService.setPlaylist(Radio192213.this.playlist);
                        Radio192213.this.audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when no list was delivered.
                Radio192213.this.hideRefreshItem();
            } else if (!"com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio192213.this.hideRefreshItem();
                            break;
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache records of each track with the files and the service state in the
     * background; activity must be assigned before execute, as every read goes through it.
     */
    final class CacheStateTask extends AsyncTask {
        Radio192213 activity;

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean boxedModified = (Boolean) result;
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!this.isCancelled() && boxedModified && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        protected final Object doInBackground(Object[] params) {
            boolean hasCache = this.activity.playlist != null && this.activity.audioCacheService != null;
            boolean anyModified = false;
            if (hasCache) {
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                int trackCount;
                int i;
                AudioItem track;
                String uri;
                boolean isCurrent;
                CacheItem item;
                CacheItem.CacheState state;
                boolean fileOnDisk;
                AudioItem currentItem;
                if (this.activity.audioService != null) {
                    boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    if (matches) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // The loop checks isCancelled each row so cancelling in onStop stops the pass
                    // early.
                    trackCount = this.activity.playlist.size();

                    for(i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            uri = track.uri;
                            isCurrent = track.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                item = this.activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    fileOnDisk = false;
                                    // The file check runs only when CacheSettings.isCacheEnabled()
                                    // is true; otherwise fileOnDisk stays false and the record is
                                    // marked not downloaded.
                                    if (deleteUnused && this.activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File f = new File(this.activity.audioCacheService.getPath(uri));
                                        if (f.exists()) {
                                            fileOnDisk = true;
                                        }
                                    }

                                    if (!fileOnDisk) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        anyModified = true;
                                    }
                                }

                                state = item.state;
                                // Queued records are re-requested when auto download is on, for
                                // downloadable non-stream tracks only; PLAYING or STREAMING marks
                                // are reset to STOPPED on any track the service is not playing
                                // from this list.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.kind.isStream()) {
                                        this.activity.audioCacheService.requestDownload(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyModified = true;
                                }
                            }

                            // The track the service is playing from this list gets STREAMING,
                            // PLAYING or PAUSED from the service; a stopped service leaves its
                            // record as it is.
                            if (matches && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        anyModified = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        anyModified = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    trackCount = this.activity.playlist.size();

                    for(i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            uri = track.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                item = this.activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    fileOnDisk = false;
                                    if (deleteUnused && this.activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File f = new File(this.activity.audioCacheService.getPath(uri));
                                        if (f.exists()) {
                                            fileOnDisk = true;
                                        }
                                    }

                                    if (!fileOnDisk) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        anyModified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(anyModified);
        }
    }

    /**
     * Closes the progress dialog and shows the dialog with just the item's own title and
     * description, used when no details could be read.
     */
    private static final class ShowTrackDetailsTask implements Runnable {
        AudioItem audioItem;
        Radio192213 activity;

        public ShowTrackDetailsTask(Radio192213 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        public final void run() {
            this.activity.removeDialog(3);
            this.activity.showTrackInfo(this.audioItem, null);
        }
    }

    /**
     * Closes the progress dialog and tells the user the track info could not be fetched.
     */
    private static final class TrackInfoErrorTask implements Runnable {
        Radio192213 activity;

        public TrackInfoErrorTask(Radio192213 activity) {
            this.activity = activity;
        }

        public final void run() {
            if (this.activity != null) {
                this.activity.removeDialog(3);
                Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    static final class AudioItemResolveListener implements StreamInfoTask.ResultListener {
        Radio192213 activity;
        AudioItem audioItem;

        public AudioItemResolveListener(Radio192213 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(TrackResult result) {
            // A null result records the stream uri, so differsFromLast returns false for it and
            // the next request shows the plain info without fetching.
            if (result != null) {
                this.activity.showTrackInfo(this.audioItem, result);
            } else {
                this.activity.lastBadHtml = this.audioItem.uri;
                this.activity.showTrackInfo(this.audioItem, TrackResult.empty());
            }

        }

        /**
         * Only codes -3 and -1 keep the page in lastBadHtml; the waiting dialog closes with a toast.
         */
        @Override
        public final void onError(String html, int errorCode) {
            switch (errorCode) {
                case StreamInfoTask.ERROR_HTTP:
                case StreamInfoTask.ERROR_NO_STATUS:
                    this.activity.lastBadHtml = html;
                    break;
            }
            if (this.activity.handler != null) {
                this.activity.handler.post(new TrackInfoErrorTask(this.activity));
            }
        }
    }

    static final class TrackDetailsListener implements TrackInfoListener {
        Radio192213 activity;
        AudioItem audioItem;

        public TrackDetailsListener(Radio192213 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        /**
         * Runs the dialog calls directly, unlike the null case, so this callback has to arrive on
         * the UI thread; null tags post the plain info through the handler.
         */
        @Override
        public final void onTrackInfo(TrackInfo tags) {
            this.activity.trackInfoTask = null;
            this.activity.trackInfoItem = null;
            if (tags == null) {
                if (this.activity.handler != null) {
                    this.activity.handler.post(new ShowTrackDetailsTask(this.activity, this.audioItem));
                }
                return;
            }

            this.activity.removeDialog(3);
            this.activity.trackInfoTitle = this.audioItem.title;
            // Tag values fill artist, album and year; the status block is cleared because it
            // applies only to streams.
            this.activity.trackInfoArtist = tags.artist;
            this.activity.trackInfoAlbum = tags.album;
            this.activity.trackInfoYear = tags.year;
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.audioItem.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }
}
