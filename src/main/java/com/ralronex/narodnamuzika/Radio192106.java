/*
 * Shows a playable list of radio streams and drives a background audio service that plays them,
 * keeping the play, pause, title and time controls in step with the service's broadcasts. The
 * playlist is either built at once from resource arrays or requested from a playlist manager
 * service, which loads a saved file or expands the tracks and answers by broadcast to
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * undoes both and saves the playlist; isPlayingCurrentPlaylist gates UI updates to the case where
 * the service is playing this activity's own playlist. A per-track context menu offers track info
 * fetched by background tasks into managed dialogs, sharing, cache actions, and setting a track as
 * a ringtone, notification or alarm sound after a write-settings and storage permission chain.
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
 * Activity for Radio192106
 *
 * A list of streams activity.
 *
 * Streams are played using AudioService.
 */
public class Radio192106 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    // static
    private static final String LISTINDEX = "listIndex";
    /**
     * Keys in the activity's own preferences: savePlaybackState writes the first visible row, the
     * current track index and the playlist's playback state by enum name, and refreshRecyclerView
     * reads the row back to restore the scroll. REPEATMODE and PLAYLISTMODE are written to a
     * separate shared preferences file by setRepeatMode and setPlaylistMode.
     */
    private static final String CURRENTTRACK = "currentTrack";
    private static final String PLAYERSTATE = "playerState";
    private static final String REPEATMODE = "REPEAT_MODE";
    private static final String PLAYLISTMODE = "PLAYLIST_MODE";
    /**
     * The playlist file name travels in the load, expand and save requests to the playlist
     * manager; the cache file name is opened in the cache service as soon as that service
     * connects.
     */
    private static final String playlistFile = "Radio192106_playlist.json";
    private static final String cachefile = "Radio192106_cache.dat";

    private static boolean isFirstLaunch = true;

    // theme
    int themeId = -1;

    // text to show in the title bar, if any
    private String statusText;

    /**
     * Group ids for the track context menu. Each menu item carries the action in its group id and
     * the list position in its item id, which is how onContextItemSelected recovers both from a
     * single MenuItem.
     */
    private static final int menu_group_context_create_ringtone       = 1;
    private static final int menu_group_context_create_notification   = 2;
    private static final int menu_group_context_create_alarm          = 3;
    private static final int menu_group_context_share                 = 4;
    private static final int menu_group_context_track_info            = 6;
    private static final int menu_group_context_download_and_play     = 11;
    private static final int menu_group_context_download_only         = 12;
    private static final int menu_group_context_cancel_download       = 13;
    private static final int menu_group_context_play                  = 14;
    private static final int menu_group_context_cache_play            = 15;
    private static final int menu_group_context_cache_pause           = 16;
    private static final int menu_group_context_cache_stop            = 17;
    private static final int menu_group_context_cache_reset           = 18;
    private static final int menu_group_context_cache_remove          = 19;

    // talk to the audio service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy; callers check
     * it for null or go through isPlayingCurrentPlaylist, which does.
     */
    private AudioService audioService;

    // for cache service
    private AudioCacheService audioCacheService;
    /**
     * True from the cache connection's onServiceConnected until its onServiceDisconnected.
     */
    private boolean cacheServiceBound;
    private CacheListener cacheListener;
    /**
     * Cancelled and cleared in onStop so its background pass over the playlist does not keep
     * running for a hidden activity.
     */
    private CacheSyncTask cacheSyncTask;

    // permission requests and the track they apply to
    private static final int CREATE_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Codes 1 to 3 name both the sound to set and the runtime permission request, so
     * onRequestPermissionsResult can map a grant back to a RingtoneManager type; 50 is the
     * activity-result code for the system write-settings screen.
     */
    private static final int CREATE_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int CREATE_ALARM_PERMISSION_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * The sound request and track position waiting on a permission answer; -1 in either means
     * nothing is pending, and every deny, cancel or completed request resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;

    /**
     * Replaced in onStart from the stored default play mode.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    // handle ringer, notification, and alarm sound
    private SetRingtoneReceiver setRingtoneReceiver;

    // track when playlist is loaded
    private PlaylistManagerReceiver playlistManagerReceiver;

    // text of the current track and station shoutcast info
    private TextView trackTitleView;
    /**
     * Inflated view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. The strings below hold the dialog's content
     * and are saved and restored across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows; saved as a parcelable so
     * onCreate can tell a fetch was in progress, and cleared when the result dialog is shown or
     * the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Message stored by the stream-info error callback and compared with a stream's uri by
     * isNewHtml; volatile so a write from whichever thread runs that callback is visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays call for the playlist manager to expand the tracks. It picks the
     * load path in onCreate, gates the reload in onRestart and the save in onStop, and survives
     * rotation in the saved state.
     */
    private boolean playlistExpandable;

    // request for play track at index 0 when the list is first displayed
    private boolean autoPlayPending;

    // saved state
    private boolean retainingInstance;

    // audio list view
    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, it reports the first fully visible row for savePlaybackState and
     * scrolls back to it in refreshRecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    // refresh the list of streams
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the options menu exists;
     * onCreateOptionsMenu starts the animation when it finds this set, and stopRefreshAnimation
     * clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
     * expandable and it is restored from saved state.
     */
    private boolean needRefreshAction;

    // is the track info dialog showing?
    boolean showingTrackInfo;

    // streams we can play
    private Playlist playlist;

    // dialogs for the track info
    private static final int track_info = 2;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the info
     * dialog itself and the indeterminate progress dialog shown while the info is fetched.
     */
    private static final int getting_track_info = 3;

    /**
     * The control views are looked up lazily on first use and cached; onStop clears seekBar so it
     * is looked up again, and it stays null if the layout has no seek bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // last known text color
    private int textColor = -536870913;
    /**
     * Colors applied to the control icons and texts. Both are overwritten by applyToolbarColor,
     * where themedTextColor becomes the toolbar theme's accent derived from textColor.
     */
    private int themedTextColor = -536870913;

    // background color of the music controls
    private int toolbarColor;

    /**
     * Returns a string for the given audio item to share.
     * @param item: current audio item
     */
    private String buildListeningText(AudioItem item)
    {
        // The title is preferred. An empty title falls back to the uri alone, and artist, album,
        // year and the shown uri are added only when there is a title. For title "Song", artist
        // "A", no album and year "1999" the text becomes "Song (A, 1999)", followed by a space and
        // the uri if the item shows it.
        String listeningToText;
        if (item != null) {
            listeningToText = item.title;
            if (listeningToText == null || listeningToText.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    listeningToText = item.uri;
                } else {
                    listeningToText = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Missing parts are skipped without leaving stray commas: album and year alone
                // give " (Album, 1999)", year alone gives " (1999)", and no part at all adds no
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningToText = listeningToText + " (";
                    if (hasArtist) {
                        listeningToText = listeningToText + artist;
                        if (hasAlbum) {
                            listeningToText = listeningToText + ", " + album;
                        }
                        if (hasYear) {
                            listeningToText = listeningToText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningToText = listeningToText + album;
                        if (hasYear) {
                            listeningToText = listeningToText + ", " + year;
                        }
                    } else if (hasYear) {
                        listeningToText = listeningToText + year;
                    }
                    listeningToText = listeningToText + ")";
                }
                if (item.showsUri()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += item.uri;
                }
            }
        } else {
            listeningToText = "";
        }
        // The composed text is inserted into the listening_to string resource, so even a null item
        // yields that resource with an empty insertion rather than an empty string.
        listeningToText = getString(R.string.listening_to, listeningToText);
        return listeningToText;
    }

    /**
     * Requests permission to write to external storage.
     *
     * @param permission: permission being requested
     * @param trackPosition: the position to set
     */
    private void requestStoragePermissionAndSet(final int permission, int trackPosition)
    {
        // Stored first so the dialog callbacks and onRequestPermissionsResult, which receive no
        // track argument, know which sound and which track to set.
        pendingPermissionRequest = permission;
        pendingTrackPosition = trackPosition;

        // the permission we need
        final String[] PERMISSIONS_AUDIO = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // When storage access is already granted, the sound is set at once and the pending state
        // cleared; otherwise an explanation dialog or the system prompt comes first.
        if (ContextCompat.checkSelfPermission(Radio192106.this, PERMISSIONS_AUDIO[0]) != PackageManager.PERMISSION_GRANTED) {
            // prompt the user with our own dialog first
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio192106.this, PERMISSIONS_AUDIO[0])) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The pending request code is reused as the
                                                // permission request code, which lets
                                                // onRequestPermissionsResult choose the ringtone
                                                // type from the code alone.
                                                ActivityCompat.requestPermissions(Radio192106.this,
                                                                PERMISSIONS_AUDIO, pendingPermissionRequest);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                // Cancel, or any button other than OK, abandons the
                                                // request and clears the pending state.
                                                pendingPermissionRequest = -1;
                                                pendingTrackPosition = -1;
                                                break;
                                        }
                                    }
                                },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio192106.this, PERMISSIONS_AUDIO, permission);
            }
        } else {
            // Each of the three sound requests maps to its RingtoneManager type; any other code
            // sets nothing but still clears the pending state.
            switch (permission) {
                case CREATE_RINGTONE_PERMISSION_REQUEST:
                    startSetRingtoneService(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CREATE_NOTIFICATION_PERMISSION_REQUEST:
                    startSetRingtoneService(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CREATE_ALARM_PERMISSION_REQUEST:
                    startSetRingtoneService(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Loads the playlist if it is stale.
     */
    private void loadPlaylistIfStale(long expirationMillis)
    {
        // load playlist from the playlist file saved to internal local storage
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192106.PlaylistManager.action.LOAD",
                null, this, Radio192106_PlaylistManager.class);
        // The manager receives the file name and a maximum age in milliseconds and answers with a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver turns
        // into a shown playlist or an expansion request.
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMillis);
        startService(intent);
    }

    /**
     * Shows track info
     *
     * @param item: the item to show
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        // reset the task
        trackInfoTask = null;
        // Cleared before posting so onSaveInstanceState no longer records a fetch in progress once
        // its result is in.
        pendingTrackInfoItem = null;

        // show the dialog
        if (handler != null) {
            // Posted to the handler made with the activity, so the dialog work runs on the main
            // thread even when the result callback does not; with no handler nothing is shown.
            handler.post(new Runnable() {
                @Override public void run() {
                    // remove the progress dialog
                    removeDialog(getting_track_info);

                    // build the text
                    if (result != null && result != TrackResult.empty()) {
                        // A result other than TrackResult.empty(), compared by reference, holds
                        // station data; otherwise only the title and description appear.
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // When the stream reports a current song, the item title is followed
                            // by two line separators and the song, for example "Station", a blank
                            // line, then "Song"; otherwise the item title is used alone.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of station status: online when status is non-zero and offline
                        // otherwise, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each formatted by its own string resource.
                        trackInfoShoutcast =
                                (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag fields here, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections; the scroll offset resets to the top
                    // for the new text.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // show the track info
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the view only
                    // while it is true.
                    showDialog(track_info);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode of the playlist to shuffle on or off.
     *
     * @param mode the shuffle mode to set
     * @param message the message to display if the shuffle mode was changed successfully
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // set the shuffle mode in the playlist and service if possible
        if (playlist != null) {
            // The activity's playlist and the service's playlist are set separately because they
            // can be different objects when the service is playing another list.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // write the shuffle state, regardless
        SharedPreferences sharedPreferences = getSharedPreferences(
                        "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        // The mode is stored by enum name and committed synchronously even when neither playlist
        // exists, so the choice is kept regardless of what was loaded.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLISTMODE, mode.name());
                editor.commit();
            }
        }

        // show status info
        if (message != null && message.length() > 0) {
            // A null or empty message, which the options menu passes, changes the mode without a
            // toast.
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode of the playlist.
     *
     * @param mode the repeat mode to set
     * @param message the message to display if the repeat mode was changed successfully
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // set the repeat mode in the audio service if possible
        if (audioService != null) {
            // The service takes the repeat mode through its setter while the local playlist field
            // is set directly; the mode is then persisted in the same shared file as the shuffle
            // mode.
            audioService.setRepeatMode(mode);
        }

        // set the repeat mode in the playlist if possible
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // write the repeat mode state, regardless
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEATMODE, mode.name());
                editor.commit();
            }
        }

        // show status info
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a message while asking for a permission.
     *
     * @param message: the message
     * @param yListener: what to do when a button is pressed
     * @param cListener: what to do when dialog is canceled
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener yListener,
                                      DialogInterface.OnCancelListener cListener)
    {
        // add the buttons
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // Both buttons share one click listener, which tells them apart by its which argument;
        // dismissing by back or an outside touch goes to the cancel listener instead.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, yListener)
                .setNegativeButton(android.R.string.cancel, yListener)
                .setOnCancelListener(cListener)
                .create()
                .show();
    }

    /**
     * Updates play and pause button state.
     *
     * @param isPlaying: true if playing
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing counts only when the service is playing this activity's playlist, so another
        // list playing in the service shows the play button here. Exactly one of play and pause is
        // made visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // toggle the play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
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
     * Returns true if the url is set and is not the last one without info.
     */
    private boolean isNewHtml(String html)
    {
        // False for a null uri and for a value equal to the one stored by the last failed stream
        // lookup, so such a stream shows its info dialog without a new network request.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requests permission to write to system settings
     *
     * @param permission: permission being requested
     * @param trackPosition: the track position
     */
    private void requestWriteSettingsPermission(final int permission, int trackPosition)
    {
        // Stored now because the answer arrives later in onActivityResult, which resumes with the
        // storage permission step for these values.
        pendingPermissionRequest = permission;
        pendingTrackPosition = trackPosition;

        // show rationale
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen where the user lets this package
                                // modify system settings; the request code routes the return to
                                // onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Shows the toast with the given text.
     *
     * @param text: text for the toast
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // A single toast is created lazily and reused, so a new message replaces the one
            // showing instead of queuing behind it.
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
     * Sets text color based on top row color.
     *
     * @param toolbarColor the toolbar text color, or -1 to use the theme
     */
    private void applyToolbarColor(int toolbarColor)
    {
        // use the theme color when no color is given
        if (toolbarColor == -1) {
            // -1 selects the text color of the theme's toolbar style; when the theme defines none,
            // textColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = toolbarColor;
        }

        // the themed text color is based on the text color
        themedTextColor = textColor;
        // The accent is derived from whichever text color was chosen; without a toolbar style it
        // simply equals that text color.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // buttons
        ImageView playView = (ImageView) findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color;
        // the title and time texts get the same color.
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Calls the service to create the ringtone, notification, or alarm.
     *
     * @param trackPosition: the track being set
     * @param ringtoneType: the ringtone type from RingtoneManager.TYPE_*
     */
    private void startSetRingtoneService(int trackPosition, int ringtoneType)
    {
        // Checks run in order: mounted external storage, a loaded playlist, a valid index, a
        // non-stream item, and for ringtones a cellular radio; each failure ends with its own long
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ?
                        playlist.getItem(trackPosition) : null;
                if (item != null) {

                    // a live stream can't be set as a sound
                    if (item.kind.isStream()) {
                        // A live stream cannot be turned into a sound, so the toast names the
                        // requested sound type instead of starting the service.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Without a phone radio only ringtones are refused; notification and alarm
                        // sounds still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        // ask the service to set the sound
                        Intent intent;
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type, and reports back with RINGTONE_SET or ERROR
                        // broadcasts received by SetRingtoneReceiver.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current time text.
     *
     * @param text: the text to set
     */
    private void setCurrentTimeText(String text)
    {
        // The time view is found once and cached; the call does nothing when the layout lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at the given index of the loaded playlist.
     *
     * @param index: the index
     */
    private void playTrackAt(int index)
    {
        // handle playlist
        if (playlist != null) {
            // The local playlist moves to the index first, so the current track changes even when
            // nothing can be played below.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter rather than the playlist; with no adapter, no item at
        // that index or no service, nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // always start a new playlist
            audioService.setPlaylist(playlist);
            // Every play replaces the service's playlist with this one, sets player type 3 and
            // turns auto play off before the play intent names the index.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action comes from the service so the intent matches what it handles, and
            // starting the service keeps it running after this activity unbinds.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // start playing the track
            playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);

            // ask the service to play the item
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi take the title from the
            // service again, since it sets the title only when that reference is null.
            trackTitleView = null;
            // An unbound service is bound here and onServiceConnected refreshes the controls; an
            // already bound service refreshes them at once.
            if (!audioServiceBound) {
                // bind the service, the ui is updated when connected
                audioServiceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    /**
     * Sets the text to show as the track title.
     *
     * @param title: the status text
     */
    private void setTrackTitle(String title)
    {
        // The text is kept in statusText even without a view, so it survives rotation and the
        // Stopped and now-playing handlers can compare against it.
        statusText = title;

        // find the track title if necessary
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The request flag stops onStart from binding twice while a bind is still pending; onStop
     * resets both flags after unbinding, so the next onStart binds again.
     */
    private boolean audioServiceBindRequested = false;
    private boolean audioServiceBound = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // link to the service
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through its serviceReference, letting the activity
            // call service methods directly.
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            // set the ui
            updatePlaybackUi();

            // blink while paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service that is playing this list starts the time blinking, as a Paused
                // broadcast would.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // handle the case where an existing playlist is currently playing
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With an empty service playlist, the service takes this one; with a matching one,
                // the activity adopts the service's object so both share one current index and
                // state; a different playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // service has empty playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {

                    // service has the same playlist, use its tracks
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // see if we need to auto play
                if (autoPlayPending) {
                    // A pending auto play starts track 0 once and is then cleared.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last value.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // link to the cache service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The cache file is opened as soon as the service is connected.
            cacheServiceBound = true;
            audioCacheService.openFile(cachefile);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The cache listener is dropped along with the connection.
            cacheListener = null;
        }
    };

    /**
     * Called when audio items are selected from the list by a tap.
     *
     * @param position: the list position
     */
    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions are ignored; a valid tap plays the track through playTrackAt.
        if (position >= 0) {

            // play the selected track
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles the events from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            // The service broadcasts for whatever playlist it plays, so everything below is
            // skipped unless it plays this activity's playlist.
            String action = intent.getAction();

            // handle events only for our own playlist
            if (isPlayingCurrentPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown name, so the state extra must be one
                    // of the PlaybackState constant names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the pause button, stops the blinking and resets the seek
                        // bar and time to zero before the new track plays.
                        case Preparing:

                            // update the title when ready
                            if (audioService != null) {
                                // The title is read from the service directly instead of waiting
                                // for a now-playing broadcast.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // reset controls
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // Stopped resets the position, shows play and steadies the time; the
                            // title is blanked unless it already shows the no-track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            // stop blinking
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // reset the now playing text for the current item
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // Playing refreshes the time and restarts the one-second progress
                            // updater through updatePlaybackUi.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            // stop blinking
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused shows play and starts blinking the time, which Preparing,
                            // Playing and Stopped each stop again.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows so the look of the current track follows
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (seekBar != null) {
                        // The seek position extra defaults to 0, so a broadcast without it shows
                        // "0:00"; without a seek bar only the time text changes.
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track placeholder; a non-empty text arriving
                    // while the service is stopped is blanked unless the title already shows the
                    // placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // show the message as the track title
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    // Error broadcasts put their message in the title view; TRACK_CHANGED
                    // broadcasts lead to no action here.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Keep track of whether the cache has changed since the last sync
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground reads this activity's playlist and
         * services directly.
         */
        Radio192106 activity;

        /**
         * Verifies the local files match what the cache thinks is in the local cache.
         */
        @Override protected final Object doInBackground(Object[] params)
        {
            // Tracks whether any cache entry was changed, so onPostExecute redraws the list only
            // in that case.
            boolean changesMade = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With the cache setting off, no downloaded file counts as present, so every
                // downloaded entry of the playlist is marked not downloaded.
                boolean keepPlayed = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    // get the currently playing item
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item becomes
                    // AudioItem.empty(), so isSameAs compares each track against that instead of
                    // the service's track.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // look at the playlist items only
                    int count = activity.playlist.size();
                    // The loop stops early when cancelled, leaving the rest of the playlist
                    // unchecked.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Only urls the cache already knows are checked; for example, a
                            // downloaded entry whose file was deleted is marked not downloaded.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean localFileExists = keepPlayed && (activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getPath(url)).exists());
                                    if (!localFileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changesMade = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not streams are requested again, without auto play.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark left on anything but the current
                                    // track of this playlist is reset to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // The current track's cache state is then set from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left
                            // unchanged when stopped.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changesMade = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changesMade = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }

                            }
                        }
                    }
                } else {
                    // look at the playlist items only
                    int count = activity.playlist.size();
                    // Without a service only the file-presence check runs; play states are not
                    // touched.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean localFileExists = keepPlayed && (activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getPath(url)).exists());
                                    if (!localFileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to fit the raw AsyncTask result type that onPostExecute casts back.
            return new Boolean(changesMade);
        }

        /**
         * Called after cancel runs on UI thread.
         */
        @Override protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread now that the background task is complete.
         */
        @Override protected final void onPostExecute(Object result)
        {
            Boolean changesMade = (Boolean) result;
            // A cancelled task, an unchanged cache or a missing list view leaves the rows as they
            // are.
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the context menu for a track.
     *
     * @param menu the menu to use
     * @param position the index of the current selection
     */
    @Override
    public void onCreateTrackContextMenu( ContextMenu menu, int position)
    {
        // Items are added only for a valid position, and each carries the position as its item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(menu_group_context_track_info, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Each sound and share entry is gated by its flag, and ringtones also need a phone
            // radio; with the field defaults only track info and share appear.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(menu_group_context_create_ringtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(menu_group_context_create_notification, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(menu_group_context_create_alarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(menu_group_context_share, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return true if detail activity
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * @return true if toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Set the background color and text color of the music controls
     *
     * @param toolbarColor the toolbar color
     * @param textColor the text color
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // set the button bar
        if (toolbarColor != -1) {
            // -1 means no toolbar color, so the controls keep their background while the text
            // color is still applied.
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // set the text color
        applyToolbarColor(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192106_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static String getEventName()
    {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called to create the content view for this activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity starts or is recreated.
     * 
     * @param savedInstanceState Bundle object
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first so the content view exists before the controls and list are
        // looked up.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192106_activity_title);

        // inflate the stub with the music control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio controls layout; with NO_ID as inflated id, the
            // inflated view keeps the id given in that layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View music_controls = stub.inflate();
            if (music_controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // listen to the buttons
        if (playButton == null) {
            // The three control buttons send their clicks to onClick.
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

        // the list of streams
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the list that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // cache theme resource id
        if (themeId == -1) {
            // The station index is read once per instance and later names the station in share
            // text.
            themeId = StationInfo.getIndex(this);
        }

        // restore the saved instance
        boolean needTrackInfoTask;
        // The restored fields let the info dialog be rebuilt and an interrupted fetch be
        // recognised after rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog means track info is still wanted, which
            // changes the maximum playlist age requested below.
            needTrackInfoTask = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown straight away instead of waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // refresh menu item
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // the flag whether playlist can be expanded
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfoTask = false;
        }

        // load the playlist, or build it from the resources if it can't be expanded
        autoPlayPending = false;
        // When the manager is idle this activity decides how to get the playlist; when it is busy,
        // its broadcast will deliver the playlist instead.
        if (!Radio192106_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192106_track_types, R.array.Radio192106_track_files);
            if (playlistExpandable) {
                // An expandable playlist needs the refresh item; a saved playlist up to a day old
                // is requested, or a maximum age of 0 while track info is wanted.
                needRefreshAction = true;

                // load the saved playlist if it is less than a day old
                loadPlaylistIfStale(!showingTrackInfo && !needTrackInfoTask ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // build all the tracks from their resource ids
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The non-expandable path builds the playlist here from the file, title,
                // description and type arrays, so no manager broadcast is involved.
                expander.path = "Radio192106/radio_playlist_687175_236164_192106";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192106_track_files,
                                R.array.Radio192106_track_titles,
                                R.array.Radio192106_track_descriptions,
                                R.array.Radio192106_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a first start both the playlist and the service are still null, so
                // getShuffleMode gives SEQUENTIAL; repeat starts OFF.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                // refresh the list view
                refreshRecyclerView();
            }
        } else {

            // the playlist manager is already busy
            if (savedInstanceState == null) {
                // A fresh start recomputes expandability; after rotation the restored values are
                // kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192106_track_types, R.array.Radio192106_track_files);
            }

            // show that the playlist is expanding if we need to
            if (Radio192106_PlaylistManager.isExpanding(this)) {
                // The refresh animation runs only while the manager is expanding, not while it is
                // just loading.
                startRefreshAnimation();
            }
        }

        // music player affects this bar
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ad at the top
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad layout at the top.
        AdManager.load(this, contentAdLayout);

        // remember the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // use the theme text color
        applyToolbarColor(-1);
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist()
    {
        // expand the playlist
        Intent intent = new Intent(
                        "com.ralronex.narodnamuzika.Radio192106.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192106_PlaylistManager.class);
        // The manager is given a playlist carrying the path, shuffle mode, OFF repeat and this
        // class name, then the ids of the resource arrays to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192106/radio_playlist_687175_236164_192106";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192106_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids travel in the intent, not the array contents.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192106_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192106_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192106_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192106_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFile);
        // The flag asks the manager to save after expanding; the PLAYLIST_EXPANDED handler, unlike
        // the loaded one, does not call savePlaylist.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status or
        // onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Updates the current time from the playing stream.
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs every 1000 ms only while the service is playing; it posts itself again after each
        // run, so a pause or stop ends the chain.
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 is shown as "0:00" while the seek bar receives -1 as its
                    // progress.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view exists, the seek bar or the
                        // time view; onStop removes the callback from both.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }

            }
        }
    };

    /**
     * Update the playback state.
     */
    private void updatePlaybackUi()
    {
        // Nothing changes unless the service plays this activity's playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {

            // show the now playing text or reset it
            if (audioService.hasTrack()) {

                // show the now playing text
                if (trackTitleView == null) {
                    // The title is taken from the service only when the cached title view was
                    // cleared, as playTrackAt and onStop do.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single updater chain when this runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {

                // reset controls
                setCurrentTimeText("0:00");
            }
            // The buttons follow the service's playing flag whether or not it has a track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Returns the selected shuffle mode.
     *
     * @return a Playlist.ShuffleMode object
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Taken from the playlist, else from the service, else SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        // The mode comes from the local playlist if loaded, else from the service, else
        // SEQUENTIAL; the saved shuffle preference is not consulted here.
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
     * Saves the current playback state.
     */
    private void savePlaybackState()
    {
        // remember how far the list is scrolled
        if (layoutManager != null) {
            // With no fully visible row, for example when one row is taller than the list, -1
            // becomes 0 so the restore scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // getPreferences gives this activity's own preferences, unlike the shared file used
            // for shuffle and repeat.
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, listIndex);

                    // save the playlist state
                    if (playlist != null) {
                        // The playback state and index are saved only when a playlist is loaded;
                        // the scroll row is saved regardless.
                        editor.putString(PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(CURRENTTRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and plays its current index, or index 0
            // without a playlist, passing player type 3; nothing happens without a service.
            if (id == R.id.play) {

                // play the current track of the playlist
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Class<?> serviceClass = audioService.getClass();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
                    int item = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", item);
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {

                // pause the playing track
                if (audioService != null) {
                    // Pause and stop only send the service's own action; with no service the tap
                    // does nothing.
                    Class<?> serviceClass = audioService.getClass();
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, serviceClass);
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {

                // stop the playing track
                if (audioService != null) {
                    Class<?> serviceClass = audioService.getClass();
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, serviceClass);
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Next works the same way, advancing the local playlist as a manual advance
                    // when the service plays something else.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from the playlist's current repeat mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles from the playlist's mode, OFF when there is no playlist: OFF to
                // ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF; for example two taps from
                // OFF reach ALL_TRACKS.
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        // The item id holds the list position set in onCreateTrackContextMenu; -1 passes the item
        // on to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {

                // ringer tone
                case menu_group_context_create_ringtone:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two grants in order, system settings write access
                        // and then storage; without the first, the settings screen opens and
                        // onActivityResult continues with the second.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CREATE_RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(CREATE_RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                // notification sound
                case menu_group_context_create_notification:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CREATE_NOTIFICATION_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(CREATE_NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                // alarm
                case menu_group_context_create_alarm:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CREATE_ALARM_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(CREATE_ALARM_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                // share stream
                case menu_group_context_share:
                    if (shareMenuEnabled) {
                        // The share text comes from buildListeningText, and the share chooser
                        // starts only when an item was found.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {

                                // build the sharing string for the description
                                String listeningToText = buildListeningText(shareItem);

                                // fall back on the app name if that fails
                                if (listeningToText.length() == 0) {
                                    // When the composed text is empty, the station name from
                                    // themeId is shared instead.
                                    listeningToText = getString(R.string.listening_to, StationInfo.getName(this, themeId));
                                }

                                // share via intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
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

                // show track info
                case menu_group_context_track_info:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            trackInfoItem.kind.isStream();

                            // indicate we are pending and show the progress dialog
                            pendingTrackInfoItem = trackInfoItem;
                            // onPrepareDialog reads the pending item and starts the fetch when the
                            // progress dialog is prepared.
                            showDialog(getting_track_info);
                        }
                    }
                    break;

                // download and play the file to the cache folder
                case menu_group_context_download_and_play:
                    if (playlist != null) {
                        AudioItem positionItem = playlist.getItem(position);
                        // Only downloadable items that are not streams can be cached; a live
                        // stream row does nothing here.
                        if (positionItem != null && positionItem.isDownloadable() && !positionItem.kind.isStream()) {
                            // A bound cache service takes the request directly with auto play on;
                            // otherwise an intent starts the cache service with the uri and the
                            // same flag.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(positionItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                                "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", positionItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // download only
                case menu_group_context_download_only:
                    if (playlist != null) {
                        AudioItem positionItem = playlist.getItem(position);
                        if (positionItem != null && positionItem.isDownloadable() && !positionItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(positionItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                                "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", positionItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // cancel download
                case menu_group_context_cancel_download:
                    // Cancelling needs the bound cache service; there is no intent route for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem positionItem = playlist.getItem(position);
                        if (positionItem != null) {
                            audioCacheService.cancelDownload(positionItem.uri);
                        }
                    }
                    break;

                // play
                case menu_group_context_play:
                    // Plain play and cached play both go through playTrackAt.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // play with cache
                case menu_group_context_cache_play:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // pause is available only if item is the current track
                case menu_group_context_cache_pause: {
                    // Pause acts only when the row is the current track of the playlist the
                    // service holds.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                // stop is available only if item is the current track
                case menu_group_context_cache_stop:
                    // Stop follows the same rule as pause.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // reset the playback progress
                case menu_group_context_cache_reset: {
                    // For the current track the service's playback is reset as well as the cached
                    // progress; for any other track only the cached progress goes to 0, and only
                    // with a bound cache service.
                    if (audioService != null && playlist != null) {
                        boolean canUpdate = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (canUpdate) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            canUpdate = true;
                        }
                        // The rows are redrawn only when something was reset.
                        if (canUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // remove the downloaded file
                case menu_group_context_cache_remove:
                    if (playlist != null) {
                        AudioItem positionItem = playlist.getItem(position);
                        if (positionItem != null) {
                            // Removal uses the bound cache service when present, otherwise a
                            // DELETE intent carrying the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(positionItem.uri);
                            } else {
                                Intent intent = new Intent(
                                                "com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", positionItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default: {
                    handled = false;
                    break;
                }
            }
        } else {
            handled = false;
        }

        // Unknown groups and position -1 go to the base class; every listed group counts as
        // handled even when its guard let it do nothing.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * True if the context menu items and the share action are enabled
     */
    private boolean ringtoneMenuEnabled = false;
    /**
     * With these values the ringtone, notification and alarm entries are not offered, while the
     * share entry and the share toolbar button are.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Handles the events from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the events from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates when playlist is saved or loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A loaded playlist replaces the local one, is synced with the service's track, shown
            // in the list and saved again.
            if ("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // update the service only if it plays no other playlist
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // Repeat is reset to OFF, while shuffle is carried over from the previous playlist
                // or the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // use the loaded playlist
                Playlist loadedPlaylist = Radio192106_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing points the new playlist at the service's current track and hands it
                    // to the service when the service has no list or the lists match.
                    syncWithServicePlaylist(playlist);

                    refreshRecyclerView();

                    // also save the playlist for the next app run
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update the ui again
                    updatePlaybackUi();
                    // A paused service playing this list restarts the blinking, which
                    // updatePlaybackUi does not do.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // nothing saved, so expand the playlist
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // update the service only if it plays no other playlist
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // Expansion is handled like a load, except that no save is requested, and the
                // spinner stops whether or not a playlist arrived.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // use the expanded playlist
                Playlist loadedPlaylist = Radio192106_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshRecyclerView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.ERROR".equals(action)) {

                // handle the error
                String statusCode = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                // The status is an enum name; only ERROR_EXPANDING has an effect, stopping the
                // spinner, and valueOf throws for an unknown name.
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Points the given playlist at the track the audio service is playing and hands it to the service.
     *
     * @param newPlaylist the loaded playlist
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist is simply handed the new one below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the local playlist object, no index needs
                // matching.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service playing an unrelated list keeps it, and the new playlist is not
                    // handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // find the service's current track in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is the one playing; otherwise
                    // the playing item is looked up in the new list, first as an item and then by
                    // uri. For example, if index 2 points at another track and a uri match is
                    // found at 5, index 5 becomes current.
                    if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new playlist's current index unchanged; the
                    // service's playback state is then copied into the new playlist.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // cache the state
                newPlaylist.playbackState = audioService.getState();
            }

            // always set the current playlist in the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes the recycler view.
     */
    private void refreshRecyclerView()
    {
        // A missing list view skips everything, including auto play.
        if (recyclerView != null) {

            // set the adapter if necessary
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as tap and context menu
                // listener; later calls only swap the playlist.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192106));
            } else {

                // replace the playlist in the adapter
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // restore the scroll index
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // The row saved by savePlaybackState is restored, or row 0 if none was saved.
                int listIndex = sharedPreferences.getInt(LISTINDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // see if we need to auto play
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto play starts track 0 only when the service is preparing, or paused on
                // another list; the request is dropped in either case.
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist()
    {
        // trigger a save
        Intent intent = new Intent(
                        "com.ralronex.narodnamuzika.Radio192106.PlaylistManager.action.SAVE",
                null, this, Radio192106_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFile);
        // The playlist is handed over through setCurrentPlaylist, and the intent carries only the
        // file name.
        Radio192106_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // save the playback state
        savePlaybackState();
        // Saved each time the activity leaves the foreground, so the scroll and track survive if
        // the process is killed.
        retainingInstance = false;
    }

    /**
     * Called to create the dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {

            // show the track info
            case track_info:
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) (new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // OK or cancel clears showingTrackInfo, so onPrepareDialog and the
                                // saved state no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })).setOnCancelListener((DialogInterface.OnCancelListener) (new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }));
                dialog = adb.create();
                break;

            // show the progress dialog while getting the track info
            case getting_track_info: {
                // Cancelling the progress dialog cancels the running task and drops the pending
                // item, but only when a task exists.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override public final void onCancel(DialogInterface trackInfoDialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(getting_track_info);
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
     * Called to set up the dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing, so data fetched since the last showing appears.
        if (id == track_info) {
            // The dialog is filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {

                // title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its text is
                // non-empty and hidden together otherwise; artist, album and year are blank for
                // streams.
                boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // shoutcast info on stream source
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasShoutcast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // restore current scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the restored offset can
                            // be reached.
                            scrollView.post(new Runnable() {
                                @Override public final void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == getting_track_info) {

            // start getting the info
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            // With no pending item the progress dialog is just closed.
            if (trackInfoItem != null) {
                // Streams use the station lookup unless their uri matches the last failure; other
                // items go to the asset or remote tag readers.
                if (trackInfoItem.kind.isStream()) {
                    if (isNewHtml(trackInfoItem.uri)) {
                        // keep the item pending for any refreshing of the dialog
                        pendingTrackInfoItem = trackInfoItem;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override public void onResult(TrackResult result) {
                                showTrackInfo(trackInfoItem, result);
                            }

                            @Override public void onError(String msg, int errCode) {
                                // keep the message of errors -1 and -3
                                switch (errCode) {
                                    // Only these two error codes record the message for isNewHtml;
                                    // other errors leave it unchanged.
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                    case StreamInfoTask.ERROR_HTTP:
                                        lastBadHtml = msg;
                                        break;
                                }
                                // Every failure closes the progress dialog with a toast; the empty
                                // result follows.
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        // Posted so the dialog removal and toast run on the main
                                        // thread.
                                        removeDialog(getting_track_info);
                                        Toast.makeText(Radio192106.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        // The task is kept in trackInfoTask so cancelling the progress dialog can
                        // stop it.
                        streamInfoTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        // A stream that failed before opens the info dialog at once with just its
                        // title and description.
                        showTrackInfo(trackInfoItem, TrackResult.empty());
                    }
                } else {
                    // keep the item pending for any refreshing of the dialog
                    pendingTrackInfoItem = trackInfoItem;

                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override public void onTrackInfo(TrackInfo info) {
                            // Non-stream results fill artist, album and year from the tags, or
                            // blanks when none were read, then open the info dialog.
                            removeDialog(getting_track_info);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = trackInfoItem.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackInfoItem.description;
                            showingTrackInfo = true;
                            showDialog(track_info);
                        }
                    };

                    // get info from the asset file
                    if (trackInfoItem.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets in a playlist folder are opened as folder/uri, for example
                            // "music" and "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException for a missing or compressed asset; the
                            // info dialog then opens with the title and description only.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        showTrackInfo(trackInfoItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // get remote track metadata
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        // Remote files are read from their uri by RemoteInfoTask.
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(getting_track_info);
                        }
                    });
                }
            }
        }
    }

    /** Called when the activity will start interacting with the user. */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the settings screen: with write access granted the storage step runs for the
        // pending track, otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case CREATE_RINGTONE_PERMISSION_REQUEST:
                // A grant sets the sound for the pending track; a denial does nothing, and both
                // outcomes clear the pending state.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CREATE_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CREATE_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Returns true if ok to continue with system settings activity.
     */
    private boolean canWriteSettings()
    {
        boolean writeSettings;

        // api 23 and up must request permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Write settings access is a separate grant from Android 6.0 (API 23); older systems
            // grant it at install.
            writeSettings = Settings.System.canWrite(this);
        } else {
            writeSettings = true;
        }

        return writeSettings;
    }

    /**
     * Called to get rid of resources on exit.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // prevent leaks
        if (trackInfoTask != null) {
            // Cancelling the running info task keeps its result from being delivered after
            // destruction.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state, for example when the screen is rotated.
     *
     * @param outState the state to save to
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // remember the track info we're getting so we can show it again
        if (pendingTrackInfoItem != null) {
            // Saved only while a fetch is in progress, which onCreate reads back to know track
            // info is wanted.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // The key spelling must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        // remember the current scroll position while showing track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view at save time and reapplied by
                // onPrepareDialog.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // need menu
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // save the flag whether playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // now playing text
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when activity is restored.
     * 
     * @param savedInstanceState Bundle object
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called to create the options menu.
     * 
     * @return true so the menu will be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // share should always be a button
        if (shareActionEnabled) {
            // When enabled, the share item is always a toolbar button with the share icon;
            // otherwise it is removed.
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

        // the refresh item
        if (needRefreshAction) {
            // The refresh item is kept for startRefreshAnimation, which also starts now if it was
            // asked for before the menu existed; without expansion the item is removed.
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
    
    /**
     * Called when an options menu item is selected.
     * 
     * @return true if completely handled here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle button and item clicks
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.share: {

                String listeningToText = "";

                // get the description of the currently playing track
                if (audioService != null && audioService.hasTrack()) {

                    // use the title from metadata if there is any
                    String currentTitle = audioService.getNowPlayingText();
                    // The service's now-playing text is shared unless it is empty or the no-track
                    // placeholder; a uri the item shows is appended after a space.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, currentTitle);
                    }

                    // maybe also append the url
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described by
                    // buildListeningText.
                    listeningToText = buildListeningText(playlist.getCurrentItem());
                }

                // fall back on the app name if that fails
                if (listeningToText.length() == 0) {
                    // An empty text falls back to the station name.
                    listeningToText = getString(R.string.listening_to, StationInfo.getName(this, themeId));
                }

                // share via intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Class<?> serviceClass = audioService.getClass();
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, serviceClass);
                    startService(stopIntent);
                }
                break;
            }

            // The playback state is saved before expanding so the list position and track are on
            // record through the reload.
            case R.id.refresh: {

                // remember the playing state first
                savePlaybackState();

                // expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_on:
                // handled stays false so the base class also sees the shuffle items.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false; // also do super
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; // also do super
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a loaded playlist; otherwise the base class handles them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override protected void onUserLeaveHint()
    {
    }

    /**
     * Binds the audio service and registers the receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // load the preference
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to Service
        if (!audioServiceBound && !audioServiceBindRequested) {
            // The request flag covers the gap until onServiceConnected sets audioServiceBound, so
            // repeated starts bind once; player type 3 is passed with the start action.
            audioServiceBindRequested = true;
            Intent audioIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // add the audio service receiver
        if (audioServiceReceiver == null) {
            // Receivers are registered once per start and removed in onStop; TRACK_CHANGED is in
            // the filter, though the handler takes no action on it.
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // receive all messages
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        // add the ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // receive all messages
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        // add the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // receive all messages
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
            }
        }

        // go back to the current stream state
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a stop, an expandable playlist is expanded again if the manager's status is
        // EXPANDED, or reloaded with a one-day maximum age if it is SAVED; other statuses do
        // nothing.
        if (playlistExpandable) {
            // reload the ads if any
            AdManager.resume();

            // expand or reload the playlist depending on the playlist manager state
            PlaylistStatus playlistStatus = Radio192106_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called when the activity is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // save the latest playlist if the manager is not busy
        if (playlistExpandable && !Radio192106_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved only when the manager is neither saving nor expanding.
            savePlaylist();
        }

        // stop the cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding pairs with the bind in onStart; a service that was started keeps running
        // afterwards.
        if (audioServiceBound) {

            // Unbind from the service
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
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

        // hidden, the time neither updates nor blinks; onServiceConnected starts both again
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // reset
        trackTitleView = null;
        // Cached views are dropped so the next refresh looks them up again.
        seekBar = null;

        // stop the refresh icon if running
        stopRefreshAnimation();
    }

    /**
     * Turns on the refresh progress.
     */
    private void startRefreshAnimation()
    {
        // only once the options menu has been created
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the spinner; before the menu exists
            // the request is remembered for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {

            // come back here when ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Turns off the refresh progress.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag stops a later menu creation from starting the spinner again.
        this.startProgressWhenReady = false;
    }

    /**
     * Returns true if currently playing the same playlist as the current audio service.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Whether the service's playlist matches this activity's playlist decides if broadcasts
        // and controls apply to this screen.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true if there is a cellular radio.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio, so ringtones are not blocked in
        // that case.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns a human-readable string for the specified type.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeString;
    }

    /**
     * The display rotation when created.
     */
    private int lastRotation = -1;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The toast to show.
     */
    private Toast toast = null;

    /**
     * Blinks the current time when paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run()
        {
            // toggle the time visibility
            if (currentTimeView != null) {
                // Each tick flips the visibility; blinkOn starts false, so the first tick hides
                // the time and the next shows it.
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
     * Toggle the blink of the indicator.
     */
    private boolean blinkOn = false;
}
