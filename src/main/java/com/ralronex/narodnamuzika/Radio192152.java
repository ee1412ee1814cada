/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by sending it start
 * intents for play, pause, stop, next and previous, then updates the control strip from the
 * service's broadcasts. The playlist comes from one of three sources: resource arrays built in
 * place, a saved JSON file loaded by Radio192152_PlaylistManager, or an expansion run by that
 * manager. Each result arrives through PlaylistManagerReceiver, which swaps in the new playlist
 * and syncs it with the service. The playlist and audioService fields are the shared state almost
 * every method reads. onStart binds the service and registers three receivers, and onStop undoes
 * all of that and drops cached views. Track info runs as a chain: context menu, progress dialog 3,
 * an async task, a listener, then the info dialog 2. Setting a ringtone runs a two-step permission
 * flow, write-settings first and then storage.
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

/**
 * Acts as the adapter's track-click and context-menu listener and as the click listener for the
 * play, pause and stop buttons. refreshPlaylistView passes this instance to the PlaylistAdapter
 * constructor three times, once for each role.
 */
public class Radio192152 extends AndromoActivity implements PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener, View.OnClickListener {

    /**
     * Shared by every instance of this activity. It is read only by isParentReachable, which
     * passes the "material" key to it.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

    // True when the track info dialog is visible
    boolean showingTrackInfo;

    /**
     * The playlist on screen. It is built from resources in onCreate, replaced by the service's
     * own instance when the two match on connection, and replaced by the manager's copy on load or
     * expand. Many methods treat null as "no playlist yet" and show error_no_playlist.
     */
    private Playlist playlist;

    // The layout manager for the recycler view.
    protected LinearLayoutManager layoutManager;

    // The recycler view used to display the audio list
    protected RecyclerView recyclerView;

    // Set to true while the instance is retained across a configuration change
    private boolean retainingInstance;

    // The display rotation when the activity was created
    private int displayRotation = -1;

    // Set to the menu refresh action item when it's ready, null otherwise
    private MenuItem refreshMenuItem;

    // True if the refresh progress must be shown once the refresh action is ready
    private boolean showRefreshProgress;

    // True if the playlist can be expanded and refreshed
    private boolean playlistExpandable;

    // True if the refresh action is available
    private boolean needRefreshAction;

    // True if the first track should be played once the playlist is ready
    private boolean pendingRefresh;

    // Id used to build the default share text
    int fallbackSourceId = -1;

    // The request code and track index passed in the last permission request
    private int pendingRequestCode = -1;
    /**
     * Holds the list row for a pending ringtone request, with -1 meaning none. Together with
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm), it carries the request across the
     * permission dialog, the system settings screen and the permission result callback. Each of
     * those paths resets both fields to -1 when it finishes or is cancelled.
     */
    private int pendingTrackIndex = -1;

    // Used to deduplicate Metadata Fail events
    volatile String lastBadHtml;

    // The dialog we show when the user chooses "Get Track Info"
    private View trackInfoView;

    // Our scroll state in the Metadata dialog
    int trackInfoScrollY;

    // Metadata that is displayed in the dialog
    String trackInfoTitle;
    /**
     * These strings are filled either by showTrackInfo (streams) or by TrackInfoResultListener
     * (files). onPrepareDialog reads them to build dialog 2, and they are saved and restored
     * through the instance state bundle, so the dialog survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The async task that gets MP3 metadata and/or Shoutcast info.
    // Only keep track of this so we can cancel it if we want to.
    // Null if it's not running.
    TrackInfoTask trackInfoTask;

    // Set to the track info requested, so we can show that both when the
    // dialog is showing and after it's dismissed
    AudioItem pendingTrackItem;

    // Default play mode
    private PlayerMode playerType = PlayerMode.STREAM;

    // Toast used to show messages to the user
    private Toast toast = null;

    // Color the toolbar icons
    private int primaryTextColor = -536870913;
    /**
     * Stored only when onToolbarSwatchReady receives a value other than -1. It is then painted as
     * the background of the music controls strip.
     */
    private int toolbarColor;
    /**
     * Starts equal to primaryTextColor and is replaced by the theme's accent colour whenever the
     * toolbar_theme attribute resolves.
     */
    private int secondaryTextColor = -536870913;

    // Audio service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect.
     * playTrack checks it to decide whether another bindService call is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set before every bindService call, so onStart does not bind a second time while a bind is
     * still pending. onStop clears it, together with serviceBound, only when the bind has
     * completed.
     */
    private boolean serviceStarting = false;

    // Media cache service
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheServiceConnection. While audioCacheService is non-null, the context menu talks
     * to it directly; otherwise it starts AudioCacheService with an intent.
     */
    private boolean audioCacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener trackInfoCache;

    // We update the UI when the service broadcasts something
    private AudioServiceReceiver audioServiceReceiver;

    // We show the results of attempting to save a ringtone when this broadcasts
    private SetRingtoneReceiver setRingtoneReceiver;

    // We update the UI when this receives data
    private PlaylistManagerReceiver playlistManagerReceiver;

    // We update the cache status data asynchronously
    private CacheStatusTask cacheStatusTask;

    // For blinking the current time label
    private boolean blinkVisible = false;  // must be false initially

