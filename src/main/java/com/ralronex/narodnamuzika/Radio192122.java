/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to
 * AudioService, while bound to it through playbackConnection. The playlist is either built from
 * resource arrays in onCreate or loaded, expanded and saved by Radio192122_PlaylistManager, whose
 * results come back as broadcasts handled by PlaylistManagerReceiver. Playback changes come back
 * through AudioServiceReceiver broadcasts and through the progressUpdater polling loop, which
 * update the title, time, buttons and list rows. A context menu per row offers track info, sharing
 * and setting a track as a sound; setting a sound first goes through the write-settings and
 * storage permission steps, then starts SetRingtoneService. Binding and receiver registration
 * happen in onStart and are undone in onStop, so code that uses the service checks audioService
 * for null first.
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
 * Activity that shows the radio playlist and controls playback through the AudioService.
 */
public class Radio192122 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    /**
     * -1 means no theme color has been chosen yet; onCreate then replaces it with
     * StationInfo.getIndex, and the share actions pass it to StationInfo.getName for their
     * fallback text.
     */
    int themeColor = -1;

    /**
     * Holds the last text passed to setTrackTitle, so the receiver can compare it with the
     * no_track string and onCreate can restore it from the "StatusText" key.
     */
    private String statusText; // save across orientation changes

    /**
     * Starting values only; onCreate calls applyToolbarColors(-1), which overwrites both fields
     * before any control is tinted.
     */
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and then painted as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Both fields are set in cacheConnection.onServiceConnected; while audioCacheService is null,
     * the cache context-menu actions start AudioCacheService with intents instead of calling it
     * directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Cancelled and cleared in onStop, so a running sync does not refresh the list after the
     * activity stops.
     */
    private Radio192122.CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the content of the track info dialog. showTrackInfo or the
     * TrackInfoListener fill them, onPrepareDialog shows them, and onSaveInstanceState stores them
     * so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up. It is saved as the "GettingTrackInfo" parcelable and
     * read by onPrepareDialog when the progress dialog is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup that is running, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written in the StreamInfoTask error callback and read on the UI thread; volatile makes a
     * write from another thread visible to the reader. A stream whose uri equals this value is not
     * looked up again and gets an empty result.
     */
    volatile String lastBadHtml;

    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * Result of Playlist.isExpandable. It selects the manager-based load in onCreate, the save in
     * onStop and the reload in onRestart, and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when a configuration instance is retained and back to false in onPause.
     */
    private boolean retainedConfig;

    /**
     * The refresh action item whose action view is expanded to show progress; null when the menu
     * has not been created yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show progress that arrived before the menu existed; onCreateOptionsMenu
     * acts on it and it is kept across rotation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list that is shown. On connection it may be replaced by the service's own matching
     * instance, and on manager broadcasts by the updated list.
     */
    private Playlist playlist;

    private CacheListener pendingDialog;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Remember which sound type and which track a permission flow is for, while dialogs, the
     * settings screen and permission results come back later. -1 means nothing is pending, and
     * each path that ends a flow resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * These request codes go to requestPermissions and also select the RingtoneManager type in
     * startSaveWithPermission and onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_REQUEST_ID = 1;
    private static final int SET_NOTIFICATION_REQUEST_ID = 2;
    private static final int SET_ALARM_REQUEST_ID = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    // Context menu group ids.
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    /**
     * Each menu item uses the row position as its item id, so onContextItemSelected dispatches on
     * the group id and treats the item id as the track index. onCreateTrackContextMenu adds only
     * the info, share and three sound groups; the cache and playback groups are handled but not
     * added there.
     */
    private static final int GET_TRACK_INFO = 6;
    private static final int CACHE_REPEAT = 11;
    private static final int CACHE_DOWNLOAD = 12;
    private static final int CACHE_CANCEL_DOWNLOAD = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_CLEAR = 19;

    /**
     * Dialog id of the progress dialog shown during a track info lookup; the finished info dialog
     * uses the literal id 2.
     */
    private static final int GET_TRACK_INFO_NOTIFICATION = 3;

    /**
     * Asset path given to every PlaylistExpander this activity builds.
     */
    private static final String PLAYLIST_SOURCE_PATH = "Radio192122/radio_playlist_687175_236164_192122";
    /**
     * Name of the saved playlist file; the load, expand and save requests all pass it to the
     * playlist manager.
     */
    private static final String PLAYLIST_SOURCE_FILENAME = "Radio192122_playlist.json";

    /**
     * Named preferences file for the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position and player state.
     */
    private static final String PREFERENCES = "com.ralronex.narodnamuzika.AudioActivity";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity's own preferences, written by savePlaylistState; the list index is read
     * back by refreshPlaylistView.
     */
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_LISTINDEX = "listIndex";

    /**
     * Compared with Environment.getExternalStorageState, which returns this string when external
     * storage is mounted.
     */
    private static final String EXTERNAL_STORAGE_MOUNTED = "mounted";

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One Toast is created lazily and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested stops onStart from
     * binding again while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * As initialized, only sharing is offered; the sound items need these flags to be true, and
     * the ringtone item also needs a device that can make calls.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;

    private TextView trackTitleView;
    /**
     * Flipped on each blinkTimer tick to decide whether the time is shown or hidden on that tick.
     */
    private boolean blinkVisible = false;

    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Created with the activity, so runnables posted from lookup callbacks run on the activity's
     * main thread, where dialogs and toasts are handled.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * False whenever the service is not bound or no playlist is loaded, so callers treat both
     * cases as "another list or nothing is playing".
     */
    private boolean isPlaylistPlaying() {
        // Compares list content with matches, not object identity. A reloaded copy of the same
        // list still counts as the one being played.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the share text for one item. For example, title "Song", no album, artist "A", year
     * "1999" gives "Song (A, 1999)", and the listening_to string wraps that. A null item gives the
     * wrapper around an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        StringBuilder trackinfo;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // Null and empty fields are treated the same, so a blank field never adds a stray
                // comma.
                boolean album_ok = album != null && album.length() > 0;
                boolean artist_ok = artist != null && artist.length() > 0;
                boolean year_ok = year != null && year.length() > 0;
                // Parentheses appear only when at least one of album, artist and year is present;
                // with only a year the result is "Song (1999)".
                if (album_ok || artist_ok || year_ok) {
                    title += " (";
                    if (album_ok) {
                        title += album;
                        if (artist_ok) {
                            title += ", " + artist;
                        }
                        if (year_ok) {
                            title += ", " + year;
                        }
                    } else {
                        if (artist_ok) {
                            title += artist;
                            if (year_ok) {
                                title += ", " + year;
                            }
                        } else {
                            if (year_ok) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Items that show their uri get it after a space, even when no parenthesised part
                // was added.
                if (audioItem.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // Without a title the uri stands in, and with neither the text becomes empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
            trackinfo = new StringBuilder(title);
        } else {
            trackinfo = new StringBuilder();
        }
        return getString(R.string.listening_to, trackinfo.toString());
    }

    // Check to see if we have the necessary permissions to write files. If we don't have permissions, request them.
    // If we do have permissions, start the save immediately.
    private void startSaveWithPermission(int saveID, int index)
    {
        // Stored first, so the rationale dialog, the permission result and the settings round trip
        // all know which sound and track to apply.
        pendingRequestCode = saveID;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // This is true after an earlier refusal, so the user sees the explanation before the
            // system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch(which) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The pending request code becomes the permission request
                                        // code, so onRequestPermissionsResult routes by sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio192122.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel falls through to default, and both end the flow by
                                    // clearing the pending values.
                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default:

                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed: ask directly; the pending values stay set until
                // onRequestPermissionsResult reads and clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        saveID);
            }
        } else {
            // Permission is already granted, so the sound is set now and the pending state is
            // cleared straight away.
            switch(saveID) {
                case SET_RINGTONE_REQUEST_ID:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST_ID:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST_ID:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long demandInterval) {
        // Asks the playlist manager service to load the saved file. The interval goes in as the
        // maximum age, so onCreate passes 0 when restoring an open track info dialog and 24 hours
        // otherwise. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.action.LOAD", null, this,
                Radio192122_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_SOURCE_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", demandInterval);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Clears the lookup state at once, then posts the dialog work to the handler so it runs on
        // the main thread whatever thread delivered the result.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(GET_TRACK_INFO_NOTIFICATION);
                    // show dialog here
                    String newline = System.getProperty("line.separator");
                    // A null result or the TrackResult.empty() instance leaves only the item title
                    // and an empty stream section, which onPrepareDialog then hides.
                    if (result != null && result != TrackResult.empty()) {
                        // With a song title the two are joined by a blank line, for example "Radio
                        // X", newline, newline, "Artist - Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the online text, followed by one line each for
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + newline + getString (R.string.metadata_peak_listeners, result.peakListeners)
                                + newline + getString (R.string.metadata_max_listeners, result.maxListeners)
                                + newline + getString (R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no tag data, so these three sections are always hidden in the
                    // stream dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // Set the playback mode.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on this activity's list and on the service's list, which may be a separate
        // object, so both follow the change. The mode name is stored with commit, which writes
        // synchronously, and a toast appears only for a non-empty message; the options menu passes
        // null.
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

        // store preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its own setter, while the local list's field is set
        // directly. A newly loaded or expanded list is reset to OFF by PlaylistManagerReceiver.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclick, DialogInterface.OnCancelListener oncancel) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onclick).
                setNegativeButton(android.R.string.cancel, onclick).
                setOnCancelListener(oncancel).
                create().show();
    }

    // Update current time TextView.
    private void setCurrentTimeText(String text)
    {
        // Looked up lazily and cached, so calls made before the controls exist do nothing rather
        // than fail.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // show or hide buttons
        boolean isplaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isplaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isplaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // compare html content to lastBadHtml String
    private boolean differsFromLastBadHtml(String newBadHtml)
    {
        // Null is never treated as differing, so a stream item without a uri is not looked up.
        return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
    }

    // Check whether the cached file for the given uri exists.
    private boolean isCachedFile(String uri) {
        // False when the cache service is not bound or the uri is empty; otherwise the answer is
        // whether the file at the cache service's path exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Point the new playlist at the track the audio service is currently using and hand it to the service.
    private void replaceCurrentTrackItem(Playlist newPlaylist) {
        // Hands a reloaded list to the service without losing the current track. When the
        // service's list is a different object, it must match the new list or nothing is handed
        // over. Its index is reused if it still points at the service's current item; otherwise
        // that item is found in the new list by equality, then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isSameObject(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // For example, if the service list's index is 4 but the service now plays an
                    // item stored at index 2 of the new list, indexOf gives 2 and the new list is
                    // pointed there.
                    if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An item that is in neither form leaves index -1, which fails this check, so
                    // the new list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the list reports the same state the service is
                // in.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void requestWriteSettingsPermission(int saveID, int index) {
        // Opens the system screen that grants write-settings access to this package.
        // onActivityResult with request code 50 continues the flow, and a refusal or cancel clears
        // the pending values here.
        pendingRequestCode = saveID;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass an optional message directly.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio192122.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Extract the theme text color from the current theme and apply it to the play buttons.
    private void applyToolbarColors(int themeColor) {
        // With -1 the text color comes from the toolbar_theme attribute, if the theme defines one;
        // otherwise the given color is used. The toolbar text color is then derived as that
        // theme's accent, with the text color as fallback.
        if (themeColor == -1) {
            int toolbar_theme = ThemeUtils.resolveAttr(Radio192122.this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio192122.this, toolbar_theme));
            }
        } else {
            this.textColor = themeColor;
        }
        this.toolbarTextColor = this.textColor;
        int toolbar_theme = ThemeUtils.resolveAttr(Radio192122.this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio192122.this, toolbar_theme), this.textColor);
        }

        ImageView playview = (ImageView) Radio192122.this.findViewById(R.id.play);
        if (playview != null) {
            // SRC_IN replaces the icon's color with the text color while keeping its shape.
            playview.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseview = (ImageView) Radio192122.this.findViewById(R.id.pause);
        if (pauseview != null) {
            pauseview.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) Radio192122.this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView currentTimeView = (TextView) Radio192122.this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }
        ImageView stopview = (ImageView) Radio192122.this.findViewById(R.id.stop);
        if (stopview != null) {
            stopview.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set the track as a ringtone, notification sound, or alarm sound.
    private void setAsSound(int index, int type)
    {
        // Checks run in order: storage mounted, playlist present, index valid, item found, not a
        // live stream, and for ringtones a device that can make calls. Each failure shows a long
        // toast naming the sound type where it applies; only when all pass is SetRingtoneService
        // started with the item, its folder and the type.
        String state = Environment.getExternalStorageState();
        if (EXTERNAL_STORAGE_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An index out of range leaves the item null and leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCallingCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Set the track title TextView.
    private void setTrackTitle(String title)
    {
	    // Stored before the view lookup, so the text is kept for saving state even when the view
	    // does not exist yet.
	    statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Get string for ringtone type.
    private String soundTypeName(int type) {
        // Accepts only the three RingtoneManager types this activity uses; any other value throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void playTrack(int index) {
        // Points the list at the track, sends the list to the service and starts it with the track
        // index. The recyclerView is used without a null check, so this needs onCreate to have
        // run.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and take the
            // service's now-playing text, since that method sets the title only while the view is
            // null.
            this.trackTitleView = null;
            // Not bound yet: bind, and onServiceConnected refreshes the UI; bound already: refresh
            // now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Return an event name, used for analytics.
    private static String getEventName() {
        // Lowercases the class label and appends a suffix: "Radio" becomes "radio_event".
        String classname = "Radio";
        String event_name = classname.toLowerCase() + "_event";
        return event_name;
    }

    // Use the playlist manager to start expanding the audio list.
    private void startPlaylistExpand() {
        // Builds a list descriptor with the path, the current shuffle mode and repeat OFF, and
        // publishes it through the manager's static setter before starting the service, which
        // reads it from there. The track resource arrays travel as extras, and
        // SAVE_AFTER_EXPANDING makes the manager store the result, which returns as
        // PLAYLIST_EXPANDED or ERROR.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.action.EXPAND", null, context,
                Radio192122_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_SOURCE_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Playlist todo = builder.build();
        Radio192122_PlaylistManager.setCurrentPlaylist(todo);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192122_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192122_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192122_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192122_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_SOURCE_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the progress action now, or defers it until the menu exists.
        showRefreshAction();
    }

    // Called from onCreate and when the playlist changes.
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter; later calls swap the list into the existing
            // adapter so the list view stays in place.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192122));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the first fully visible row saved by savePlaylistState, or to
                // the top when nothing was saved.
                int listIndex = preferences.getInt(PREFS_LISTINDEX, 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            // If autoPlayPending, start playing the first track.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // list; a paused session on this same list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Get shuffle mode.
    private Playlist.ShuffleMode currentPlaylistMode() {
        // Precedence is this activity's list, then the service, then SEQUENTIAL; the stored
        // preference is not read here.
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

    // Save list and player state to shared preferences.
    private void savePlaylistState() {
        // Nothing is saved before the layout manager exists. With no fully visible row, position 0
        // is stored.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Store the current adapter index in preferences, so we can restore if activity is restarted.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LISTINDEX, index);
                    if (playlist != null) {
                        // The state name and current index are stored only when a list is loaded;
                        // the list position is stored in either case.
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime check exists, so writing settings counts as allowed.
        boolean status = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            status = Settings.System.canWrite(this);
        }
        return status;
    }

    private boolean isCallingCapable() {
        // Starts as true, so a device without a TelephonyManager is treated as able to make calls.
        boolean capable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            // Do not enable Ringtone menu item if device is WiFi only, i.e. there is no cellphone radio.
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }
        return capable;
    }

    private void showRefreshAction() {
        // With the menu not created yet, the request is remembered and onCreateOptionsMenu shows
        // the progress later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        // Always clears the pending flag, so a deferred request is not acted on after the work has
        // ended.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private void updatePlaybackUi() {
        // Get the current playlist state.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 means none is known, shown as "0:00"; other values go through
                // TimeFormatter.
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single progress loop running even when
                        // this method is called many times.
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

    private void savePlaylistToFile() {
        // The list is published through the manager's static setter before the service starts, so
        // the save writes the list as it is now.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.action.SAVE", null, this,
                Radio192122_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_SOURCE_FILENAME);
        Radio192122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String typeChecker = "Radio";
        return typeChecker;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String ad = getString(R.string.Radio192122_activity_title);
        return ad;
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

    /**
     * Each tick applies the current blinkVisible value and then flips it, so the first tick after
     * a start hides the time when the flag is false.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    // Get the track progress and update time and seek bar.
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position once a second and reschedules itself while the service is
        // playing, so the loop stops on its own after a pause or stop. With a seek bar it is
        // posted on the seek bar; otherwise on the time view.
        @Override
        public void run() {
            int pos;
            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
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
                    pos = audioService.getPosition();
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

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // The binder holds a reference to the service. After the UI refresh, a paused session on
        // this list starts the time blinking.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            AudioService aService = (AudioService) sb.serviceReference.get();
            audioService = aService;

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // Update in case ACTION_PLAY initiated by notification.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty list gets this activity's list, so later play commands
                // have something to play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Send the playlist to AudioService.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the playlist instance saved by AudioService, so the track title matches the string in the adapter.
                    if (playlist.matches(servicePlaylist)) {
                        // The adapter is switched to the same instance, so rows and the service
                        // agree on titles and the current index.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // If autoPlayPending, start playing the first track.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // called when process crashes
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service opens this activity's cache data file, before any cache
        // call is made through the field.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            AudioCacheService cService = (AudioCacheService) sb.serviceReference.get();
            audioCacheService = cService;
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            cacheService.openFile("Radio192122_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection also drops the pending dialog listener.
            cacheBound = false;
            pendingDialog = null;
        }
    };

    // Play the item that was selected.
    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored, so a click without a row position does nothing.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // A position outside the list adds nothing, and the platform then shows no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info item appears only when the row has an item; the other items use the row
                // position as well.
                menu.add(GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCallingCapable()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, granted access resumes through
        // startSaveWithPermission, which then checks storage permission; a refusal ends the flow.
        // Both pending values must be set to resume.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // The play button sends the list and its current index, or 0 with no list, so a
                // play tap from a stopped state resumes at the highlighted row.
                case R.id.play: {
                    // Play button tapped
                    if (audioService != null) {
                        // send playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int currentTrackIndex = 0;
                        if (playlist != null) {
                            currentTrackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    // Pause button tapped
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    // Stop button tapped
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // Previous button tapped
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // The playlist is not being used by audio service. Update the playlist manually.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio192122.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // Next button tapped
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // The playlist is not being used by audio service. Update the playlist manually.
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio192122.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle mode label button tapped
                    Playlist.ShuffleMode shuffle = currentPlaylistMode();
                    // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                    // SEQUENTIAL.
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat mode label button tapped
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and -1 means none, so such items go to the
        // superclass; unknown groups do too.
        boolean processed = true;
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case GET_TRACK_INFO: {
                    if (playlist != null) {
                        // The index is not checked with isValidIndex here. This relies on getItem
                        // handling an out-of-range position.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            // Showing the progress dialog triggers onPrepareDialog, which reads
                            // this item and starts the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_NOTIFICATION);
                        }
                    }
                    break;
                }
                case CACHE_REPEAT: {
                    // Get the selected item and download it with autoplay.
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(index);
                        if (media != null) {
                            if (media.isDownloadable()) {
                                // Do not download if this is a stream.
                                if (!media.kind.isStream()) {
                                    if (audioCacheService != null) {
                                        // The third argument requests playback after download,
                                        // matching the AUTOPLAY extra sent when the cache service
                                        // is not bound.
                                        audioCacheService.requestDownload(media.uri, false, true);
                                    } else {
                                        Context context = getApplicationContext();
                                        Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", media.uri);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }
                case CACHE_DOWNLOAD: {
                    // Get the selected item and download.
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(index);
                        if (media != null) {
                            if (media.isDownloadable()) {
                                // Do not download if this is a stream.
                                if (!media.kind.isStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(media.uri, false, false);
                                    } else {
                                        Context context = getApplicationContext();
                                        Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", media.uri);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case CACHE_CANCEL_DOWNLOAD: {
                    // Get the selected item and cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem media = playlist.getItem(index);
                        if (media != null) {
                            audioCacheService.cancelDownload(media.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_SHARE: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackinfo = buildListeningText(audioItem);
                                // Falls back to the station name when the built text is empty.
                                if (trackinfo.length() == 0) {
                                    trackinfo = getString(R.string.listening_to, StationInfo.getName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackinfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case SET_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        // Write-settings access comes first; when it is already allowed, the
                        // storage permission step follows at once.
                        if (canWriteSettings()) {
                            startSaveWithPermission(SET_NOTIFICATION_REQUEST_ID, index);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_ID, index);
                        }
                    }
                    break;
                }
                case SET_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(SET_ALARM_REQUEST_ID, index);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_REQUEST_ID, index);
                        }
                    }
                    break;
                }
                case SET_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(SET_RINGTONE_REQUEST_ID, index);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST_ID, index);
                        }
                    }
                    break;
                }
                case PLAY_GROUP_ID: {
                    // Play the selected track.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PLAY: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this list and the row is
                        // playable, so a tap on another list's row cannot stop unrelated playback.
                        boolean canPause = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                        if (canPause) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean stopped = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                        if (stopped) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        boolean playable = same && playlist.isPlayable(index);
                        boolean updated = false;
                        // On the playing list, playback resets and the cached progress goes to 0;
                        // otherwise only the cached progress is reset, and only when the cache
                        // service is bound.
                        if (playable) {
                            updated = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        // The rows are redrawn only when something changed.
                        if (updated) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_CLEAR: {
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(index);
                        if (media != null) {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent starts the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(media.uri);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", media.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated before the buttons are looked up, and the list
        // view exists before any playlist is shown.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192122_activity_title);
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // Configure the playlist RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationInfo.getIndex(this);
        }

        boolean pendingGetTrackInfo = false;
        // Restore pre-rotation state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open info dialog both count as restoring track info,
            // which later sets the maximum playlist age to 0.
            pendingGetTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded through it and a plain one is
        // built from resources at once. When it is busy, the list arrives by broadcast after
        // onStart registers the receiver.
        if (!Radio192122_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist is expandable to a new version.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192122_track_types, R.array.Radio192122_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use the PlaylistManager to load the playlist and expand it to an updated version if available.
                long demandInterval = 0;
                boolean restoreActive = showingTrackInfo || pendingGetTrackInfo;
                if (!restoreActive) {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved list younger than a day is
                    // accepted.
                    demandInterval = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                }
                loadPlaylist(demandInterval);
            } else {
                // Create a playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_SOURCE_PATH;
                builder = builder.withResources(this, R.array.Radio192122_track_files,
                        R.array.Radio192122_track_titles, R.array.Radio192122_track_descriptions, R.array.Radio192122_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Check if the playlist is expandable to a new version.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192122_track_types, R.array.Radio192122_track_files);
                // Only a fresh start recomputes this; after rotation the restored values are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Radio192122_PlaylistManager.isExpanding(this)) {
                // show a progress indicator
                showRefreshAction();
            }
        }

        // Volume can be controlled with volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setup(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a default display is returned.
            lastRotation = display.getRotation();
        }

        // Applied with -1, so colors come from the theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 is the info dialog; both ways of closing it clear showingTrackInfo so it is
            // not rebuilt after rotation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case GET_TRACK_INFO_NOTIFICATION: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next lookup
                // gets a newly created one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_NOTIFICATION);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always pinned to the toolbar with its icon.
        if (shareMenuShown) {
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
        // The refresh item is kept only while a list can be expanded, and a progress request made
        // before the menu existed is shown now.
        if (needRefreshAction) {
            // Keep a reference to the options menu refresh action item. It is used to show animation.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            // No refresh menu item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running lookup, so its callbacks do not try to show dialogs after the activity
        // has gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackinfo = "";
                String title;
                // The service's now-playing text is used unless it equals the no_track string, and
                // the uri follows when the item shows its uri. Without a track the list's current
                // item is used, and without either the station name.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackinfo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (trackinfo.length() > 0) {
                            trackinfo += " ";
                        }
                        trackinfo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackinfo = buildListeningText(audioItem);
                }
                if (trackinfo.length() == 0) {
                    trackinfo = getString(R.string.listening_to, StationInfo.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackinfo);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Marked as not processed, so the superclass still receives these shuffle items
                // after the mode is set.
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the list position before the list is replaced by the expanded one.
                savePlaylistState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                processed = false;
                break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on each pause, so the list position survives the activity being stopped or
        // destroyed.
        savePlaylistState();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: {
            // Filled only while showingTrackInfo is set. Each section is shown only when its text
            // is not empty and hidden, with its heading and divider, otherwise; a missing title
            // falls back to track_has_no_title.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; run earlier, the saved offset could be clipped.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
        case GET_TRACK_INFO_NOTIFICATION: {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Three lookups exist: streams use StreamInfoTask unless their uri equals
                // lastBadHtml, local assets use AssetInfoTask, and other items use RemoteInfoTask.
                // Each one reports through a listener that removes this progress dialog.
                if (audioItem.kind.isStream()) {
                    // Stream. Determine the current track title
                    boolean differsFromLastBadHtml = differsFromLastBadHtml(audioItem.uri);
                    if (differsFromLastBadHtml) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask.ResultListener resultListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(final TrackResult result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Codes -3 and -1 keep the returned text as lastBadHtml (as in
                                // Radio192122$15); every failure closes the waiting dialog with a
                                // toast (Radio192122$18).
                                switch (errorCode) {
                                    // Only these two codes store the returned text; every error
                                    // ends the lookup and shows the unable_to_get_track_info
                                    // toast.
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_NOTIFICATION);
                                            Toast.makeText(Radio192122.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(resultListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener resultListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Dismisses dialog 3 before showing dialog 2 with the loaded details
                            // (as in Radio192122$16); without tags, artist, album and year are
                            // blank.
                            removeDialog(GET_TRACK_INFO_NOTIFICATION);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = audioItem.title;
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
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (audioItem.isLocalAsset()) {
                        // Create AsyncTask for asset.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filePath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is put in front of the asset name, for example
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // An asset that cannot be opened still shows a dialog with the item's
                            // title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_NOTIFICATION);
                                        showTrackInfo(audioItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Create AsyncTask for remote track.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(resultListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Nothing is pending, as can happen when a progress dialog is rebuilt without a
                // lookup, so the dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_NOTIFICATION);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        // A granted result sets the sound for the stored track; a refusal ends quietly. The
        // pending values are cleared afterwards in every case, including codes passed to the
        // superclass.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the manager last expanded the list, expansion runs again; when it last saved, the
        // file is loaded with a maximum age of DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192122_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long demandInterval = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(demandInterval);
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
        // Set just before the platform retains the configuration instance; onPause sets it back to
        // false.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open; otherwise the last stored
        // value is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read again on each start, so a preference change made elsewhere applies
        // on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the AudioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages.
        // We are interested in all audio service action.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            audioServiceReceiver = receiver;
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            setRingtoneReceiver = receiver;
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            playlistManagerReceiver = receiver;
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the UI at once when the service is still bound; otherwise onServiceConnected
        // does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only while the manager is neither saving nor expanding, since an
        // expansion saves its own result.
        if (playlistExpandable) {
            // Save the playlist unless the playlist manager is already saving or expanding it.
            if (!Radio192122_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The cached views are dropped, so the title and seek bar are looked up again after
        // restart.
        trackTitleView = null;
        seekBar = null;

        // Remove the progress circle from the options menu.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // -1 means no swatch, and the music controls keep their background; the text colors are
        // applied in either case.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Synchronizes the cache item states with the playlist and the audio service.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it without a null check. The background pass syncs the cache state of
         * each item with the files on disk and with what the service plays, and returns whether
         * anything changed.
         */
        Radio192122 activity;

        @Override
        protected void onCancelled() {
            // do nothing
        }

        @Override
        protected Boolean doInBackground(Object... arg) {
            boolean update = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean limitStorage = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                Playlist playlist = activity.playlist;
                if (activity.audioService != null) {
                    boolean sameList = playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, sameList is false and no item gets a
                    // playback state below.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem.CacheState state;
                    int i = 0, count = playlist.size();
                    while (i < count && !isCancelled()) {
                        // Get the next playlist item.
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem mi = activity.audioCacheService.getItem(uri);
                                if (mi.downloaded) {
                                    // A downloaded flag is kept only when caching is enabled and
                                    // the file still exists; otherwise it is cleared.
                                    boolean keep = limitStorage && activity.isCachedFile(uri);
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        update = true;
                                    }
                                }
                                state = mi.state;
                                // With auto download on, queued items are requested if
                                // downloadable and not streams; an item marked playing or
                                // streaming that is not the service's current item goes to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Do not download if this is a stream.
                                    if (item.isDownloadable()) {
                                        if (!item.kind.isStream()) {
                                            activity.audioCacheService.requestDownload(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    boolean preserve = sameList && sameItem;
                                    if (!preserve) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // If the item is the current track of the audio service, set its state.
                            if (sameList && sameItem) {
                                // The current item gets STREAMING or PLAYING while the service
                                // plays, PAUSED while it is paused, and no change when stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked.
                    int i = 0, count = playlist.size();
                    // The loop stops early when the task is cancelled, and the partial result is
                    // still returned.
                    while (i < count && !isCancelled()) {
                        // Get the next playlist item.
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem mi = activity.audioCacheService.getItem(uri);
                                if (mi.downloaded) {
                                    boolean keep = limitStorage && activity.isCachedFile(uri);
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        update = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return new Boolean(update);
        }

        @Override
        protected void onPostExecute(Object value) {
            boolean update = ((Boolean) value).booleanValue();
            // Rows are redrawn only when the task was not cancelled and at least one state
            // changed.
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Define a Receiver for the Playlist expansion and load service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Loaded and expanded lists replace the current one and are handed to the service. A
         * failed load starts an expansion, and an expansion error hides the progress indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            PlaylistStatus playlistStatus;
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: the service gets the new list when it had none or
                // was playing the old one.
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode preferencesRepeat = Playlist.RepeatMode.OFF;
                // Read before the swap, so the shuffle mode comes from the old list and carries
                // over, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffle = currentPlaylistMode();
                Playlist updatedPlaylist = Radio192122_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = preferencesRepeat;
                    playlist.shuffleMode = shuffle;
                    // Point the new list at the current track and share it with the AudioService.
                    replaceCurrentTrackItem(playlist);
                    // Add the updated list to the adapter.
                    refreshPlaylistView();
                    // A list that has just been loaded is saved back at once through the manager.
                    savePlaylistToFile();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // We may not have received track change notifications.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode preferencesRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = currentPlaylistMode();
                Playlist updatedPlaylist = Radio192122_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = preferencesRepeat;
                    playlist.shuffleMode = shuffle;
                    // Point the new list at the current track and share it with the AudioService.
                    replaceCurrentTrackItem(playlist);
                    // Add the updated list to the adapter.
                    refreshPlaylistView();
                    // An expanded list is not saved here, since the expand request asked the
                    // manager to save it.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // contain.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast while the service is not playing this activity's list, so
            // another list's playback does not change this screen.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state, so the service must send a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        // Set position to 0 and text to "0:00".
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title, except when it already shows the no_track
                        // string or no title was ever set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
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
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after every state change, so the playing row's indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The time label follows every position broadcast; the seek bar only exists
                    // after a stop has looked it up.
                    int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, other text is replaced
                // by an empty title, matching what a stop broadcast does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Show the error message as the track title.
                String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
