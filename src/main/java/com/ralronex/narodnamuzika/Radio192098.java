/*
 * Runs a radio and playlist screen that keeps a Playlist, hands it to a bound AudioService for
 * playback, and mirrors the service's state in the title, time, seek bar, play and pause buttons
 * and list rows. The playlist is built straight from resource arrays, or, when it is expandable,
 * loaded or expanded by Radio192098_PlaylistManager, which reports back through broadcasts caught
 * by PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters, so all live updates happen between those two calls.
 * Row context menus start track info lookups through background tasks and managed dialogs,
 * downloads, sharing, and ringtone setting through a permission chain. That chain and the info
 * lookups share state through pendingRequestCode, pendingIndex, pendingItem and the info fields.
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
import android.support.annotation.ColorInt;
import android.support.annotation.StyleRes;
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
 * Radio player activity.
 */
public class Radio192098 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    // Data
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the tag "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1 as an unset marker, and onCreate replaces it with StationInfo.getIndex(this).
     * The value is later passed to StationInfo.getName as the fallback text when there is nothing
     * specific to share.
     */
    @ColorInt
    int defaultColor = -1;
    /**
     * Starts as a translucent white ARGB color. applyThemeColors overwrites it with the toolbar's
     * text color or a color passed in, and it then tints the play, pause and stop icons and colors
     * the title and time text.
     */
    @ColorInt private int themeColor = 0xdfffffff;
    /**
     * Set by applyThemeColors from ThemeUtils.getAccentColor, or to themeColor when no toolbar
     * theme resolves; nothing else in this class reads it after that.
     */
    @ColorInt private int accentColor = 0xdfffffff;
    /**
     * Holds the last swatch color other than -1 passed to onToolbarSwatchReady; it becomes the
     * background of the music controls.
     */
    @ColorInt private int swatchColor;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected. onStop checks it
     * so it never unbinds a connection that was never made.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call, so a second onStart, or playTrack, does not bind again
     * while a bind is still pending. It is cleared together with serviceBound in onStop.
     */
    private boolean serviceBinding = false;
    /**
     * These three flags gate context menu groups 1, 2 and 3. While they are false,
     * onCreateTrackContextMenu leaves those entries out and onContextItemSelected ignores those
     * groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the Share entry in the row context menu and its handler; shareVisible decides whether
     * the toolbar share action stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blink timer tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper;
     * the track info callbacks use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * showing instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Mirrors the title text set through setTrackTitle, even when the view is missing. It is saved
     * in the instance state and restored into the title in onCreate.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * Together with pendingIndex, this carries a ringtone request across the settings screen, the
     * permission rationale dialog and the runtime permission result. It holds one of the
     * REQUEST_CODE_*_PERMISSION values, or -1 for none.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position of the item to set as a tone, or -1 for none. Every path that finishes or
     * abandons the request resets both pending fields to -1.
     */
    private int pendingIndex = -1;
    private Playlist playlist;
    /**
     * Overwritten in onStart with PodcastPreferences.getDefaultPlayMode; the STREAM value only
     * lasts until the first start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * True when Playlist.isExpandable finds the track resources need the playlist manager. It
     * decides whether onCreate loads through the manager or builds the list directly, and whether
     * onRestart and onStop reload or save it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it.
     * onCreate sets it to false and no other line sets it to true.
     */
    private boolean needsTrackRefresh;
    /**
     * Set to true when the framework asks to retain a non-configuration instance and reset in
     * onPause.
     */
    private boolean retained;
    /**
     * The refresh action view from the options menu; it is null until the menu is built or when
     * the refresh item was removed. start and stopRefreshAnimation expand and collapse it.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Vertical scroll offset of the track info description. It is saved only while the dialog
     * shows, reset to 0 for each new result, and applied after the dialog content is set.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The lookup currently running for pendingItem, or null. Cancelling the progress dialog or
     * destroying the activity cancels it through this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The info fields are written by fillTrackInfo and the tag listener, read by onPrepareDialog
     * to fill the dialog, and saved in the instance state so a recreated dialog shows the same
     * text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True while the track info dialog is meant to be open; its OK and cancel handlers clear it.
     * When set, onCreate loads the saved playlist with a zero max age.
     */
    boolean showingTrackInfo;

    // For streamer
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Only cleared when the cache service disconnects; nothing in this class assigns it.
     */
    private CacheListener cacheListener;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection on connect and left in place after a disconnect. A null value makes
     * the download, cancel, reset and delete handlers fall back to intents or skip the action.
     */
    private AudioCacheService cacheService;
    /**
     * Set to true on cache service connect and false on disconnect.
     */
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Background cache status pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The item whose info lookup is in progress. Each listener compares its own item to this field
     * by identity and drops its result once the field has changed, for example after a cancel or a
     * new lookup.
     */
    AudioItem pendingItem;
    /**
     * Address of the last stream whose info lookup failed, so isNewHtml can skip querying it
     * again. It is volatile because the task listeners write it and its writes must be seen by the
     * main thread at once.
     */
    volatile String lastBadHtml;

    // System
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    // Constants
    private static final String ACTIVITY_TYPE_NAME = "Radio";
    private static final String ACTIVITY_TITLE = "Radio192098";
    /**
     * Resolves to "Radio192098_playlist.json"; it is the file name sent to the playlist manager
     * for every load, expand and save.
     */
    private static final String PLAYLIST_FILENAME = ACTIVITY_TITLE + "_playlist.json";
    /**
     * Resolves to "Radio192098_cache.dat"; the cache service opens this file as soon as it
     * connects.
     */
    private static final String CACHE_NAME = ACTIVITY_TITLE + "_cache.dat";
    /**
     * The three codes have two jobs. setRingtoneChecked uses them to choose the tone type, and
     * they are also the runtime permission request codes, so onRequestPermissionsResult can map a
     * result back to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSION = 3;
    /**
     * Kept apart from 1 to 3 so onActivityResult knows a return from the system write-settings
     * screen from any other result.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys for onSaveInstanceState and the matching reads in onCreate.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // ----------------------------------------------------------------------
    // region Methods

    /**
     * Gets the text to describe an audio item.
     * @param item Item to describe.
     * @return Descriptive text.
     */
    private String describeItem(AudioItem item) {
        // With a null item the name stays empty, and only the listening_to format around it is
        // returned.
        String trackName = "";
        String str;

        if (item != null) {
            trackName = item.title;
            // A non-empty title gives "title (details)" plus an optional address. With no title,
            // the item's address is used alone, without parentheses.
            if (trackName != null && trackName.length() > 0) {
                boolean hasTitle = false;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                // The local names do not match their sources. title reads item.album, artist reads
                // item.artist and album reads item.year, so the parentheses list album, artist and
                // year in that order.
                String title = item.album;
                String artist = item.artist;
                String album = item.year;

                if (title != null && title.length() > 0) {
                    hasTitle = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                // Parentheses appear only when at least one of the three is non-empty, with ", "
                // only between parts that exist. Example: title "Song", album "Hits", no artist,
                // year "1999" gives "Song (Hits, 1999)".
                if (hasTitle || hasArtist || hasAlbum) {
                    trackName += " (";

                    if (hasTitle) {
                        trackName += title;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                    } else {
                        if (hasArtist) {
                            trackName += artist;
                            if (hasAlbum) {
                                trackName += ", " + album;
                            }
                        } else {
                            if (hasAlbum) {
                                trackName += album;
                            }
                        }
                    }
                    trackName += ")";
                }
                // When the item wants its address shown, it is appended after a space. Example:
                // "Song (Hits)" and uri "u" give "Song (Hits) u".
                if (item.showsUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                // No title: the address becomes the whole name, or the name stays empty if there
                // is no address either.
                str = item.uri;
                if (str != null && str.length() > 0) {
                    trackName = item.uri;
                } else {
                    trackName = "";
                }
            }
        }

        // The built name is put into the listening_to string resource.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Attempts to set the specified item as a ringtone.
     * @param id Item ID (index.)
     * @param ringtoneType Ringtone type.
     */
    private void setRingtoneChecked(int ringtoneType, int id) {
        // Store request codes
        pendingRequestCode = ringtoneType;
        pendingIndex = id;

        // Check for write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks first. OK requests the permission with the stored code,
            // and Cancel, another button or dismissing the dialog abandons the request by
            // resetting both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is reused as the request code, so
                                        // onRequestPermissionsResult learns the tone type without
                                        // other state.
                                        ActivityCompat.requestPermissions(Radio192098.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already held: maps the request code to a RingtoneManager type and sets
            // the tone now. An unknown code does nothing but still clears the pending values
            // below.
            switch (ringtoneType) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setMedia(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setMedia(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_PERMISSION:
                    setMedia(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Clears the request only on this direct path; the permission request path leaves it
            // for onRequestPermissionsResult to consume.
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Loads the saved playlist.
     * @param maxAge Max age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to read PLAYLIST_FILENAME. The answer comes as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver expands the playlist
        // when nothing was loaded. onCreate passes 0 while track info is showing and one day
        // otherwise; onRestart passes one day.
        Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.action.LOAD", null,
                Radio192098.this, Radio192098_PlaylistManager.class);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows the track information in a dialog.
     * @param item      Item for which to get track information.
     * @param result    Result returned from the track info task.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Both fields are cleared before posting, so later callbacks comparing pendingItem with
        // their item know this lookup has already finished.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted so the dialog work runs on the handler's main-thread looper even when a task
            // callback arrives from another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds a fresh one and its lookup starts again in onPrepareDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Fill in track information data
                    fillTrackInfo(Radio192098.this, item, result);
                    // A new result always opens at the top; only a restored dialog keeps an old
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the current shuffle mode to the specified value.
     * @param shuffleMode    New shuffle mode.
     * @param message           Toast message to display after setting the value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written both to this activity's playlist and to the one the service holds,
        // which can be a separate object, so each agrees at once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playingList = null;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        }
        if (playingList != null) {
            playingList.shuffleMode = shuffleMode;
        }
        // Save preference
        SharedPreferences appPrefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor ed = appPrefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        // Menu callers pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the current repeat mode to the specified value.
     * @param repeatMode    New repeat mode.
     * @param message       Toast message to display after setting the value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the new mode through its own setter, while the activity's playlist
        // field is set directly; with no playlist only the service and the stored preference
        // change.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored as the enum name under REPEAT_MODE next to the shuffle mode in the same
        // preferences file.
        SharedPreferences appPrefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor ed = appPrefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills in the track info description with information from the specified result.
     * @param activity          Activity owning the dialog.
     * @param item              Item for which to display information.
     * @param result            Result instance containing the track info.
     */
    static void fillTrackInfo(Radio192098 activity, AudioItem item, TrackResult result) {
        // Stream results are compared with TrackResult.empty() by identity; null or that empty
        // value leave only the item title and a blank stream section.
        if (result != null && result != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");

            // A known song title is placed two line breaks under the station title. Example: item
            // "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune".
            if (result.getSongTitle().length() > 0) {
                activity.infoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                activity.infoTitle = item.title;
            }
            // Shoutcast
            activity.infoShoutcast =
                    ((result.status != 0) ? activity.getString(R.string.metadata_status_online) :
                            activity.getString(R.string.metadata_status_offline)) + newline +
                            activity.getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(result.currentListeners),
                                    Integer.valueOf(result.uniqueListeners)) + newline +
                            activity.getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(result.peakListeners)) + newline +
                            activity.getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(result.maxListeners)) + newline +
                            activity.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            activity.infoTitle = item.title;
            activity.infoShoutcast = "";
        }

        // Artist, album and year are always reset here; the tag listener fills them in after
        // calling this with a null result.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoDescription = item.description;
    }

    /**
     * Shows a permission rationale dialog.
     * @param message                   Message to display in the dialog.
     * @param onClickListener           Listener to attach to the OK and Cancel buttons.
     * @param onCancelListener          Listener to attach to any cancel event.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        // The cancel listener covers dismissal by the back key or a touch outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Updates status of controls.
     * @param forcePlay     True to show the pause button while this playlist is playing.
     */
    private void updateControls(boolean forcePlay) {
        // The pause button is shown only when the caller says playback is running and the service
        // is also playing this activity's playlist; otherwise play is shown.
        boolean playing = forcePlay && isPlayingPlaylist();

        if (playButton == null) {
            // Buttons are looked up lazily and cached; the two always have opposite visibility.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks to see if the specified URI has been cached locally.
     * @param activity      Activity to check.
     * @param fromUri        URI to check.
     * @return True if the URI is in the cache; false if not.
     */
    static boolean isCachedFile(Radio192098 activity, String fromUri) {
        // False when the cache service is not bound or the address is empty. Otherwise it checks
        // whether a file exists at the cache service's path for that address.
        boolean result = false;

        if (activity.cacheService != null && fromUri != null && fromUri.length() > 0) {
            File cachedFile = new File(activity.cacheService.getPath(fromUri));
            result = cachedFile.exists();
        }
        return result;
    }

    /**
     * Checks the specified HTML field against the last bad HTML field.
     * @param html      HTML field to check.
     * @return true if the fields don't match indicating they're from different sources; false if
     * they do match.
     */
    private boolean isNewHtml(String html) {
        // True only for a non-null address other than the last failed stream lookup; a null
        // address counts as not new.
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Formats specified time into a display string.
     * @param ms Time in milliseconds.
     * @return the formatted time string.
     */
    static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    /**
     * Asks the user for permission to write the settings.
     * @param ringtoneType  Ringtone type to use in the request.
     * @param id            Item ID to use in the request.
     */
    private void requestSettingsPermission(final int ringtoneType, final int id) {
        // Store request codes
        pendingRequestCode = ringtoneType;
        pendingIndex = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: address makes the screen open straight on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Synchronizes the specified playlist to the one playing in the audio service.
     * @param activity      Activity containing the service and playlist.
     * @param otherList      Playlist to sync.
     */
    static void syncPlaylist(Radio192098 activity, Playlist otherList) {
        // Hands otherList to the service, first copying over which item is current and the
        // playback state when the service's list holds the same tracks. If the service's list is a
        // different object that does not match, it returns without handing anything over.
        if (activity.audioService != null && otherList != null) {
            Playlist playingList = activity.audioService.getPlaylist();

            if (playingList != null) {
                // Playlist.prepare() is called before any comparison between the two lists.
                Playlist.prepare();

                // Sync the playlists
                if (playingList != otherList) {
                    if (!playingList.matches(otherList)) {
                        return;
                    }
                    // Sync current item
                    int currentIndex = playingList.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.sameTrack(playingList.getItem(currentIndex),
                            activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Example: the service plays address "a" at index 2 of its list and
                            // otherList holds "a" at index 4, so otherList becomes current at 4.
                            currentIndex = otherList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // This checks file names in case no other details match
                                currentIndex = otherList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves otherList's own current index as it was.
                    if (otherList.isValidIndex(currentIndex)) {
                        otherList.setCurrentIndex(currentIndex);
                    }
                }
                // Get the state from the more-current playlist
                otherList.playbackState = activity.audioService.getState();
            }
            // Also reached when the service has no list yet; then otherList is handed over without
            // any index sync.
            activity.audioService.setPlaylist(otherList);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Shows a Toast with the specified message. Creates the Toast now if necessary.
     * @param message       Toast message to display.
     */
    private void showToast(String message) {
        // Empty or null messages are ignored, so callers may pass null to skip the toast.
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
     * Applies the specified theme color to controls and status on this activity.
     * @param toolbarColor      Color for the toolbar, or -1 to use the toolbar theme's color.
     */
    private void applyThemeColors(@ColorInt int toolbarColor) {
        // -1 means no explicit color, so the toolbar theme's text color is used when the theme
        // resolves. Otherwise themeColor keeps its previous value.
        if (toolbarColor == -1) {
            @StyleRes int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = toolbarColor;
        }
        accentColor = themeColor;
        @StyleRes int themeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        // The accent is computed against themeColor under the same toolbar theme, and stays equal
        // to themeColor when no theme is found.
        if (themeStyle != 0) {
            // Get an appropriate color compared to the toolbar
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeStyle),
                    themeColor);
        }

        // Controls under the toolbar
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's color with themeColor and keeps its shape and
            // transparency.
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the specified audio item as a media tone.
     * @param id Item ID (index.)
     * @param mediaType Media type to set it as.
     */
    private void setMedia(final int id, final int mediaType) {
        // Checked in order: external storage mounted, a playlist, an item at a valid index, not a
        // live stream, and telephony when the target is the ringtone. Each failure shows its own
        // long toast instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, mediaTypeName(mediaType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone needs telephony; notification and alarm sounds are set
                        // on any device.
                        final boolean hasTelephony = hasTelephony();

                        if (hasTelephony || mediaType != RingtoneManager.TYPE_RINGTONE) {
                            // Set it as the chosen ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", mediaType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            // mediaTypeName throws for any value other than the three RingtoneManager types, so
            // only those may reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaTypeName(mediaType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the current time text.
     * @param text Track time to display.
     */
    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop does not clear it, so the lookup
        // normally happens once.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Stops the blinking timer and shows the time.
     * @param activity  Activity containing the timer.
     */
    static void restartBlink(Radio192098 activity) {
        // Stops the timer and forces the time visible again, since the blink may have left it
        // invisible.
        if (activity.blinkTimer != null && activity.timeView != null) {
            activity.blinkTimer.stop();
            activity.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts playing the specified track from the loaded playlist.
     * @param id Item ID (index.)
     */
    private void playTrack(int id) {
        // Moves the activity's current index before the service is told, so the list shows the new
        // selection right away.
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }
        // The item is read through the adapter at the same position, and playback needs both an
        // item and a bound service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(id);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is switched off before the play request; the play intent carries the index
            // of the chosen track.
            audioService.setAutoPlay(false);

            // Play the item
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", id);
            startService(playIntent);

            // Clearing titleView makes the next updatePlayback fetch the now-playing text again,
            // since it sets the title only when this view is null.
            titleView = null;

            // The play intent doubles as the bind intent when the service is not bound;
            // onServiceConnected then refreshes the display. Otherwise the display is refreshed at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayback();
            }
        }
    }

    /**
     * Shows the current track title (or the title of the last track played if
     * stopped.)
     * @param text Track title to display.
     */
    private void setTrackTitle(String text) {
        // Stored even when no title view exists, so onSaveInstanceState keeps the text.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Resets the seek bar to beginning.
     * @param activity Activity containing the bar.
     */
    static void resetSeekBar(Radio192098 activity) {
        // Sets the bar to 0 and the time to "0:00"; used when playback stops.
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setTimeText("0:00");
    }

    /**
     * Gets the name of the specified media type.
     * @param mediaType Media type for which to return name.
     * @return Name of the specified media type.
     */
    private String mediaTypeName(int mediaType) {
        String name;

        // Returns a localized name used in the storage and live stream toasts.
        switch (mediaType) {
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
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
        return name;
    }

    /**
     * Returns the ID to use for analytics events.
     * @return ID to use for analytics events.
     */
    private static String analyticsEvent() {
        // Lower-cases the type name, giving "radio_event".
        return ACTIVITY_TYPE_NAME.toLowerCase() + "_event";
    }

    /**
     * Nothing to refresh for this player; always returns false.
     * @return false.
     */
    private static boolean updatePlaybackState() {
        // Has no side effects, so each call to it changes nothing.
        return false;
    }

    /**
     * Expands the current playlist into a fully-loaded list in preparation for playing.
     */
    private void expandPlaylist() {
        // Get playlist on a background thread
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192098_PlaylistManager.class);
        // Builds the base playlist description: asset path, automatic source, current shuffle mode
        // and repeat off. It is given to the manager through the static setCurrentPlaylist before
        // the service starts, since the intent itself carries only resource ids.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio192098/radio_playlist_687175_236164_192098";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio192098_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192098_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192098_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192098_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192098_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the expanded result, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner, or delays it until the menu exists; the PLAYLIST_EXPANDED
        // broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Refresh the list of tracks.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as click and context menu listener;
            // later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio192098));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the row saved by saveListPosition under "listIndex", defaulting to the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist; it is cleared even when neither applies.
            if (needsTrackRefresh && playlist != null && audioService != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
                needsTrackRefresh = false;
            }
        }
    }

    /**
     * Returns the shuffle mode to use.
     * @return Current shuffle mode.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Starts as null so the branch below always runs. The order is the activity playlist's
        // mode, then the service's, then SEQUENTIAL when neither exists.
        Playlist.ShuffleMode shuffleMode = null;

        // Taken from the playlist, else from the service, else SEQUENTIAL.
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
     * Clears the track info task.
     * @param activity  Activity containing the task.
     * @return null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio192098 activity) {
        // Always returns null, so a caller can clear the field and reset its own reference in one
        // expression.
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Saves the current list position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The saved row is the one
            // refreshList scrolls back to.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // When a playlist exists, its playback state name and current index are
                        // saved too, under "playerState" and "currentTrack".
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Indicates whether we're currently playing this playlist of from this player.
     * @return True if this activity is controlling the player and playlist is playing; false if not.
     */
    private boolean isPlayingPlaylist() {
        // Uses Playlist.matches, not identity, so an equal list the service holds counts as this
        // activity's playlist.
        boolean isPlaying = audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * Indicates whether this activity can write the settings (or if the appropriate permission has
     * been granted.)
     * @return True if this activity can write the settings; false if not.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        // From Android 6.0 changing system settings needs a per-app grant; older versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Need to get permission to make changes to the settings
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Indicates whether this device has telephony.
     * @return True if this activity has telephony; false if not.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as telephony present, so only a reported
        // PHONE_TYPE_NONE blocks the ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh animation.
     */
    private void startRefreshAnimation() {
        // Without a menu yet, the start is recorded in startProgressWhenReady and carried out by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears the deferred start whether or not a menu item exists, so a stopped refresh is not
        // restarted when the menu is built later.
        startProgressWhenReady = false;
    }

    /**
     * Calls the service to update the playback information, if possible.
     */
    private void updatePlayback() {
        // Update activity with previously-playing and status data from service
        if (audioService != null && isPlayingPlaylist()) {
            // Runs only while the service holds this activity's playlist; with no track the time
            // reads "0:00" and the title is left as it is.
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    // The title is fetched only when titleView was cleared by playTrack or onStop,
                    // so normal updates leave broadcast titles alone.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update time display
                int position = audioService.getPosition();

                // A position of -1 means unknown and is shown as "0:00".
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    // Any queued progress update is removed before posting a new one, so only one
                    // one-second loop runs.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Update controls
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist used by this activity to a file.
     */
    private void savePlaylist() {
        // Save to a file
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.action.SAVE", null,
                Radio192098.this, Radio192098_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes to the manager through the static setter before the save request
        // starts, as the intent carries only the file name.
        Radio192098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // endregion
    // ----------------------------------------------------------------------
    // region Inherited methods
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192098_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource string array.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean permissionGranted;

        // Only the write-settings screen is handled here. When the right was granted and a request
        // is still stored, it goes back through setRingtoneChecked, which may now ask for storage
        // permission.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Check the result
            permissionGranted = canWriteSettings();
            if (permissionGranted) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    setRingtoneChecked(pendingRequestCode, pendingIndex);
                }
            } else {
                // Without the grant the request is dropped.
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Allow parent to handle this event
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id;
        Playlist.RepeatMode repeatMode;

        if (v != null) {
            id = v.getId();
            // Play hands this activity's playlist to the service and starts its current index, or
            // index 0 without a playlist, with player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Play the selected item
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Send action to the service
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Send action to the service
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, it moves the track; otherwise only the
                // local current index moves and the rows are redrawn, with no playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new one.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // A null playlist or null mode counts as OFF, so a tap then chooses ONE_TRACK.
                // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed;
        AudioItem audioItem;
        int id = item.getItemId();
        int groupId;

        // Each entry's id is the row position and its group the action, matching the menu.add
        // calls in onCreateTrackContextMenu. An id of -1 and unknown groups go to the superclass.
        if (id != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Set ringtone
                    if (ringtoneAllowed) {
                        // The tone groups first need the right to change system settings, then
                        // storage permission; requestSettingsPermission stores the request and
                        // resumes it after the settings screen.
                        if (canWriteSettings()) {
                            setRingtoneChecked(REQUEST_CODE_RINGTONE_PERMISSION, id);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, id);
                        }
                    }
                    break;

                case 2:
                    // Set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(REQUEST_CODE_NOTIFICATION_PERMISSION, id);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, id);
                        }
                    }
                    break;

                case 3:
                    // Set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(REQUEST_CODE_ALARM_PERMISSION, id);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, id);
                        }
                    }
                    break;

                case 4:
                    {
                        Intent sendIntent = null;

                        // Shares the row's description as plain text, falling back to the station
                        // name when the description is empty.
                        if (shareAllowed) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String trackToShare = describeItem(audioItem);

                                    if (trackToShare.length() == 0) {
                                        trackToShare = getString(R.string.listening_to,
                                                StationInfo.getName(this, defaultColor));
                                    }
                                    sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, trackToShare);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                    }
                    break;

                case 6:         // Show track info
                    {
                        boolean useStream = false;

                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                useStream = audioItem.kind.isStream();
                                // Show dialog after this has been set
                                pendingItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                case 11:        // Download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        // Only downloadable, non-stream items are fetched. The bound cache service
                        // is called directly; otherwise a DOWNLOAD intent starts the service with
                        // auto-play on.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                // Let the audio cache service download this
                                Intent downloadIntent = null;

                                downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:        // Download
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (cacheService != null) {
                                // Same as above but with auto-play off, in both the direct call
                                // and the intent.
                                cacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                // Let the audio cache service download this
                                Intent downloadIntent = null;

                                downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:        // Stop download
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:        // Play/stream
                case 15:        // Play/stream
                    playTrack(id);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16:        // Pause
                    if (audioService != null && playlist != null) {
                        Playlist playingList = audioService.getPlaylist();
                        // Pause and Stop act only on the row that is current in the playlist the
                        // service is playing.
                        boolean isPlaying = playlist.matches(playingList) && playlist.isCurrent(id);

                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent playIntent = null;
                            playIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                case 17:        // Stop
                    if (audioService != null && playlist != null) {
                        Playlist playingList = audioService.getPlaylist();
                        boolean isPlaying = playlist.matches(playingList) && playlist.isCurrent(id);

                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = null;

                            playIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                case 18:            // Reset cached item
                    if (audioService != null && playlist != null) {
                        Playlist playingList = audioService.getPlaylist();
                        // Resets the saved position for this row's address. For the row now
                        // playing, the player is also reset first; with no cache service and
                        // another row, nothing changes.
                        boolean isPlaying = playlist.matches(playingList) && playlist.isCurrent(id);
                        boolean updateList = false;

                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Resetting the player and clearing the URI's saved position starts
                            // the item over. Both are only done for the item now playing from
                            // this list.
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                // Saved positions are keyed by item URI.
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Remove from audio cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes through the bound cache service or, without one, through
                                // a DELETE intent to AudioCacheService.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Let the audio cache service delete this
                                Intent deleteIntent = null;

                                deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Reached for every handled group, even when its allow flag or a check stopped the
            // action, so the menu event counts as handled.
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192098_activity_title);

        // Replaces the controls stub with the radio controls layout. NO_ID keeps the stub's own
        // id, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the list its own size does not change with the adapter's contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get default color
        if (defaultColor == -1) {
            // Set only on first creation, while the field still holds its -1 marker.
            defaultColor = StationInfo.getIndex(this);
        }

        boolean startTrackInfoDialog = false;

        // Restore any saved data
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

            // A saved pendingItem means a lookup was running. The managed progress dialog is shown
            // again by the framework, and onPrepareDialog restarts the lookup from this field.
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                startTrackInfoDialog = true;
            }
            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored title is put back into the view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        needsTrackRefresh = false;
        // When the manager is idle, it either asks it to load the saved playlist or builds the
        // playlist from resources now. When it is busy, its result arrives later as a broadcast.
        if (!Radio192098_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if needed data is in getResources()
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192098_track_types, R.array.Radio192098_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Get playlist on a background thread
                loadPlaylist((showingTrackInfo || startTrackInfoDialog) // Expire data if showing track info
                        ? 0L : DateUtils.DAY_IN_MILLIS); // Set expiration to 1 day
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with repeat off and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192098/radio_playlist_687175_236164_192098";
                builder = builder.withResources(this,
                        R.array.Radio192098_track_files, R.array.Radio192098_track_titles,
                        R.array.Radio192098_track_descriptions, R.array.Radio192098_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                // Set up list
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed from resources; after recreation the saved
            // values are kept. A running expansion resumes the spinner.
            if (savedInstanceState == null) {
                // Determine if needed data is in getResources()
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192098_track_types, R.array.Radio192098_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192098_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Sets initial colors from the toolbar theme; onToolbarSwatchReady applies them again when
        // a swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:     // Shows track metadata
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaving the dialog by OK or cancel clears the flag, so it is
                                // neither saved nor restored.
                                Radio192098.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio192098.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    // An indeterminate spinner shown while a lookup runs; onPrepareDialog starts
                    // the lookup for it.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the task, clears the lookup state so a late result
                            // is dropped, and removes the dialog so the next request builds a new
                            // one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                Radio192098.clearTrackInfoTask(Radio192098.this);
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        MenuItem menuItem;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is forced to show on the toolbar with its share icon.
        if (shareVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show/hide refresh menu item
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running lookup is cancelled, and pendingItem is cleared so a result arriving
        // afterwards fails its identity check.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        int id = item.getItemId();

        switch (id) {
            case R.id.share: {
                Intent sendIntent;
                AudioItem audioItem;
                String trackToShare = "";

                // The service's now-playing text is preferred, unless it is empty or the no_track
                // text. The current item's address is appended when it should be shown. Example:
                // "Tune" with address "u" gives listening_to("Tune") + " u".
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackToShare = getString(R.string.listening_to, nowPlaying);
                    }
                    // Append URL if applicable
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (trackToShare.length() > 0) {
                            trackToShare += " ";
                        }
                        trackToShare = trackToShare + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackToShare = describeItem(playlist.getCurrentItem());
                }
                if (trackToShare.length() == 0) {
                    trackToShare = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackToShare);
                startActivity(sendIntent);
                processed = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Send action to the service
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshList scrolls back to it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // The shuffle items return false after setting the mode, so the superclass also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            // Repeat items are handled only with a playlist; otherwise the superclass gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            default:
                processed = false;
                break;
        }
        // Anything this method did not mark as handled is passed on to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save current list position for returning to it later
        saveListPosition();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        ScrollView scroll;


        // Runs before every display of a managed dialog. For track info, each section's heading,
        // rule line and text are shown only when its field is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        textView.setText(infoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Hide labels and controls on gaps
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scroll to previous position
                        scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            final ScrollView finalScroll = scroll;
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup target is captured as forItem; every callback later compares pendingItem
            // with it by identity to drop stale results.
            final AudioItem forItem = pendingItem;

            if (forItem != null) {
                // Files and assets read their tags through AssetInfoTask or RemoteInfoTask;
                // streams go through StreamInfoTask further below.
                if (!forItem.kind.isStream()) {
                    pendingItem = forItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Results are only shown if this lookup is still the current one. A
                            // lookup that was cancelled or replaced, for example by cancelling the
                            // progress dialog, is ignored. The file's tags fill artist, album and
                            // year (the piece Radio192098$16); without tags they stay empty.
                            if (pendingItem == forItem) {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                fillTrackInfo(Radio192098.this, forItem, null);
                                if (info != null) {
                                    infoArtist = info.artist;
                                    infoAlbum = info.album;
                                    infoYear = info.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        }
                    };
                    // Asset paths get the playlist's folder in front when it is non-empty.
                    // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                    if (forItem.isLocalAsset()) {
                        // Asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fullPath = forItem.uri;
                            String track_assets_folder = playlist != null ? playlist.folder : null;

                            if (track_assets_folder != null && !"".equals(track_assets_folder)) {
                                fullPath = track_assets_folder + "/" + fullPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(forItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // URL
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{forItem.uri});
                    }
                } else {
                    // A stream whose last lookup failed is not queried again; the dialog opens
                    // with an empty result.
                    if (isNewHtml(forItem.uri)) {
                        // Try Shoutcast address bar method
                        pendingItem = forItem;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult info) {
                                if (pendingItem == forItem) {
                                    // A null result is changed to the empty result, and the
                                    // address is marked as failed so the next request skips the
                                    // query.
                                    if (info == null) {
                                        info = TrackResult.empty();
                                        lastBadHtml = forItem.uri;
                                    }
                                    showTrackInfo(forItem, info);
                                }
                            }

                            // Codes -3 and -1 keep the failing page in lastBadHtml, and the
                            // waiting dialog closes with a toast (the pieces Radio192098$15 and
                            // $18).
                            @Override
                            public void onError(String html, int errorCode) {
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                }
                                // The dialog removal and toast are posted to the handler so they
                                // run on the main thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio192098.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{forItem.uri});
                    } else {
                        // Don't run the task again
                        showTrackInfo(forItem, TrackResult.empty());
                    }
                }
            } else {
                // No item to look up: the progress dialog is removed and an error toast shown,
                // both through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio192098.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each grant sets the tone chosen earlier from the stored pendingIndex; a denial does
        // nothing more.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setMedia(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setMedia(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setMedia(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The request is cleared after any result, granted or not, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked: an EXPANDED status starts another expansion,
        // SAVED reloads with a one-day limit, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            // Check status of playlist
            PlaylistStatus status = Radio192098_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Nothing to do; this is handled in OnCreate()
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping a non-configuration instance; onPause clears it
        // again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // The item is saved as a Parcelable so onCreate and onPrepareDialog can restart the
            // lookup after recreation.
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise onCreate
        // reads the key's default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read again from preferences on every start.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only when neither bound nor binding. BIND_AUTO_CREATE creates the service if
        // needed, and the START intent carries player type 3.
        if (!serviceBound && !serviceBinding) {
            // Bind the audio service if it isn't already running
            serviceBinding = true;
            Intent bindIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receiver for handling broadcasts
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

        // Create receiver for handling broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create playlist manager receiver for expanding/loading/saving
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the display right away when the service is still bound from before; a fresh
        // bind refreshes in onServiceConnected.
        updatePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save changes to playlist
        if (playlistExpandable) {
            if (!Radio192098_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind the media player service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister broadcast receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister broadcast receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister broadcast receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Clearing titleView makes the next updatePlayback fetch the title again; seekBar is
        // looked up again when needed.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(@ColorInt int swatchColor, @ColorInt int textColor) {
        // Set the color of the music controls
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout stackedView;

            stackedView = (LinearLayout) findViewById(R.id.music_controls);
            if (stackedView != null) {
                stackedView.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen layout must contain the recycler, the music_controls stub and the
        // contentAdLayout container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as one for a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            analyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Determine if ringtone, notification, alarm, and/or share are allowed
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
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

    // endregion
    // ----------------------------------------------------------------------
    // region Classes

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick alternates the time text between visible and invisible. The timer starts
            // on pause and is stopped by restartBlink, which also forces the text visible.
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Receives changes in the audio service playback status and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback does not change this one.
            if (isPlayingPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE"));
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    switch (playbackState) {
                        // Stopped resets the bar, shows play, stops the blink and blanks the
                        // title, unless it already shows the no_track text.
                        case Stopped: {
                            resetSeekBar(Radio192098.this);
                            updateControls(false);
                            restartBlink(Radio192098.this);

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Paused:
                            updateControls(false);
                            // Start blinking
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Preparing shows the new title and the pause button and resets the time
                        // before playback begins.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Update controls
                            updateControls(true);
                            // Stop blinking
                            restartBlink(Radio192098.this);

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing restarts the one-second progress loop through
                            // updatePlayback.
                            updatePlayback();

                            // Update controls
                            updateControls(true);
                            // Stop blinking
                            restartBlink(Radio192098.this);
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their playing indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra is in milliseconds, the same unit passed to
                        // formatTime, and defaults to 0.
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                        setTimeText(formatTime(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped and a real title
                    // is shown, it is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Blank out status text
                        text = "";
                    }
                    setTrackTitle(text);

                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                    // A service error message replaces the title.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Receives changes about download/cache status.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlaybackState();
        }
    }


    /**
     * Receives ringtone service events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;

            if ("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace current playlist with this one
                boolean isPlaying = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));
                // Each load resets repeat to OFF and keeps the shuffle mode of the playlist being
                // replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                newPlaylist = Radio192098_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync with what the service is playing
                    syncPlaylist(Radio192098.this, playlist);
                    // Update useful values
                    refreshList();
                    // Save changes
                    savePlaylist();
                    // Set current playlist to the one in the activity
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update state
                    updatePlayback();
                    // When this playlist is paused in the service, the time starts blinking as it
                    // would after a pause broadcast.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    updatePlaybackState();
                }
            } else if ("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Replace current playlist with this one; end refresh action
                boolean isPlaying = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Handled like a load, except the playlist is not saved here and the spinner stops
                // even when no playlist came back.
                newPlaylist = Radio192098_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync with what the service is playing
                    syncPlaylist(Radio192098.this, playlist);
                    // Update useful values
                    refreshList();
                    // Set current playlist to the one in the activity
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update state
                    updatePlaybackState();
                }
                stopRefreshAnimation();
            } else if ("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; other error statuses are ignored.
                String errorString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (errorString != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorString);

                    switch (error) {
                        case ERROR_EXPANDING:
                            // End refresh action
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Update activity with data from service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayback();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinking
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Share the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();

                // A non-empty matching list in the service is adopted, so both share one object.
                // An empty or missing list is replaced by this activity's. A non-empty list that
                // does not match is left alone.
                if (playingList != null && playingList.size() != 0) {
                    if (playlist.matches(playingList)) {
                        // Replace playlist
                        playlist = playingList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        updatePlaybackState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                updatePlaybackState();
                // A pending refresh starts track 0 once the service and playlist are both ready.
                if (needsTrackRefresh) {
                    playTrack(0);
                    needsTrackRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache service opens this activity's cache file as soon as it connects.
            cacheService.openFile(CACHE_NAME);
            updatePlaybackState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            updatePlaybackState();
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position every second and updates the bar when it exists, and always the
            // time text. A position of -1 shows "0:00".
            int trackTime = 0;

            if (audioService != null) {
                if (seekBar != null) {
                    trackTime = audioService.getPosition();
                    if (trackTime != -1) {
                        seekBar.setProgress(trackTime);
                        setTimeText(formatTime(trackTime));
                    } else {
                        seekBar.setProgress(trackTime);
                        setTimeText("0:00");
                    }
                    // Reposts itself only while the service is playing, so the loop ends on pause
                    // or stop; onStop removes it from both views.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    trackTime = audioService.getPosition();
                    if (trackTime != -1) {
                        setTimeText(formatTime(trackTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Represents an asynchronous task which synchronizes the cache with the playlist and current
     * playback status of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and audio service the task reads in the
         * background.
         */
        Radio192098 radio;

        @Override
        protected final Object doInBackground(Object[] aobj) {
            // Returns a Boolean telling whether any cache record was changed, so onPostExecute
            // redraws the rows only when needed.
            boolean dataChanged = false;
            boolean isPlaying = false;
            boolean isCurrent = false;
            CacheItem cacheItem;

            if (radio.playlist != null && radio.cacheService != null) {
                boolean allowCleaning = CacheSettings.isCacheEnabled();
                boolean allowPreload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    isPlaying = radio.playlist.matches(radio.audioService.getPlaylist());

                    AudioItem currentItem = null;

                    // When another playlist is playing, AudioItem.empty() stands for the current
                    // item, so no row counts as current.
                    if (isPlaying) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        // Force no match
                        currentItem = AudioItem.empty();
                    }
                    int size = radio.playlist.size();
                    // isCancelled is checked before each row, so cancelling from onStop ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String supportsRestartingStream = item.uri;
                            isCurrent = item.isSameAs(currentItem);

                            // Clean completed downloads
                            if (radio.cacheService.hasItem(supportsRestartingStream)) {
                                cacheItem = radio.cacheService.getItem(supportsRestartingStream);
                                // The downloaded flag is kept only when caching is enabled and the
                                // file is still there. Example: caching on and file deleted clears
                                // the flag.
                                if (cacheItem.downloaded &&
                                        !(allowCleaning && isCachedFile(radio, supportsRestartingStream))) {
                                    radio.cacheService.setDownloaded(supportsRestartingStream, false);
                                    dataChanged = true;
                                }
                                // Preload or fix status
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading when auto-download is on. Rows
                                // left PLAYING or STREAMING that are not the current one of this
                                // playing list are set to STOPPED.
                                if (allowPreload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        // Let the audio cache service download this
                                        radio.cacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrent) {
                                        radio.cacheService.setStatus(supportsRestartingStream,
                                                CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // Fix playing status
                            if (isPlaying && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(supportsRestartingStream,
                                                CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        radio.cacheService.setStatus(supportsRestartingStream,
                                                CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(supportsRestartingStream,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked; no status
                    // is changed.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String supportsRestartingStream = item.uri;
                            // Clean completed downloads
                            if (radio.cacheService.hasItem(supportsRestartingStream)) {
                                cacheItem = radio.cacheService.getItem(supportsRestartingStream);
                                if (cacheItem.downloaded &&
                                        !(allowCleaning && isCachedFile(radio, supportsRestartingStream))) {
                                    radio.cacheService.setDownloaded(supportsRestartingStream, false);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null) {
                    AudioCacheService service = radio.cacheService;
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object list) {
            Boolean result = (Boolean) list;

            // Nothing is redrawn after cancellation; otherwise the rows are redrawn only when a
            // record changed.
            if (!isCancelled()) {
                if (result && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    // endregion
}