    // Which context menu and share options are available
    private boolean ringtoneMenuEnabled = false;
    /**
     * The ringtone, notification and alarm entries start disabled and share starts enabled.
     * onCreateTrackContextMenu reads these flags to add entries, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Also gates the share entry of the track context menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * In onCreateOptionsMenu, true pins the share item to the toolbar with its icon, and false
     * removes the item from the menu.
     */
    private boolean shareActionVisible = true;

    // Media control button references.
    // Must be null while the activity isn't running!
    private ImageButton playButton;
    /**
     * Looked up lazily, and shown or hidden opposite to playButton by updatePlayPauseButtons.
     */
    private ImageButton pauseButton;
    /**
     * Found and wired in onCreate. Clicks on it send the service's stop action.
     */
    private ImageButton stopButton;

    /**
     * The UI for the current track.  Must be null while the activity isn't running!
     */
    private TextView trackTitleView;
    /**
     * Nothing in this class assigns it except the Stopped branch of AudioServiceReceiver. Every
     * user checks it for null and, when it is null, updates only the time label.
     */
    private SeekBar seekBar;
    /**
     * Filled lazily by setCurrentTimeText. onStop removes progressUpdater callbacks from it, and
     * the blink timer toggles its visibility.
     */
    private TextView currentTimeView;

    // The most recent text displayed in the playlist title
    private String statusText;

    // Used to post track info results to the UI thread
    private final Handler handler = new Handler();

