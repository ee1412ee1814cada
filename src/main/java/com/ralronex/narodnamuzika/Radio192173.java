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
import android.content.res.Resources;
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
 * The activity passes itself to the adapter three times, so the same object receives button
 * clicks, row taps and the row context menu callbacks below.
 */
public class Radio192173 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * One checker is shared by every instance; isParentReachable asks it about the "material"
     * parent on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate asks StationInfo for an index; the share actions pass it back to
     * StationInfo to get the station name when there is no track text to share.
     */
    int regionCode = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from a string array resource, so the set of parent classes is changed in
        // resources rather than here.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio192173_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean isFirstRun = true;

    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * An iconColor of -1 keeps the earlier toolbarColor and leaves the controls bar as it is;
     * textColor goes on to applyThemeColors, where -1 means that the theme colour is looked up
     * again.
     */
    @Override
    protected void onToolbarSwatchReady(int iconColor, int textColor) {
        if (iconColor != -1) {
            toolbarColor = iconColor;
            // The controls bar is looked up on each call and may be absent, so the colour is
            // applied only when the view exists.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spin is asked for before the refresh menu item exists;
     * onCreateOptionsMenu sees it and starts the spin then, and it is saved in the instance state
     * for the same reason.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; it is true only for playlists
     * that the manager service expands.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be open; saved and restored so a recreated activity
     * shows the dialog again, and cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheState;

    /**
     * The inflated body of the info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, saved across recreation and restored by a posted
     * scrollTo; every fresh info result resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read when
     * that dialog is prepared, cleared when a result arrives or the fetch is cancelled, and saved
     * as a parcelable so a restored progress dialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, if any, so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * True when the resource arrays describe a playlist the manager service has to expand; it
     * selects the load, save and refresh paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next adapter update or service connection starts track 0 and then clears it,
     * so the start happens at most once.
     */
    private boolean autoPlayPending;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string on stop.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Replaced with the stored default in every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors, which onCreate calls and onToolbarSwatchReady calls again
     * once toolbar colours are known.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind twice; serviceBound is set in onServiceConnected, and
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Null until cacheConnection connects; every use checks it and otherwise sends the same
     * request to AudioCacheService as a started-service intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop so that no list scan outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags are checked twice, when the context menu is built and again when an entry is
     * chosen; as set here only the share entry is offered next to track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * Phase of the blink: the next tick shows the time text when true and hides it when false.
     */
    private boolean blinkOn = false;


    /**
     * Each tick flips the time text between visible and invisible, so the time blinks. The timer
     * starts when playback pauses and stops, with the text made visible again, on Playing,
     * Stopped, Preparing and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeText != null) {
                if (blinkOn) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Creating a Handler
    private final Handler handler = new Handler();



    /**
     * Shows the service position in seconds on the seek bar, if there is one, and in the time
     * text, with -1 meaning no position and shown as "0:00". It posts itself again after 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop; onStop also
     * removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int secs = audioService.getPosition();
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        setTimeText(TimeFormatter.format(secs));
                    } else {
                        seekBar.setProgress(secs);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int secs = audioService.getPosition();
                    if (secs != -1) {
                        setTimeText(TimeFormatter.format(secs));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Rotation of the default display as read in onCreate; it stays -1 if there is no display.
     */
    private int displayRotation = -1;

    /**
     * Builds share text for one track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a title alone gives just "Song"; with no title the URI is used
     * instead. A null item gives an empty inner text, and the result is always passed through the
     * listening_to format string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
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
                } else {
                    text = title;
                }
                // The URI follows the title after a space, but only for items that say they show
                // it and only when they have a title.
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        String nowPlaying = this.getString(R.string.listening_to, text);
        return nowPlaying;
    }

    /**
     * These are used as menu group ids, and the item id of each entry carries the list position,
     * so onContextItemSelected switches on the group and reads the track from the item id.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_QUEUE = 12;
    private static final int CONTEXT_MENU_STOP_CACHING = 13;

    /**
     * Code 50 goes with startActivityForResult for the write-settings screen. Codes 1 to 3 serve
     * both as permission request codes and as pendingRequestType, and each maps to one
     * RingtoneManager type in the switches below.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * The sound request in progress, with -1 meaning none. Both survive the trip through the
     * settings screen and the permission dialog, and are reset once the request finishes, is
     * refused or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Managed dialogs: each is built once here and then refilled by onPrepareDialog every time it
     * is shown, including after the activity restores it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog hosts it; the reference is kept
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Clearing the flag on both OK and cancel stops the dialog from
                            // reopening after recreation once the user has closed it.
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_ID_TRACK_INFO_PROGRESS:
                // Indeterminate, because the info tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and forgets the track, and removeDialog
                        // discards the managed dialog so that it is not restored and preparing it
                        // later does not pick up the old fetch.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    /**
     * One hook with two jobs: for the info dialog it copies the trackInfo fields into the views,
     * and for the progress dialog it starts the fetch. Because managed dialogs are prepared again
     * after recreation, a restored progress dialog restarts the fetch from the saved
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            // Filled only while showingTrackInfo is true, so a dialog restored after being closed
            // keeps its old contents and is not refreshed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional field has a heading, a separator line and a text view that are
                // shown or hidden together, and null and empty strings count alike as missing; the
                // album, year, stream and description blocks below repeat this pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                // This block holds the stream statistics that showTrackInfo builds; local and
                // remote files always leave it empty.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the newly set description has been
                        // laid out; scrolling earlier would have no content height to move
                        // through.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == DIALOG_ID_TRACK_INFO_PROGRESS) {
            // Streams and files take different paths. Every path ends in showTrackInfo, the
            // listener below or a posted removal, so the progress dialog is closed in every
            // outcome.
            if (pendingTrackItem != null) {
                final AudioItem track = pendingTrackItem;
                // A stream is queried only when its URI differs from lastBadHtml, the last one
                // whose query failed, so a stream that failed before goes straight to a dialog
                // without statistics.
                if (track.kind.isStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        StreamInfoTask.ResultListener listener =
                                new StreamInfoTask.ResultListener() {
                                    @Override
                                    public void onResult(TrackResult result) {
                                        showTrackInfo(track, result);
                                    }

                                    /**
                                     * Only codes -3 and -1 store the received text, in
                                     * lastBadHtml (as Radio192173$15 does); every failure closes
                                     * the progress dialog with a toast (as Radio192173$18).
                                     */
                                    @Override
                                    public void onError(String html, int code) {
                                        switch (code) {
                                            case StreamInfoTask.ERROR_HTTP:
                                            case StreamInfoTask.ERROR_NO_STATUS:
                                                lastBadHtml = html;
                                                break;
                                            default:
                                                break;
                                        }
                                        removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                                        Toast.makeText(Radio192173.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                };
                        // The task is kept in trackInfoTaskRef before it runs so that a cancel
                        // during the request can reach it.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTaskRef = streamTask;
                        String[] urls = new String[1];
                        urls[0] = track.uri;
                        streamTask.execute(urls);
                    } else {
                        // An empty result gives a dialog with just the item title and description.
                        showTrackInfo(track, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                /**
                                 * The file's tags fill artist, album and year, empty when it has
                                 * none (as Radio192173$16 does).
                                 */
                                @Override
                                public void onTrackInfo(TrackInfo metadata) {
                                    // The callback clears the fetch state and closes the progress
                                    // dialog before it fills the fields, so a recreation after
                                    // this point does not start the fetch again.
                                    trackInfoTaskRef = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                                    trackInfoTitle = track.title;
                                    // A null metadata object gives empty artist, album and year,
                                    // which the dialog then hides.
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_ID_TRACK_INFO);
                                }
                            };

                    // Bundled assets are read through a file descriptor opened here; any other
                    // location is passed as a URL string to the remote task.
                    if (track.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTaskRef = assetTask;
                        try {
                            String sourceUri = track.uri;
                            // Assets are looked up under the playlist folder when it is set:
                            // folder "radio" and uri "a.mp3" give "radio/a.mp3", while a null or
                            // empty folder leaves the URI as it is.
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                sourceUri = folder + '/' + sourceUri;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the catch then shows the dialog with no tag
                            // data instead of leaving the progress dialog up.
                            AssetFileDescriptor afd = getAssets().openFd(sourceUri);
                            assetTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TrackResult result = TrackResult.empty();
                                        showTrackInfo(track, result);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTaskRef = remoteTask;
                        String[] urls = new String[1];
                        urls[0] = track.uri;
                        remoteTask.execute(urls);
                    }
                }
            } else {
                // With no pending track, for example after a restore without one, the progress
                // dialog is removed; the removal is posted so it runs after the show that started
                // this preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then does all dialog work in a runnable posted to the
     * activity's handler, so the result can be delivered from any callback and the dialogs still
     * change on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTaskRef = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // close progress dialog
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    // A null or empty result keeps only the item title and leaves the stream block
                    // empty.
                    if (result == null || result == TrackResult.empty()) {
                        // cannot have track info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String NEWLINE = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", a
                        // blank line, then "Song" in the title view.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NEWLINE + NEWLINE +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online.
                        String status = result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // Five lines in order: online state, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted by its own
                        // string resource.
                        trackInfoShoutcast = status + NEWLINE
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + NEWLINE
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + NEWLINE
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + NEWLINE
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Stream info never has tags, so artist, album and year are cleared rather
                    // than left from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // open track info dialog
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Dialog ids handled here; any other id goes to the superclass through the default branches of
     * onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;


    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; the separate
     * cancel listener covers Back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Saves the request, then asks the user to open the system screen that grants changing system
     * settings for this package. The result comes back to onActivityResult with code 50, which
     * continues with the storage step; declining or cancelling clears the saved request.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        pendingRequestType = requestCode;
        pendingRequestTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }



    /**
     * Three outcomes: storage access already granted starts the sound job at once and clears the
     * request; when the platform wants a reason shown, a confirm dialog comes before the system
     * request; otherwise the system request is made directly. The request code passed is the
     * storage code itself, so onRequestPermissionsResult can map it back to a sound type.
     */
    private void requestStoragePermissionForSound(int requestCode, int track) {
        pendingRequestType = requestCode;
        pendingRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType equals the requestCode stored above
                                        // unless something reset it before the user pressed OK.
                                        ActivityCompat.requestPermissions(Radio192173.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps each storage request code to its RingtoneManager type; unknown codes start
            // nothing but still clear the request.
            switch (requestCode) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }


    /**
     * Handler for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result carries only the code, so the track comes from pendingRequestTrack, which was
        // stored before the request was made.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared on every path, including denials and codes passed to the superclass, so a later
        // result cannot act on a stale track.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }


    /**
     * On return from the settings screen the result code is not used; canWriteSettings is checked
     * again, and only a grant with a complete saved request moves on to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        requestStoragePermissionForSound(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    // permission not granted
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * URI of the last stream whose info query failed with an HTTP or no-status error; it is saved
     * under "LastBad7Html" so streams are still skipped after recreation.
     */
    private volatile String lastBadHtml;

    /**
     * True only for a non-null link that differs from lastBadHtml, so a null stream URI also
     * counts as not new and skips the query.
     */
    private boolean isNewHtml(String link) {
        boolean isNew = false;
        if (link != null) {
            if (!link.equals(lastBadHtml)) {
                isNew = true;
            } else {
                isNew = false;
            }
        } else {
            isNew = false;
        }
        return isNew;
    }

    /**
     * Always returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with the expander and hands it to the manager through a
     * static setter, then starts the EXPAND action with the resource array ids. The manager
     * answers with PLAYLIST_EXPANDED or ERROR, handled by PlaylistManagerReceiver, which also
     * stops the spin started here.
     */
    private void refreshPlaylist() {

        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio192173_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192173/radio_playlist_687175_236164_192173";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Playlist list = expander.build();
        // Must happen before startService, because the manager service works on the playlist
        // stored through this static setter.
        Radio192173_PlaylistManager.setCurrentPlaylist(list);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192173_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192173_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192173_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192173_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192173_playlist.json");
        // Asks the manager to write the expanded list to Radio192173_playlist.json, the file that
        // loadPlaylist later reads.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }


    /**
     * Asks the manager to read the saved list if it is not older than maxAgeMillis; it answers
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to a full refresh. onCreate
     * passes 0 when track info state is being restored and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.action.LOAD",
                null,
                this,
                Radio192173_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192173_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager and starts SAVE to the same JSON file; the
     * PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.action.SAVE",
                null,
                this,
                Radio192173_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192173_playlist.json");
        Radio192173_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as all three listeners and the row
     * layout; later calls only swap the playlist into the existing adapter. It then scrolls to the
     * row saved by savePosition, 0 by default, and runs any pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192173));
            } else {
                PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts track 0 only when the service is stopped, or paused on a
                // different playlist; the flag is cleared either way so it fires at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Order of preference: the activity's playlist, then the service's current mode, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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

    /**
     * Sets the mode on both the activity playlist and the service playlist, which may be the same
     * object, stores it as "PLAYLIST_MODE" in the shared AudioActivity preferences, and shows the
     * message only when it is non-empty; the options menu passes null and so shows no toast.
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
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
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
     * Like setPlaylistMode, but goes through the service's setter and stores "REPEAT_MODE". Later
     * playlist loads and expansions set the activity playlist back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are dropped; otherwise the one reused toast gets the new text and is
     * shown again.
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
     * Order matters: the controls stub is inflated before the buttons are looked up, the list is
     * set up before any playlist reaches updateAdapter, and saved state is restored before
     * choosing how to get the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192173_activity_title);
        // The stub is replaced by the radio_controls layout; NO_ID keeps the inflated root's own
        // id instead of giving it the stub's id, and the stub is hidden when nothing was inflated.
        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.radio_controls);
            playerControls.setInflatedId(View.NO_ID);
            final View inflated = playerControls.inflate();
            if (inflated == null) {
                playerControls.setVisibility(View.GONE);
            }
        }
        // Buttons are found lazily and null-checked because the inflated layout may not contain
        // all of them.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Computed only once per instance.
        if (regionCode == -1) {
            regionCode = StationInfo.getIndex(this);
        }
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // The info dialog counts as pending when a fetch was in progress or the info dialog
            // was open; either case makes the load below ask for a maximum age of 0.
            showTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status back in the title view straight away, before the service
                // connects.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives later by broadcast, and a fixed playlist is built from the resource arrays and
        // shown at once. While the manager is busy, the activity just waits for its broadcast.
        if (!Radio192173_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192173_track_types, R.array.Radio192173_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = showingTrackInfo || showTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192173/radio_playlist_687175_236164_192173";
                expander = expander.withResources(this,
                        R.array.Radio192173_track_files,
                        R.array.Radio192173_track_titles,
                        R.array.Radio192173_track_descriptions,
                        R.array.Radio192173_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = this.getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // After a restore these flags have already come from the bundle, so they are worked
            // out again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192173_track_types, R.array.Radio192173_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the spinner, and PLAYLIST_EXPANDED or an
            // expansion error stops it.
            if (Radio192173_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Volume keys on this screen change the music stream rather than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the text colour from the toolbar theme until a swatch
        // gives a real one.
        applyThemeColors(-1);

    }

    /**
     * -1 means that the text colour is read from the theme named by the toolbar_theme attribute;
     * if that attribute does not resolve, the previous textColor stays. The play, pause and stop
     * icons are tinted with SRC_IN and the title and time texts are coloured with it.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int highlightThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (highlightThemeResId != 0) {
                Context highlightContext = ThemeUtils.getThemedContext(this, highlightThemeResId);
                this.textColor = ThemeUtils.getTextColor(highlightContext);
            }
        } else {
            this.textColor = textColor;
        }
        // The accent starts as the text colour and is replaced only when the toolbar theme
        // resolves.
        accentColor = this.textColor;
        int highlightThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (highlightThemeResId != 0) {
            Context highlightContext = ThemeUtils.getThemedContext(this, highlightThemeResId);
            accentColor = ThemeUtils.getAccentColor(highlightContext, this.textColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime grant for system settings, so the check
     * always passes there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores everything onCreate reads back. The dialog scroll offset is read live from its scroll
     * view only while the info dialog is showing, so a closed dialog keeps its earlier value in
     * the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position and playback state are stored on every pause, so updateAdapter can scroll
     * back after the activity is recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service at most once and registers each receiver only while its field is
     * null; onStop undoes all three. The updatePlaybackUi at the end does nothing on a first
     * start, because audioService stays null until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
            // enough to start it.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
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
            // Every reply the manager sends for this screen's playlist, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are rechecked: an EXPANDED status leads to a new expansion and a
     * SAVED status to a load with a one-day limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio192173_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels any info fetch so its callback cannot open dialogs on a destroyed activity, and
     * drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Mirrors onStart. The playlist is saved unless the manager is already saving or expanding,
     * the cache scan is cancelled, the service is unbound and the receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio192173_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The cached views are dropped so the next use finds them again with findViewById; a null
        // trackTitleText also makes updatePlaybackUi fetch the title anew.
        trackTitleText = null;
        seekBar = null;
        stopRefreshSpin();
    }

    // Intentionally does not call through to the superclass.
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible such as with an
     * empty list, is stored as 0. When a playlist exists it also stores the playback state name
     * and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
    public void onTrackSelected(int position) {
        int selectedPosition = position;
        // Negative positions, which the adapter can report for rows without a valid position, are
        // ignored.
        if (selectedPosition >= 0) {
            playTrack(selectedPosition);
            eventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id. The header
     * is the track title when the item exists, and the info entry is added only then; the ringtone
     * entry also requires a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * An item id of -1 carries no position and goes straight to the superclass; unknown groups
     * return the superclass result directly, and every known group counts as handled even when its
     * guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // When system settings cannot be written yet, the settings screen comes
                        // first and the storage permission follows from onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String nowPlaying = formatNowPlaying(track);
                                // Falls back to the station name when the formatted text is empty.
                                String text = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, StationInfo.getName(this, regionCode))
                                        : nowPlaying;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.kind.isStream();
                            pendingTrackItem = track;
                            // onPrepareDialog for this id reads pendingTrackItem and starts the
                            // matching fetch.
                            showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        // Only downloadable, non-stream tracks are cached. A bound cache service
                        // is called directly; otherwise the same request goes as a DOWNLOAD intent
                        // with AUTOPLAY true, and the queue entry below does the same with false.
                        if (track != null && track.isDownloadable() && !track.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_QUEUE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_CACHING:
                    // Cancelling needs the bound service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at the chosen position.
                case 14:
                case 15:
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pauses only when the service is playing this playlist and the chosen row is
                    // its current track; group 17 below stops under the same test.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the saved progress of the chosen track to 0, and when it is the
                    // service's current track also resets playback; the list is redrawn only if
                    // something changed, which needs either that case or a bound cache service.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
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
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                // Deletes the cached copy, directly or through a DELETE intent
                                // when the cache service is not bound.
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on devices without
     * a phone radio, does not.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is only recorded in
     * refreshSpinning and carried out when the menu is created; once the item exists, its action
     * view is expanded and the flag is cleared.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a pending spin is dropped as well.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Moves the service's position and state onto a newly arrived playlist before giving it to the
     * service. If the service is on an unrelated playlist, the method returns and leaves the
     * service alone; a service without a playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's own playlist object, the index
                // lookup is skipped and the new list keeps its own current index.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when its item is the one the
                    // service reports as current; otherwise the current item is searched in the
                    // new list, first by item and then by URI, and an index of -1 is simply not
                    // applied.
                    if (currentTrack == -1
                            || !AudioItem.sameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to the manager service's replies for this screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one matching the old list, which also ensures audioService is
                // not null where it is used below.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    wasPlaying = serviceList == null || serviceList.matches(playlist);
                }
                // A loaded list always gets repeat OFF and keeps the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist list = Radio192173_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded list is written back at once, which refreshes the saved copy.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service playing this list restarts the blink that onStop halted.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is expanded from scratch.
                refreshPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    wasPlaying = serviceList == null || serviceList.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist list = Radio192173_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spin stops even when the manager has no playlist to give.
                stopRefreshSpin();
            } else if ("com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing
            } else if ("com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus lacks; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Throws for any type other than alarm, notification or ringtone; the callers here pass only
     * those three.
     */
    private String typeLabel(int type) {
        String msg = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                msg = this.getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msg = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                msg = this.getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return msg;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for ringtones a phone radio; each failure shows its own toast. Only then are the
     * item, the playlist folder and the type handed to SetRingtoneService.
     */
    private void startSetRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        boolean canWriteStorage = Environment.MEDIA_MOUNTED.equals(state);
        if (!canWriteStorage) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.kind.isStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
    }


    /**
     * Set when the framework asks to retain state across a configuration change, and cleared again
     * in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the menu, forces share into the toolbar with its icon, keeps refresh only for
     * expandable lists and replays a spin that was asked for before the item existed; the
     * superclass then handles the menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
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

    /**
     * The shuffle cases leave consumed false, so the superclass still sees those items; refresh
     * saves the list position first so that updateAdapter returns there.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePosition();
                refreshPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share: {
                // Text to share, by preference: the service's now-playing text, left out when it
                // equals no_track, plus the URI when the item shows it; otherwise the activity
                // playlist's current item; otherwise the station name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }
                    AudioItem url = audioService.getCurrentItem();
                    if (url != null && url.showsUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += url.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(item2);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, StationInfo.getName(this, this.regionCode));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.goto_current_track:
                // Always just shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the current index, or at
     * 0 without a playlist. Pause and stop are forwarded as intents. Previous and next go through
     * the service only when it is playing this list; otherwise they move the local selection and
     * redraw the list.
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
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing repeat mode counts as OFF, and each tap cycles OFF, ONE_TRACK,
                // ALL_TRACKS, then back to OFF, with a toast for each step.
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


    private AudioServiceReceiver audioReceiver;

    /**
     * Ignores every broadcast unless the service's playlist matches this screen's list, so
     * playback started from another screen does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for an unknown state name, and the
                    // switch needs a non-null state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            // Playing refreshes time, title and updater, shows pause and stops the
                            // blink with the time left visible.
                            updatePlaybackUi();
                            updateControlButtons(true);
                            if (blinkTimer != null) {
                                if (timeText != null) {
                                    blinkTimer.stop();
                                    timeText.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows play and starts the time blinking.
                        case Paused:
                            updateControlButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets the seek bar and time and clears the title unless it
                        // already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControlButtons(false);
                            if (blinkTimer != null) {
                                if (timeText != null) {
                                    blinkTimer.stop();
                                    timeText.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(Radio192173.this.getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Preparing shows the service's now-playing text and resets the position,
                        // and shows pause before sound starts.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updateControlButtons(true);
                            if (blinkTimer != null) {
                                if (timeText != null) {
                                    blinkTimer.stop();
                                    timeText.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the rows can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives in seconds, 0 when the extra is missing, and is
                        // shown both on the seek bar and as text.
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }  else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the service is stopped, new text is
                    // blanked unless the title already shows no_track: a stop with "Song" on
                    // screen gives "", while no_track on screen lets the new text through.
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(Radio192173.this.getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    } else {
                        nowPlayingText = Radio192173.this.getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }  else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do in Audio List Activity
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Errors replace the title, and a null message leaves it unchanged.
                        setTrackTitle(errorMessage);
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


    /**
     * The binder carries a reference to the service. On connect the UI is refreshed, a paused
     * service restarts the blink, and the playlists are reconciled: an empty service gets the
     * activity's list, and a matching one is adopted so both sides share one object and its
     * current index.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder srv = (ServiceBinder) binder;
            audioService = (AudioService) srv.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(oldPlaylist)) {
                        // The activity switches to the service's own object, so later index and
                        // state changes are seen by both.
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * On connect the cache service opens this screen's own data file, Radio192173_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192173_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheState = null;
        }
    };


    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }


    /**
     * Does nothing unless the service is playing this playlist. The title is set only when
     * trackTitleText is null, which playTrack and onStop arrange; time and buttons are always
     * updated.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int secs = audioService.getPosition();
                if (secs != -1) {
                    setTimeText(TimeFormatter.format(secs));
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                    if (timeText != null) {
                        // Any queued updater is removed before a new one is posted, so there are
                        // never two loops ticking twice a second.
                        timeText.removeCallbacks(progressUpdater);
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * False whenever either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            playing = playlist.matches(oldPlaylist);
        }
        return playing;
    }

    /**
     * Play and pause swap places: pause is visible only when playing is true and the service is on
     * this list, and play is visible in every other case.
     */
    private void updateControlButtons(boolean playing) {
        boolean playingThisUrl = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisUrl) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisUrl) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Sets the index before handing the list over so the service sees the chosen track. Nothing is
     * sent when the adapter has no item at that position or the service is missing; if the service
     * is not bound, the same intent is used to bind it, and otherwise the UI is refreshed at once.
     */
    private void playTrack(int position) {
        // call service
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = adapter.getItem(position);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing this makes the next updatePlaybackUi fetch the new track's title.
            trackTitleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still has the latest
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with playback,
     * and returns a Boolean that tells onPostExecute whether to redraw the list. It reads the
     * activity's playlist and services from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192173 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, tracks are compared against an
                    // empty item instead of the service's current one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every step, so cancelling in onStop ends the scan
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A file marked as downloaded that can no longer be found is reset
                                if (cacheItem.downloaded && !(storageReady && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks are requested again only when auto download is on;
                                // a PLAYING or STREAMING record for a track that is not the
                                // current one is set to STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.kind.isStream()) {
                                        activity.cacheService.requestDownload(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED while paused; it
                            // reports a change on every pass even when the state is the same.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageReady && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // The result is boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