    /**
     * Builds the text string from the audio item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Produces "title (year, album, artist)" and leaves out empty parts, e.g. "Song (1975,
        // Hits)" when only year and album are set. Web links get the URI appended, and an item
        // with no title falls back to its URI.
        String title = "";
        // A null item skips all of this, so the resource is formatted with an empty title.
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                // We have a title -- should we add some details?
                // Makes text like this:
                //     "title (year, album, artist)"
                String year = item.year;
                String album = item.album;
                String artist = item.artist;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // The three branches decide which part comes first without a leading comma. Only
                // artist gives "Song (Artist)"; year and artist gives "Song (1975, Artist)".
                if (hasYear || hasAlbum || hasArtist) {
                    title += " (";
                    if (hasYear) {
                        title += year;
                        if (hasAlbum) title += ", " + album;
                        if (hasArtist) title += ", " + artist;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                    } else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }
                // For items that show their URI, the URI is appended after a space, for example
                // "Song (1975) " followed by the item's uri.
                if (item.showsUri()) title += (title.length() > 0 ? " " : "") + item.uri;
            } else {
                // With no title, the URI itself is used. If the URI is also null or empty, the
                // title stays empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        // The result is always the listening_to resource wrapped around the built text, even when
        // that text is empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Requests permission to access the external storage, which is needed to save ringtones.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The code and index are stored first, because the dialog callback and
        // onRequestPermissionsResult read the fields rather than the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When permission is missing, either an explanation dialog is shown first or the system
        // request starts at once. In both cases onRequestPermissionsResult continues the work with
        // the stored index.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog asking to grant permission, explaining why we need it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK starts the system request with the stored code, so the
                                    // result comes back under the same 1, 2 or 3 code.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio192152.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancelled
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    // Any button other than OK and Cancel also drops the pending
                                    // request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed -- request the permission right away
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already granted, the request code maps straight to a RingtoneManager
            // type: 1 ringtone, 2 notification, 3 alarm. These are the same numbers used as
            // context-menu group ids and handled in onRequestPermissionsResult.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request completed synchronously, so nothing remains pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Wraps the code to load a playlist we've already saved to a file.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to load the saved playlist file. The outcome comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver;
        // the second one triggers expandPlaylist. onCreate passes 0 when track info was being
        // fetched and one day otherwise, and onRestart passes DateUtils.DAY_IN_MILLIS.
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.action.LOAD", null, this,
                Radio192152_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192152_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows the loaded stream info or track metadata in the "Get Info" dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult trackInfo) {
        // Remove the task, and the dialog, and display the result
        trackInfoTask = null;
        // Clearing the pending item here keeps it out of the next onSaveInstanceState, so a
        // recreated activity will not fetch the info again.
        pendingTrackItem = null;
        if (handler == null) return;
        final Radio192152 theActivity = this;
        // The dialog work is posted to the handler created with the activity, so showDialog and
        // removeDialog run on that thread no matter where the result listener was called.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The progress dialog is removed before the info dialog appears, so the two never
                // stack.
                removeDialog(3);
                // TrackResult.empty() is compared by reference. Passing that exact object, as
                // onPrepareDialog does when it skips the lookup, selects the file-style display
                // with no stream statistics.
                if (trackInfo == null || trackInfo == TrackResult.empty()) {
                    // Normal file -- use metadata only
                    trackInfoTitle = item.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                } else {
                    // Channels and stream
                    String lineSeparator = System.getProperty("line.separator");
                    // A non-empty song title goes below the item title after two line separators,
                    // e.g. "Station", a blank line, then "Now Playing Song".
                    if (trackInfo.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    // Builds five lines: online or offline (status non-zero means online), current
                    // and unique listeners, peak listeners, maximum listeners and bitrate. Each
                    // line is a formatted string resource.
                    trackInfoShoutcast = (trackInfo.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog(2) creates the dialog if needed and then calls onPrepareDialog, which
                // copies the fields set above into the views.
                showDialog(2);
                theActivity.hasNewTrackInfo(item.uri);
            }

        });
    }

    ////////// Internal code //////////

    /**
     * Sets and saves the current shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode alreadySet, String toastID) {
        // Both the local playlist and the service's playlist get the mode. They can be separate
        // objects, and each one shuffles on its own.
        if (playlist != null) playlist.shuffleMode = alreadySet;
        Playlist srvPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (srvPlaylist != null) srvPlaylist.shuffleMode = alreadySet;
        // The mode is saved by enum name under PLAYLIST_MODE, in a preferences file shared under
        // the AudioActivity name rather than this activity's own preferences.
        SharedPreferences preferences = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", alreadySet.name());
                editor.commit();
            }
        }
        // The second parameter is the message text itself. The options-menu paths pass null, so
        // they change the mode without a toast.
        if (toastID != null && toastID.length() > 0) showToast(toastID);
    }

    /**
     * Sets and saves the current repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastID) {
        // The service receives the mode through its setter, while the local playlist field is
        // written directly.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved by enum name, next to the shuffle mode in the same preferences file.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastID != null && toastID.length() > 0) showToast(toastID);
    }

    /**
     * Displays the permission dialog that asks the user if you're allowed to do whatever.
     */
    private void showPermissionDialog(String explanation,
                                      DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        // OK and Cancel share one click handler, which tells them apart by the button constant.
        // Back or an outside tap goes to the cancel handler instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(explanation)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Updates the play/pause buttons, based on playback state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and its playlist matches this
        // one. In every other case, including playback of another playlist, the play button shows.
        boolean hasPlaylist = isPlaying && isPlayingThisPlaylist();
        // Lazy lookup. onCreate also fills this field, but the method still works if it runs
        // first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if we want to call the server for this track; false if it looks
     * like we already called it.
     */
    private boolean hasNewTrackInfo(String html) {
        // Returns false for null and for a string equal to the one last stored in lastBadHtml. Any
        // other string, including an empty one, returns true.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Saves the selected track as a ringtone, notification or alarm sound, if possible.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        // The checks run in this order: storage mounted, playlist present, index valid, item not a
        // live stream, and device able to take a ringtone. Each failure ends with its own long
        // toast.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    if (selectedItem.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone type needs telephony, which isCellPhone reports.
                        // Notification and alarm sounds are allowed on any device.
                        if (isCellPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService does the actual work with the item, its folder
                            // and the type. It answers with RINGTONE_SET or ERROR broadcasts,
                            // which SetRingtoneReceiver receives.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the user for permission to change system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // As in the storage request, the code and row are kept so the flow can continue after the
        // system settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Request in a dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the permission activity
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // specifically.
                                settingsIntent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                // Request code 50 is matched in onActivityResult, which calls
                                // requestRingtonePermission with the stored values once the app
                                // can write settings.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Creates and/or shows a toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated toggles replace the visible text instead
            // of queueing several toasts.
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
     * Applies the toolbar theme, given the text color.
     * If the color is -1, uses the color from the toolbar theme.
     */
    private void applyToolbarTheme(int toolbarColor) {
        // -1 means "take the text colour from the toolbar_theme attribute". If that attribute does
        // not resolve, primaryTextColor keeps its previous value, which at first is the field's
        // initial value.
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, com.ralronex.narodnamuzika.R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryTextColor = toolbarColor;
        }
        // Secondary starts as primary and becomes the theme's accent colour only when the theme
        // resolves.
        secondaryTextColor = primaryTextColor;

        int themeId = ThemeUtils.resolveAttr(this, com.ralronex.narodnamuzika.R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeId), primaryTextColor);
        }

        // SRC_IN tinting replaces the colour of each icon's opaque pixels. Missing views are
        // skipped one by one.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) playImageView.setColorFilter(primaryTextColor,
                PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) pauseImageView.setColorFilter(primaryTextColor,
                PorterDuff.Mode.SRC_IN);
        TextView trackTitleTextView = (TextView) findViewById(
                R.id.track_title);
        if (trackTitleTextView != null) trackTitleTextView.setTextColor(
                primaryTextColor);
        TextView currentTimeTextView = (TextView) findViewById(
                R.id.time_current);
        if (currentTimeTextView != null) currentTimeTextView.setTextColor(
                primaryTextColor);
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) stopImageView.setColorFilter(primaryTextColor,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the current time label.
     */
    private void setCurrentTimeText(String text) {
        // Lazy lookup. onStop does not clear this field, so it normally survives a stop and start.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Tells the audio service to start the specified track on the current playlist.
     */
    private void playTrack(int trackIndex) {
        // The index is stored on the local playlist before the playlist goes to the service, so
        // the service starts at the chosen row.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The service's player type, auto-play flag and playlist are all set before the start
            // intent, because the service reads them when it handles the play action.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The track index travels as an extra; the play action comes from the service
            // instance.
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi look the view up again and
            // rewrite the now-playing title.
            trackTitleView = null;
            // If the service is not bound yet, it is bound here; onServiceConnected then refreshes
            // the UI. When it is already bound, the UI refreshes at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playlistServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the title text at the top of the controls strip.
     */
    private void setTrackTitle(String title) {
        // statusText is saved in the instance state, and the Stopped handling compares it with the
        // no_track text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Turns a ringtone type from one of the RingtoneManager.TYPE_xxx constants
     * to a string.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager constants are accepted. Callers pass just those,
                // through setRingtoneFromItem.
                throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play restarts from the playlist's current index, or 0 without a playlist. The
            // playlist goes to the service again first, so the service plays this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // The player type is also sent as an extra, with the same value just set on
                    // the service field.
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Play the previous track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter playlistAdapter =
                                recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Play the next track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // The same rule applies to next; the local move is marked as a manual
                        // advance.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter playlistAdapter =
                                recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }


    ///////////////////////////// Playlist /////////////////////////////

    /**
     * The receiver that will call back to us when the service is connected.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and get() may return null. Every later
            // use checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the service is paused on this playlist, the time label starts blinking again.
            // onStop stopped the blink timer.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            // Merge rules: if the service holds a non-empty playlist matching ours, the activity
            // adopts the service's instance, so both share one object and one cursor. If the
            // service's playlist is empty or missing, it receives ours. If it holds a different
            // non-empty playlist, nothing changes.
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                if (srvPlaylist != null && srvPlaylist.size() != 0) {
                    if (playlist.matches(srvPlaylist)) {
                        playlist = srvPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(srvPlaylist);  // this should refresh the list
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested refresh starts the first track only once the service exists. The
                // flag is cleared so the track does not start twice.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; the audioService reference is not cleared.
            serviceBound = false;
        }
    };

    /**
     * The receiver that will call back to us when the audio cache service is connected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the service instance and points it at this activity's cache data file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.openFile("Radio192152_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The cache info listener is dropped when the cache service goes away.
            trackInfoCache = null;
        }
    };

    /**
     * Called by the blink timer to blink the current time display.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. Because blinkVisible starts false, the first tick hides
            // the label and the second shows it.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A runnable that updates the progress bar, and runs continuously when the player is in
     * a Playing state.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // When the service reports -1, the label shows 0:00 and the seek bar is given the -1
            // value.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself every 1000 ms while the service is playing and
                    // stops once it is not. updatePlaybackUi starts it again, and onStop removes
                    // it from both views.
                    if (audioService.isPlaying()) {
                        // Repost the progress update
                        seekBar.postDelayed(this, 1000l);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repost the progress update
                        currentTimeView.postDelayed(this, 1000l);
                    }
                }
            }
        }
    };

    /**
     * A background pass over the playlist that fixes cache records: downloaded flags for files
     * that are missing, play statuses of tracks that are not current, and the status of the
     * current track. It returns a Boolean telling whether the list needs a redraw.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Every method reads the playlist, audioService and audioCacheService through this
         * reference.
         */
        Radio192152 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Return true if the cache status of any track has changed,
            // so we can decide whether to refresh the list.
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // download follows the cache-enabled setting and cleanup follows the auto-download
                // setting. Both values are read once per run.
                boolean download = CacheSettings.isCacheEnabled();
                boolean cleanup = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item is taken only when it is playing this playlist.
                    // Otherwise AudioItem.empty() stands in, so isSameAs fails for every row.
                    boolean playlistIsPlaying =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count; ++pos) {
                        // Cancellation is checked before each row, so a cancelled task stops
                        // partway through the list.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem metadata = activity.audioCacheService.getItem(filename);
                                if (metadata.downloaded) {
                                    // With caching disabled, hasFile is false for every row, so
                                    // each downloaded record is reset to not downloaded, and any
                                    // reset requests a redraw.
                                    boolean hasFile = download &&
                                            activity.audioCacheService != null &&
                                            filename != null && filename.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(filename))).exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState status = metadata.state;
                                // When auto-download is on, queued downloadable non-stream items
                                // have their download requested again. Other statuses fall through
                                // to the play-status check.
                                if (cleanup && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream())
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the current item of the playing playlist.
                                    if (!playlistIsPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's status is written from the service's state on
                            // every pass. Each write counts as a change, so while playing or
                            // paused every run asks for a redraw.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                filename, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                filename, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            filename, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Just flush missing files, no playback state to update
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count; ++pos) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem metadata = activity.audioCacheService.getItem(filename);
                                if (metadata.downloaded) {
                                    boolean hasFile = download &&
                                            activity.audioCacheService != null &&
                                            filename != null && filename.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(filename))).exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result goes back boxed as a Boolean, matching the cast in onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never touches the UI. Otherwise the list redraws only when some
            // record changed.
            if (!isCancelled()) {
                boolean needToUpdate = ((Boolean) result).booleanValue();
                if (needToUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter playlistAdapter =
                            activity.recyclerView.getAdapter();
                    if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Plays the track at the specified index.
     */
    @Override
    public void onTrackSelected(int index) {
        // Negative row indices are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int context_row) {
        // Each entry uses the row index as its item id and its action as its group id (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected reads both values
        // back.
        if (playlist != null && playlist.isValidIndex(context_row)) {
            AudioItem item = playlist.getItem(context_row);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the row has an item. A null item gets the
                // generic header and no info entry.
                menu.add(6, context_row, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and telephony, which matches the check in
            // setRingtoneFromItem.
            if (ringtoneMenuEnabled && isCellPhone())
                menu.add(1, context_row, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, context_row, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, context_row, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, context_row, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id carries the row index set when the menu was built, and -1 goes straight to
        // the superclass.
        int index = item.getItemId();
        if (index != -1) {
            // onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6. Groups 11 to 19 are handled
            // for menu items that carry those ids, and unknown groups go to the superclass.
            switch (item.getGroupId()) {
                default:
                    result = super.onContextItemSelected(item);
                    break;
                case 1:
                    // Set ringtone
                    if (ringtoneMenuEnabled) {
                        // When the app may already write settings, the flow goes straight to the
                        // storage permission. Otherwise it asks for write-settings first, and
                        // onActivityResult continues from there.
                        if (canWriteSettings())
                            requestRingtonePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    // The event counts as handled even when the entry is disabled, so the
                    // superclass never sees it.
                    result = true;
                    break;
                case 2:
                    // Set notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    result = true;
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    result = true;
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String subject = buildNowPlayingText(audioItem);
                                // If the built text is empty, the station name found by
                                // fallbackSourceId is used instead.
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            StationInfo.getName(this, fallbackSourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    result = true;
                    break;
                case 6:
                    // Track info: the progress dialog starts the task that loads it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            // The item is stored for onPrepareDialog, which starts the lookup when
                            // dialog 3 shows. Storing it also lets onSaveInstanceState keep the
                            // request across recreation.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
                            // Downloads go to the bound cache service directly, or to an intent
                            // that starts it. Group 11 asks for auto-play after the download and
                            // group 12 does not.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item2.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item2.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // A download is cancelled only while the cache service is bound; there
                            // is no intent fallback for it.
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    result = true;
                    break;
                case 14:
                    // Groups 14 and 15 both just play the row, the same way a row tap does.
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                case 18:
                    // Reset the saved progress
                    if (audioService != null && playlist != null) {
                        boolean markIt = false;
                        // For the current track, playback is reset in the service and the cached
                        // progress set to 0. For other rows, only the cached progress is reset,
                        // and only if the cache service is bound. The list redraws only when
                        // something was reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            markIt = true;
                            if (audioCacheService != null) {
                                String filename =
                                        playlist.getUri(index);
                                audioCacheService.setProgress(filename, 0);
                            }
                        } else if (audioCacheService != null) {
                            String filename =
                                    playlist.getUri(index);
                            audioCacheService.setProgress(filename, 0);
                            markIt = true;
                        }
                        if (markIt) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                case 19:
                    // Delete file
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                // Deleting works like downloading: the bound service is called
                                // directly, otherwise a DELETE intent with the item's URI starts
                                // it.
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflate and init the UI
        super.onCreate(savedInstanceState);

        // The title comes from a string resource. The same string feeds
        // getActivityTitleForAnalytics.
        setToolbarTitle(R.string.Radio192152_activity_title);

        // Inflate custom controls, and turn off if they fail
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            // If inflation produced no view, the stub is hidden.
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick, which switches on the view id.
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

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // provide this view.
        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the fallback source ID
        if (fallbackSourceId == -1)
            fallbackSourceId = StationInfo.getIndex(this);

        // Refresh tracks every 1 day
        long refreshIntervalMillisecs = 1000l  // seconds
                * 60  // minutes/hour
                * 60  // hours
                * 24; // days

        // Get the previous settings
        boolean wasGettingTrackInfo = false;
        // Restores the track info state, refresh flags and title saved by onSaveInstanceState. The
        // keys must match, including the "LastBad7Html" key.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Remember we were getting or showing track info
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a fetch in progress or a visible dialog counts as "getting track info", which
            // makes the later load ignore the file's age (max age 0).
            wasGettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            showRefreshProgress = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load or expand the playlist, if the playlist manager isn't already doing that.
        pendingRefresh = false;
        // If the manager is already loading or expanding, no new request starts. On a cold start
        // the flags are worked out from the resources; on recreation they come from the bundle.
        if (Radio192152_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.ralronex.narodnamuzika.R.array.Radio192152_track_types,
                        com.ralronex.narodnamuzika.R.array.Radio192152_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets the refresh spinner. If the menu does not exist yet,
            // startRefreshProgress only records the request.
            if (Radio192152_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Expandable playlists are loaded from the saved JSON file, and their result arrives
            // later by broadcast. Other playlists are built right here from the four resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    com.ralronex.narodnamuzika.R.array.Radio192152_track_types,
                    com.ralronex.narodnamuzika.R.array.Radio192152_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The interval works out as 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; 0 is
                // passed instead while track info is being restored.
                loadPlaylist(wasGettingTrackInfo ? 0l : refreshIntervalMillisecs);
            } else {
                // Create the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path, source and modes are set in expandPlaylist, so both paths
                // describe the same playlist.
                builder.path = "Radio192152/radio_playlist_687175_236164_192152";
                Playlist.PlaylistExpander expander = builder.withResources(this,
                        R.array.Radio192152_track_files,
                        R.array.Radio192152_track_titles,
                        R.array.Radio192152_track_descriptions,
                        R.array.Radio192152_track_types);
                // The repeat mode always starts OFF. Shuffle comes from getShuffleMode, which
                // falls back to SEQUENTIAL when neither a playlist nor the service exists yet.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                // This first call creates the adapter and scrolls to the saved list position.
                refreshPlaylistView();
            }
        }

        // This makes sure the hardware volume buttons affect the music
        // stream even if it's not currently playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad banner
        AdManager.setupBanner(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));

        // Store the original rotation
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once, at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the text colour is read from the toolbar theme; onToolbarSwatchReady later
        // repaints with the real swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The base class is told not to apply its own window colour handling.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // This screen always uses the toolbar.
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this as a list screen rather than a detail screen for the base class.
        return false;
    }

    /**
     * The class names for Up navigation come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Return the Parent Activity for Up Navigation
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // The layout holds the recycler, the controls stub and the ad container.
        setContentView(com.ralronex.narodnamuzika.R.layout.audio_main);
    }

    /**
     * Creates our dialogs lazily.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the "getting track info" spinner. Other ids go
        // to the superclass.
        switch (id) {
            case 2:
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept because onPrepareDialog and onSaveInstanceState look
                // up its children. It is replaced whenever dialog 2 is created again.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops a running task, clears the pending item so it is
                // not saved, and removes the dialog. When no task is running, cancel does nothing
                // extra.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel the download!
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task still running is cancelled with interruption, so its listener no longer has work
        // to do for this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show or remove the share action
        if (shareActionVisible) {
            // The share item is pinned to the toolbar and given its icon only when
            // shareActionVisible is set; otherwise it is removed.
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

        // The refresh item is kept so startRefreshProgress can expand it. A spinner requested
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // Before expanding, the list position and playback state are saved.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String subject = "";
                // With a track in the service, the share text is its now-playing text, unless that
                // equals no_track, with the URI appended for items that show it. Otherwise the
                // text is built from the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        subject += (subject.length() > 0 ? " " : "") +
                                currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        subject = buildNowPlayingText(item2);
                    }
                }
                // Any empty result falls back to the station name, so a share always carries some
                // text.
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            StationInfo.getName(this, fallbackSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                result = true;
                break;
            // The repeat items count as handled only when a playlist exists; without one they fall
            // through to the superclass.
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
            // The shuffle items leave result false, so the superclass also sees them after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        // Only items left unhandled here reach the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the list position and the playlist state
        savePlaylistState();
        // onRetainCustomNonConfigurationInstance sets this flag, and every pause clears it.
        retainingInstance = false;
    }

    /**
     * Fills in the track info dialog, or starts loading the track info
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is true. Each section's heading, divider
        // and text show together only when its value is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title text.
                        titleView.setText(getString(R.string.track_has_no_title));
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
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; scrolling earlier
                            // would be clamped to the unmeasured height.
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
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup for the pending item. Each path either sets
            // trackInfoTask or posts a runnable that removes the spinner.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Streams whose URI passes hasNewTrackInfo are queried with StreamInfoTask.
                // Otherwise the dialog shows straight away with the empty result and no stream
                // details.
                if (item.kind.isStream()) {
                    // Streams: query the stream info
                    if (hasNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoResultListener listener = new StreamInfoResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // Files: read the track metadata
                    pendingTrackItem = item;
                    TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
                    // Asset files are opened as file descriptors, with the playlist folder
                    // prepended. For example, folder "music" and uri "a.mp3" give "music/a.mp3",
                    // and a null or empty folder uses the uri alone.
                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailureTask(this, item));
                            }
                        }
                    } else {
                        // Files that are not assets are read through RemoteInfoTask using their
                        // URI.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after it was cleared, the spinner is removed
                // on the next loop.
                handler.post(new NoPendingItemTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending track index, not anything in the result, carries the row index. The fields are
        // cleared after any result, including the ones passed to the superclass.
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as not granted, so the ringtone is not set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A stored EXPANDED status expands
        // again, and SAVED reloads the file if it is at most one day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio192152_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Remembers that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being handed over across a configuration change; onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the activity state you will need next time you load this activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the "currently getting info" item, not the dialog state
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // Save the rest of the variables
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        // The scroll offset is read from the live view only while the dialog shows. When nothing
        // is written, onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null &&
                (scrollView = trackInfoView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is saved so onCreate can restore it through setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set defaultPlayMode
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the playlist service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playlistServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Set up the broadcast receiver to monitor playback states
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Set up the broadcast receiver for the ringtone service results
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Set up the broadcast receiver to update the playlist when it has been refreshed
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the UI if we're returning
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, disconnects from the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to its file on stop, unless the manager is itself
        // saving or expanding.
        if (playlistExpandable &&
                !Radio192152_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        // The cache status task is cancelled so it does not touch views after the stop.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Both flags are cleared here, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (blinkTimer != null)
            blinkTimer.stop();
        // Dropping these views makes them be looked up again after restart; updatePlaybackUi
        // rewrites the title because trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar colour was found, and the controls strip keeps its background. The
        // text colour is applied in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playlistControlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (playlistControlLayout != null)
                playlistControlLayout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Code 50 returns from the write-settings screen. If the permission is now held and a
        // request is still pending, the storage permission step runs; otherwise the pending
        // request is dropped.
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Saves the list position and the playlist state, typically when pausing.
     */
    private void savePlaylistState() {
        // Save the top row in the playlist view
        if (layoutManager != null) {
            // The first fully visible row is saved under listIndex, with 0 when no row is fully
            // visible. refreshPlaylistView scrolls back to it.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION)
                topPosition = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        // The playlist's playback state is saved by enum name together with its
                        // current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and its playlist matches this one. Many UI paths use it
     * to ignore another playlist's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true if the app may change system settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so the answer is always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void expandPlaylist() {
        // The manager receives the playlist description through its static setter before the
        // EXPAND intent starts. The intent names the four resource arrays and the file to save to
        // once expanded.
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192152_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192152/radio_playlist_687175_236164_192152";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio192152_PlaylistManager
                .setCurrentPlaylist(builder.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192152_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192152_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192152_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192152_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192152_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, arrives,
        // and also in onStop.
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter; later calls swap the playlist into the existing
            // one.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this, this, this, playlist,
                                R.layout.audio_list_row_radio192152));
            } else {
                PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);  // this should refresh the list
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The scroll position saved by savePlaylistState is restored, with row 0 when none
                // was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // Start the first track if a refresh asked for it
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingTheSame =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingTheSame)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Get the initial shuffle mode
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

    /**
     * Checks if this device has telephony services.
     */
    private boolean isCellPhone() {
        boolean result = false;
        TelephonyManager tel = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. A device reporting PHONE_TYPE_NONE does
        // not.
        result = tel == null || tel.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Shows the refresh progress on the refresh action, or remembers to show it
     * once the action is ready.
     */
    private void startRefreshProgress() {
        // When the refresh item exists, its action view is expanded at once. Otherwise the request
        // is recorded and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Stops the refresh progress on the refresh action.
     */
    private void stopRefreshProgress() {
        // Any recorded request is also cleared, so a later menu creation does not restart the
        // spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Sets up the UI, based on whether we're playing or not.
     */
    private void updatePlaybackUi() {
        // Nothing changes unless the service is playing this playlist, so another playlist's
        // playback leaves the controls alone.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only after the view reference has been cleared, as
                // playTrack and onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Start the progress updates if it's playing
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single updater chain, even when this
                        // method runs several times.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000l);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Start with the correct play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistFile() {
        // The playlist goes to the manager through its static setter before the SAVE intent. The
        // PLAYLIST_SAVED reply needs no action.
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.action.SAVE",
                null, this, Radio192152_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192152_playlist.json");
        Radio192152_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(intent);
    }

    ///////////////////////////// Analytics /////////////////////////////

    /**
     * Returns the activity type used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // The type string reported to the base class's analytics.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title resource set in onCreate.
        return getString(R.string.Radio192152_activity_title);
    }

    /**
     * Gets the analytics event name, "radio_event".
     */
    private static String getAnalyticsEventName() {
        // Lower-cases the type and appends "_event".
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * A broadcast receiver that we use to monitor the AudioService for state changes.
     * When it receives broadcasted intents, it updates the appropriate UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not change these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    // Update the play/pause buttons and the title
                    String state = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra(
                            "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws on a null or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        default:
                            break;
                        // On Preparing, the now-playing title is shown and the pause button
                        // appears, blinking stops and the time resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On Playing, updatePlaybackUi restarts the once-a-second progress
                        // updates.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // On Stopped, the seek bar is looked up if needed and reset, the play
                        // button returns, and blinking stops.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Don't change the title text if it's "no track"
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // On Paused, the play button returns and the time label starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                    }
                    // The list redraws after every state change, so the rows show the new status.
                    RecyclerView.Adapter playlistAdapter =
                            recyclerView.getAdapter();
                    if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the progress bar
                    if (seekBar != null) {
                        // Without the extra, the position defaults to 0 and 0:00 is shown.
                        int seekPosition = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeString);
                    } else {
                        int seekPosition = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeString);
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update the text view with the now-playing title
                    String text = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, a title other than no_track is
                    // blanked instead: for example "Song" with state Stopped becomes "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    // Error messages from the service replace the title text.
                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A broadcast receiver that we use to get data from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are received, and neither changes the UI.
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * A broadcast receiver that we use to monitor the playlist manager
     * (when it loads, saves or expands the playlist).
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only hand the new playlist to the service if it isn't playing another one
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // A loaded playlist always restarts with repeat OFF. The shuffle mode is read
                // before the swap, so it carries over from the old playlist or the service.
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                Playlist currentPlaylist = Radio192152_PlaylistManager
                        .getCurrentPlaylist();
                // When the manager has no playlist, nothing changes.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // Leaving the labelled block early leaves the service with its own playlist
                    // when it is playing a different one.
                    refresher:
                    {
                        // Sync the AudioService playlist with the new one
                        final Playlist aPlaylist = playlist;
                        if (audioService != null && aPlaylist != null) {
                            final Playlist srvPlaylist = audioService.getPlaylist();
                            if (srvPlaylist != null) {
                                Playlist.prepare();
                                // If the service already holds this very object, only the playback
                                // state is copied below.
                                if (!srvPlaylist.isSameObject(playlist)) {
                                    if (!srvPlaylist.matches(aPlaylist)) {
                                        // Another playlist is playing, leave it alone
                                        break refresher;
                                    }
                                    // Keep the current track selected
                                    int position = srvPlaylist.getCurrentIndex();
                                    if (position == -1 ||
                                            !AudioItem.sameTrack(
                                                    srvPlaylist.getItem(position),
                                                    audioService.getCurrentItem())) {
                                        AudioItem currentItem =
                                                audioService.getCurrentItem();
                                        position = -1;
                                        if (currentItem != null) {
                                            position = aPlaylist.indexOf(
                                                    currentItem);
                                            if (position == -1)
                                                position = aPlaylist.indexOfUri(
                                                        currentItem.uri);
                                        }
                                    }
                                    if (aPlaylist.isValidIndex(position))
                                        aPlaylist.setCurrentIndex(position);
                                }
                                // The new playlist takes the service's playback state.
                                aPlaylist.playbackState =
                                        audioService.getState();
                            }

                            audioService.setPlaylist(aPlaylist);
                            audioService.playerType = 3;
                        }
                    }

                    refreshPlaylistView();
                    // A freshly loaded playlist is written back to its file straight away.
                    savePlaylistFile();
                    // When the service had no playlist or one matching the previous list, it is
                    // handed the new one even if the block above left early.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Blink while paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // This is just like the refresh action!
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Only hand the new playlist to the service if it isn't playing another one
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                Playlist currentPlaylist = Radio192152_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // Same merge as the load branch: a different playlist in the service is left
                    // alone, otherwise the current track is mapped into the new list.
                    refresher:
                    {
                        // Sync the AudioService playlist with the new one
                        final Playlist aPlaylist = playlist;
                        if (audioService != null && aPlaylist != null) {
                            final Playlist srvPlaylist = audioService.getPlaylist();
                            if (srvPlaylist != null) {
                                Playlist.prepare();
                                if (!srvPlaylist.isSameObject(playlist)) {
                                    if (!srvPlaylist.matches(aPlaylist)) {
                                        // Another playlist is playing, leave it alone
                                        break refresher;
                                    }
                                    // Keep the current track selected
                                    int position = srvPlaylist.getCurrentIndex();
                                    if (position == -1 ||
                                            !AudioItem.sameTrack(
                                                    srvPlaylist.getItem(position),
                                                    audioService.getCurrentItem())) {
                                        AudioItem currentItem =
                                                audioService.getCurrentItem();
                                        position = -1;
                                        if (currentItem != null) {
                                            position = aPlaylist.indexOf(
                                                    currentItem);
                                            if (position == -1)
                                                position = aPlaylist.indexOfUri(
                                                        currentItem.uri);
                                        }
                                    }
                                    if (aPlaylist.isValidIndex(position))
                                        aPlaylist.setCurrentIndex(position);
                                }
                                aPlaylist.playbackState =
                                        audioService.getState();
                            }

                            audioService.setPlaylist(aPlaylist);
                            audioService.playerType = 3;
                        }
                    }

                    // The list redraws with the expanded playlist. The manager was told to save
                    // after expanding.
                    refreshPlaylistView();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Don't need to do anything here.
            } else if ("com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Turn off the progress indicator if expanding failed
                String statusText = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum.valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
                    // effect: it stops the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        default:
                            // Nothing to do here
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * A broadcast receiver for the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives cache service broadcasts and ignores them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ///////////////////////////// Request Tasks /////////////////////////////

    /**
     * Receives the Shoutcast info for streams and shows it in the dialog.
     */
    private class StreamInfoResultListener implements StreamInfoTask.ResultListener {
        /**
         * The activity and the item are captured so the result can be shown for the right track.
         */
        Radio192152 activity;
        AudioItem item;

        StreamInfoResultListener(Radio192152 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(TrackResult streamInfo) {
            // Successful results go through showTrackInfo, which switches the dialogs on the
            // activity's handler.
            activity.showTrackInfo(item, streamInfo);
        }

        @Override
        public void onError(String html, int errorCode) {
            // Only codes -1 and -3 keep the returned HTML, in lastBadHtml.
            switch (errorCode) {
                case StreamInfoTask.ERROR_NO_STATUS:
                case StreamInfoTask.ERROR_HTTP:
                    activity.lastBadHtml = html;
                    break;
            }
            // The progress dialog closes and the user is told that the lookup failed.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the metadata for files in the assets or on the web
     * and shows it in the dialog.
     */
    private class TrackInfoResultListener implements TrackInfoListener {
        Radio192152 activity;
        AudioItem item;

        TrackInfoResultListener(Radio192152 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo metadata) {
            // Clears the running task and the pending item, then swaps the spinner for the info
            // dialog. This mirrors showTrackInfo but runs without posting to the handler.
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(3);
            activity.trackInfoTitle = item.title;
            // Without tags the fields are cleared, so values from an earlier track never show.
            if (metadata != null) {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Files have no stream status, so that section is emptied and stays hidden.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // onPrepareDialog fills the dialog from the fields set above.
            activity.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog when there is no track to get info for.
     */
    class NoPendingItemTask implements Runnable {
        /**
         * Only removes dialog 3. It is posted when the spinner appears with no pending item.
         */
        Radio192152 activity;

        NoPendingItemTask(Radio192152 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Null-checked, because the constructor accepts any activity reference.
            if (activity != null) activity.removeDialog(3);
        }
    }

    /**
     * Removes the progress dialog when an asset track could not be opened.
     */
    class TrackInfoFailureTask implements Runnable {
        /**
         * The item is stored, but run only removes the spinner; the user gets no message.
         */
        Radio192152 activity;
        AudioItem item;

        TrackInfoFailureTask(Radio192152 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            if (activity != null) {
                // Removes the spinner left open after the asset file could not be opened.
                activity.removeDialog(3);
            }
        }
    }
}
